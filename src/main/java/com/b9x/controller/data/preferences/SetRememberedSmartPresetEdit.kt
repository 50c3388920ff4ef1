/*
 * Clamps the smart preset to 0..2, stores it globally with the explicit-choice flag set to true,
 * then mirrors both into the active device's settings.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun B9xPreferences.setRememberedSmartPresetEdit(
    preferences: MutablePreferences,
    value: Int,
) {
    val safe = value.coerceIn(0, 2)
    preferences[B9xPreferences.Keys.REMEMBERED_SMART_PRESET] = safe
    preferences[B9xPreferences.Keys.REMEMBERED_SMART_PRESET_EXPLICIT] = true
    updateActiveDeviceScope(preferences, RememberedSmartPresetUpdate(safe))
}
