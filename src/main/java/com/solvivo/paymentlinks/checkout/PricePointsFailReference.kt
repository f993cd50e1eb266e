/*
 * Adapts an ICheckoutPurchase into an error function that forwards each ErrorMessage, unchanged,
 * to onPricePointsFail.
 */
package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.interfaces.ICheckoutPurchase
import com.solvivo.paymentlinks.models.ErrorMessage

class PricePointsFailReference(private val purchase: ICheckoutPurchase) : (ErrorMessage) -> Unit {
    override fun invoke(error: ErrorMessage){
        purchase.onPricePointsFail(error)
    }

}
