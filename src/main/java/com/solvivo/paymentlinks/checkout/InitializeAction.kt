/*
 * Builds and publishes a new checkout controller while holding CheckoutController.lock, so
 * concurrent initializations run one at a time.
 */
package com.solvivo.paymentlinks.checkout

import android.content.Context
import com.solvivo.paymentlinks.browser.ChromeTabPlugin
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.externalbrowser.ExternalBrowserPlugin
import com.solvivo.paymentlinks.interfaces.ICheckoutPurchase
import com.solvivo.paymentlinks.models.ConfigModel

class InitializeAction(
    private val context: Context,
    private val configModel: ConfigModel,
    private val customerId: String,
    private val platformVersion: String,
    private val callback: ICheckoutPurchase,
) : () -> Unit {
    override fun invoke() {

    // Initialize Checkout Controller
    synchronized(CheckoutController.lock) {
        // The callback and errorHandler are set before boot because the boot handlers read both
        // from this controller.
        val checkoutController = CheckoutController()
        checkoutController.prevContext = context
        checkoutController.checkoutCallback = callback
        checkoutController.errorHandler = ErrorHandler()

        // Init Config
        ConfigManager.initialize(
            context = context,
            config = configModel,
            customerId = customerId,
            platformIntegrationVersion = platformVersion
        )

        // Config is initialized before boot starts. The controller becomes
        // CheckoutController.instance only after initBoot returns, so code that reads instance
        // during initBoot sees the previous value.
        CheckoutController.initBoot(checkoutController)
        CheckoutController.instance = checkoutController

        // Register Plugins
        checkoutController.registerPlugin(ExternalBrowserPlugin())
        checkoutController.registerPlugin(ChromeTabPlugin())
    }
}
}
