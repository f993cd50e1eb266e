/*
 * Serializable set of one price's strings: USD base, localized and formatted.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

@Serializable
data class PricingPointsModel(
    val basePriceInUSD: String,
    val localizedPrice: String,
    val formattedPrice: String,
)
