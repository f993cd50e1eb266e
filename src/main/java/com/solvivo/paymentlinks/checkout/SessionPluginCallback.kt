/*
 * Forwards checkout plugin events to the current CheckoutController and drops them when no
 * instance exists. Analytics and log events go to their sinks, and errors go to the controller.
 * When a plugin task finishes, at most one order-status check runs at a time, guarded by
 * isCheckingOrderStatus. The result handlers receive the controller and ids captured at that
 * moment.
 */
package com.solvivo.paymentlinks.checkout

import android.util.Log
import com.solvivo.paymentlinks.analytics.AnalyticHandler
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.ErrorCode
import com.solvivo.paymentlinks.plugins.ICheckoutPlugin
import com.solvivo.paymentlinks.plugins.ICheckoutPluginCallback
import com.solvivo.paymentlinks.services.SessionService

internal class SessionPluginCallback : ICheckoutPluginCallback {
    override fun onAnalyticEvent(name: String, message: String, priority: Int, tag: String?) {
        CheckoutController.instance ?: return
        AnalyticHandler.recordEvent(name, message, priority, tag)
    }

    override fun onCheckoutPluginTaskFinished(plugin: ICheckoutPlugin) {
        CheckoutController.instance?.let { ctrl ->
            if (!ctrl.isCheckingOrderStatus) {
                if (ctrl.browserOpened) {
                    // Skip the status check once after the browser was opened
                    ctrl.browserOpened = false
                    ctrl.isCheckingOrderStatus = false
                } else {
                    // Set before the request so that a second finish event arriving meanwhile does
                    // not start a duplicate check.
                    ctrl.isCheckingOrderStatus = true
                    // A null token or purchase id does not stop the check. The request is still
                    // made, with an empty value.
                    val sessionId = ctrl.sessionToken ?: ""
                    val purchaseId = ctrl.purchaseId ?: ""
                    val playerId = ConfigManager.customerId
                    SessionService.checkOrderStatus(
                        sessionId = sessionId,
                        purchaseId = purchaseId,
                        playerId = playerId,
                        onSuccess = OrderStatusSuccessHandler(
                            controller = ctrl,
                            purchaseId = purchaseId
                        ),
                        onFail = OrderStatusFailureHandler(
                            controller = ctrl,
                            sessionId = sessionId
                        )
                    )
                }
            }
        }
    }

    override fun onError(errorCode: ErrorCode, message: String?, forceDismiss: Boolean) {
        CheckoutController.instance?.handleError(errorCode = errorCode, message, forceDismiss)
    }

    override fun onLogEvent(tag: String, message: String) {
        CheckoutController.instance ?: return
        AppLogger.log(Log.INFO, tag, message)
    }
}
