/*
 * Clamps the hot and recover thresholds, then writes them to the edited preferences and the active
 * device scope.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.b9x.controller.data.preferences.B9xPreferences.Keys

suspend fun B9xPreferences.setBatteryThresholdsEdit(
    preferences: MutablePreferences,
    hot: Float,
    recover: Float
) {
    val safeHot = hot.coerceIn(31f, 50f)
    // Capped one below the clamped hot value: hot 40, recover 45 store 40 and 39.
    val safeRecover = recover.coerceIn(25f, safeHot - 1f)
    preferences[Keys.BATTERY_HOT] = safeHot
    preferences[Keys.BATTERY_RECOVER] = safeRecover
    updateActiveDeviceScope(preferences) { scoped ->
        scoped.copy(batteryHotThreshold = safeHot, batteryRecoverThreshold = safeRecover)
    }
}
