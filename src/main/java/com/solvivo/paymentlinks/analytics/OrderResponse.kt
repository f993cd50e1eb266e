/*
 * Turns an order JSON object into an OrderResponseDTO using opt lookups, so missing or mistyped
 * keys give defaults instead of exceptions.
 */
package com.solvivo.paymentlinks.analytics

import com.solvivo.paymentlinks.models.OrderResponseDTO
import com.solvivo.paymentlinks.models.ProductDTO
import org.json.JSONObject

internal fun JSONObject.toOrderResponse(): OrderResponseDTO {
    // products is null when the key is missing or not an array; entries that are not objects
    // become null elements, so [{...}, 5] gives [ProductDTO, null].
    val productList = optJSONArray("products")?.let { array ->
        (0 until array.length()).map { index ->
            array.optJSONObject(index)?.let { obj ->
                ProductDTO(
                    name = obj.optString("name"),
                    sku = obj.optString("sku"),
                    amount = obj.optString("amount")
                )
            }
        }
    }

    return OrderResponseDTO(
        date = optString("date"),
        sessionId = null,
        bundleId = optString("bundleId"),
        bundleName = optString("bundleName"),
        bundleSKU = optString("bundleSKU"),
        products = productList,
        totalSum = optDouble("totalSum", 0.0),
        totalSumCurrency = optString("totalSumCurrency"),
        userId = optString("userId"),
        userCountry = optString("userCountry"),
        paymentMethodName = optString("paymentMethodName"),
        orderId = optString("orderId"),
        reason = optString("reason")
    )
}
