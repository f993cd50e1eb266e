/*
 * Immutable value holding two URL strings and a severity string.
 */
package com.solvivo.paymentlinks.models

data class BootLogModel(
    val logUrl: String,
    val eventsUrl: String,
    val severity: String
)
