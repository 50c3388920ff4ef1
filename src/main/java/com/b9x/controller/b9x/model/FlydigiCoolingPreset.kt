/*
 * Names a cooling preset by its cold and wind levels, with overclock levels that default to the
 * normal ones.
 */
package com.b9x.controller.b9x.model

data class FlydigiCoolingPreset(
    val label: String,
    val coldLevel: Int,
    val windLevel: Int,
    val windLevelOverclock: Int = windLevel,
    val coldLevelOverclock: Int = coldLevel,
) {
    fun matchesTelemetry(
        wind: Int,
        cold: Int,
        windTolerance: Int,
        coldTolerance: Int,
    ): Boolean {
        // Each pair matches when both differences are within tolerance; e.g. windLevel 3,
        // coldLevel 2, tolerances 1 accept wind 4, cold 2.
        val normalMatch = kotlin.math.abs(wind - windLevel) <= windTolerance &&
            kotlin.math.abs(cold - coldLevel) <= coldTolerance
        val overclockMatch = kotlin.math.abs(wind - windLevelOverclock) <= windTolerance &&
            kotlin.math.abs(cold - coldLevelOverclock) <= coldTolerance
        return normalMatch || overclockMatch
    }
}
