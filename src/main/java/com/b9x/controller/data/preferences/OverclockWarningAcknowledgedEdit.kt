/*
 * Records whether the overclock warning was acknowledged as a single key, with no device-scoped
 * update alongside it.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class OverclockWarningAcknowledgedEdit(private val value: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[B9xPreferences.Keys.OVERCLOCK_WARNING_ACKNOWLEDGED] = value
    }
}
