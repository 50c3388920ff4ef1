/*
 * Stores the disconnect-surface behavior, accepting only hide or keep.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetDisconnectSurfaceBehaviorEdit(
    private val value: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Any other value, such as an empty string, is stored as hide.
        preferences[B9xPreferences.Keys.DISCONNECT_SURFACE_BEHAVIOR] =
            if (value in setOf("hide", "keep")) value else "hide"
    }
}
