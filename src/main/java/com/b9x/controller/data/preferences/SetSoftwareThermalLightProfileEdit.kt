/*
 * Normalizes a thermal light profile, stores its encoded form under the global key chosen by mode,
 * and then applies the same normalized profile to the active device's scoped settings.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun B9xPreferences.setSoftwareThermalLightProfileEdit(
    preferences: MutablePreferences,
    profile: B9xThermalLightProfile,
    mode: Int,
) {
    val safe = profile.normalized()
    val encoded = safe.encode()
    // Modes 0 to 4 pick per-mode keys and 100 to 102 pick thermal keys; any other mode writes no
    // global key, and the scoped update then leaves settings unchanged.
    when (mode) {
        0 -> preferences[B9xPreferences.Keys.SMART_MODE_LIGHT_PROFILE] = encoded
        1 -> preferences[B9xPreferences.Keys.MANUAL_MODE_LIGHT_PROFILE] = encoded
        2 -> preferences[B9xPreferences.Keys.OVERCLOCK_MODE_LIGHT_PROFILE] = encoded
        3 -> preferences[B9xPreferences.Keys.EXPERT_MODE_LIGHT_PROFILE] = encoded
        4 -> preferences[B9xPreferences.Keys.CUSTOM_MODE_LIGHT_PROFILE] = encoded
        100 -> preferences[B9xPreferences.Keys.BATTERY_THERMAL_LIGHT_PROFILE] = encoded
        101 -> preferences[B9xPreferences.Keys.COOLER_THERMAL_LIGHT_PROFILE] = encoded
        102 -> preferences[B9xPreferences.Keys.CUSTOM_MODE_LIGHT_PROFILE] = encoded
    }
    updateActiveDeviceScope(preferences, SoftwareThermalLightProfileUpdate(mode, safe))
}
