/*
 * Stores the given dark-mode string exactly as passed whenever it is run inside a DataStore edit.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetDarkModeEdit(
    private val value: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[B9xPreferences.Keys.DARK_MODE] = value
    }
}
