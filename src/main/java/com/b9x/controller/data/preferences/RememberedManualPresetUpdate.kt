package com.b9x.controller.data.preferences

/** Guarda el preset manual recordado en los ajustes del dispositivo activo. */
internal class RememberedManualPresetUpdate(
    private val safe: Int,
) : (B9xDeviceScopedSettings) -> B9xDeviceScopedSettings {
    /**
     * Receives an already clamped value; only the manual preset field changes.
     */
    override fun invoke(settings: B9xDeviceScopedSettings): B9xDeviceScopedSettings =
        settings.copy(rememberedManualPreset = safe)
}
