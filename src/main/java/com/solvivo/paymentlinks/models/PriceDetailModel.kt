/*
 * Serializable price paired with its currency; both fields are required and mutable.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

@Serializable
data class PriceDetailModel(
    var price: Int,
    var currency: String
)
