/*
 * Removes one saved device and its scoped settings, then repairs the default, active and
 * last-device keys so they point at a surviving device. Once no devices remain, it clears those
 * keys instead. Every read and write goes through the one MutablePreferences instance the caller
 * passes in.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun B9xPreferences.forgetDeviceEdit(preferences: MutablePreferences, deviceId: String?) {
    val next = decodeSavedDevices(preferences[B9xPreferences.Keys.SAVED_DEVICES]).toMutableList()
    // A null deviceId means the currently active device is forgotten. If neither id exists,
    // nothing is removed, but the repair below still runs.
    val targetId = deviceId ?: preferences[B9xPreferences.Keys.ACTIVE_DEVICE_ID]
    targetId?.let { id -> next.removeAll { it.id == id } }
    val scopes = decodeDeviceScopedSettingsMap(
        preferences[B9xPreferences.Keys.DEVICE_SCOPED_SETTINGS],
    )
    targetId?.let { scopes.remove(it) }

    // With no devices left, the keys below are dropped rather than stored as empty values.
    if (next.isEmpty()) {
        preferences.remove(B9xPreferences.Keys.SAVED_DEVICES)
        preferences.remove(B9xPreferences.Keys.ACTIVE_DEVICE_ID)
        preferences.remove(B9xPreferences.Keys.DEFAULT_DEVICE_ID)
        preferences.remove(B9xPreferences.Keys.LAST_DEVICE_ADDRESS)
        preferences.remove(B9xPreferences.Keys.LAST_DEVICE_NAME)
        preferences.remove(B9xPreferences.Keys.DEVICE_SCOPED_SETTINGS)
    } else {
        preferences[B9xPreferences.Keys.SAVED_DEVICES] = encodeSavedDevices(next)
        // Keep the stored default/active ids only if they still refer to a saved device.
        val defaultId = preferences[B9xPreferences.Keys.DEFAULT_DEVICE_ID]
        val fallback = defaultId?.takeIf { id -> next.any { it.id == id } } ?: next.first().id
        val activeId = preferences[B9xPreferences.Keys.ACTIVE_DEVICE_ID]?.takeIf { id -> next.any { it.id == id } }
            ?: fallback
        // first() cannot throw here, because activeId is either checked against next by takeIf or
        // is fallback, which itself comes from next.
        val active = next.first { it.id == activeId }
        preferences[B9xPreferences.Keys.DEFAULT_DEVICE_ID] = fallback
        preferences[B9xPreferences.Keys.ACTIVE_DEVICE_ID] = activeId
        preferences[B9xPreferences.Keys.LAST_DEVICE_ADDRESS] = active.bleAddress
        preferences[B9xPreferences.Keys.LAST_DEVICE_NAME] = active.name
        preferences[B9xPreferences.Keys.SOFTWARE_THERMAL_MODE] = active.logicalMode
        // An "auto" channel leaves the previously stored channel untouched.
        if (active.channel != "auto") {
            preferences[B9xPreferences.Keys.DEVICE_CHANNEL] = active.channel
        }
        // Gives the new active device a scoped-settings entry, creating defaults if it had none,
        // before mirroring those settings into the legacy keys.
        val activeSettings =
            scopes[activeId] ?: B9xDeviceScopedSettings()
        scopes[activeId] = activeSettings
        preferences[B9xPreferences.Keys.DEVICE_SCOPED_SETTINGS] = encodeDeviceScopedSettingsMap(scopes)
        writeScopeToLegacyMirror(preferences, activeSettings)
    }
}
