/*
 * Carries serializable currency display settings; every field is nullable, so code reading it must
 * handle absent values.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

@Serializable
data class PricePointsDataModel (
    val currencyCode: String?,
    val currencySymbol: String?,
    val fractionalSeparator: String?,
    val milSeparator: String?,
    val symbolPosition: String?,
    val spacing: Boolean?,
    val multiplier: Int?
)
