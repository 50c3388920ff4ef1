/*
 * Saves the software thermal session's curve, base mode and base preset to the global keys, then
 * copies the same three values into the active device's scoped settings.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun B9xPreferences.setSoftwareThermalSessionEdit(
    preferences: MutablePreferences,
    savedCurve: String,
    baseMode: Int,
    basePreset: Int,
) {
    preferences[B9xPreferences.Keys.SOFTWARE_SAVED_CURVE] = savedCurve
    preferences[B9xPreferences.Keys.SOFTWARE_BASE_MODE] = baseMode
    preferences[B9xPreferences.Keys.SOFTWARE_BASE_PRESET] = basePreset
    updateActiveDeviceScope(preferences, SoftwareThermalSessionUpdate(savedCurve, baseMode, basePreset))
}
