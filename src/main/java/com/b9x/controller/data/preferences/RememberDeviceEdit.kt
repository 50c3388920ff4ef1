/*
 * Adds or updates a saved device record for a Bluetooth address, merging it with any record that
 * matches by id, address or hardware MAC. The merged record replaces every match and is appended
 * to the re-encoded list. When makeActive is set, the same edit also updates the scoped settings,
 * the active and default ids, and the last-device mirror keys.
 */
package com.b9x.controller.data.preferences

import android.bluetooth.BluetoothAdapter

import androidx.datastore.preferences.core.MutablePreferences

import java.util.Locale

internal fun B9xPreferences.rememberDeviceEdit(
    preferences: MutablePreferences,
    address: String,
    name: String?,
    channel: String?,
    deviceId: String?,
    hardwareMac: String?,
    makeActive: Boolean,
) {
    val normalizedAddress = address.trim().uppercase(Locale.ROOT)
    // An invalid address, or a check that throws, turns the whole call into a no-op. For example,
    // " aa:bb:cc:dd:ee:ff " normalizes to "AA:BB:CC:DD:EE:FF" and passes.
    if (!runCatching { BluetoothAdapter.checkBluetoothAddress(normalizedAddress) }.getOrDefault(false)) return
    val current = decodeSavedDevices(preferences[B9xPreferences.Keys.SAVED_DEVICES]).toMutableList()
    // A blank or null name falls back to the existing record's name for this address, then to a
    // fixed default name.
    val trimmedName = name?.trim()?.takeIf { it.isNotBlank() } ?: current.firstOrNull {
        it.bleAddress.equals(normalizedAddress, ignoreCase = true)
    }?.name ?: "\u98de\u667a\u6563\u70ed\u5668"
    val requestedChannel = normalizeDeviceChannel(channel)
    // An explicit non-auto channel wins; otherwise the channel is inferred from the resolved name.
    val resolvedChannel = requestedChannel.takeIf { it != "auto" }
        ?: channelFromDeviceName(trimmedName)
    val index = current.indexOfFirst {
        (deviceId != null && it.id == deviceId) ||
            it.bleAddress.equals(normalizedAddress, ignoreCase = true) ||
            (!hardwareMac.isNullOrBlank() && it.hardwareMac.equals(hardwareMac, ignoreCase = true))
    }
    val existing = current.getOrNull(index)
    // The id comes from the caller's id first, then the matched record's id, then the normalized
    // address.
    val resolvedId = deviceId ?: existing?.id ?: normalizedAddress
    // First saved device: carry over the thermal mode stored for the last connected address.
    val legacyLogical = preferences[B9xPreferences.Keys.LAST_DEVICE_ADDRESS]
        ?.takeIf { it.equals(normalizedAddress, ignoreCase = true) && current.isEmpty() }
        ?.let { logicalModeForChannel(resolvedChannel, preferences[B9xPreferences.Keys.SOFTWARE_THERMAL_MODE] ?: -1) }
        ?: -1
    val device = B9xSavedDevice(
        id = resolvedId,
        bleAddress = normalizedAddress,
        name = trimmedName,
        channel = resolvedChannel,
        hardwareMac = hardwareMac ?: existing?.hardwareMac,
        nickname = existing?.nickname,
        logicalMode = existing?.logicalMode ?: legacyLogical,
        lastSeenAt = System.currentTimeMillis(),
    )
    // Drops every record that collides on id, address or MAC, so duplicates collapse into one
    // entry placed last.
    val next = current.filterNot {
        it.id == resolvedId ||
            it.bleAddress.equals(normalizedAddress, ignoreCase = true) ||
            (!device.hardwareMac.isNullOrBlank() && it.hardwareMac.equals(device.hardwareMac, ignoreCase = true))
    } + device
    preferences[B9xPreferences.Keys.SAVED_DEVICES] = encodeSavedDevices(next)
    if (makeActive) {
        val scopes = decodeDeviceScopedSettingsMap(
            preferences[B9xPreferences.Keys.DEVICE_SCOPED_SETTINGS],
        )
        val activeSettings =
            scopes[resolvedId]
                ?: if (scopes.isEmpty()) {
                    legacyDeviceScope(preferences)
                } else {
                    B9xDeviceScopedSettings()
                }
        scopes[resolvedId] = activeSettings
        preferences[B9xPreferences.Keys.DEVICE_SCOPED_SETTINGS] = encodeDeviceScopedSettingsMap(scopes)
        preferences[B9xPreferences.Keys.ACTIVE_DEVICE_ID] = resolvedId
        // A blank default takes this id, while an existing default is kept.
        if (preferences[B9xPreferences.Keys.DEFAULT_DEVICE_ID].isNullOrBlank()) {
            preferences[B9xPreferences.Keys.DEFAULT_DEVICE_ID] = resolvedId
        }
        preferences[B9xPreferences.Keys.LAST_DEVICE_ADDRESS] = normalizedAddress
        preferences[B9xPreferences.Keys.LAST_DEVICE_NAME] = trimmedName
        preferences[B9xPreferences.Keys.SOFTWARE_THERMAL_MODE] = device.logicalMode
        if (resolvedChannel != "auto") {
            preferences[B9xPreferences.Keys.DEVICE_CHANNEL] = resolvedChannel
        }
        writeScopeToLegacyMirror(preferences, activeSettings)
    }
}
