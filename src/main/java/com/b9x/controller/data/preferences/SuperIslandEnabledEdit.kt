/*
 * Turns the super island flag on or off and keeps the other display modes consistent with it.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.b9x.controller.data.preferences.B9xPreferences.Keys

internal fun applySuperIslandEnabled(
    preferences: MutablePreferences,
    value: Boolean,
) {
    preferences[Keys.SUPER_ISLAND_ENABLED] = value
    // Enabling super island forces the other two modes off, while disabling it leaves them
    // unchanged.
    if (value) {
        preferences[Keys.ENHANCED_NOTIFICATION] = false
        preferences[Keys.NATIVE_ISLAND_ENABLED] = false
    }
    // The legacy key is dropped for either value.
    preferences.remove(Keys.LEGACY_ISLAND_ENABLED)
}
