/*
 * Bundles a log message, trace id, customer id and nested device, SDK and event records into one
 * serializable log entry.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

@Serializable
data class LogModel(
    val log: String,
    val traceId: String,
    val device: DeviceLogModel,
    val sdk: SdkLogModel,
    val event: EventLogModel,
    val customerId: String
) {
    /**
     * Hashes the same six properties that the data class equals compares, so equal entries hash
     * alike, and each nested record adds its own hashCode.
     */
    override fun hashCode(): Int {
        var result = log.hashCode()
        result = 31 * result + traceId.hashCode()
        result = 31 * result + device.hashCode()
        result = 31 * result + sdk.hashCode()
        result = 31 * result + event.hashCode()
        result = 31 * result + customerId.hashCode()
        return result
    }
}
