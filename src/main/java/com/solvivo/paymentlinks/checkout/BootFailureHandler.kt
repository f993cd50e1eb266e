/*
 * Handles a boot failure: logs the raw error, builds a client-facing error with the boot code,
 * records it in analytics, then reports it through onInitializeFailed.
 */
package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.analytics.AnalyticHandler
import com.solvivo.paymentlinks.constants.ErrorCode
import com.solvivo.paymentlinks.models.ErrorMessage

class BootFailureHandler internal constructor(private val controller: CheckoutController) : (String) -> Unit {
    override fun invoke(errorMsg:String){
        AppLogger.log(2, "CheckoutController.bootUp", errorMsg)

        // The code stays BOOT_INITIALIZATION even when the text falls back to UNKNOWN_ERROR; if
        // neither text exists, the !! throws NullPointerException.
        val errorMessage = ErrorMessage(
            code = ErrorCode.BOOT_INITIALIZATION.code,
            message = controller.errorHandler.messages[ErrorCode.BOOT_INITIALIZATION] ?: controller.errorHandler.messages[ErrorCode.UNKNOWN_ERROR]!!
        )

        AnalyticHandler.recordEvent(
            "CHECKOUT_SDK_ERROR",
            "CHECKOUT_SDK_BOOT_LOADED",
            errorMessage.code,
            errorMessage.message
        )

        controller.checkoutCallback.onInitializeFailed(error = errorMessage)
    }
}
