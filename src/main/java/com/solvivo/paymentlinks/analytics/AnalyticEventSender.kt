/*
 * Serializes one analytic event model to a JSON string and hands that string to AnalyticHandler's
 * event queue.
 */
package com.solvivo.paymentlinks.analytics

import com.solvivo.paymentlinks.models.AnalyticEventModel

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class AnalyticEventSender(private val event: AnalyticEventModel) {
    suspend fun send() {
        val serializedEvent = Json.encodeToString(event)
        AnalyticHandler.enqueueEvent(serializedEvent)
    }
}
