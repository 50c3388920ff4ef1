/*
 * Sanitizes a battery target mode and preset, then writes both to the edited preferences and to
 * the active device scope.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.b9x.controller.data.preferences.B9xPreferences.Keys

suspend fun B9xPreferences.setBatteryTargetEdit(
    preferences: MutablePreferences,
    mode: Int,
    preset: Int
) {
    // Modes outside the supported set fall back to 0.
    val safeMode = if (mode in setOf(0, 1, 2, 4, 100, 101)) mode else 0
    // Presets clamp to 0..9, so 12 becomes 9 and -3 becomes 0.
    val safePreset = preset.coerceIn(0, 9)
    preferences[Keys.BATTERY_MODE] = safeMode
    preferences[Keys.BATTERY_PRESET] = safePreset
    updateActiveDeviceScope(preferences) { scoped ->
        scoped.copy(batteryTargetMode = safeMode, batteryTargetPreset = safePreset)
    }
}
