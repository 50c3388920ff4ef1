/*
 * Returns a copy of the device-scoped settings with the software saved curve, base mode and base
 * preset replaced by the constructor values.
 */
package com.b9x.controller.data.preferences

internal class SoftwareThermalSessionUpdate(
    private val savedCurve: String,
    private val baseMode: Int,
    private val basePreset: Int,
) : (B9xDeviceScopedSettings) -> B9xDeviceScopedSettings {
    override fun invoke(settings: B9xDeviceScopedSettings): B9xDeviceScopedSettings =
        settings.copy(
            softwareSavedCurve = savedCurve,
            softwareBaseMode = baseMode,
            softwareBasePreset = basePreset,
        )
}
