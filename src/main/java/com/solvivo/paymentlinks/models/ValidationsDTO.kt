/*
 * Serializable holder of purchaseId and parsedUrl string lists; absent fields decode as empty
 * lists.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

@Serializable
data class ValidationsDTO(
    val purchaseId: List<String> = emptyList(),
    val parsedUrl: List<String> = emptyList()
)
