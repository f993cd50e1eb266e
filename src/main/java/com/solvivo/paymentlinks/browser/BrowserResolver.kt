package com.solvivo.paymentlinks.browser

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/**
 * Utility for finding and resolving Custom Tabs compatible browsers on the device.
 * 
 * Prioritizes Chrome, then falls back to any browser that supports Custom Tabs.
 */
object BrowserResolver {
    
    /**
     * Finds a browser package that supports Custom Tabs service.
     * 
     * @param context Context used to query the package manager
     * @return Package name of a CCT-compatible browser, or null if none found
     */
    fun findCustomTabsBrowser(context: Context): String? {
        val pm = context.packageManager
        
        // Get all packages that resolve to Custom Tabs service
        val customTabsIntent = Intent("android.support.customtabs.action.CustomTabsService")
        // Only browsers that declare the Custom Tabs service are found; with no such browser this
        // list is empty and the method returns null.
        val resolvedServices = pm.queryIntentServices(customTabsIntent, 0)
        val packagesSupportingCustomTabs = resolvedServices.mapNotNull {
            it.serviceInfo?.packageName
        }
        
        // Priority list of browsers (prefer Chrome, then popular alternatives)
        val priorityBrowsers = listOf(
            "com.android.chrome",                    // Chrome (preferred)
            "com.sec.android.app.sbrowser",          // Samsung Internet
            "com.microsoft.emmx",                    // Edge
            "com.brave.browser",                     // Brave
            "com.vivaldi.browser",                   // Vivaldi
            "com.kiwibrowser.browser",               // Kiwi
            "com.yandex.browser",                    // Yandex
            "com.duckduckgo.mobile.android",         // DuckDuckGo
            "org.mozilla.firefox"                    // Firefox
        )
        
        // Find first priority browser that supports Custom Tabs
        val preferredBrowser = priorityBrowsers.firstOrNull { packageName ->
            packagesSupportingCustomTabs.contains(packageName) && isPackageInstalled(pm, packageName)
        }
        
        // If no listed browser qualifies, the first resolved service package is returned without
        // the enabled check.
        return preferredBrowser ?: packagesSupportingCustomTabs.firstOrNull()
    }
    
    /**
     * Checks if a package is installed and enabled on the device.
     */
    private fun isPackageInstalled(pm: PackageManager, packageName: String): Boolean {
        // A package that is missing or whose applicationInfo is null counts as not installed.
        return try {
            val packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            packageInfo.applicationInfo?.enabled == true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
