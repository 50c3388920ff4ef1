/*
 * Returns a copy of device-scoped settings with the game target mode and preset replaced;
 * applyGameTarget passes values it has already validated.
 */
package com.b9x.controller.data.preferences

internal class GameTargetUpdate(
    private val safeMode: Int,
    private val safePreset: Int,
) : (B9xDeviceScopedSettings) -> B9xDeviceScopedSettings {
    override fun invoke(settings: B9xDeviceScopedSettings): B9xDeviceScopedSettings =
        settings.copy(gameTargetMode = safeMode, gameTargetPreset = safePreset)
}
