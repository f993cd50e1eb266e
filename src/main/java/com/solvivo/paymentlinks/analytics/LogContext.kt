package com.solvivo.paymentlinks.analytics

import java.util.UUID

/**
 * Trace id and time for one log or analytics record.
 */
internal object LogContext {
    fun traceId(): String = UUID.randomUUID().toString()

    fun timestamp(): Long = System.currentTimeMillis()
}
