/*
 * Opens a checkout URL in a Custom Tabs browser, either as a plain Custom Tab or as a Trusted Web
 * Activity. openCheckout reads the URL and TWA flag from the bundle, picks a browser through
 * BrowserResolver and binds to that browser's Custom Tabs service. The actual launch happens
 * later, in ChromeTabServiceConnection, which writes the session, connection state and TwaLauncher
 * back into the public fields here.
 */
package com.solvivo.paymentlinks.browser

import android.content.Context
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.net.toUri
import androidx.lifecycle.DefaultLifecycleObserver
import com.solvivo.paymentlinks.CheckoutActivity
import com.solvivo.paymentlinks.constants.CHECKOUT_PLUGIN_PARAM_KEY_IS_TWA
import com.solvivo.paymentlinks.constants.CHECKOUT_PLUGIN_PARAM_KEY_URL
import com.solvivo.paymentlinks.constants.CHECKOUT_PLUGIN_TYPE_CHROME_TAB
import com.solvivo.paymentlinks.constants.ErrorCode
import com.solvivo.paymentlinks.plugins.ICheckoutPlugin
import com.solvivo.paymentlinks.plugins.chrometab.ChromeTabLifecycleObserver
import com.google.androidbrowserhelper.trusted.TwaLauncher

class ChromeTabPlugin : ICheckoutPlugin() {

    override val type: String get() = CHECKOUT_PLUGIN_TYPE_CHROME_TAB

    override val version: String get() = "1.0.0"

    override fun isCompatible(context: Context): Boolean {
        return BrowserResolver.findCustomTabsBrowser(context) != null
    }

    /**
     * The getter builds a new ChromeTabLifecycleObserver for this plugin on every read.
     */
    override val lifecycleObserver: DefaultLifecycleObserver get() = ChromeTabLifecycleObserver(this)

    var browserLaunched: Boolean = false
    var isConnected: Boolean = false
    var isRelationshipValidated: Boolean = false
    var customTabsSession: CustomTabsSession? = null
    var connection: ChromeTabServiceConnection? = null
    var twaLauncher: TwaLauncher? = null

    override fun openCheckout(parent: CheckoutActivity, params: Bundle) {
        val url = params.getString(CHECKOUT_PLUGIN_PARAM_KEY_URL)
        // getBoolean returns false when the key is absent, so a missing flag means a plain Custom
        // Tab.
        val isTwa = params.getBoolean(CHECKOUT_PLUGIN_PARAM_KEY_IS_TWA)

        if (url == null) {
            // This path reports the error without finishing the parent activity; the no-browser
            // path below finishes it first.
            callback.onError(ErrorCode.BROWSER_COULD_NOT_BE_OPENED, null, true)
            return
        }

        log("ChromeTabPlugin.openCustomTab", "Attempting to open (${if (isTwa) "TWA" else "CCT"}): $url")

        val selectedBrowser = BrowserResolver.findCustomTabsBrowser(parent)
        if (selectedBrowser == null) {
            parent.finish()
            callback.onError(ErrorCode.BROWSER_DISABLED_OR_NOT_AVAILABLE, null, true)
            return
        }

        val targetUri = url.toUri()
        val originUri = "https://${targetUri.host}".toUri()
        log("ChromeTabPlugin.openCustomTab", "Available Browser: $selectedBrowser")
        // Kept on the plugin so that onServiceDisconnected can unbind this same connection.
        connection = ChromeTabServiceConnection(this, isTwa, originUri, targetUri, parent, url)
        // Binding is asynchronous, so nothing is shown until onCustomTabsServiceConnected runs.
        CustomTabsClient.bindCustomTabsService(
            parent,
            selectedBrowser,
            connection!!
        )
    }
}
