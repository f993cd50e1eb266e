/*
 * Holds one order's details as non-null values, built by an internal constructor from an
 * OrderResponseDTO plus a separate purchaseId: each null DTO field becomes 0L, 0.0 or an empty
 * string, and products go through toModelMap. hashCode is overridden to cover all twelve
 * properties.
 */
package com.solvivo.paymentlinks.models

data class OrderResponseModel(
    val date: Long,
    val sessionToken: String,
    val offerName: String,
    val offerSku: String,
    val items: List<Product>,
    val price: Double,
    val currency: String,
    val customerId: String,
    val customerCountry: String,
    val paymentMethodName: String,
    val orderId: String,
    val purchaseId: String
) {
    /**
     * A null purchaseId becomes an empty string.
     */
    internal constructor(orderResponseDTO: OrderResponseDTO, purchaseId: String?) : this(
        date = orderResponseDTO.date?.toLong() ?: 0L,
        sessionToken = orderResponseDTO.sessionId ?: "",
        offerName = orderResponseDTO.bundleName ?: "",
        offerSku = orderResponseDTO.bundleSKU ?: "",
        items = orderResponseDTO.products.toModelMap(),
        price = orderResponseDTO.totalSum ?: 0.0,
        currency = orderResponseDTO.totalSumCurrency ?: "",
        customerId = orderResponseDTO.userId ?: "",
        customerCountry = orderResponseDTO.userCountry ?: "",
        paymentMethodName = orderResponseDTO.paymentMethodName ?: "",
        orderId = orderResponseDTO.orderId ?: "",
        purchaseId = purchaseId ?: ""
    )

    /**
     * Combines the same twelve properties that data class equals compares, so equal models give
     * equal hashes.
     */
    override fun hashCode(): Int {
        // Each step multiplies the running total by 31 before adding the next hash, so property
        // order changes the result; Int overflow simply wraps.
        var result = date.hashCode()
        result = 31 * result + sessionToken.hashCode()
        result = 31 * result + offerName.hashCode()
        result = 31 * result + offerSku.hashCode()
        result = 31 * result + items.hashCode()
        result = 31 * result + price.hashCode()
        result = 31 * result + currency.hashCode()
        result = 31 * result + customerId.hashCode()
        result = 31 * result + customerCountry.hashCode()
        result = 31 * result + paymentMethodName.hashCode()
        result = 31 * result + orderId.hashCode()
        result = 31 * result + purchaseId.hashCode()
        return result
    }
}
