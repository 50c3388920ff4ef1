/*
 * Writes the native island flag into the DataStore preferences. Turning it on also clears the
 * enhanced notification and super island flags, while turning it off leaves those two flags as
 * they were.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class NativeIslandEnabledEdit(private val value: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[B9xPreferences.Keys.NATIVE_ISLAND_ENABLED] = value
        // The native island replaces the other notification styles.
        if (value) {
            preferences[B9xPreferences.Keys.ENHANCED_NOTIFICATION] = false
            preferences[B9xPreferences.Keys.SUPER_ISLAND_ENABLED] = false
        }
    }
}
