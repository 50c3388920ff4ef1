/*
 * One smart preset: target temperature, wind and cold levels, and overclock levels that default to
 * the normal ones.
 */
package com.b9x.controller.b9x.model

data class FlydigiSmartPreset(
    val id: Int,
    val label: String,
    val targetTemperatureC: Int,
    val windLevel: Int,
    val coldLevel: Int,
    val windLevelOverclock: Int = windLevel,
    val coldLevelOverclock: Int = coldLevel
)
