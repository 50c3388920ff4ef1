/*
 * Snapshot published by the automation engine: the current owner, charging and temperature
 * readings, foreground package, manual pause countdown, and the software level and target, where
 * an activeTargetMode of -1 means none.
 */
package com.b9x.controller.automation

data class AutomationRuntimeState(
    val owner: AutomationOwner = AutomationOwner.NONE,
    val charging: Boolean = false,
    val batteryTemperature: Float? = null,
    val coolerTemperature: Float? = null,
    val foregroundPackage: String? = null,
    val usageAccessGranted: Boolean = false,
    val batteryHotLatched: Boolean = false,
    val manualOverrideRemainingSeconds: Int = 0,
    val thermalLevel: Int = 0,
    val thermalTargetC: Float? = null,
    val activeTargetMode: Int = -1,
    val lastAction: String = "自动化待机",
)
