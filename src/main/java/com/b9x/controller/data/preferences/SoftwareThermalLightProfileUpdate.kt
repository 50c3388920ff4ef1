package com.b9x.controller.data.preferences

/**
 * Mode codes must match those written in setSoftwareThermalLightProfileEdit.
 */
internal class SoftwareThermalLightProfileUpdate(
    private val mode: Int,
    private val safe: B9xThermalLightProfile,
) : (B9xDeviceScopedSettings) -> B9xDeviceScopedSettings {

    /**
     * Modes 4 and 102 both write the custom profile; any other mode returns the settings
     * unchanged.
     */
    override fun invoke(current: B9xDeviceScopedSettings): B9xDeviceScopedSettings =
        when (mode) {
            0 -> current.copy(smartModeLightProfile = safe)
            1 -> current.copy(manualModeLightProfile = safe)
            2 -> current.copy(overclockModeLightProfile = safe)
            3 -> current.copy(expertModeLightProfile = safe)
            4 -> current.copy(customModeLightProfile = safe)
            100 -> current.copy(batteryThermalLightProfile = safe)
            101 -> current.copy(coolerThermalLightProfile = safe)
            102 -> current.copy(customModeLightProfile = safe)
            else -> current
        }
}
