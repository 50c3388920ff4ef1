/*
 * Holds the live telemetry values shown in the UI, defaulting to zero or, for both temperatures,
 * null.
 */
package com.b9x.controller.ui

data class B9xTelemetryUiState(
    val rpm: Int = 0,
    val coldTemperature: Float? = null,
    val hotTemperature: Int? = null,
    val coldRunLevel: Int = 0,
    val windRunLevel: Int = 0,
    val timerRemaining: Int = 0,
    val lastUpdatedAt: Long = 0L
)
