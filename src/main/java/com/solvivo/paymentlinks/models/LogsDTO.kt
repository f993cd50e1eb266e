/*
 * Serializable holder for a log severity, which defaults to "info" when the input omits it.
 */
package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

@Serializable
public data class LogsDTO(val severity: String = "info")
