/*
 * Stores the home card opacity clamped to 0.30..1.0, so 0.1 becomes 0.30 and 1.5 becomes 1.0.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun writeHomeCardAlpha(preferences: MutablePreferences, alpha: Float) {
    preferences[B9xPreferences.Keys.HOME_CARD_ALPHA] = alpha.coerceIn(0.30f, 1.0f)
}
