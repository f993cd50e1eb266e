package com.solvivo.paymentlinks.plugins

import com.solvivo.paymentlinks.constants.ErrorCode

/**
 * What a checkout plugin reports back to the SDK.
 */
interface ICheckoutPluginCallback {
    fun onAnalyticEvent(name: String, message: String, priority: Int, tag: String?)
    fun onCheckoutPluginTaskFinished(plugin: ICheckoutPlugin)
    fun onError(errorCode: ErrorCode, message: String?, forceDismiss: Boolean)
    fun onLogEvent(tag: String, message: String)
}
