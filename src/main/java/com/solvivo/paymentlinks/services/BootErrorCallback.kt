package com.solvivo.paymentlinks.services

import com.solvivo.paymentlinks.checkout.BootFailureHandler

/**
 * Counterpart of BootSuccessHandler: passes a boot error message on to the failure handler.
 */
class BootErrorCallback(private val onFail: BootFailureHandler) : (String) -> Unit {
    override fun invoke(errorMessage: String) {
        onFail(errorMessage)
    }
}
