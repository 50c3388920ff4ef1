/*
 * Stores the background stable-priority flag directly, with no clamping or per-device copy.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setBackgroundStablePriorityEdit(preferences: MutablePreferences, value: Boolean) {
    preferences[B9xPreferences.Keys.BACKGROUND_STABLE_PRIORITY] = value
}
