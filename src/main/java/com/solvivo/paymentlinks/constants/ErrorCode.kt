package com.solvivo.paymentlinks.constants

/**
 * Error codes reported to the app in ErrorMessage.code and to analytics; NONE marks an event that
 * is not an error.
 */
enum class ErrorCode(val code: Int) {
    NONE(0),
    UNKNOWN_ERROR(1),
    BOOT_INITIALIZATION(2),
    HTTP_PRICE_POINTS_REQUEST(3),
    PURCHASE_FAILED(4),
    PURCHASE_CANCELED(5),
    PURCHASE_CLOSED_AND_CANCELED(6),
    PURCHASE_ALREADY_CANCELED(7),
    PURCHASE_TIMEOUT(8),
    PURCHASE_CONFIRMATION_FAILED(9),
    INVALID_ARGUMENT_PARSED_URL(10),
    INVALID_ARGUMENT_PURCHASE_ID(11),
    BROWSER_COULD_NOT_BE_OPENED(12),
    BROWSER_DISABLED_OR_NOT_AVAILABLE(13),
    BROWSER_TOGGLE_FAILED(14),
    MANAGE_SUBSCRIPTION(15)
}
