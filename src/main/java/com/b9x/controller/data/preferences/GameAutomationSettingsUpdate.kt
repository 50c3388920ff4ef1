package com.b9x.controller.data.preferences

/**
 * Replaces only gameAutomationEnabled; every other scoped setting is copied unchanged.
 */
internal class GameAutomationSettingsUpdate(
    private val value: Boolean,
) : (B9xDeviceScopedSettings) -> B9xDeviceScopedSettings {
    override fun invoke(settings: B9xDeviceScopedSettings): B9xDeviceScopedSettings =
        settings.copy(gameAutomationEnabled = value)
}
