/*
 * Ties a ChromeTabPlugin's state to the lifecycle of the screen hosting checkout. onCreate resets
 * the launch, connection and validation flags; onResume treats the first resume as the initial
 * display and finishes a CheckoutActivity owner on any later resume; onDestroy, for a
 * CheckoutActivity owner, unbinds the service connection if it is flagged as connected, clears the
 * connection and session references, destroys the TWA launcher and reports the finished task to
 * the plugin's callback.
 */
package com.solvivo.paymentlinks.plugins.chrometab

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.solvivo.paymentlinks.CheckoutActivity
import com.solvivo.paymentlinks.browser.ChromeTabPlugin

class ChromeTabLifecycleObserver(private val plugin: ChromeTabPlugin) : DefaultLifecycleObserver {

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        plugin.log("ChromeTabPlugin.onCreate","Starting..")
        // Reset on every creation so flags left over from an earlier owner cannot skip the
        // first-resume check or the unbind step.
        plugin.browserLaunched = false
        plugin.isConnected = false
        plugin.isRelationshipValidated = false
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        plugin.log("ChromeTabPlugin.onResume", "Resuming..")
        // Ignore the first resume
        if (!plugin.browserLaunched) {
            // Only arms the flag; with this, a resume after the first, such as returning from the
            // browser, finishes the owner.
            plugin.browserLaunched = true
            return
        }
        plugin.log("ChromeTabPlugin.onResume", "Browser closed or minimized.")
        (owner as? CheckoutActivity)?.finish()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        plugin.log("ChromeTabPlugin.onDestroy", "Destroying..")

        (owner as? CheckoutActivity)?.apply {
            // Unbind service
            if (plugin.isConnected) {
                try {
                    plugin.connection?.let {
                        // unbindService throws IllegalArgumentException for a connection that is
                        // not bound, caught below; references are cleared only when unbinding
                        // succeeds.
                        unbindService(it)
                        plugin.isConnected = false
                        // Also clear references
                        plugin.connection = null
                        plugin.customTabsSession = null

                        plugin.log("ChromeTabPlugin.unbindCtsService", "Service unbound successfully and references cleared")
                    }
                } catch (e: IllegalArgumentException) {
                    // This can happen if the service is already unbound or was never bound.
                    plugin.log("ChromeTabPlugin.unbindCtsService", "Service already unbound or not set: ${e.message}")
                }
            }
            // Destroy TWA if used
            plugin.twaLauncher?.destroy()
            // Notify the callback that the plugin task finished
            plugin.callback.onCheckoutPluginTaskFinished(plugin)
        }
    }
}
