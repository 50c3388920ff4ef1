/*
 * Sets the global game-automation flag, then passes the same value to the owner's
 * updateActiveDeviceScope as an update that changes only that scoped field.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetGameAutomationEnabledEdit(
    private val value: Boolean,
    private val owner: B9xPreferences,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[B9xPreferences.Keys.GAME_ENABLED] = value
        owner.updateActiveDeviceScope(preferences, GameAutomationSettingsUpdate(value))
    }
}
