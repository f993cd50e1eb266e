/*
 * Callback contract for a checkout flow, with separate success and failure methods for price-point
 * loading, initialization and purchase; each failure carries an ErrorMessage.
 */
package com.solvivo.paymentlinks.interfaces

import com.solvivo.paymentlinks.models.ErrorMessage
import com.solvivo.paymentlinks.models.OrderResponseModel
import com.solvivo.paymentlinks.models.PricePointsModel

interface ICheckoutPurchase {
    fun onPricePointsSuccess(pricePoints: PricePointsModel)
    fun onPricePointsFail(error: ErrorMessage)
    fun onInitializeFailed(error: ErrorMessage)
    fun onInitialized()
    fun onPurchaseFailed(error: ErrorMessage)
    fun onPurchaseSuccess(order: OrderResponseModel)
}
