/*
 * Makes a saved device the active one. It ensures the device has a stored settings scope and
 * copies its id, address, name and mode into the top-level keys. It then mirrors that scope into
 * the legacy keys. An unknown id returns before anything is written.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun B9xPreferences.setActiveSavedDeviceEdit(preferences: MutablePreferences, deviceId: String) {
    val device = decodeSavedDevices(preferences[B9xPreferences.Keys.SAVED_DEVICES])
        .firstOrNull { it.id == deviceId } ?: return
    val scopedMap = decodeDeviceScopedSettingsMap(
        preferences[B9xPreferences.Keys.DEVICE_SCOPED_SETTINGS],
    )
    // Without any stored scopes yet, the first device inherits the legacy settings; later ones start from defaults.
    val targetScope = scopedMap[device.id]
        ?: if (scopedMap.isEmpty()) legacyDeviceScope(preferences) else B9xDeviceScopedSettings()
    // Written back so that a newly created scope is persisted.
    scopedMap[device.id] = targetScope
    preferences[B9xPreferences.Keys.DEVICE_SCOPED_SETTINGS] = encodeDeviceScopedSettingsMap(scopedMap)
    preferences[B9xPreferences.Keys.ACTIVE_DEVICE_ID] = device.id
    preferences[B9xPreferences.Keys.LAST_DEVICE_ADDRESS] = device.bleAddress
    preferences[B9xPreferences.Keys.LAST_DEVICE_NAME] = device.name
    preferences[B9xPreferences.Keys.SOFTWARE_THERMAL_MODE] = device.logicalMode
    // A channel of "auto" keeps the existing DEVICE_CHANNEL value.
    if (device.channel != "auto") preferences[B9xPreferences.Keys.DEVICE_CHANNEL] = device.channel
    // An existing non-blank default device is never overwritten.
    if (preferences[B9xPreferences.Keys.DEFAULT_DEVICE_ID].isNullOrBlank()) {
        preferences[B9xPreferences.Keys.DEFAULT_DEVICE_ID] = device.id
    }
    writeScopeToLegacyMirror(preferences, targetScope)
}
