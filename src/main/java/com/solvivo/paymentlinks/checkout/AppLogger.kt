package com.solvivo.paymentlinks.checkout

import android.util.Log
import com.solvivo.paymentlinks.analytics.LogContext
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.models.DeviceLogModel
import com.solvivo.paymentlinks.models.EventLogModel
import com.solvivo.paymentlinks.models.LogModel
import com.solvivo.paymentlinks.models.SdkLogModel
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Process-wide logger that builds one JSON record per call, prints it locally and, when the boot
 * config allows, posts it to the configured log URL.
 */
object AppLogger {

    /**
     * SupervisorJob keeps one failed upload from cancelling the scope, so later log calls can
     * still launch; IO dispatcher keeps network work off the caller's thread.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Copied into every record as sent; stays empty until something assigns it.
     */
    var sessionId: String = ""

    /**
     * Maps the boot severity string case-insensitively to a threshold; an unknown or blank value
     * gives 0, which disables remote sending.
     */
    private fun getLogLevel(): Int {
        return when (ConfigManager.bootLogModel.severity
            .lowercase(Locale.ROOT)) {
            "fatal" -> 1
            "error" -> 2
            "warn" -> 3
            "info" -> 4
            else -> 0
        }
    }

    /**
     * Logs a message with the specified log type, tag, and content.
     *
     * @param logType The log level, where:
     *                - 0: No logging
     *                - 1: Fatal
     *                - 2: Error
     *                - 3: Warning
     *                - 4: Info
     * @param tag A tag string associated with the log message.
     * @param message The log message content.
     *
     */
    fun log(
        logType: Int,
        tag: String,
        message: String,
    ) {
        // Trace id and timestamp are taken once here so the local print and the uploaded body
        // carry the same values.
        val traceId: String = LogContext.traceId()
        val timestamp: Long = LogContext.timestamp()
        val event = EventLogModel(
            severity = logType,
            sourceName = tag,
            message = message,
            date = traceId,
            timeStamp = timestamp
        )
        val device = DeviceLogModel(
            language = Locale.getDefault().toString(),
            screen = ConfigManager.deviceInfoModel.screenInfoModel.screenInfo,
            deviceId = ConfigManager.deviceInfoModel.deviceId,
            deviceModel = ConfigManager.deviceInfoModel.deviceModel,
            deviceManufacturer = ConfigManager.deviceInfoModel.deviceManufacturer,
        )
        val sdk = SdkLogModel(
            environment = ConfigManager.configModel?.environment.toString(),
            platform = "Android",
            packageName = ConfigManager.versionInfoModel.packageName,
            sdkV = "1.4.0",
            engineV = ConfigManager.platformIntegrationVersion
        )

        val fullLog = LogModel(
            log = "log",
            traceId = sessionId,
            device = device,
            sdk = sdk,
            event = event,
            customerId = ConfigManager.customerId
        )

        // Encoded before the checks so the console line and the posted body are the same string.
        val json = Json.encodeToString(fullLog)

        // Console output is gated on the debug flag, independent of the remote level check.
        if (ConfigManager.isDebugEnabled) {
            // Print to console if enabled
            Log.v("AC_Logger", json)
        }

        // Only send if enabled and if logType level is enabled
        if (getLogLevel() >= logType
            && getLogLevel() != 0
            && ConfigManager.bootLogModel.logUrl.isNotEmpty()
        ) {
            // Use a Coroutine for asynchronous network operation
            scope.launch {
                // Any failure inside the upload is caught here, so logging never throws back to
                // the caller.
                var connection: HttpURLConnection? = null
                try {
                    // The URL is read again inside the coroutine, so a config change between the
                    // check and the launch is picked up.
                    val url = URL(ConfigManager.bootLogModel.logUrl)
                    connection = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json")
                        doOutput = true
                    }

                    // Write data to the output stream
                    OutputStreamWriter(connection.outputStream).use { writer ->
                        writer.write(json)
                        writer.flush()
                    }

                    // Check response code
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        Log.v("AC_Logger", "Error sending log: ${connection.responseMessage}")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    connection?.disconnect()
                }
            }
        }
    }
}
