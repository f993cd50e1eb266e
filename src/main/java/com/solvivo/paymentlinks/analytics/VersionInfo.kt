/*
 * Reads this app's version name, version code and package name from PackageManager, choosing the
 * API-level overloads at run time; any failure is printed and then rethrown.
 */
package com.solvivo.paymentlinks.analytics

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.solvivo.paymentlinks.models.VersionInfoModel

internal fun Context.readVersionInfo(): VersionInfoModel {
    try {
        val pm: PackageManager = packageManager
        // From API 33 (TIRAMISU), the overload that takes PackageInfoFlags replaces the deprecated
        // int-flags call.
        val packageInfo: PackageInfo = if (Build.VERSION.SDK_INT
            >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
             pm.getPackageInfo(packageName, 0)
        }
        return VersionInfoModel(
            packageInfo.versionName ?: "Unknown",
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                packageInfo.longVersionCode else
                    packageInfo.versionCode.toLong(),
            packageName
        )
    } catch (e: Exception) {
        e.printStackTrace()
        // Rethrowing means callers still receive the failure after it has been printed.
        throw e
    }
}
