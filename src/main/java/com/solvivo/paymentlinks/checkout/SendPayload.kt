package com.solvivo.paymentlinks.checkout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs LogSender on the IO dispatcher so the caller's thread is not blocked.
 */
internal suspend fun sendPayload(payload: String) {
    withContext(Dispatchers.IO) {
        LogSender(payload)
    }
}
