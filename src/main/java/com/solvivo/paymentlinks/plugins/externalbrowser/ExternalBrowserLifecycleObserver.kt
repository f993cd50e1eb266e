/*
 * Binds an ExternalBrowserPlugin to its host's lifecycle: onCreate clears browserLaunched, the
 * first onResume only sets it, and any later resume finishes a CheckoutActivity owner.
 */
package com.solvivo.paymentlinks.plugins.externalbrowser

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.solvivo.paymentlinks.CheckoutActivity
import com.solvivo.paymentlinks.externalbrowser.ExternalBrowserPlugin

class ExternalBrowserLifecycleObserver(private val plugin: ExternalBrowserPlugin) : DefaultLifecycleObserver {

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        plugin.log("ExternalBrowserPlugin.onCreate","Starting..")
        plugin.browserLaunched = false
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        plugin.log("ExternalBrowserPlugin.onResume", "Resuming..")
        // Ignore the first resume
        if (!plugin.browserLaunched) {
            // Without this guard the activity would finish on its very first resume.
            plugin.browserLaunched = true
            return
        }
        plugin.log("ExternalBrowserPlugin.onResume", "Browser closed or minimized.")
        (owner as? CheckoutActivity)?.finish()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        plugin.log("ExternalBrowserPlugin.onDestroy", "Destroying..")
        // Unlike onResume, this notifies the callback for any owner type, not only
        // CheckoutActivity.
        plugin.callback.onCheckoutPluginTaskFinished(plugin)
    }
}
