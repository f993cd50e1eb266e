/*
 * Holds a serializable order response with every field nullable, plus a helper that turns its
 * nullable product list into Product models.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

/**
 * With default Json settings, only userId, userCountry and reason may be missing from the input;
 * the other keys must appear, though they may be null.
 */
@Serializable
internal data class OrderResponseDTO(
    val date: String?,
    var sessionId: String?,
    val bundleName: String?,
    val bundleId: String?,
    val bundleSKU: String?,
    val products: List<ProductDTO?>?,
    val totalSum: Double?,
    val totalSumCurrency: String?,
    val userId: String? = null,
    val userCountry: String? = null,
    val paymentMethodName: String?,
    val orderId: String?,
    val reason: String? = null
)

/**
 * A null list gives an empty list, and null entries are dropped, so [a, null, b] yields two
 * Products.
 */
internal fun List<ProductDTO?>?.toModelMap(): List<Product> =
    this?.filterNotNull()?.map { Product(it) } ?: emptyList()
