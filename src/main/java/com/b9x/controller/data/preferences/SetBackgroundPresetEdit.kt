/*
 * Stores the background preset clamped to 0..9, so 12 is saved as 9.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setBackgroundPresetEdit(preferences: MutablePreferences, value: Int) {
    preferences[B9xPreferences.Keys.BACKGROUND_PRESET] = value.coerceIn(0, 9)
}
