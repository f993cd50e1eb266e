/*
 * Serializable, mutable offer record whose four string fields are all required and non-null.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

@Serializable
public data class OfferModel(
    var name: String,
    var sku: String,
    var assetUrl: String,
    var description: String
)
