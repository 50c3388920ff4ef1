/*
 * Stores the battery automation flag in the edited preferences and mirrors it into the active
 * device scope via updateActiveDeviceScope.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.b9x.controller.data.preferences.B9xPreferences.Keys

suspend fun B9xPreferences.setBatteryAutomationEnabledEdit(preferences: MutablePreferences, value: Boolean) {
    preferences[Keys.BATTERY_ENABLED] = value
    updateActiveDeviceScope(preferences) { it.copy(batteryAutomationEnabled = value) }
}
