/*
 * Saves the restore-on-unplug charging flag under its global key, then copies the same value into
 * the active device's scoped settings.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun B9xPreferences.setChargingRestoreOnUnplugEdit(preferences: MutablePreferences, value: Boolean) {
    preferences[B9xPreferences.Keys.CHARGING_RESTORE] = value
    updateActiveDeviceScope(preferences) { it.copy(chargingRestoreOnUnplug = value) }
}
