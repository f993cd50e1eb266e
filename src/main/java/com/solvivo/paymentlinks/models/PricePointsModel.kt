/*
 * Pairs a list of pricing points with one shared currency settings object.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

@Serializable
data class PricePointsModel (
    val pricingPoints: List<PricingPointsModel>,
    val pricingPointData: PricePointsDataModel
)
