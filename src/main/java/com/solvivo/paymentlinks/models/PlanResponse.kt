/*
 * Holds one plan decoded by kotlinx.serialization, including its nested supported currencies; the
 * JSON key _id fills id.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails when any key is missing.
 */
@Serializable
data class PlanResponse(
    val publisherId: String,
    val displayName: String,
    val name: String,
    val billingPeriodUnit: String,
    val basePriceInUsd: Int,
    val status: String,
    val billingCyclesUnit: String,
    val createdAt: String,
    val updatedAt: String,
    val supportedCurrencies: List<SupportedCurrencyResponse>,
    val description: String,
    @SerialName("_id")
    val id: String
)
