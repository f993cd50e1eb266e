package com.solvivo.paymentlinks.checkout

/**
 * Opens checkout at url plus the session token; a null url becomes the text "null".
 */
class ReportPathAction(
    private val purchaseId: String?,
    private val url: String?,
    private val sessionToken: String

):()-> Unit{
    override fun invoke(){
        CheckoutController.instance?.let{
            // Drops any fragment: session token "card#x" with url "b" gives "b/card".
            val path = "$url/${sessionToken.substringBefore('#')}"
            it.handleOpenCheckout(
                purchaseId = purchaseId ?: "",
                parsedUrl = path, false
            )
        }
    }
}
