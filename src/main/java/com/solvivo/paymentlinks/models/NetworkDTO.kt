/*
 * Serializable pair of an OrderValidationDto and a ConnectionDto; neither has a default, so both
 * must be present.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

@Serializable
public data class NetworkDTO(
    val orderValidation: OrderValidationDto,
    val connection: ConnectionDto,
)
