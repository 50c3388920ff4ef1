/*
 * Writes the demo-mode flag into preferences when run as a DataStore edit; no other key is
 * touched.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetDemoModeEnabledEdit(
    private val value: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[B9xPreferences.Keys.DEMO_MODE_ENABLED] = value
    }
}
