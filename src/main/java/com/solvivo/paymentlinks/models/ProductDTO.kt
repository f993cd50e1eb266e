/*
 * Serializable product record whose amount stays a string; Product parses it to Int.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

@Serializable
data class ProductDTO(
    val name: String,
    val sku: String,
    val amount: String,
)
