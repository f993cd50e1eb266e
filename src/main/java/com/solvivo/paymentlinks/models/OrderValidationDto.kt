/*
 * Serializable order validation settings; fields absent from input fall back to 90_000, 400 and 6.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

@Serializable
data class OrderValidationDto(
    val timeout: Int = 90_000,
    val rate: Int = 400,
    val retry: Int = 6
)
