/*
 * Writes a clamped full-shutdown delay in minutes to the edited preferences and the active device
 * scope.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.b9x.controller.data.preferences.B9xPreferences.Keys

suspend fun B9xPreferences.setChargingFullShutdownDelayMinutesEdit(preferences: MutablePreferences, value: Int) {
    // 0 stores 1 and 300 stores 240.
    val safe = value.coerceIn(1, 240)
    preferences[Keys.CHARGING_FULL_SHUTDOWN_DELAY_MINUTES] = safe
    updateActiveDeviceScope(preferences) { it.copy(chargingFullShutdownDelayMinutes = safe) }
}
