/*
 * Stores the startup animation duration only after passing it through
 * B9xStartupAnimation.normalize.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.b9x.controller.data.preferences.B9xPreferences.Keys

internal fun applyStartupAnimationDurationMs(
    preferences: MutablePreferences,
    value: Int,
) {
    preferences[Keys.STARTUP_ANIMATION_DURATION_MS] = B9xStartupAnimation.normalize(value)
}
