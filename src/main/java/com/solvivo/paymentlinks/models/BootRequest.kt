package com.solvivo.paymentlinks.models

import android.net.Uri

/**
 * The boot request's fields, sent as the query string of the boot GET.
 */
data class BootRequest(
    val environment: String?,
    val locale: String,
    val customerId: String,
    val deviceId: String,
    val screenInfo: String,
    val deviceModel: String,
    val deviceManufacturer: String,
    val packageName: String,
    val sdkVersion: String,
    val platformIntegrationVersion: String
) {
    fun toQueryString(): String = listOf(
        "environment" to (environment ?: ""),
        "locale" to locale,
        "customerId" to customerId,
        "deviceId" to deviceId,
        "screenInfo" to screenInfo,
        "deviceModel" to deviceModel,
        "deviceManufacturer" to deviceManufacturer,
        "packageName" to packageName,
        "sdkVersion" to sdkVersion,
        "platformIntegrationVersion" to platformIntegrationVersion
    ).joinToString("&") { (key, value) -> "$key=${Uri.encode(value)}" }
}
