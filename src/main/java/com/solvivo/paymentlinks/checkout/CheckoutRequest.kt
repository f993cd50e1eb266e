package com.solvivo.paymentlinks.checkout

/**
 * Opens checkout for a purchase id and a parsed checkout URL; does nothing without a controller.
 */
class CheckoutRequest(
    private val purchaseId: String,
    private val parsedUrl: String
) : () -> Unit {
    override fun invoke() {
        CheckoutController.instance?.handleOpenCheckout(purchaseId, parsedUrl, true)
    }
}
