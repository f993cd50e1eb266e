/*
 * Immutable, serializable record of language, screen and device identity fields, without the
 * platform fields that DeviceInfoModel has.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

@Serializable
data class DeviceLogModel(
        val language: String,
        val screen: String,
        val deviceId: String,
        val deviceModel: String,
        val deviceManufacturer: String
)
