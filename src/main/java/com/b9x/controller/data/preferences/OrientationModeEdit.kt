/*
 * Stores the orientation mode, accepting only system, portrait or landscape.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.collections.setOf

internal class OrientationModeEdit(private val value: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Unknown modes fall back to following the system.
        preferences[B9xPreferences.Keys.ORIENTATION_MODE] = value.takeIf {
            // Matching is exact and case-sensitive, so "Portrait" or "auto" is stored as "system".
            it in setOf("system", "portrait", "landscape")
        } ?: "system"
    }
}
