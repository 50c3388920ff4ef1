/*
 * Stores the three display-mode flags, keeping at most one of them true, and drops the legacy
 * island key.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.b9x.controller.data.preferences.B9xPreferences.Keys

internal fun applySystemIntegrationMode(
    preferences: MutablePreferences,
    superIsland: Boolean,
    native: Boolean,
    enhanced: Boolean,
) {
    // Super island wins over native island, which wins over enhanced notification.
    val nativeEffective = native && !superIsland
    // For example, native and enhanced both true with super false stores native only, and all
    // three true stores super only.
    val enhancedEffective = enhanced && !nativeEffective && !superIsland
    preferences[Keys.ENHANCED_NOTIFICATION] = enhancedEffective
    preferences[Keys.NATIVE_ISLAND_ENABLED] = nativeEffective
    preferences[Keys.SUPER_ISLAND_ENABLED] = superIsland
    preferences.remove(Keys.LEGACY_ISLAND_ENABLED)
}
