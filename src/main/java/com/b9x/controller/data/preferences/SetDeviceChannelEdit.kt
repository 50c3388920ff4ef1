package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetDeviceChannelEdit(
    private val value: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        val normalized = normalizeDeviceChannel(value)
        preferences[B9xPreferences.Keys.DEVICE_CHANNEL] = normalized
        // "auto" updates only the global key, so saved devices keep their stored channel.
        if (normalized == "auto") return
        // A fixed channel is also stored on the active saved device.
        val activeId = preferences[B9xPreferences.Keys.ACTIVE_DEVICE_ID]?.takeIf { it.isNotBlank() } ?: return
        val devices = decodeSavedDevices(preferences[B9xPreferences.Keys.SAVED_DEVICES]).toMutableList()
        val index = devices.indexOfFirst { it.id == activeId }
        // A missing active device is ignored, and an unchanged channel neither bumps lastSeenAt nor
        // rewrites the list.
        if (index >= 0 && devices[index].channel != normalized) {
            devices[index] = devices[index].copy(channel = normalized, lastSeenAt = System.currentTimeMillis())
            preferences[B9xPreferences.Keys.SAVED_DEVICES] = encodeSavedDevices(devices)
        }
    }
}
