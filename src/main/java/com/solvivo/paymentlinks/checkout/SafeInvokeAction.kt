/*
 * Runs an action and turns any Exception into an ErrorMessage for onError, after logging it and
 * recording analytics; if that reporting throws, a generic UNKNOWN_ERROR goes to onError instead.
 */
package com.solvivo.paymentlinks.checkout

import android.util.Log
import com.solvivo.paymentlinks.BridgeAPI
import com.solvivo.paymentlinks.analytics.AnalyticHandler
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.ErrorCode
import com.solvivo.paymentlinks.models.ErrorMessage

class SafeInvokeAction(
    private val action:()-> Unit,
    private val errorCode: ErrorCode,
    private val onError:(ErrorMessage)-> Unit,
    private val bridgeApi:BridgeAPI
){
    fun invoke(){
        // When the action returns normally, onError is never called; only Exception is caught, so
        // Errors propagate.
        try {
            action()
        }catch (e:Exception){
            try {
                AppLogger.log(
                    2, "BridgeAPI",
                    "ErrorCode: $errorCode [${e.message}]\n${e.stackTraceToString()}"
                )

                AnalyticHandler.recordEvent(
                    "CHECKOUT_SDK_ERROR",
                    errorCode.name,
                    errorCode.code,
                    e.message
                )

                // Example: if the map lacks errorCode, the UNKNOWN_ERROR text is used, still
                // paired with errorCode's own code.
                val errorMessage =
                    bridgeApi.errorHandler.messages[errorCode] ?: bridgeApi.errorHandler.messages[ErrorCode.UNKNOWN_ERROR]!!
                val error = ErrorMessage(errorCode.code, errorMessage)
                onError(error)
            }
            catch(e: Exception) {
                if (ConfigManager.isDebugEnabled) {
                    Log.e("BridgeAPI", e.message.toString())
                }

                // This path also runs when onError above throws, so onError may run twice for one
                // failure; it needs an UNKNOWN_ERROR text, or the !! throws out of invoke.
                val errorMessage =
                    bridgeApi.errorHandler.messages[ErrorCode.UNKNOWN_ERROR]
                        ?: bridgeApi.errorHandler.messages[ErrorCode.UNKNOWN_ERROR]!!
                onError(
                    ErrorMessage(
                        ErrorCode.UNKNOWN_ERROR.code,
                        errorMessage,
                    )
                )
            }
        }
    }
}
