/*
 * Writes the three home layout strings into the given preferences in one call.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun writeHomeContent(
    preferences: MutablePreferences,
    metricOrder: String,
    quickFeatures: String,
    sections: String,
) {
    // The strings are stored exactly as given, with no parsing or checks, so their format is
    // whatever the caller produced.
    preferences[B9xPreferences.Keys.HOME_METRIC_ORDER] = metricOrder
    preferences[B9xPreferences.Keys.HOME_QUICK_FEATURES] = quickFeatures
    preferences[B9xPreferences.Keys.HOME_SECTIONS] = sections
}
