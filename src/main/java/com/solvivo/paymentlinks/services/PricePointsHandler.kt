/*
 * Turns the raw price-points body from HttpRequests.requestPricePoints into a PricePointsModel and
 * hands it to the success callback. A null body, a decoding error, or an exception thrown by the
 * success callback all lead to the error callback with the same fixed message.
 */
package com.solvivo.paymentlinks.services

import android.util.Log
import com.solvivo.paymentlinks.checkout.PricePointsFailureHandler
import com.solvivo.paymentlinks.checkout.PricePointsSuccessCallback
import com.solvivo.paymentlinks.checkout.AppLogger
import com.solvivo.paymentlinks.models.PricePointsModel
import kotlinx.serialization.json.Json

class PricePointsHandler(
    private val errorCallback: PricePointsFailureHandler,
    private val successCallback: PricePointsSuccessCallback
) : (String?) -> Unit {
    override fun invoke(pricePointsJson: String?) {
        if (pricePointsJson == null) {
            AppLogger.log(2, "ProductsService.getPricePoints", "Failed to get price points")
            errorCallback("Failed to retrieve price points")
        } else {
            // This success entry is logged before decoding, so a body that then fails to decode
            // produces both this entry and a failure entry.
            AppLogger.log(Log.INFO, "ProductsService.getPricePoints", "Successfully retrieved price points")
            val json = Json { ignoreUnknownKeys = true }
            try {
                val pricePointsModel = json.decodeFromString<PricePointsModel>(pricePointsJson)
                successCallback.invoke(pricePointsModel)
            } catch (e: Exception) {
                AppLogger.log(2,"ProductsService.getPricePoints", "Failed to get price points - ${e.message}")
                errorCallback("Failed to retrieve price points")
            }
        }
    }
}
