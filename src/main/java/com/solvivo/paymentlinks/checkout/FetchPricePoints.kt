/*
 * Requests price points and wires the success and failure handlers to the current controller; the
 * companion keeps a shared instance.
 */
package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.services.HttpRequests
import com.solvivo.paymentlinks.services.PricePointsHandler

class FetchPricePoints() : () -> Unit {
    override fun invoke() {
        // Nothing is requested while no controller exists.
        CheckoutController.instance?.let {
            HttpRequests.getPricePoints(
                PricePointsHandler(
                    successCallback = PricePointsSuccessCallback(it),
                    errorCallback = PricePointsFailureHandler(it),
                )
            )
        }
    }

    companion object {
        val instance = FetchPricePoints()
    }
}
