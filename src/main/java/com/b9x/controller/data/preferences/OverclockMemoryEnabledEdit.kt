/*
 * Sets the overclock memory flag, then hands the same preferences and an
 * OverclockMemoryEnabledSettingsUpdate to the owner's updateActiveDeviceScope, so the top-level
 * key is written first.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class OverclockMemoryEnabledEdit(
    private val value: Boolean,
    private val owner: B9xPreferences,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[B9xPreferences.Keys.OVERCLOCK_MEMORY_ENABLED] = value
        owner.updateActiveDeviceScope(preferences, OverclockMemoryEnabledSettingsUpdate(value))
    }
}
