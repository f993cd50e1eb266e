/*
 * Receives the bound Custom Tabs service and launches the checkout once it connects. On connect it
 * warms up the browser, opens a session and stores it on the plugin. It then launches either a
 * Trusted Web Activity for targetUri or a Custom Tab for url. On disconnect it unbinds the
 * plugin's stored connection and clears the session and connected flag.
 */
package com.solvivo.paymentlinks.browser

import android.content.ComponentName
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.trusted.ScreenOrientation
import androidx.browser.trusted.TrustedWebActivityIntentBuilder
import com.solvivo.paymentlinks.CheckoutActivity
import com.solvivo.paymentlinks.constants.ErrorCode
import com.google.androidbrowserhelper.trusted.TwaLauncher

class ChromeTabServiceConnection(
    private val plugin: ChromeTabPlugin,
    private val isTwa: Boolean,
    private val originUri: Uri,
    private val targetUri: Uri,
    private val checkoutActivity: CheckoutActivity,
    private val url: String
) : CustomTabsServiceConnection() {
    override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
        plugin.log("ChromeTabPlugin", "onCustomTabsServiceConnected(): name- $name, client- $client")
        client?.warmup(0L)
        // A null callback means no navigation or relationship-validation results reach this code.
        // The session may be null, so later calls use safe calls.
        plugin.customTabsSession = client.newSession(null)
        plugin.isConnected = true
        if (isTwa) {
            plugin.callback.onAnalyticEvent("CHECKOUT_SDK_TWA", "Launching TWA", ErrorCode.NONE.code, null)
            // The flag lives on the plugin, so validation runs at most once per plugin instance,
            // even if the service reconnects.
            if (!plugin.isRelationshipValidated) {
                plugin.isRelationshipValidated = true
                // Both relations are requested for the same https origin derived from the checkout
                // host. The outcome would only arrive through a session callback, and none was
                // given.
                plugin.customTabsSession?.validateRelationship(
                    CustomTabsService.RELATION_HANDLE_ALL_URLS,
                    originUri,
                    null
                )
                plugin.customTabsSession?.validateRelationship(
                    CustomTabsService.RELATION_USE_AS_ORIGIN,
                    originUri,
                    null
                )
            }
            val builder = TrustedWebActivityIntentBuilder(targetUri)
                .setScreenOrientation(ScreenOrientation.PORTRAIT)
            // Stored on the plugin, and launched with no extra callbacks or splash strategy.
            plugin.twaLauncher = TwaLauncher(checkoutActivity)
            plugin.twaLauncher?.launch(builder, null, null)
        } else {
            plugin.callback.onAnalyticEvent("CHECKOUT_SDK_CCT", "Launching CCT", ErrorCode.NONE.code, null)
            // Building the intent with the session ties the tab to this connection. Without a
            // session the tab would still open, but unlinked.
            val intent = CustomTabsIntent.Builder(plugin.customTabsSession).build()
            intent.launchUrl(checkoutActivity, Uri.parse(url))
        }
    }

    override fun onServiceDisconnected(componentName: ComponentName) {
        plugin.log("ChromeTabPlugin", "onServiceDisconnected(): name- $componentName")
        // Unbinds whatever connection the plugin currently holds, which is normally this object.
        plugin.connection?.let { checkoutActivity.unbindService(it) }
        plugin.customTabsSession = null
        plugin.isConnected = false
    }
}
