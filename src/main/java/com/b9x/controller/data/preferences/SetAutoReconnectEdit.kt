/*
 * Stores the auto-reconnect flag as a global setting, with no per-device copy.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAutoReconnectEdit(preferences: MutablePreferences, enabled: Boolean) {
    preferences[B9xPreferences.Keys.AUTO_RECONNECT] = enabled
}
