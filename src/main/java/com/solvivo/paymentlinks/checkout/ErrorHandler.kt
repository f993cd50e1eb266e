package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.constants.ErrorCode

/**
 * The message the app receives for each error code; UNKNOWN_ERROR is the fallback every lookup
 * relies on.
 */
class ErrorHandler {
    val messages: Map<ErrorCode, String> = mapOf(
        ErrorCode.NONE to "No error",
        ErrorCode.UNKNOWN_ERROR to "An unknown error occurred",
        ErrorCode.BOOT_INITIALIZATION to "The SDK could not be initialized",
        ErrorCode.HTTP_PRICE_POINTS_REQUEST to "Price points could not be retrieved",
        ErrorCode.PURCHASE_FAILED to "The purchase failed",
        ErrorCode.PURCHASE_CANCELED to "The purchase was canceled",
        ErrorCode.PURCHASE_CLOSED_AND_CANCELED to "The checkout was closed and the purchase canceled",
        ErrorCode.PURCHASE_ALREADY_CANCELED to "The purchase was already canceled",
        ErrorCode.PURCHASE_TIMEOUT to "The purchase confirmation timed out",
        ErrorCode.PURCHASE_CONFIRMATION_FAILED to "The purchase could not be confirmed",
        ErrorCode.INVALID_ARGUMENT_PARSED_URL to "Invalid checkout URL",
        ErrorCode.INVALID_ARGUMENT_PURCHASE_ID to "Invalid purchase id",
        ErrorCode.BROWSER_COULD_NOT_BE_OPENED to "The browser could not be opened",
        ErrorCode.BROWSER_DISABLED_OR_NOT_AVAILABLE to "No compatible browser is available",
        ErrorCode.BROWSER_TOGGLE_FAILED to "The browser mode could not be changed",
        ErrorCode.MANAGE_SUBSCRIPTION to "The subscription page could not be opened",
    )
}
