/*
 * Clamps the battery band, response step and cooler target to fixed ranges, writes them to their
 * preference keys, and copies the same values into the active device scope through the owner.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.b9x.controller.data.preferences.B9xPreferences.Keys

internal fun applySoftwareThermalTargets(
    preferences: MutablePreferences,
    owner: B9xPreferences,
    batteryLowerC: Float,
    batteryUpperC: Float,
    responsePercent: Int,
    coolerTargetC: Float,
) {
    val lower = batteryLowerC.coerceIn(20f, 49.5f)
    // The lower bound tops out at 49.5 so that lower + 0.5 never exceeds 50 and the range stays
    // valid; an inverted input such as 45 then 40 gives an upper of 45.5.
    val upper = batteryUpperC.coerceIn(lower + 0.5f, 50f)
    // Rounded to the nearest step of 20 percent.
    val response = ((responsePercent.coerceIn(20, 100) + 10) / 20).coerceIn(1, 5) * 20
    val cooler = coolerTargetC.coerceIn(-20f, 30f)
    preferences[Keys.BATTERY_CONTROL_TARGET] = lower
    preferences[Keys.BATTERY_CONTROL_UPPER] = upper
    preferences[Keys.BATTERY_CONTROL_RESPONSE] = response
    preferences[Keys.COOLER_CONTROL_TARGET] = cooler
    owner.updateActiveDeviceScope(preferences) {
        it.copy(
            batteryControlTargetC = lower,
            batteryControlUpperC = upper,
            batteryControlResponsePercent = response,
            coolerControlTargetC = cooler,
        )
    }
}
