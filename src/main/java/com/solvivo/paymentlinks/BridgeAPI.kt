/*
 * Exposes the SDK's public entry points. init stores the host's ICheckoutPurchase callback and
 * starts initialization. The checkout and price-point calls each pair an action with a failure
 * handler bound to that callback and run them through SafeInvokeAction in a new
 * Dispatchers.Default coroutine, so they return before the work finishes. init, the deprecated
 * openCheckout, getPricePoints and openSubscriptionManager assign a new random
 * AppLogger.sessionId. The other members work synchronously through CheckoutController.instance
 * and log exceptions instead of throwing them.
 */
package com.solvivo.paymentlinks

import android.content.Context
import android.util.Log
import com.solvivo.paymentlinks.checkout.AppLogger
import com.solvivo.paymentlinks.checkout.CheckoutController
import com.solvivo.paymentlinks.checkout.CheckoutRequest
import com.solvivo.paymentlinks.checkout.ErrorHandler
import com.solvivo.paymentlinks.checkout.ErrorHandlerFactory
import com.solvivo.paymentlinks.checkout.FetchPricePoints
import com.solvivo.paymentlinks.checkout.InitializeAction
import com.solvivo.paymentlinks.checkout.InitializeFailedReference
import com.solvivo.paymentlinks.checkout.PricePointsFailReference
import com.solvivo.paymentlinks.checkout.PurchaseFailedCallback
import com.solvivo.paymentlinks.checkout.PurchaseFailedListener
import com.solvivo.paymentlinks.checkout.ReportPathAction
import com.solvivo.paymentlinks.checkout.SafeInvokeAction
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.ErrorCode
import com.solvivo.paymentlinks.interfaces.ICheckoutPurchase
import com.solvivo.paymentlinks.models.ConfigModel
import com.solvivo.paymentlinks.plugins.ICheckoutPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID

class BridgeAPI {
    /**
     * Set only by init. openCheckout and getPricePoints read it on the caller's thread, so calling
     * them before init throws UninitializedPropertyAccessException there instead of reporting
     * through a failure handler.
     */
    private lateinit var callback: ICheckoutPurchase;

    companion object {
        const val TAG = "BridgeAPI"
    }

    /**
     * Built by ErrorHandlerFactory on first access and reused for the rest of this instance's
     * life.
     */
    internal val errorHandler: ErrorHandler by lazy { ErrorHandlerFactory.createErrorHandler() }

    fun init(
        context: Context,
        configModel: ConfigModel,
        customerId: String,
        callback: ICheckoutPurchase
    ) {
        // Passes an empty platform integration version to the five-argument overload.
        this.init(context, configModel, customerId, "", callback)
    }

    fun init(
        context: Context,
        configModel: ConfigModel,
        customerId: String,
        platformIntegrationVersion: String,
        callback: ICheckoutPurchase
    ) {

        // Store the callback for future reference
        this.callback = callback

        // Start a new logging session
        AppLogger.sessionId = UUID.randomUUID().toString()

        // The same callback goes to both the action and its failure handler.
        val initAction = InitializeAction(
            context = context,
            configModel = configModel,
            customerId = customerId,
            platformVersion = platformIntegrationVersion,
            callback = callback,
        )
        val initFailedFunc =
            InitializeFailedReference(purchase = callback)

        // Execute initialization in a coroutine
        CoroutineScope(Dispatchers.Default).launch {
            // The scope is created per call and not kept, so nothing here can cancel the launched
            // work, and init returns once the coroutine is started.
            SafeInvokeAction(
                action = initAction,
                errorCode = ErrorCode.BOOT_INITIALIZATION,
                onError = initFailedFunc,
                bridgeApi = this@BridgeAPI
            ).invoke()
        }
    }

    /**
     * Unlike init and the deprecated overload, this does not start a new AppLogger session, so its
     * logs keep the current sessionId.
     */
    fun openCheckout(purchaseId: String, parsedUrl: String) {
        val checkoutAction = CheckoutRequest(
            purchaseId = purchaseId,
            parsedUrl = parsedUrl
        )
        // Reads callback immediately, before the coroutine starts.
        val checkoutFailedFunc = PurchaseFailedListener(purchase = callback)

        // Execute checkout in a coroutine
        CoroutineScope(Dispatchers.Default).launch {
            SafeInvokeAction(
                action = checkoutAction,
                errorCode = ErrorCode.PURCHASE_FAILED,
                onError = checkoutFailedFunc,
                bridgeApi = this@BridgeAPI
            ).invoke()
        }
    }

    @Deprecated(
        message = "This method is deprecated and will be removed in a future SDK version\n" +
                "Use openCheckout(purchaseId: String, parsedUrl: String) instead."
    )
    /**
     * Uses ReportPathAction and PurchaseFailedCallback in place of CheckoutRequest and
     * PurchaseFailedListener, with the same PURCHASE_FAILED error code.
     */
    fun openCheckout(sessionToken: String, purchaseId: String, url: String) {
        // Start a new logging session
        AppLogger.sessionId = UUID.randomUUID().toString()

        val checkoutAction = ReportPathAction(
            purchaseId = purchaseId,
            url = url,
            sessionToken = sessionToken
        )
        val checkoutFailedFunc = PurchaseFailedCallback(purchase = callback)

        // Execute checkout in a coroutine
        CoroutineScope(Dispatchers.Default).launch {
            SafeInvokeAction(
                action = checkoutAction,
                errorCode = ErrorCode.PURCHASE_FAILED,
                onError = checkoutFailedFunc,
                bridgeApi = this@BridgeAPI
            ).invoke()
        }
    }

    fun getPricePoints() {
        // Start a new logging session for this request
        AppLogger.sessionId = UUID.randomUUID().toString()

        // Define the fetch action and its failure handler
        val fetchAction = FetchPricePoints.instance
        // Like checkout, failures are routed to the callback stored by init.
        val failureFunc = PricePointsFailReference(purchase = callback)
        val errorCode = ErrorCode.HTTP_PRICE_POINTS_REQUEST

        // Execute the fetchAction asynchronously within a coroutine
        CoroutineScope(Dispatchers.Default).launch {
            SafeInvokeAction(
                action = fetchAction,
                errorCode = errorCode,
                onError = failureFunc,
                bridgeApi = this@BridgeAPI
            ).invoke()
        }
    }

    /**
     * Returns null when no CheckoutController instance exists. Otherwise an empty platform version
     * gives "v1.4.0", and a version "x" gives "v1.4.0 (x)".
     */
    fun getSdkVersion(): String? {
        return CheckoutController.instance?.let {
            val platformVersion = ConfigManager.platformIntegrationVersion
            // This return is non-local: it exits getSdkVersion from inside the let block.
            if (platformVersion == "") return "v1.4.0"
            "v1.4.0 ($platformVersion)"
        }
    }

    fun openSubscriptionManager(url: String) {
        AppLogger.sessionId = UUID.randomUUID().toString()
        try {
            // If the controller is absent, the call is skipped with no log entry.
            CheckoutController.instance?.openSubscriptionManager(url)
        } catch (e: Exception) {
            AppLogger.log(
                Log.VERBOSE, TAG,
                "ErrorCode: ${ErrorCode.MANAGE_SUBSCRIPTION} [${e.message}]\n${e.stackTraceToString()}"
            )
        }
    }

    /**
     * Returns null both when the controller is absent and when it throws, so a caller cannot tell
     * these cases apart.
     */
    fun checkCapabilities(): Boolean? {
        return try {
            return CheckoutController.instance?.checkCapabilities()
        } catch (e: Exception) {
            AppLogger.log(
                Log.VERBOSE, TAG, "checkCapabilities(): ${e.message}\n" +
                        "${e.stackTraceToString()}"
            )
            return null
        }
    }

    /**
     * With a controller present, the flag is stored and the argument is returned. Otherwise the
     * argument is ignored and the stored value is returned. For example, with no controller and a
     * stored false, setDebugMode(true) returns false.
     */
    fun setDebugMode(isDebugEnabled: Boolean): Boolean {
        return CheckoutController.instance?.let {
            AppLogger.log(Log.INFO, "CheckoutController.setDebugMode", "Debug mode set: $isDebugEnabled")
            ConfigManager.isDebugEnabled = isDebugEnabled
            // Non-local return from setDebugMode. The let block's value is never reached, so the
            // elvis applies only when the instance is null.
            return isDebugEnabled
        } ?: ConfigManager.isDebugEnabled
    }

    /**
     * Same pattern as setDebugMode: without a controller, nothing is changed and the current
     * stored value is returned.
     */
    fun setPortraitOrientationLock(isPortraitLockEnabled: Boolean): Boolean {
        return CheckoutController.instance?.let {
            AppLogger.log(Log.INFO, "CheckoutController.setPortraitOrientationLock", "Portrait lock set: $isPortraitLockEnabled")
            ConfigManager.isPortraitLockEnabled = isPortraitLockEnabled
            isPortraitLockEnabled
        } ?: ConfigManager.isPortraitLockEnabled
    }

    /**
     * Returns whatever the controller reports, or null if the controller is absent or throws.
     */
    fun setBrowserMode(browserMode: String): String? {
        return try {
            CheckoutController.instance?.setBrowserMode(browserMode)
        } catch (e: Exception) {
            AppLogger.log(
                Log.VERBOSE, TAG,
                "ErrorCode: ${ErrorCode.BROWSER_TOGGLE_FAILED} [${e.message}]\n${e.stackTraceToString()}"
            )
            null
        }
    }

    /**
     * On failure, the log names the plugin's type and the method returns null.
     */
    fun registerPlugin(plugin: ICheckoutPlugin): List<String>? {
        return try {
            return CheckoutController.instance?.registerPlugin(plugin)
        } catch(e: Exception) {
            AppLogger.log(
                Log.VERBOSE, TAG, "registerPlugin(): failed to register ${plugin.type}.\n" +
                        "${e.message}\n${e.stackTraceToString()}"
            )
            return null
        }
    }
}
