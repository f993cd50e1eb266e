package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.models.OrderResponseDTO
import com.solvivo.paymentlinks.models.OrderResponseModel

internal class OrderStatusSuccessHandler(
    private val controller: CheckoutController,
    private val purchaseId: String?
) : (OrderResponseDTO) -> Unit {
    override fun invoke(order: OrderResponseDTO) {
        // Cleared like in OrderStatusFailureHandler, so a later plugin task can check again.
        controller.isCheckingOrderStatus = false
        controller.checkoutCallback.onPurchaseSuccess(OrderResponseModel(order, purchaseId))
    }
}
