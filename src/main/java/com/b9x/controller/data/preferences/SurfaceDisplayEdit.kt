/*
 * Writes a whole B9xSurfaceDisplaySettings object into preferences, one key per field. It covers
 * metrics, detail orders, buttons and cycle modes for the super island, native island and
 * notification surfaces, plus the notification icon flag. Nothing is merged with earlier values:
 * each key listed here is overwritten in one pass.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.b9x.controller.data.preferences.B9xPreferences.Keys

internal fun applySurfaceDisplay(
    preferences: MutablePreferences,
    value: B9xSurfaceDisplaySettings,
) {
    // Every key below is written from this normalized copy, never from the raw argument, so
    // whatever normalized() changes is what gets stored.
    val settings = value.normalized()
    preferences[Keys.SUPER_ISLAND_SMALL_METRIC] = settings.superIslandSmallMetric
    preferences[Keys.SUPER_ISLAND_BIG_LEFT_METRIC] = settings.superIslandBigLeftMetric
    preferences[Keys.SUPER_ISLAND_BIG_RIGHT_METRIC] = settings.superIslandBigRightMetric
    preferences[Keys.SUPER_ISLAND_DETAIL_ORDER] = settings.superIslandDetailOrder
    preferences[Keys.SUPER_ISLAND_AOD_METRIC] = settings.superIslandAodMetric
    preferences[Keys.SUPER_ISLAND_PROGRESS_METRIC] = settings.superIslandProgressMetric
    preferences[Keys.SUPER_ISLAND_RPM_RING] = settings.superIslandShowRpmRing
    preferences[Keys.SUPER_ISLAND_OUTER_GLOW] = settings.superIslandOuterGlow
    // Any stored glow colour is cleared.
    preferences.remove(Keys.SUPER_ISLAND_OUTER_GLOW_ARGB)
    // The native and notification surfaces each store only a primary metric and a detail order,
    // unlike the six metric keys stored for super island.
    preferences[Keys.NATIVE_PRIMARY_METRIC] = settings.nativePrimaryMetric
    preferences[Keys.NATIVE_DETAIL_ORDER] = settings.nativeDetailOrder
    preferences[Keys.NOTIFICATION_PRIMARY_METRIC] = settings.notificationPrimaryMetric
    preferences[Keys.NOTIFICATION_DETAIL_ORDER] = settings.notificationDetailOrder
    // For each surface, the button count, button list and cycle modes are stored as separate keys,
    // and the count is taken from settings rather than computed from the list.
    preferences[Keys.SUPER_ISLAND_BUTTON_COUNT] = settings.superIslandButtonCount
    preferences[Keys.SUPER_ISLAND_BUTTONS] = settings.superIslandButtons
    preferences[Keys.SUPER_ISLAND_CYCLE_MODES] = settings.superIslandCycleModes
    preferences[Keys.NATIVE_BUTTON_COUNT] = settings.nativeButtonCount
    preferences[Keys.NATIVE_BUTTONS] = settings.nativeButtons
    preferences[Keys.NATIVE_CYCLE_MODES] = settings.nativeCycleModes
    preferences[Keys.NOTIFICATION_BUTTON_COUNT] = settings.notificationButtonCount
    preferences[Keys.NOTIFICATION_BUTTONS] = settings.notificationButtons
    preferences[Keys.NOTIFICATION_CYCLE_MODES] = settings.notificationCycleModes
    preferences[Keys.NOTIFICATION_HIDE_ICON] = settings.notificationHideIcon
}
