/*
 * Stores the game package string unchanged, then hands the same string to the owner's
 * updateActiveDeviceScope wrapped in a GamePackagesUpdate.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetGamePackagesEdit(
    private val value: String,
    private val owner: B9xPreferences,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[B9xPreferences.Keys.GAME_PACKAGES] = value
        owner.updateActiveDeviceScope(preferences, GamePackagesUpdate(value))
    }
}
