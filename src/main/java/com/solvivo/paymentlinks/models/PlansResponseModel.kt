/*
 * Serializable list of plans carried alongside a separate total count.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

@Serializable
data class PlansResponseModel(
    val totalCount: Int,
    val plans: List<PlanResponse>
)
