/*
 * Opens a checkout URL in whichever app the system chooses to view it, acting as a checkout plugin
 * for CheckoutActivity. openCheckout reads the URL from the params bundle. If the URL is absent,
 * it reports an error through the callback. Otherwise it records an analytic event and starts a
 * view intent from the parent activity.
 */
package com.solvivo.paymentlinks.externalbrowser

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import com.solvivo.paymentlinks.CheckoutActivity
import com.solvivo.paymentlinks.constants.CHECKOUT_PLUGIN_PARAM_KEY_URL
import com.solvivo.paymentlinks.constants.CHECKOUT_PLUGIN_TYPE_EXTERNAL
import com.solvivo.paymentlinks.constants.ErrorCode
import com.solvivo.paymentlinks.plugins.ICheckoutPlugin
import com.solvivo.paymentlinks.plugins.externalbrowser.ExternalBrowserLifecycleObserver

class ExternalBrowserPlugin : ICheckoutPlugin() {
    var browserLaunched = false
    override val type: String
        get() = CHECKOUT_PLUGIN_TYPE_EXTERNAL

    override val version: String
        get() = "1.0.0"

    /**
     * This getter has a body, so each read builds a new observer wrapping this plugin rather than
     * returning a shared instance.
     */
    override val lifecycleObserver: DefaultLifecycleObserver
        get() = ExternalBrowserLifecycleObserver(this)

    override fun isCompatible(context: Context): Boolean {
        return true
    }

    override fun openCheckout(parent: CheckoutActivity, params: Bundle) {

        val url: String? = params.getString(CHECKOUT_PLUGIN_PARAM_KEY_URL)
        if (url == null) {
            callback.onError(ErrorCode.BROWSER_COULD_NOT_BE_OPENED, null, true)
            return
        }
        callback.onAnalyticEvent(
            "CHECKOUT_SDK_EXTERNAL_BROWSER",
            "Launching external browser",
            ErrorCode.NONE.code,
            null
        )
        log("ExternalBrowserPlugin.openExternalBrowser", "Attempting to open: $url")
        // No target package is set, so Android resolves which installed app handles the URL.
        val intent = Intent(Intent.ACTION_VIEW)
            .setData(Uri.parse(url))
        parent.startActivity(intent)
    }

}
