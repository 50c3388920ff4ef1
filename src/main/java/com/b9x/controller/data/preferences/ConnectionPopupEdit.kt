/*
 * Writes each field of a normalized connection popup settings object under its own preference key
 * in one edit. A blank image URI removes its key rather than storing an empty string.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setConnectionPopupEdit(value: B9xConnectionPopupSettings) {
    // All fields are read from the normalized copy, so whatever normalized() adjusts is what gets
    // saved, not the raw input.
    val settings = value.normalized()
    set(B9xPreferences.Keys.CONNECTION_POPUP_ENABLED, settings.enabled)
    set(B9xPreferences.Keys.CONNECTION_POPUP_EXTERNAL, settings.externalEnabled)
    set(B9xPreferences.Keys.CONNECTION_POPUP_CONTINUOUS, settings.continuousScan)
    set(B9xPreferences.Keys.CONNECTION_POPUP_SAVED_ONLY, settings.savedOnly)
    set(B9xPreferences.Keys.CONNECTION_POPUP_LANDSCAPE_GUARD, settings.landscapeGuard)
    set(B9xPreferences.Keys.CONNECTION_POPUP_CONTENT_MODE, settings.contentMode)
    set(B9xPreferences.Keys.CONNECTION_POPUP_TITLE, settings.customTitle)
    set(B9xPreferences.Keys.CONNECTION_POPUP_SUBTITLE, settings.customSubtitle)
    set(B9xPreferences.Keys.CONNECTION_POPUP_PRIMARY, settings.primaryLabel)
    set(B9xPreferences.Keys.CONNECTION_POPUP_FOLLOW_THEME, settings.buttonFollowTheme)
    // A null or blank background URI deletes its key, but the media type below is written in
    // either case.
    if (settings.backgroundUri.isNullOrBlank()) {
        remove(B9xPreferences.Keys.CONNECTION_POPUP_BACKGROUND_URI)
    } else {
        set(B9xPreferences.Keys.CONNECTION_POPUP_BACKGROUND_URI, settings.backgroundUri)
    }
    set(B9xPreferences.Keys.CONNECTION_POPUP_BACKGROUND_MEDIA_TYPE, settings.backgroundMediaType)
    // The device image follows the same rule, so a null or whitespace-only value clears the stored
    // URI.
    if (settings.deviceImageUri.isNullOrBlank()) {
        remove(B9xPreferences.Keys.CONNECTION_POPUP_DEVICE_URI)
    } else {
        set(B9xPreferences.Keys.CONNECTION_POPUP_DEVICE_URI, settings.deviceImageUri)
    }
}
