/*
 * Stores the accent preset clamped to 0..4 (7 becomes 4) and removes any stored custom accent ARGB
 * value.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAccentPresetEdit(preferences: MutablePreferences, value: Int) {
    preferences[B9xPreferences.Keys.ACCENT_PRESET] = value.coerceIn(0, 4)
    preferences.remove(B9xPreferences.Keys.CUSTOM_ACCENT_ARGB)
}
