package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.constants.ErrorCode

/**
 * Ends a canceled checkout once the server has answered the cancel request; the app hears
 * PURCHASE_CANCELED whether or not the server reports the order as cancelled.
 */
class CancelSessionCallback internal constructor(private val controller: CheckoutController) :
    (Boolean) -> Unit {
    override fun invoke(isOrderCancelled: Boolean) {
        controller.handleError(ErrorCode.PURCHASE_CANCELED, cause = null, finish = true)
    }
}
