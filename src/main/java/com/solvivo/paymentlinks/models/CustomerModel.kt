/*
 * Holds a customer's id and email as mutable, serializable values.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

@Serializable
data class CustomerModel(
    var id: String,
    var email: String
)
