/*
 * Bundles presentation, network and logs settings into one serializable object; all three are
 * required.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

@Serializable
data class SettingsDTO(
    val presentation: PresentationDTO,
    val network: NetworkDTO,
    val logs: LogsDTO,
)
