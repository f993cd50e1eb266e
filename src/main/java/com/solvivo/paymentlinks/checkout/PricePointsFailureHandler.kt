/*
 * Handles a failed price-points request: logs the raw error at level 2, builds a client error with
 * the price-points code, records it in analytics and reports it through onPricePointsFail.
 */
package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.analytics.AnalyticHandler
import com.solvivo.paymentlinks.constants.ErrorCode
import com.solvivo.paymentlinks.models.ErrorMessage

class PricePointsFailureHandler internal constructor(private val controller: CheckoutController) : (String) -> Unit {
    override fun invoke(errorMsg: String) {
        AppLogger.log(2, "CheckoutController.getPricePoints", errorMsg)

        // The text falls back to UNKNOWN_ERROR while the code stays HTTP_PRICE_POINTS_REQUEST; if
        // neither text is present, the !! throws.
        val errorMessage = ErrorMessage(
            code = ErrorCode.HTTP_PRICE_POINTS_REQUEST.code,
            message = controller.errorHandler.messages[ErrorCode.HTTP_PRICE_POINTS_REQUEST]
                ?: controller.errorHandler.messages[ErrorCode.UNKNOWN_ERROR]!!
        )
        AnalyticHandler.recordEvent(
            "CHECKOUT_SDK_ERROR",
            "CHECKOUT_SDK_PRICE_POINTS",
            errorMessage.code,
            errorMessage.message
        )
        controller.checkoutCallback.onPricePointsFail(error = errorMessage)
    }
}
