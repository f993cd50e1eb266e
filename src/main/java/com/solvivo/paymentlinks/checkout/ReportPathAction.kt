package com.solvivo.paymentlinks.checkout

/**
 * Opens checkout at urlBase plus the method name; a null base becomes the text "null".
 */
class ReportPathAction(
    private val type: String?,
    private val urlBase: String?,
    private val method: String

):()-> Unit{
    override fun invoke(){
        val instance = CheckoutController.instance

        instance?.let{
            // Drops any fragment: method "card#x" with base "b" gives "b/card".
            val path = "$urlBase/${method.substringBefore('#')}"
            it.handleOpenCheckout(
                purchaseId = type ?: "",
                parsedUrl = path, false
            )
        }
    }
}
