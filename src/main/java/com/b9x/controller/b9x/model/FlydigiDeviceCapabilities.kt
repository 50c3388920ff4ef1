/*
 * Records which features a Flydigi device supports, as fixed flags plus the set of LED modes it
 * offers.
 */
package com.b9x.controller.b9x.model

/**
 * Only the first three flags must be given; seven others default to true, four default to false,
 * and ledModes defaults to empty.
 */
data class FlydigiDeviceCapabilities(
    val hardwareTimedShutdown: Boolean,
    val freezeMode: Boolean,
    val b9xNinePointCurve: Boolean,
    val expertRunMode: Boolean = true,
    val runModeParameterTuning: Boolean = true,
    val ledControl: Boolean = true,
    val protection: Boolean = true,
    val quickMode: Boolean = true,
    val realtimeTelemetry: Boolean = true,
    val softwareFreeFrequency: Boolean = false,
    val softwareBatteryControl: Boolean = false,
    val softwareCoolerTarget: Boolean = false,
    val hardwarePowerSwitch: Boolean = false,
    val ledModes: Set<B9xLedMode> = emptySet(),
    val manualRunMode: Boolean = true
)
