/*
 * Sets the default device id in a DataStore edit, but only for an id already among the saved
 * devices.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetDefaultSavedDeviceEdit(
    private val deviceId: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // An id not found there changes nothing.
        if (decodeSavedDevices(preferences[B9xPreferences.Keys.SAVED_DEVICES]).any { it.id == deviceId }) {
            preferences[B9xPreferences.Keys.DEFAULT_DEVICE_ID] = deviceId
        }
    }
}
