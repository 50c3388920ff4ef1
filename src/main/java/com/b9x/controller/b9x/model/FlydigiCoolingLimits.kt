/*
 * Holds a model's allowed target temperature range, wind and cold level ranges, and its manual
 * presets.
 */
package com.b9x.controller.b9x.model

data class FlydigiCoolingLimits(
    val targetTemperatureMinC: Int,
    val targetTemperatureMaxC: Int,
    val windLevelMin: Int,
    val windLevelMax: Int,
    val coldLevelMax: Int,
    val manualPresets: List<FlydigiCoolingPreset>,
)
