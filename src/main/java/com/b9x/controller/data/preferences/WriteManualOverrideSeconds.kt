/*
 * Clamps the manual override duration, stores it in the global key, then pushes the same value
 * into the active device scope.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun B9xPreferences.writeManualOverrideSeconds(preferences: MutablePreferences, seconds: Int) {
    // For example, 5 becomes 10 and 900 becomes 600, and both writes below use that clamped value.
    val safeSeconds = seconds.coerceIn(10, 600)
    preferences[B9xPreferences.Keys.MANUAL_OVERRIDE_SECONDS] = safeSeconds
    updateActiveDeviceScope(preferences, ManualOverrideUpdate(safeSeconds))
}
