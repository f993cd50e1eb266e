/*
 * Holds one item's name, asset URL, SKU and quantity as a serializable record.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

@Serializable
data class ItemModel(
    var name: String,
    var assetUrl: String,
    var sku: String,
    var quantity: Int,
    var quantityDisplay: String
) {
    /**
     * Folds all five fields with multiplier 31, so changing any var field of an item used as a
     * hash key alters its hash.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + assetUrl.hashCode()
        result = 31 * result + sku.hashCode()
        result = 31 * result + quantity.hashCode()
        result = 31 * result + quantityDisplay.hashCode()
        return result
    }
}
