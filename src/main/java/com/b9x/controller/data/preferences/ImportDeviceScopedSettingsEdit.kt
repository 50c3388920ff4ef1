/*
 * Stores the canonical scoped-settings string, or deletes the key when it equals the empty map
 * "{}".
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun importDeviceScopedSettingsEdit(preferences: MutablePreferences, canonical: String) {
    if (canonical == "{}") {
        preferences.remove(B9xPreferences.Keys.DEVICE_SCOPED_SETTINGS)
    } else {
        preferences[B9xPreferences.Keys.DEVICE_SCOPED_SETTINGS] = canonical
    }
}
