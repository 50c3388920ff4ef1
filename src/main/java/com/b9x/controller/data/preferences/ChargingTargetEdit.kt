/*
 * Checks a charging mode and preset, then writes the checked values to both the global keys and
 * the active device scope.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun B9xPreferences.setChargingTargetEdit(preferences: MutablePreferences, mode: Int, preset: Int) {
    // Any mode outside the allowed set, such as 3, is stored as 0.
    val safeMode = if (mode in setOf(0, 1, 2, 4, 100, 101)) mode else 0
    // A preset of 12 becomes 9, and -1 becomes 0.
    val safePreset = preset.coerceIn(0, 9)
    preferences[B9xPreferences.Keys.CHARGING_MODE] = safeMode
    preferences[B9xPreferences.Keys.CHARGING_PRESET] = safePreset
    updateActiveDeviceScope(preferences) {
        it.copy(
            chargingTargetMode = safeMode,
            chargingTargetPreset = safePreset
        )
    }
}
