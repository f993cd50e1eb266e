/*
 * Kotlinx-serializable container for three nested DTOs (paths, settings and validations); none has
 * a default, so all three are required.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

@Serializable
data class BootResponseDTO(
    val paths: PathsDTO,
    val settings: SettingsDTO,
    val validations: ValidationsDTO,
)
{ }
