/*
 * Serializable presentation settings whose omitted fields fall back to the defaults shown.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

@Serializable
data class PresentationDTO(
    val overrideConfig: Boolean = false,
    val browserMode: String = "twa",
    val useCheckoutWrapper: Boolean = false
)
