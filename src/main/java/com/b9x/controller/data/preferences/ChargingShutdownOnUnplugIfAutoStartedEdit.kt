/*
 * Saves the shutdown-on-unplug-if-auto-started flag under its global key and mirrors it into the
 * active device scope within the same edit.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun B9xPreferences.setChargingShutdownOnUnplugIfAutoStartedEdit(preferences: MutablePreferences, value: Boolean) {
    preferences[B9xPreferences.Keys.CHARGING_SHUTDOWN_ON_UNPLUG_IF_AUTO_STARTED] = value
    updateActiveDeviceScope(preferences) { it.copy(chargingShutdownOnUnplugIfAutoStarted = value) }
}
