/*
 * Handles a successful boot: logs the boot response, tells the client it is initialized, then
 * records an analytics event.
 */
package com.solvivo.paymentlinks.checkout

import android.util.Log
import com.solvivo.paymentlinks.analytics.AnalyticHandler
import com.solvivo.paymentlinks.config.ConfigManager

class BootCompleteAction internal constructor(private val controller: CheckoutController) : () -> Unit {
    override fun invoke() {
        // Log.INFO equals 4, which is the info level in AppLogger's scale.
        AppLogger.log(
            Log.INFO,
            "CheckoutController",
            "Boot Data: ${ConfigManager.bootResponseDTO}"
        )

        controller.checkoutCallback.onInitialized()
        AnalyticHandler.logEvent(
            "CHECKOUT_SDK_BOOT_LOADED",
            "Boot Completed Successfully"
        )
    }
}
