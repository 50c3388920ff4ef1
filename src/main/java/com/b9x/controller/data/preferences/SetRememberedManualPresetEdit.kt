/*
 * Clamps the manual preset to 0..9 (12 becomes 9), then stores it globally and in the active
 * device's scoped settings.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun B9xPreferences.setRememberedManualPresetEdit(
    preferences: MutablePreferences,
    value: Int,
) {
    val safe = value.coerceIn(0, 9)
    preferences[B9xPreferences.Keys.REMEMBERED_MANUAL_PRESET] = safe
    updateActiveDeviceScope(preferences, RememberedManualPresetUpdate(safe))
}
