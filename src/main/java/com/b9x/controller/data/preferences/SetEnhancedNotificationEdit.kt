/*
 * Sets the enhanced-notification flag in a DataStore edit; turning it on also switches off both
 * island flags.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetEnhancedNotificationEdit(
    private val value: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[B9xPreferences.Keys.ENHANCED_NOTIFICATION] = value
        // Turning it off leaves the island flags untouched.
        if (value) {
            preferences[B9xPreferences.Keys.NATIVE_ISLAND_ENABLED] = false
            preferences[B9xPreferences.Keys.SUPER_ISLAND_ENABLED] = false
        }
    }
}
