package com.solvivo.paymentlinks.checkout

class CheckoutException(message: String, cause: Throwable) : Exception(message, cause)
