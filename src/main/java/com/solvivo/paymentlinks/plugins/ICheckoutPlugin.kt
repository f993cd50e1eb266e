/*
 * Base for checkout plugins: a caller must call register before launch or log, because log
 * forwards every message to the stored callback. Launch attaches the plugin's lifecycle observer
 * to the activity, then hands control to the subclass's openCheckout.
 */
package com.solvivo.paymentlinks.plugins

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import com.solvivo.paymentlinks.CheckoutActivity

abstract class ICheckoutPlugin {
    companion object {
        const val TAG = "ICheckoutPlugin"
    }

    abstract val type: String
    abstract val version: String
    abstract val lifecycleObserver: DefaultLifecycleObserver

    /**
     * Set only by register; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var callback: ICheckoutPluginCallback

    abstract fun openCheckout(parent: CheckoutActivity, params: Bundle)
    abstract fun isCompatible(context: Context): Boolean

    fun launch(parent: CheckoutActivity, params: Bundle) {
        log(TAG, "launch(): Setting lifecycle observer (state - ${parent.lifecycle.currentState})")
        // The observer is attached before openCheckout runs, so it is in place for lifecycle
        // changes the checkout causes.
        parent.lifecycle.addObserver(lifecycleObserver)
        openCheckout(parent, params)
    }

    fun register(callback: ICheckoutPluginCallback) {
        this.callback = callback
        log(TAG, "register()")
    }

    fun log(tag: String, message: String) {
        // With version "1.2", the tag "ICheckoutPlugin" becomes "ICheckoutPlugin(v1.2)".
        callback.onLogEvent("$tag(v$version)", message)
    }
}
