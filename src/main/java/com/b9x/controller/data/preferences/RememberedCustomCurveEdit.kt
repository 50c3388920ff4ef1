/*
 * Saves the remembered custom curve string as given, then passes the preferences and a
 * RememberedCustomCurveSettingsUpdate to the owner's updateActiveDeviceScope, writing the
 * top-level key first.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class RememberedCustomCurveEdit(
    private val value: String,
    private val owner: B9xPreferences,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[B9xPreferences.Keys.REMEMBERED_CUSTOM_CURVE] = value
        owner.updateActiveDeviceScope(preferences, RememberedCustomCurveSettingsUpdate(value))
    }
}
