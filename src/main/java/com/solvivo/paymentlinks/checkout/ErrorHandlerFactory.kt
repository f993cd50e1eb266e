package com.solvivo.paymentlinks.checkout

object ErrorHandlerFactory {
    fun createErrorHandler(): ErrorHandler = ErrorHandler()
}
