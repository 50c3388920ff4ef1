package com.b9x.controller.data.preferences

/** Guarda el preset inteligente recordado y lo marca como elegido explícitamente. */
internal class RememberedSmartPresetUpdate(
    private val safe: Int,
) : (B9xDeviceScopedSettings) -> B9xDeviceScopedSettings {
    /**
     * Sets the explicit flag even when the value equals the current preset.
     */
    override fun invoke(settings: B9xDeviceScopedSettings): B9xDeviceScopedSettings =
        settings.copy(
            rememberedSmartPreset = safe,
            rememberedSmartPresetExplicit = true,
        )
}
