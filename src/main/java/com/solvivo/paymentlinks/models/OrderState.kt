/*
 * Serializable holder for one order state, kept as a plain string.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

@Serializable
internal data class OrderState(
    val state: String
)
