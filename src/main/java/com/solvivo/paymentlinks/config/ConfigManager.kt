/*
 * Holds SDK-wide configuration and device details in a process-wide singleton. initialize must run
 * before any lateinit field, or the deviceInfo getter, is read; otherwise Kotlin throws
 * UninitializedPropertyAccessException. It stores the config and ids, and builds a DeviceInfoModel
 * from display metrics, Build properties and a player GUID persisted in shared preferences.
 * Finally it touches AnalyticHandler so that it initializes, and starts a coroutine that observes
 * network state.
 */
package com.solvivo.paymentlinks.config

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import androidx.core.content.edit
import com.solvivo.paymentlinks.analytics.AnalyticHandler
import com.solvivo.paymentlinks.analytics.NetworkObserver
import com.solvivo.paymentlinks.analytics.NetworkStateObserver
import com.solvivo.paymentlinks.analytics.readVersionInfo
import com.solvivo.paymentlinks.checkout.AppLogger
import com.solvivo.paymentlinks.models.BootLogModel
import com.solvivo.paymentlinks.models.BootResponseDTO
import com.solvivo.paymentlinks.models.ConfigModel
import com.solvivo.paymentlinks.models.DeviceInfoModel
import com.solvivo.paymentlinks.models.ScreenInfoModel
import com.solvivo.paymentlinks.models.VersionInfoModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Suppressed because the singleton keeps networkObserver, which is built from a Context, for the
 * life of the process.
 */
@SuppressLint("StaticFieldLeak")
object ConfigManager {

    var isDebugEnabled = false

    lateinit var configModel: ConfigModel

    var isPortraitLockEnabled: Boolean = false

    lateinit var customerId: String

    /**
     * initialize never assigns this, so reading it before some other assignment throws.
     */
    lateinit var bootResponseDTO: BootResponseDTO

    internal lateinit var networkObserver: NetworkObserver

    lateinit var platformIntegrationVersion: String

    lateinit var versionInfoModel: VersionInfoModel

    lateinit var deviceInfoModel: DeviceInfoModel

    /**
     * Default log settings, used until this var is reassigned.
     */
    var bootLogModel: BootLogModel  = BootLogModel(
        logUrl = "https://logs.example/dev/src/app.ts",
        eventsUrl = "",
        severity = "info",
    )

    /**
     * Read-only alias of deviceInfoModel, and it throws before initialize has run.
     */
    val deviceInfo: DeviceInfoModel get() = deviceInfoModel

    /**
     * Each call overwrites every field and starts another network-state coroutine; the
     * debug flag is never checked or set here.
     */
    fun initialize(context: Context, config: ConfigModel, customerId: String, platformIntegrationVersion: String) {
        this.configModel = config
        this.networkObserver = NetworkObserver(context)
        this.versionInfoModel = context.readVersionInfo()

        val displayMetrics = context.resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels
        val screenDpi = displayMetrics.densityDpi
        val orientation = if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) "portrait" else "landscape"

        val screenInfo = ScreenInfoModel(
            screenWidthPixels = screenWidth,
            screenHeightPixels = screenHeight,
            screenDensityDpi = screenDpi,
            orientation = orientation
        )

        // The GUID survives restarts because it is saved. On the first run the key is absent, so a
        // random UUID is generated and written. Later runs reuse it, and a stored empty string is
        // also replaced.
        val sharedPreferences = context.getSharedPreferences("ac_app_prefs", Context.MODE_PRIVATE)
        var playerId = sharedPreferences.getString("ac_player_guid", null)
        if (playerId.isNullOrEmpty()) {
            playerId = UUID.randomUUID().toString()
            sharedPreferences.edit {
                putString("ac_player_guid", playerId)
            }
       }
        val deviceModel = Build.MODEL
        val deviceBrand = Build.MANUFACTURER
        // The API level as text, for example 34 becomes "34".
        val osVersion = Build.VERSION.SDK_INT.toString()

        val dm = context.resources.displayMetrics
        val width = dm.widthPixels
        val height = dm.heightPixels
        val pixelDensity = dm.densityDpi
        // Every value other than portrait, including an undefined orientation, is logged as
        // "landscape".
        val orientationToLog = if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) "portrait" else "landscape"

        val screenObj = ScreenInfoModel(
            screenWidthPixels = width,
            screenHeightPixels = height,
            screenDensityDpi = pixelDensity,
            orientation = orientationToLog,
        )

        // Only the second screen snapshot, screenObj, is stored; pixel sizes reflect the current
        // orientation at call time.
        this.deviceInfoModel = DeviceInfoModel(
            deviceId = playerId,
            deviceModel = deviceModel,
            deviceManufacturer = deviceBrand,
            platform = "android",
            platformVersion = osVersion,
            screenInfoModel = screenObj
        )

        this.customerId = customerId
        this.platformIntegrationVersion = platformIntegrationVersion

        // Touches the analytics handler so that it is initialized
        AnalyticHandler
        // The coroutine runs on Dispatchers.Default in a new scope that nothing here keeps or
        // cancels, so it outlives this call.
        CoroutineScope(Dispatchers.Default).launch {
            NetworkStateObserver().observe()
        }

        AppLogger.log(Log.INFO, "ConfigManager.initialize", "Configuration Initialized")
    }
}
