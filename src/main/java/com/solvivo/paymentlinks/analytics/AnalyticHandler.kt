/*
 * Builds analytic events from session, configuration, device and locale data and keeps serialized
 * events in a mutex-guarded FIFO queue that is drained by HTTP POST. recordEvent takes its values
 * on the caller's thread, then hands the event to AnalyticEventSender on the IO scope and returns
 * right away. enqueueEvent starts a drain only when an events URL is set, the network is CONNECTED
 * and no drain is running. sendPendingEvents lets one drain run at a time through the isSending
 * flag. It sends one event per request until the queue is empty or the network leaves CONNECTED,
 * then checks the queue again after it clears the flag.
 */
package com.solvivo.paymentlinks.analytics

import android.util.Log
import com.solvivo.paymentlinks.checkout.AppLogger
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.ErrorCode
import com.solvivo.paymentlinks.models.AnalyticEventModel
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal object AnalyticHandler {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or the other sends running
     * in it.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Events are added at the tail and removed from the head while queueLock is held, so they go
     * out in the order they were queued.
     */
    internal val pendingEvents: ArrayDeque<String> = ArrayDeque()
    private val queueLock = Mutex()
    // Guards against more than one sender draining the queue at a time.
    internal val isSending = AtomicBoolean(false)

    fun logEvent(name: String, message: String) {
        // Plain log events carry ErrorCode.NONE and no details.
        recordEvent(name, message, ErrorCode.NONE.code, null)
    }

    fun recordEvent(
        name: String,
        message: String,
        errorCode: Int,
        details: String?
    ) {
        val sessionId = AppLogger.sessionId
        val versionInfo = ConfigManager.versionInfoModel
        val timestamp = LogContext.timestamp()
        val deviceInfo = ConfigManager.deviceInfoModel
        // The locale is sent as Locale.toString(), for example "en_US".
        val deviceLanguage = Locale.getDefault().toString()
        val screenInfo = deviceInfo.screenInfoModel

        val event = AnalyticEventModel(
            eventName = name,
            eventMessage = message,
            playerId = ConfigManager.customerId,
            traceId = sessionId,
            packageName = versionInfo.packageName,
            createdAt = timestamp,
            deviceId = deviceInfo.deviceId,
            deviceManufacturer = deviceInfo.deviceManufacturer,
            deviceModel = deviceInfo.deviceModel,
            deviceLanguage = deviceLanguage,
            deviceOrientation = screenInfo.orientation,
            devicePlatform = deviceInfo.platform,
            devicePlatformVersion = deviceInfo.platformVersion,
            screenDpi = screenInfo.screenDensityDpi.toString(),
            screenResolution = screenInfo.screenResolution,
            sdkVersion = "v1.4.0",
            appVersionCode = versionInfo.versionCode,
            appVersionName = versionInfo.versionName,
            errorCode = errorCode,
            metadata = details
        )

        // Sending runs later on the scope, so recordEvent returns before any network work.
        scope.launch {
            AnalyticEventSender(event).send()
        }
    }

    suspend fun enqueueEvent(event: String) {
        queueLock.withLock {
            pendingEvents.addLast(event)
        }
        // If any of these checks fails, the event stays queued until a later enqueue or drain
        // passes them.
        if (
            ConfigManager.bootLogModel.eventsUrl.isNotEmpty() &&
            !isSending.get() &&
            pendingEvents.isNotEmpty()
        ) {
            when (ConfigManager.networkObserver.state.value) {
                // UNKNOWN and DISCONNECTED both leave the event queued.
                NetworkObserver.CONNECTED -> {
                    sendPendingEvents()
                }
                else -> {}
            }
        }
        if (ConfigManager.isDebugEnabled)
            Log.v("AnalyticHandler", event)
    }

    suspend fun dequeueEvent(): String? = queueLock.withLock {
        // Returns null on an empty queue instead of letting removeFirst throw, which is how the
        // drain loop knows to stop.
        if (pendingEvents.isEmpty()) null else pendingEvents.removeFirst()
    }

    suspend fun sendPendingEvents() {
        if (ConfigManager.isDebugEnabled)
            Log.v("AnalyticHandler", "Sending event to [eventsUrl: ${ConfigManager.bootLogModel.eventsUrl}]")
        // Only the caller that flips the flag from false to true drains; any other caller returns,
        // and its events are sent by the loop already running.
        if (!isSending.compareAndSet(false, true)) return

        try {
            // Connectivity is checked again before each event, so losing the network stops the
            // drain and leaves the remaining events queued.
            while (ConfigManager.networkObserver.state.value == NetworkObserver.CONNECTED) {
                // The event leaves the queue before its POST, and none of the failure paths below
                // put it back.
                val event = dequeueEvent() ?: break

                withContext(Dispatchers.IO) {
                    var connection: HttpURLConnection? = null
                    try {
                        val url =
                            URL(ConfigManager.bootLogModel.eventsUrl)
                        connection =
                            url.openConnection() as HttpURLConnection

                        connection.requestMethod = "POST"
                        connection.setRequestProperty(
                            "Content-Type",
                            "application/json"
                        )
                        connection.setRequestProperty(
                            "X-Checkout-Token",
                            ConfigManager.configModel?.checkoutPublicKey
                                ?: ""
                        )
                        connection.doOutput = true

                        // The writer closes once the body is written, and reading responseCode
                        // afterwards completes the request.
                        OutputStreamWriter(connection.outputStream).use { writer ->
                            writer.write(event)
                            writer.flush()
                        }
                        // Any status other than 200 is logged, including other 2xx codes, whether
                        // or not debug is enabled.
                        if (connection.responseCode != HttpURLConnection.HTTP_OK)
                            Log.v(
                                "AnalyticHandler",
                                "Error sending analytic event: ${connection.responseMessage}"
                            )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        // The connection is released on success, on a bad status and on an
                        // exception.
                        connection?.disconnect()
                    }
                }
            }
        } finally {
            // The flag is cleared even if the loop throws, so a later call can start a new drain.
            isSending.set(false)
        }
        // An event queued after the last dequeue but before the flag was released is sent here.
        if (pendingEvents.isNotEmpty() && ConfigManager.networkObserver.state.value == NetworkObserver.CONNECTED)
            // Each repeat pass must win the flag again, so it cannot overlap a drain another
            // caller started.
            sendPendingEvents()
    }
}
