/*
 * Serializable record pairing an event name with a payload of any JSON shape.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class EventDataModel (
    val event: String,
    val data: JsonElement
)
