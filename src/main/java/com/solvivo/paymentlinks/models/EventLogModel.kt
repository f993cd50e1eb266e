/*
 * Serializable log record with a numeric severity, source name, message, text date and numeric
 * timestamp.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

@Serializable
data class EventLogModel (
    val severity: Int,
    val sourceName: String,
    val message: String,
    val date: String,
    val timeStamp: Long
)
