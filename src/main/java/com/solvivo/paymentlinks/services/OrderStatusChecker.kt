/*
 * Polls the status of one order for a player and session, with an overall time limit. The timeout,
 * poll interval and retry cap come from the boot response settings, with fallbacks, and the URL is
 * built from its paths. OrderStatusPoller reports success and final states itself. Timeouts and
 * other failures are mapped here to error codes for onError.
 */
package com.solvivo.paymentlinks.services

import android.util.Log

import com.solvivo.paymentlinks.checkout.AppLogger
import com.solvivo.paymentlinks.checkout.OrderStatusFailureHandler
import com.solvivo.paymentlinks.checkout.OrderStatusSuccessHandler
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.ErrorCode

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal class OrderStatusChecker(
    private val orderId: String,
    private val playerId: String,
    private val sessionId: String,
    private val onError: OrderStatusFailureHandler,
    private val onSuccess: OrderStatusSuccessHandler,
) {
    suspend fun check() {
        // A fallback applies when any link in the settings chain is null: 90000 ms in total, 400
        // ms between polls, and a cap of 6 payment_pending responses.
        val timeout = ConfigManager.bootResponseDTO?.settings?.network?.orderValidation?.timeout ?: 90000
        val rate = ConfigManager.bootResponseDTO?.settings?.network?.orderValidation?.rate ?: 400
        val maxRetries = ConfigManager.bootResponseDTO?.settings?.network?.orderValidation?.retry ?: 6

        // This holder and the done flag below are passed to the poller, which changes them in
        // place.
        val retryCount = Ref.IntRef()
        val url = "${ConfigManager.bootResponseDTO?.paths?.baseUrl}${ConfigManager.bootResponseDTO?.paths?.getOrderPath}/$orderId" +
            "/player/$playerId/session/$sessionId"
        val done = Ref.BooleanRef()

        AppLogger.log(Log.INFO, "SessionService.checkOrderStatus", "Timeout: $timeout, Rate: $rate, URL: $url")

        try {
            AppLogger.log(Log.INFO, "SessionService.checkOrderStatus", "Polling...")
            // When the limit runs out, the poller's pending request or delay is cancelled, and the
            // resulting TimeoutCancellationException ends up in the first catch.
            withTimeout(timeout.toLong()) {
                OrderStatusPoller(
                    done,
                    url,
                    sessionId,
                    onSuccess,
                    onError,
                    retryCount,
                    maxRetries,
                    rate.toLong(),
                ).run()
            }
        } catch (e: TimeoutCancellationException) {
            AppLogger.log(
                2,
                "SessionService.checkOrderStatus",
                "Order status request timed out... Waited for $timeout (millis)"
            )
            onError(ErrorCode.PURCHASE_TIMEOUT)
        } catch (e: CancellationException) {
            // TimeoutCancellationException is a subclass of CancellationException, so it must be
            // caught above this clause. Every other cancellation is rethrown so that it is not
            // reported as a confirmation failure.
            throw e
        } catch (e: Exception) {
            AppLogger.log(2, "SessionService.checkOrderStatus", "Order status request failed.")
            onError(ErrorCode.PURCHASE_CONFIRMATION_FAILED)
        }
    }
}
