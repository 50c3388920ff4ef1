/*
 * Writes the auto-restore flag to its top-level key and into the active device's scoped settings.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun B9xPreferences.setAutoRestoreModeEdit(preferences: MutablePreferences, value: Boolean) {
    preferences[B9xPreferences.Keys.AUTO_RESTORE_MODE] = value
    updateActiveDeviceScope(preferences) { s -> s.copy(autoRestoreMode = value) }
}
