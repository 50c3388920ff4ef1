/*
 * Stores the remembered expert target and wind speed after clamping, then forwards the clamped
 * pair to the owner's updateActiveDeviceScope, so the device-scoped update gets the same numbers
 * as the top-level keys.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.ranges.coerceIn

internal class RememberedB8xExpertEdit(
    private val targetC: Int,
    private val windRpm: Int,
    private val owner: B9xPreferences,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Clamp to the ranges the controller accepts before storing.
        val safeTarget = targetC.coerceIn(0, 16)
        // For example, windRpm 6000 becomes 5500 and 3000 becomes 4000, while a targetC of -2
        // becomes 0.
        val safeWind = windRpm.coerceIn(4_000, 5_500)
        preferences[B9xPreferences.Keys.REMEMBERED_B8X_EXPERT_TARGET_C] = safeTarget
        preferences[B9xPreferences.Keys.REMEMBERED_B8X_EXPERT_WIND_RPM] = safeWind
        owner.updateActiveDeviceScope(
            preferences,
            RememberedB8xExpertSettingsUpdate(safeTarget, safeWind),
        )
    }
}
