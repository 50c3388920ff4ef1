/*
 * Replaces redMagicSoftwareCurve through settings.copy with the captured string; nothing is
 * validated, so any string passes straight through.
 */
package com.b9x.controller.data.preferences

internal class RedMagicSoftwareCurveSettingsUpdate(
    private val value: String,
) : (B9xDeviceScopedSettings) -> B9xDeviceScopedSettings {
    override fun invoke(settings: B9xDeviceScopedSettings): B9xDeviceScopedSettings {
        return settings.copy(redMagicSoftwareCurve = value)
    }
}
