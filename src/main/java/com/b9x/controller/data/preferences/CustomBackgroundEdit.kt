/*
 * Saves or clears a custom background URI together with its media type, so the two keys stay
 * paired.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setCustomBackgroundEdit(value: String?, mediaType: String?) {
    // A null or blank URI clears both keys, so a media type is never left behind without a URI.
    if (value.isNullOrBlank()) {
        remove(B9xPreferences.Keys.CUSTOM_BACKGROUND_URI)
        remove(B9xPreferences.Keys.CUSTOM_BACKGROUND_MEDIA_TYPE)
    } else {
        set(B9xPreferences.Keys.CUSTOM_BACKGROUND_URI, value)
        // Unknown media types fall back to "image"
        val safeMediaType = mediaType?.takeIf { it in setOf("image", "video") } ?: "image"
        set(B9xPreferences.Keys.CUSTOM_BACKGROUND_MEDIA_TYPE, safeMediaType)
    }
}
