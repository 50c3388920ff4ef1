/*
 * Returns a settings copy with the manual override seconds replaced; writeManualOverrideSeconds
 * uses it after clamping.
 */
package com.b9x.controller.data.preferences

internal class ManualOverrideUpdate(private val seconds: Int) : (B9xDeviceScopedSettings) -> B9xDeviceScopedSettings {
    override fun invoke(settings: B9xDeviceScopedSettings): B9xDeviceScopedSettings =
        settings.copy(manualOverrideSeconds = seconds)
}
