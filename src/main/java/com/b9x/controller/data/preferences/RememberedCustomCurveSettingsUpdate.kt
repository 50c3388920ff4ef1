package com.b9x.controller.data.preferences

internal class RememberedCustomCurveSettingsUpdate(
    private val value: String,
) : (B9xDeviceScopedSettings) -> B9xDeviceScopedSettings {
    override fun invoke(settings: B9xDeviceScopedSettings): B9xDeviceScopedSettings {
        // Lands in rememberedCustomCurve, the field named after the remembered key.
        return settings.copy(rememberedCustomCurve = value)
    }
}
