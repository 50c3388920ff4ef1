/*
 * Stores the user disconnect lock flag exactly as given, with no clamping and no change to other
 * keys.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.b9x.controller.data.preferences.B9xPreferences.Keys

internal fun applyUserDisconnectLock(
    preferences: MutablePreferences,
    value: Boolean,
) {
    preferences[Keys.USER_DISCONNECT_LOCK] = value
}
