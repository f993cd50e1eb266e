/*
 * Holds one analytics event as a flat record of event, player, trace, device, screen and app
 * version details, serialized with kotlinx.serialization.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

/**
 * No property has a default value, so every key, metadata included, must be present when decoding;
 * only metadata may be null.
 */
@Serializable
data class AnalyticEventModel (
    val eventName : String,
    val eventMessage : String,
    val playerId : String,
    val traceId : String,
    val packageName : String,
    val createdAt : Long,
    val deviceId : String,
    val deviceManufacturer : String,
    val deviceModel : String,
    val deviceLanguage : String,
    val deviceOrientation : String,
    val devicePlatform : String,
    val devicePlatformVersion : String,
    val screenDpi : String,
    val screenResolution : String,
    val sdkVersion : String,
    val appVersionCode : Long,
    val appVersionName : String,
    val errorCode : Int,
    val metadata : String?
)
