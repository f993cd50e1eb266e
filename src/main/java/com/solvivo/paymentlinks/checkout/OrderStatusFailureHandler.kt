/*
 * Reacts to a failed order-status check for one session. It releases the controller's checking
 * flag, then either cancels the session on the server for canceled purchases or reports any other
 * error to the controller and finishes.
 */
package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.constants.ErrorCode
import com.solvivo.paymentlinks.services.CancelSessionHandler
import com.solvivo.paymentlinks.services.HttpRequests

internal class OrderStatusFailureHandler(
    private val controller: CheckoutController,
    private val sessionId: String
) : (ErrorCode) -> Unit {
    override fun invoke(errorCode: ErrorCode) {
        // Cleared first on every path so that a later plugin-finished event can start a new status
        // check.
        controller.isCheckingOrderStatus = false
        when (errorCode) {
            ErrorCode.PURCHASE_CANCELED,
            ErrorCode.PURCHASE_CLOSED_AND_CANCELED -> {
                HttpRequests.cancelSession(
                    sessionId = sessionId,
                    callback = CancelSessionHandler(
                        sessionId = sessionId,
                        successCallback = CancelSessionCallback(controller),
                        errorCallback = CancelSessionErrorCallback(controller)
                    )
                )
            }

            else -> controller.handleError(errorCode, cause = null, finish = true)
        }
    }
}
