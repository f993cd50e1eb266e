/*
 * Serializable pair of timeout values; each defaults to 30000 when absent from the decoded input.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionDto(
    val requestTimeout: Int = 30000,
    val responseTimeout: Int = 30000
)
{ }
