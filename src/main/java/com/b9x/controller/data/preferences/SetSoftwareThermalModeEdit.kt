/*
 * Stores the normalized thermal mode globally and, when the active device is in the saved list,
 * rewrites that device's logical mode for its channel.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun B9xPreferences.setSoftwareThermalModeEdit(
    preferences: MutablePreferences,
    mode: Int,
) {
    val safeMode = normalizeLogicalMode(mode)
    preferences[B9xPreferences.Keys.SOFTWARE_THERMAL_MODE] = safeMode
    // Multi-perfil
    val activeId = preferences[B9xPreferences.Keys.ACTIVE_DEVICE_ID]
    if (!activeId.isNullOrBlank()) {
        val list = decodeSavedDevices(preferences[B9xPreferences.Keys.SAVED_DEVICES]).toMutableList()
        val idx = list.indexOfFirst { it.id == activeId }
        if (idx >= 0) {
            val existing = list[idx]
            val updated = existing.copy(
                logicalMode = logicalModeForChannel(existing.channel, safeMode),
            )
            list[idx] = updated
            preferences[B9xPreferences.Keys.SAVED_DEVICES] = encodeSavedDevices(list)
            // The global key is overwritten with the device's channel-adjusted mode; with no
            // active id or no matching device it keeps the normalized value.
            preferences[B9xPreferences.Keys.SOFTWARE_THERMAL_MODE] = updated.logicalMode
        }
    }
}
