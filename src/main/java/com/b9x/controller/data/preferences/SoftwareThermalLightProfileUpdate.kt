/*
 * Maps a light-profile mode number to the matching field of the device-scoped settings and returns
 * a copy with that field replaced; unrecognized modes return the settings unchanged.
 */
package com.b9x.controller.data.preferences

internal class SoftwareThermalLightProfileUpdate(
    private val mode: Int,
    private val safe: B9xThermalLightProfile,
) : (B9xDeviceScopedSettings) -> B9xDeviceScopedSettings {

    /**
     * Modes 4 and 102 both target customModeLight, as the global keys do in
     * setSoftwareThermalLightProfileEdit.
     */
    override fun invoke(current: B9xDeviceScopedSettings): B9xDeviceScopedSettings =
        when (mode) {
            0 -> current.copy(smartModeLight = safe)
            1 -> current.copy(manualModeLight = safe)
            2 -> current.copy(overclockModeLight = safe)
            3 -> current.copy(expertModeLight = safe)
            4 -> current.copy(customModeLight = safe)
            100 -> current.copy(batteryThermalLight = safe)
            101 -> current.copy(coolerThermalLight = safe)
            102 -> current.copy(customModeLight = safe)
            else -> current
        }
}
