package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.models.PricePointsModel

/**
 * Hands the decoded price points to the app.
 */
class PricePointsSuccessCallback internal constructor(private val controller: CheckoutController) :
    (PricePointsModel) -> Unit {
    override fun invoke(pricePoints: PricePointsModel) {
        controller.checkoutCallback.onPricePointsSuccess(pricePoints)
    }
}
