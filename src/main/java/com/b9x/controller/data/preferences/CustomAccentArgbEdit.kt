/*
 * Stores a custom accent colour as an ARGB int, or removes the key when the value is null.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setCustomAccentArgbEdit(value: Int?) {
    if (value == null) {
        remove(B9xPreferences.Keys.CUSTOM_ACCENT_ARGB)
    } else {
        set(B9xPreferences.Keys.CUSTOM_ACCENT_ARGB, value)
    }
}
