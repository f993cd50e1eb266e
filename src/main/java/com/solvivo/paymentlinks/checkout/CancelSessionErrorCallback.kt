package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.constants.ErrorCode

/**
 * Ends a canceled checkout whose cancel request failed; the message travels as the error's cause.
 */
class CancelSessionErrorCallback internal constructor(private val controller: CheckoutController) :
    (String) -> Unit {
    override fun invoke(message: String) {
        controller.handleError(ErrorCode.PURCHASE_CANCELED, cause = message, finish = true)
    }
}
