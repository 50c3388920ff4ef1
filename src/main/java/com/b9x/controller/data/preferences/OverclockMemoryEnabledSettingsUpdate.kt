/*
 * Turns device-scoped settings into settings.copy with only overclockMemoryEnabled replaced by the
 * value given at construction.
 */
package com.b9x.controller.data.preferences

internal class OverclockMemoryEnabledSettingsUpdate(
    private val value: Boolean,
) : (B9xDeviceScopedSettings) -> B9xDeviceScopedSettings {
    override fun invoke(settings: B9xDeviceScopedSettings): B9xDeviceScopedSettings {
        return settings.copy(overclockMemoryEnabled = value)
    }
}
