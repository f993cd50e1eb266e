/*
 * Runs the checkout flow for payment links: it keeps the caller's context, error messages,
 * purchase callback and a list of checkout plugins, and reads boot settings cached in
 * ConfigManager. initBoot posts device and app details to the boot endpoint, and the result is
 * delivered through handlers that wrap the controller. handleOpenCheckout checks the purchase id
 * and URL against regex patterns from those settings, requires every plugin to be compatible,
 * builds the final URL and starts CheckoutActivity. Any failure goes to handleError, which records
 * analytics and notifies the callback. prevContext, errorHandler and checkoutCallback must be
 * assigned before any of these methods run.
 */
package com.solvivo.paymentlinks.checkout

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.solvivo.paymentlinks.CheckoutActivity
import com.solvivo.paymentlinks.analytics.AnalyticHandler
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.CHECKOUT_PLUGIN_TYPE_CHROME_TAB
import com.solvivo.paymentlinks.constants.CHECKOUT_PLUGIN_TYPE_EXTERNAL
import com.solvivo.paymentlinks.constants.CHECKOUT_PLUGIN_TYPE_WEBVIEW
import com.solvivo.paymentlinks.constants.ErrorCode
import com.solvivo.paymentlinks.interfaces.ICheckoutPurchase
import com.solvivo.paymentlinks.models.BootLogModel
import com.solvivo.paymentlinks.models.BootRequest
import com.solvivo.paymentlinks.models.ErrorMessage
import com.solvivo.paymentlinks.plugins.ICheckoutPlugin
import com.solvivo.paymentlinks.services.BootErrorCallback
import com.solvivo.paymentlinks.services.BootSuccessHandler
import com.solvivo.paymentlinks.services.HttpRequests
import java.util.Locale

internal class CheckoutController {
    /**
     * Used both to build every Intent and to start its activity, and its class is the one
     * relaunched on a finishing error; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prevContext: Context
    lateinit var errorHandler: ErrorHandler
    lateinit var checkoutCallback: ICheckoutPurchase
    /**
     * Set only after a checkout URL and id have passed every check in handleOpenCheckout.
     */
    var purchaseId: String? = null
    var sessionToken: String? = null
    /**
     * Set to true only by openSubscriptionManager; handleOpenCheckout leaves it unchanged.
     */
    var browserOpened = false
    var isCheckingOrderStatus = false

    val plugins: MutableList<ICheckoutPlugin> = mutableListOf()
    /**
     * A read-only view of the same list, so it also shows plugins added later.
     */
    val registeredPlugins: List<ICheckoutPlugin> = plugins
    val pluginHost = SessionPluginCallback()

    /**
     * The guard checks the companion's shared instance, not this object. Duplicates are not
     * filtered: a plugin registered twice appears twice in the returned list of types.
     */
    fun registerPlugin(plugin: ICheckoutPlugin): List<String> {
        if (instance == null) throw CheckoutException("Cannot register plugins before SDK init", NullPointerException())
        plugin.register(pluginHost)
        plugins.add(plugin)
        return registeredPlugins.map { it.type }
    }

    @Throws(CheckoutException::class)
    fun setBrowserMode(mode: String): String {
        // Boot data is present only after a successful boot, so calling this earlier throws.
        val bootData = ConfigManager.bootResponseDTO ?: throw CheckoutException("Cannot set browser mode before init", NullPointerException())
        // When the config may be overridden and no plugin supports the requested mode, the configured mode is kept; otherwise the requested mode is stored.
        if (bootData.settings.presentation.overrideConfig) {
            // Both "cct" and "twa" need a chrome-tab plugin, and any unknown mode counts as
            // unsupported.
            val modeAvailable = when (mode) {
                "webview" -> registeredPlugins.any { it.type == CHECKOUT_PLUGIN_TYPE_WEBVIEW }
                "cct", "twa" -> registeredPlugins.any { it.type == CHECKOUT_PLUGIN_TYPE_CHROME_TAB }
                "external" -> registeredPlugins.any { it.type == CHECKOUT_PLUGIN_TYPE_EXTERNAL }
                else -> false
            }

            AppLogger.log(Log.INFO, "CheckoutController.isBrowserModeSupported", "$mode supported: $modeAvailable")
            if (!modeAvailable)
                // Nothing is stored here: asking for "webview" with no webview plugin returns the
                // configured mode, for example "cct".
                return bootData.settings.presentation.browserMode
        }

        // The boot settings are nested immutable copies, so each level is copied to change one
        // field before the result replaces the cached response.
        val updatedBootData = bootData.copy(settings = bootData.settings.copy(presentation = bootData.settings.presentation.copy(browserMode = mode)))
        ConfigManager.bootResponseDTO = updatedBootData
        // Rebuilt so logging uses the log URL, events URL and severity of the updated boot data.
        ConfigManager.bootLogModel = BootLogModel(updatedBootData.paths.logUrl,updatedBootData.paths.eventsUrl, updatedBootData.settings.logs.severity)
        return mode
    }

    fun handleOpenCheckout(purchaseId: String, parsedUrl: String, isDirectParsedUrl: Boolean) {
        // Open the CheckoutActivity with the given URL
        AppLogger.log(Log.INFO, "CheckoutController.openCheckout", "Opening Checkout [$purchaseId, $isDirectParsedUrl]")
        if (isDirectParsedUrl) {
            val validationsData = ConfigManager.bootResponseDTO?.validations?.parsedUrl?.takeIf { it.isNotEmpty() } ?: listOf("\\S+#")
            val parsedURLData = validationsData.map { it.toRegex() }
            var pass = false
            if (parsedURLData.isEmpty())
                return handleError(ErrorCode.INVALID_ARGUMENT_PARSED_URL, null, false)
            for (pattern in parsedURLData) {
                if (pattern.containsMatchIn(parsedUrl)) {
                    pass = true
                    break
                }
            }
            if (!pass)
                return handleError(ErrorCode.INVALID_ARGUMENT_PARSED_URL, null, false)
        }

        // The purchase id is checked on every call. The fallback "\S+" rejects only an empty or
        // all-whitespace id.
        val validationsData = ConfigManager.bootResponseDTO?.validations?.purchaseId?.takeIf { it.isNotEmpty() } ?: listOf("\\S+")
        val purchaseIDData = validationsData.map { it.toRegex() }
        var pass = false
        if (purchaseIDData.isEmpty())
            return handleError(ErrorCode.INVALID_ARGUMENT_PURCHASE_ID, null, false)
        for (pattern in purchaseIDData) {
            if (pattern.containsMatchIn(purchaseId)) {
                pass = true
                break
            }
        }
        if (!pass)
            // Validation failures pass finish=false, so sessionToken is kept and no activity is
            // relaunched.
            return handleError(ErrorCode.INVALID_ARGUMENT_PURCHASE_ID, null, false)

        // Fails if any registered plugin is incompatible; with no plugins it passes.
        if (checkCapabilities().not())
            return handleError(ErrorCode.BROWSER_DISABLED_OR_NOT_AVAILABLE, null, false)

        val checkoutUri = Uri.parse(parsedUrl)
        // A URL without a path is reported as an invalid URL.
        val path = checkoutUri.path?.removePrefix("/") ?: return handleError(ErrorCode.INVALID_ARGUMENT_PARSED_URL, null, false)
        val sessionToken = path.substringBefore('#')
        this.sessionToken = sessionToken

        this.purchaseId = purchaseId

        // Falls back to an empty string when no boot data is cached.
        val browserType = ConfigManager.bootResponseDTO?.settings?.presentation?.browserMode ?: ""
        val modifiedUrl = if (ConfigManager.bootResponseDTO?.settings?.presentation?.useCheckoutWrapper == true) {
            "${ConfigManager.bootResponseDTO?.paths?.wrapperUrl}/?sessionToken=$sessionToken&url=${checkoutUri.scheme}://${checkoutUri.authority}&checkoutToken=${ConfigManager.configModel?.checkoutPublicKey}&sdkV=1.4.0&identifier=${ConfigManager.versionInfoModel.packageName.substringAfterLast(".")}&platform=android&browserType=${browserType}"
        } else {
            when (ConfigManager.bootResponseDTO?.settings?.presentation?.browserMode) {
                "webview" -> checkoutUri.buildUpon()
                    .appendQueryParameter("cot", ConfigManager.configModel?.checkoutPublicKey)
                    .appendQueryParameter("platform", "android")
                    .appendQueryParameter("browserType", browserType)
                    .build().toString()
                else -> {
                    checkoutUri.buildUpon()
                        .appendQueryParameter("cot", ConfigManager.configModel?.checkoutPublicKey)
                        .appendQueryParameter("platform", "android")
                        .appendQueryParameter("browserType", browserType)
                        .appendQueryParameter("redirectUrl", "acnative-${ConfigManager.versionInfoModel.packageName.substringAfterLast(".")}://action")
                    .build().toString()
                }
            }
        }

        val intent = Intent(prevContext, CheckoutActivity::class.java)
        intent.putExtra("url_key", modifiedUrl)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        // REORDER_TO_FRONT brings a running CheckoutActivity forward instead of stacking a new
        // one, and that activity receives the new URL.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

        AppLogger.log(Log.INFO, "CheckoutController.openCheckout", "Opening CheckoutActivity")
        prevContext.startActivity(intent)
        return
    }

    /**
     * Opens the given URL without any of the checks that handleOpenCheckout runs.
     */
    fun openSubscriptionManager(url: String) {
        AppLogger.log(Log.INFO, "CheckoutController.openSubscriptionManager", "Opening CheckoutActivity with URL: $url")
        val intent = Intent(prevContext, CheckoutActivity::class.java)
        intent.putExtra("url_key", url)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        browserOpened = true
        AppLogger.log(Log.INFO, "CheckoutController.openSubscriptionManager", "Opening browser activity")
        prevContext.startActivity(intent)
    }

    fun handleError(errorCode: ErrorCode, cause: String? = null, finish: Boolean = true) {
        // An unknown code uses the message for UNKNOWN_ERROR, and the !! throws if that message is
        // missing too.
        val errorMessage = ErrorMessage(errorCode.code, errorHandler.messages[errorCode] ?: errorHandler.messages[ErrorCode.UNKNOWN_ERROR]!!, null)
        AnalyticHandler.recordEvent("CHECKOUT_SDK_ERROR", "CHECKOUT_SDK_OPEN_CHECKOUT", errorMessage.code, errorMessage.message)
        AppLogger.log(2, "CheckoutController.handleCheckoutError", "An error occur: ${errorCode.name} - (${errorCode.code})")
        // The callback gets the same code and message as the analytics event, plus the cause.
        checkoutCallback.onPurchaseFailed(ErrorMessage(errorCode.code, errorHandler.messages[errorCode] ?: errorHandler.messages[ErrorCode.UNKNOWN_ERROR]!!, cause))

        // When finish is true, the token is cleared and the caller's own activity class is brought
        // back to the front.
        if (finish) {
            sessionToken = ""
            val relaunchIntent = Intent(prevContext, prevContext::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            }
            prevContext.startActivity(relaunchIntent)
        }
    }

    /**
     * Stops at the first incompatible plugin, so later plugins are neither checked nor logged.
     */
    fun checkCapabilities(): Boolean {
        AppLogger.log(Log.INFO, "CheckoutController.checkCapabilities", "Checking capabilities")
        registeredPlugins.forEach {
            val isCompatible = it.isCompatible(prevContext)
            AppLogger.log(Log.INFO, "CheckoutController.isPluginCompatible", "${it.type} compatibility: $isCompatible")
            if (isCompatible.not())
                return false
        }

        return true
    }

    companion object {
        /**
         * Volatile so that a controller stored by one thread is seen by the check in
         * registerPlugin on another.
         */
        @Volatile
        var instance: CheckoutController? = null

        val lock = Any()

        // Sends the boot request to the endpoint of the configured environment.
        @JvmStatic
        fun initBoot(controller: CheckoutController) {
            val packageName = controller.prevContext.packageName
            val onSuccess = BootCompleteAction(controller)
            val onFail = BootFailureHandler(controller)
            AppLogger.log(Log.INFO, "BootService.initBoot", "Initializing Boot")
            val environment = ConfigManager.configModel?.environment
            // Locale.toString gives forms such as "en_US".
            val locale = Locale.getDefault().toString()
            val screenInfo = ConfigManager.deviceInfoModel.screenInfoModel.screenInfo
            val deviceModel = ConfigManager.deviceInfoModel.deviceModel
            val deviceManufacturer = ConfigManager.deviceInfoModel.deviceManufacturer
            val platformIntegrationVersion = ConfigManager.platformIntegrationVersion
            val deviceId = ConfigManager.deviceInfoModel.deviceId
            val customerId = ConfigManager.customerId
            val request = BootRequest(
                environment, locale, customerId, deviceId, screenInfo, deviceModel,
                deviceManufacturer, packageName, "Android 1.4.0", platformIntegrationVersion
            )
            // A null or unrecognized environment selects the production endpoint.
            val bootUrl = when (ConfigManager.configModel?.environment) {
                "staging" -> "https://ext-stg-api.paylinks.example/mobile/v4/boot"
                "sandbox" -> "https://api-sandbox.paylinks.example/mobile/v4/boot"
                else -> "https://api.paylinks.example/mobile/v4/boot"
            }
            // Success and failure handlers both wrap the controller, so they can act on its state
            // when the response arrives.
            HttpRequests.getBootData(bootUrl, request, BootSuccessHandler(onSuccess), BootErrorCallback(onFail))
        }
    }

}
