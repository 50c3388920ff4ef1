/*
 * Writes or clears the custom device image URI preference inside a DataStore edit.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetCustomDeviceImageUriEdit(
    private val value: String?,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Null, empty and whitespace-only input all remove the key instead of storing a blank
        // value.
        val normalized = value?.takeIf { it.isNotBlank() }
        if (normalized == null) {
            preferences.remove(B9xPreferences.Keys.CUSTOM_DEVICE_IMAGE_URI)
        } else {
            preferences[B9xPreferences.Keys.CUSTOM_DEVICE_IMAGE_URI] = normalized
        }
    }
}
