/*
 * Serializable record of environment, platform, package name and two version strings; with no
 * defaults, every field is required.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

@Serializable
data class SdkLogModel(
    val environment: String,
    val platform: String,
    val packageName: String,
    val sdkV: String,
    val engineV: String,
)
