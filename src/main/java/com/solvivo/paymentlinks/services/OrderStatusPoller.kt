/*
 * Polls an order status URL until the order reaches a final state. Each pass sends a GET request
 * and reads the state field from the JSON body. A final state sets the caller-owned done flag and
 * calls one handler; any other state waits pollDelay and loops again. There is no time limit here,
 * because OrderStatusChecker wraps the loop in withTimeout.
 */
package com.solvivo.paymentlinks.services

import android.util.Log

import com.solvivo.paymentlinks.analytics.toOrderResponse
import com.solvivo.paymentlinks.checkout.AppLogger
import com.solvivo.paymentlinks.checkout.OrderStatusFailureHandler
import com.solvivo.paymentlinks.checkout.OrderStatusSuccessHandler
import com.solvivo.paymentlinks.constants.ErrorCode

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay

import org.json.JSONException
import org.json.JSONObject

internal class OrderStatusPoller(
    private val done: Ref.BooleanRef,
    private val url: String,
    private val sessionId: String,
    private val onSuccess: OrderStatusSuccessHandler,
    private val onError: OrderStatusFailureHandler,
    private val retryCount: Ref.IntRef,
    private val maxRetries: Int,
    private val pollDelay: Long,
) {
    suspend fun run() {
        while (!done.element) {
            try {
                val response = HttpRequests.sendGetRequest(url)
                val json = JSONObject(response)
                val orderStateFromApi = json.getString("state")

                AppLogger.log(
                    Log.INFO,
                    "SessionService.checkOrderStatus",
                    "Checking Order State: $orderStateFromApi"
                )

                // Only charge_pending and payment_pending keep polling going, and any state not
                // listed here ends polling as closed and canceled.
                when (orderStateFromApi) {
                    "charge_succeed" -> {
                        done.element = true
                        // The body is parsed a second time to build the order response, and the
                        // session ID is set on it before it goes to onSuccess.
                        onSuccess(JSONObject(response).toOrderResponse().apply {
                            this.sessionId = this@OrderStatusPoller.sessionId
                        })
                    }

                    "charge_failed" -> {
                        done.element = true
                        onError(ErrorCode.PURCHASE_FAILED)
                    }

                    "payment_canceled" -> {
                        done.element = true
                        onError(ErrorCode.PURCHASE_ALREADY_CANCELED)
                    }

                    "charge_pending" -> Unit

                    "payment_pending" -> {
                        // Only payment_pending counts against maxRetries, not charge_pending. With
                        // maxRetries 6, the sixth payment_pending ends polling, and a value of 0
                        // or less ends it on the first one.
                        retryCount.element++

                        if (retryCount.element >= maxRetries) {
                            AppLogger.log(
                                Log.INFO,
                                "SessionService.checkOrderStatus",
                                "Max retries reached, canceling.."
                            )
                            done.element = true
                            onError(ErrorCode.PURCHASE_CLOSED_AND_CANCELED)
                        }
                    }

                    "created" -> {
                        done.element = true
                        onError(ErrorCode.PURCHASE_CANCELED)
                    }

                    else -> {
                        done.element = true
                        onError(ErrorCode.PURCHASE_CLOSED_AND_CANCELED)
                    }
                }

                if (!done.element) {
                    delay(pollDelay)
                }
            } catch (e: Exception) {
                AppLogger.log(
                    2,
                    "SessionService",
                    "Failed to get order status: ${e.message}"
                )

                // Timeouts, cancellations and JSON errors leave the loop, including a missing
                // state field or a body that is not JSON. Other failures, such as request errors,
                // are retried after pollDelay without changing retryCount.
                when (e) {
                    is TimeoutCancellationException, is CancellationException, is JSONException -> {
                        throw e
                    }
                    else -> Unit
                }
                delay(pollDelay)
            }
        }
    }
}
