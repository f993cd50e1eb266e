/*
 * Turns the cancel-session result into one of two callbacks. HttpRequests passes null when no boot
 * response is stored or the request fails in any way, and null goes to the error callback with a
 * fixed message. Any Boolean goes to the success callback.
 */
package com.solvivo.paymentlinks.services

import android.util.Log
import com.solvivo.paymentlinks.checkout.AppLogger
import com.solvivo.paymentlinks.checkout.CancelSessionCallback
import com.solvivo.paymentlinks.checkout.CancelSessionErrorCallback

class CancelSessionHandler(
    private val sessionId: String,
    private val errorCallback: CancelSessionErrorCallback,
    private val successCallback: CancelSessionCallback
) : (Boolean?) -> Unit {
    override fun invoke(isOrderCancelled: Boolean?) {
        if (isOrderCancelled == null) {
            AppLogger.log(
                2,
                "SessionService.cancelSession",
                "Failed to cancel session: $sessionId"
            )
            errorCallback.invoke("Could not cancel order")
        } else {
            AppLogger.log(
                Log.INFO,
                "SessionService.cancelSession",
                "Session Canceled successfully"
            )
            // A false result still counts as success here, and the caller receives false as
            // isOrderCancelled.
            successCallback.invoke(isOrderCancelled)
        }
    }


}
