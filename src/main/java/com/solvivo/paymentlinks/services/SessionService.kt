package com.solvivo.paymentlinks.services

import com.solvivo.paymentlinks.checkout.OrderStatusFailureHandler
import com.solvivo.paymentlinks.checkout.OrderStatusSuccessHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object SessionService {
    /**
     * Polls the order status in the background; the result arrives through onSuccess or onFail.
     */
    fun checkOrderStatus(
        sessionId: String,
        purchaseId: String,
        playerId: String,
        onSuccess: OrderStatusSuccessHandler,
        onFail: OrderStatusFailureHandler
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            OrderStatusChecker(
                orderId = purchaseId,
                playerId = playerId,
                sessionId = sessionId,
                onError = onFail,
                onSuccess = onSuccess
            ).check()
        }
    }
}
