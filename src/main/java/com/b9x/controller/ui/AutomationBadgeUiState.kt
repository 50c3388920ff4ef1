/*
 * Holds immutable badge state. Its defaults mean no automation owner, a standby label and no
 * battery temperature reading yet.
 */
package com.b9x.controller.ui

import com.b9x.controller.automation.AutomationOwner

data class AutomationBadgeUiState(
    val owner: AutomationOwner = AutomationOwner.NONE,
    val lastAction: String = "自动化待机",
    val batteryTemperature: Float? = null,
)
