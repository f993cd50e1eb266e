package com.solvivo.paymentlinks

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.solvivo.paymentlinks.checkout.AppLogger
import com.solvivo.paymentlinks.checkout.CheckoutController
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.CHECKOUT_PLUGIN_PARAM_KEY_IS_TWA
import com.solvivo.paymentlinks.constants.CHECKOUT_PLUGIN_PARAM_KEY_URL
import com.solvivo.paymentlinks.constants.CHECKOUT_PLUGIN_TYPE_CHROME_TAB
import com.solvivo.paymentlinks.constants.CHECKOUT_PLUGIN_TYPE_EXTERNAL
import com.solvivo.paymentlinks.constants.CHECKOUT_PLUGIN_TYPE_WEBVIEW
import com.solvivo.paymentlinks.constants.ErrorCode

// Activity that launches the checkout plugin matching the configured browser mode
class CheckoutActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Prevent launch if controller is not ready
        if (CheckoutController.instance == null) {
            // Returning right after finish() keeps the window setup and plugin launch from running
            // against a missing controller.
            finish()
            return
        }

        if (ConfigManager.isPortraitLockEnabled) {
            // This is where the portrait lock set by setPortraitOrientationLock takes effect.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Set background and status bar transparent
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.statusBarColor = Color.TRANSPARENT

        // Keep content within the system bar insets
        WindowCompat.setDecorFitsSystemWindows(window, true)

        // Configure immersive mode for fullscreen
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        // The bars are hidden but can be shown for a moment by swiping, because of the behavior
        // set two lines below.
        windowInsetsController.hide(WindowInsetsCompat.Type.statusBars())
        windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        AppLogger.log(Log.INFO, "CheckoutActivity.onCreate", "Browser activity created")

        // Use handleIntent for logic
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // If controller was destroyed while we were in background, exit
        if (CheckoutController.instance == null) {
            // The activity waits in the background for the browser to return, so it checks again
            // here and closes if the controller was torn down meanwhile.
            finish()
        }
    }

    private fun handleIntent(intent: Intent) {
        val data: Uri? = intent.data
        val url = intent.getStringExtra("url_key")

        AppLogger.log(Log.INFO, "CheckoutActivity.handleIntent", "Intent handler triggered, data: $data, url: $url")

        // An intent that carries a data URI is not a launch request. This activity closes without
        // opening any plugin.
        if (data != null || CheckoutController.instance == null) {
            finish()
            return
        }

        // The extra is removed from this intent so that handling it a second time finds no URL and
        // finishes, instead of opening the browser again.
        intent.removeExtra("url_key")

        if (url != null) {
            // Pick the plugin from the configured browser mode
            val params = Bundle()
            params.putString(CHECKOUT_PLUGIN_PARAM_KEY_URL, url)
            val pluginType = when {
                ConfigManager.bootResponseDTO?.settings?.presentation?.browserMode == "external" -> {
                    CHECKOUT_PLUGIN_TYPE_EXTERNAL
                }
                ConfigManager.bootResponseDTO?.settings?.presentation?.browserMode == "webview" -> {
                    CHECKOUT_PLUGIN_TYPE_WEBVIEW
                }
                else -> {
                    // Every mode except "external" and "webview", including a missing one, opens
                    // the chrome tab plugin. The flag is true only when the mode is exactly "twa".
                    params.putBoolean(
                        CHECKOUT_PLUGIN_PARAM_KEY_IS_TWA,
                        ConfigManager.bootResponseDTO?.settings?.presentation?.browserMode == "twa"
                    )
                    CHECKOUT_PLUGIN_TYPE_CHROME_TAB
                }
            }
            AppLogger.log(Log.INFO, "CheckoutActivity.launchPlugin", "Launching plugin - $pluginType")

            // Launch the registered plugin of that type, or report that no browser could be opened
            CheckoutController.instance?.registeredPlugins?.firstOrNull { it.type == pluginType }?.launch(this, params)
                ?: CheckoutController.instance
                    ?.handleError(ErrorCode.BROWSER_COULD_NOT_BE_OPENED, null, finish = true)
            // The activity stays open after the error path too; onResume closes it only once the
            // controller is gone.
            return // Do NOT finish yet, wait for browser return
        }

        // No URL: finish immediately
        AppLogger.log(Log.INFO, "CheckoutActivity.handleIntent", "No action taken, finishing.")
        finish()
    }
}
