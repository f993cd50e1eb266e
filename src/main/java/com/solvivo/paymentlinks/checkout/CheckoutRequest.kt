package com.solvivo.paymentlinks.checkout

/**
 * Opens checkout for a purchase id and a parsed checkout URL; does nothing without a controller.
 */
class CheckoutRequest(
    private val clientSecret: String,
    private val checkoutUrl: String
) : () -> Unit {
    override fun invoke() {
        CheckoutController.instance?.handleOpenCheckout(clientSecret, checkoutUrl, true)
    }
}
