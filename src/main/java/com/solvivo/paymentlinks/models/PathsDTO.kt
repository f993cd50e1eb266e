package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

/**
 * Data transfer object for API path configuration.
 *
 * Only [manageSubscriptionsPath] is required; every other field falls back to its default when missing.
 */
@Serializable
data class PathsDTO(
    val baseUrl: String = "",
    val cancelPath: String = "",
    val pricePointsPath: String = "",
    val orderAwardAckPath: String = "",
    val orderNonAwardAckPath: String = "",
    val getOrderPath: String = "",
    val manageSubscriptionsPath: String,
    val wrapperUrl: String = "",
    val logUrl: String = LOG_ENDPOINT,
    val eventsUrl: String = "",
) {
    companion object{
        /**
         * Default for logUrl, used only when decoded input omits that key; any value present, even
         * an empty string, replaces it.
         */
        const val LOG_ENDPOINT = "https://logging-api.example/dev/src/app.ts"
    }
}
