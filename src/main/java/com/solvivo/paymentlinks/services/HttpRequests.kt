/*
 * Sends the SDK's HTTP calls: fetching boot data, cancelling a session, fetching price points, and
 * a plain GET. The first three build their URL on the calling thread and then run the request on
 * one shared single-thread executor. They therefore execute one at a time in submission order, and
 * their handlers are invoked on that worker thread. Boot data must be fetched first, because
 * cancelSession and getPricePoints take their URLs from the boot response stored in ConfigManager.
 * Most requests send the checkout public key from ConfigManager's config model. sendGetRequest
 * instead blocks its caller and throws on failure.
 */
package com.solvivo.paymentlinks.services

import android.util.Log
import com.solvivo.paymentlinks.checkout.AppLogger
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.models.BootRequest
import com.solvivo.paymentlinks.models.BootResponseDTO
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import org.json.JSONObject

object HttpRequests {
    /**
     * One worker thread serves all asynchronous requests, so a slow request delays every request
     * queued after it.
     */
    private val executor = Executors.newSingleThreadExecutor()

    // GET Request for boot data
    fun getBootData(
        bootURL: String,
        bootRequest: BootRequest,
        onSuccess: BootSuccessHandler,
        onFail: BootErrorCallback
    ) {
        AppLogger.log(Log.INFO, "HttpRequests.getBootData", "Requesting boot data")
        // The query string is appended after a literal "?", so bootURL is expected to carry no
        // query of its own.
        val fullUrl = "$bootURL?" + bootRequest.toQueryString()
        executor.execute {
            sendBootRequest(fullUrl, onFail, onSuccess)
        }
    }

    internal fun sendBootRequest(
        fullUrl: String,
        onFail: BootErrorCallback,
        onSuccess: BootSuccessHandler
    ) {
        // Any exception is caught below and reported once through onFail, whether it comes from a
        // bad URL, the network, decoding, or onSuccess itself.
        try {
            val url = URL(fullUrl)
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("X-Checkout-Token", ConfigManager.configModel?.checkoutPublicKey)
            }

            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = connection.inputStream
                val response = StringBuilder()
                // readLine drops line terminators, so the body is joined without newlines, which
                // is harmless for JSON.
                BufferedReader(InputStreamReader(inputStream)).use { reader ->
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                }
                val jsonString = response.toString()
                // Unknown keys are ignored so extra fields from the server do not make decoding
                // fail. A missing required field still throws and lands in the catch.
                val json = Json { ignoreUnknownKeys = true }
                onSuccess(json.decodeFromString<BootResponseDTO>(jsonString))
            } else {
                AppLogger.log(
                    2,
                    "HttpRequests.getBootData",
                    "Error sending request: ${connection.responseMessage}"
                )
                onFail("Error sending request: ${connection.responseMessage}")
            }
        } catch (e: Exception) {
            AppLogger.log(
                2,
                "HttpRequests.getBootData",
                "Error sending request: ${e.message}"
            )
            onFail("Error sending request: ${e.message}")
        }
    }

    // HttpRequests for cancel session
    fun cancelSession(
        sessionId: String,
        callback: CancelSessionHandler
    ) {
        AppLogger.log(
            Log.INFO,
            "HttpRequests.cancelSession",
            "Requesting session cancellation for: $sessionId"
        )
        // Without a stored boot response, nothing is sent and the callback gets the failure.
        val bootResponse = ConfigManager.bootResponseDTO ?: return callback.invoke(null)
        // The two paths are joined by plain concatenation, so the base URL and cancel path must
        // supply any separating slash between them.
        val urlPath = bootResponse.paths.baseUrl + bootResponse.paths.cancelPath
        executor.execute {
            postCancelSession(urlPath, sessionId, callback)
        }
    }

    internal fun postCancelSession(
        urlPath: String,
        sessionId: String,
        callback: CancelSessionHandler
    ) {
        // Every path below reassigns result, so it ends as true or false from the server, or null
        // on any failure.
        var result: Boolean? = false
        try {
            val url = URL(urlPath)
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                // The session id itself is sent as the bearer token. The request body is empty,
                // because the writer below is only flushed and closed.
                setRequestProperty("Authorization", "Bearer $sessionId")
                doOutput = true
            }
            val out = OutputStreamWriter(connection.outputStream)
            out.use { it.flush() }
            val responseCode = connection.responseCode
            val response =
                when (responseCode) {
                    // Error statuses are read from errorStream. When that stream is null, the
                    // resulting exception is caught and the result is null.
                    HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED -> connection
                        .inputStream
                        .bufferedReader()
                        .use { it.readText() }

                    else -> connection
                        .errorStream
                        .bufferedReader()
                        .use { it.readText() }
                }
            // Any body containing the text "message" is treated as a failure, whatever the status
            // code. Otherwise the body must be a JSON object with a boolean isOrderCancelled. For
            // example, {"isOrderCancelled":true} gives true, while a missing key throws and gives
            // null.
            if (response.contains("message")) {
                result = null
                AppLogger.log(
                    2,
                    "HttpRequests.cancelSession",
                    "Could not cancel session.  responseCode - $responseCode"
                )
            } else
                result = JSONObject(response)
                    .getBoolean("isOrderCancelled")
        } catch (e: Exception) {
            result = null
            AppLogger.log(
                2,
                "HttpRequests.cancelSession",
                "Could not cancel session: ${e.message}"
            )
        }
        // Invoked with null on any failure, which CancelSessionHandler reports as an error.
        callback.invoke(result)
    }

    fun getPricePoints(callback: PricePointsHandler) {
        AppLogger.log(Log.INFO, "HttpRequests.getPricePoints", "Requesting price points")
        // With no boot response, both operands are null and the concatenation yields the string
        // "nullnull". URL construction then throws, and the callback receives null.
        val fullUrl = ConfigManager.bootResponseDTO?.paths?.baseUrl +
                ConfigManager.bootResponseDTO?.paths?.pricePointsPath
        executor.execute {
            requestPricePoints(fullUrl, callback)
        }
    }

    internal fun requestPricePoints(fullUrl: String, callback: PricePointsHandler) {
        // This stays null on a non-200 status or any exception, so the handler always gets either
        // the raw body or null, exactly once.
        var result: String? = null
        try {
            val url = URL(fullUrl)
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("X-Checkout-Token", ConfigManager.configModel?.checkoutPublicKey)
            }
            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = connection.inputStream
                val response = StringBuilder()
                BufferedReader(InputStreamReader(inputStream)).use { reader ->
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                }
                result = response.toString()
            } else {
                AppLogger.log(
                    2,
                    "HttpRequests.getPricePoints",
                    "Error sending request: ${connection.responseMessage}"
                )
            }
        } catch (e: Exception) {
            AppLogger.log(
                2,
                "HttpRequests.getBootData",
                "Error sending request: ${e.message}"
            )
        }
        callback.invoke(result)
    }

    @Throws(Exception::class)
    fun sendGetRequest(urlString: String): String {
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        // Timeouts come from the boot settings when present, otherwise 30000 milliseconds each, so
        // calls made before boot completes still have bounded waits.
        val connectTimeout =
            ConfigManager.bootResponseDTO?.settings?.network?.connection?.requestTimeout ?: 30000
        connection.connectTimeout = connectTimeout
        val readTimeout =
            ConfigManager.bootResponseDTO?.settings?.network?.connection?.responseTimeout ?: 30000
        connection.readTimeout = readTimeout

        var response = StringBuilder()

        // Unlike the executor-based methods, this runs on the calling thread. A non-200 status
        // throws with the code, and the finally block disconnects on both success and failure.
        try {
            connection.requestMethod = "GET"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty(
                "X-Checkout-Token",
                ConfigManager.configModel?.checkoutPublicKey ?: ""
            )
            connection.connect()

            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader(InputStreamReader(connection.inputStream)).use { br ->
                    br.lineSequence().forEach {
                        response.append(it)
                    }
                }
            } else {
                throw Exception("HTTP error code: $responseCode")
            }
        } finally {
            connection.disconnect()
        }
        return response.toString()
    }

}
