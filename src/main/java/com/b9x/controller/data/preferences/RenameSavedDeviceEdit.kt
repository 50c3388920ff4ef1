/*
 * Renames one saved device inside the encoded SAVED_DEVICES list, and leaves preferences unchanged
 * when no entry has the given id.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun renameSavedDeviceEdit(preferences: MutablePreferences, deviceId: String, nickname: String?) {
    val current = decodeSavedDevices(preferences[B9xPreferences.Keys.SAVED_DEVICES]).toMutableList()
    val index = current.indexOfFirst { it.id == deviceId }
    if (index >= 0) {
        // A null, empty or whitespace-only nickname is stored as null.
        current[index] = current[index].copy(nickname = nickname?.trim()?.ifBlank { null })
        preferences[B9xPreferences.Keys.SAVED_DEVICES] = encodeSavedDevices(current)
    }
}
