/*
 * Converts device and automation state into the narrower states the UI reads. Telemetry goes to
 * its own state, while the control copy has those readings and the packet fields reset, so
 * changing readings leave it unchanged.
 */
package com.b9x.controller.ui

import com.b9x.controller.automation.AutomationRuntimeState
import com.b9x.controller.b9x.model.B9xDeviceState

fun B9xDeviceState.toTelemetryUiState(): B9xTelemetryUiState = B9xTelemetryUiState(
    rpm = rpm,
    coldTemperature = coldTemperature,
    hotTemperature = hotTemperature,
    coldRunLevel = coldRunLevel,
    windRunLevel = windRunLevel,
    timerRemaining = timerRemaining,
    lastUpdatedAt = lastUpdatedAt
)

// Control state with the live telemetry values cleared.
fun B9xDeviceState.toControlUiState(): B9xDeviceState = copy(
    rpm = 0,
    coldTemperature = null,
    hotTemperature = null,
    coldRunLevel = 0,
    windRunLevel = 0,
    timerRemaining = 0,
    lastPacketHex = "",
    lastPacketType = null,
    lastUpdatedAt = 0L
)

/**
 * Only the owner, last action and battery temperature reach the badge.
 */
fun AutomationRuntimeState.toBadgeUiState(): AutomationBadgeUiState = AutomationBadgeUiState(
    owner = owner,
    lastAction = lastAction,
    batteryTemperature = batteryTemperature
)
