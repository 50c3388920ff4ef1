/*
 * Validates a game mode and preset, writes them to the global preference keys, then passes the
 * same cleaned values to the active device scope.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun B9xPreferences.applyGameTarget(preferences: MutablePreferences, mode: Int, preset: Int) {
    // Unknown modes fall back to 0
    val safeMode = mode.takeIf { it in setOf(0, 1, 2, 4, 100, 101) } ?: 0
    // Presets outside 0..9 are clamped, so 12 becomes 9 and -3 becomes 0.
    val safePreset = preset.coerceIn(0, 9)
    preferences[B9xPreferences.Keys.GAME_MODE] = safeMode
    preferences[B9xPreferences.Keys.GAME_PRESET] = safePreset
    updateActiveDeviceScope(preferences, GameTargetUpdate(safeMode, safePreset))
}
