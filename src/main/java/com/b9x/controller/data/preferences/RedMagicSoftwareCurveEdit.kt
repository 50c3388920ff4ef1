/*
 * Stores the RedMagic software curve string without checking it, then passes the same preferences
 * and a RedMagicSoftwareCurveSettingsUpdate to the owner's updateActiveDeviceScope.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class RedMagicSoftwareCurveEdit(
    private val value: String,
    private val owner: B9xPreferences,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[B9xPreferences.Keys.REDMAGIC_SOFTWARE_CURVE] = value
        owner.updateActiveDeviceScope(preferences, RedMagicSoftwareCurveSettingsUpdate(value))
    }
}
