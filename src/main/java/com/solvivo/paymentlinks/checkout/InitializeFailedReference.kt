/*
 * Adapts an ICheckoutPurchase into an error function that forwards each ErrorMessage, unchanged,
 * to onInitializeFailed.
 */
package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.interfaces.ICheckoutPurchase
import com.solvivo.paymentlinks.models.ErrorMessage

class InitializeFailedReference(private val purchase: ICheckoutPurchase) : (ErrorMessage) -> Unit {
    override fun invoke(error: ErrorMessage){
        purchase.onInitializeFailed(error)
    }

}
