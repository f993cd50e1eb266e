/*
 * Holds a version name, Long version code and package name; unlike its neighbours, not marked
 * serializable.
 */
package com.solvivo.paymentlinks.models

data class VersionInfoModel(
    val versionName: String,
    val versionCode: Long,
    val packageName: String
)
