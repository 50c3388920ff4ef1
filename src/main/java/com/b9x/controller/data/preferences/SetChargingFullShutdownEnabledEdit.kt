/*
 * Stores the charging full-shutdown flag in the edited preferences and mirrors it into the active
 * device scope via updateActiveDeviceScope.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.b9x.controller.data.preferences.B9xPreferences.Keys

suspend fun B9xPreferences.setChargingFullShutdownEnabledEdit(preferences: MutablePreferences, value: Boolean) {
    preferences[Keys.CHARGING_FULL_SHUTDOWN_ENABLED] = value
    updateActiveDeviceScope(preferences) { it.copy(chargingFullShutdownEnabled = value) }
}
