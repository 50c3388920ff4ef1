/*
 * Runs the given edit block directly against the supplied mutable preferences.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyEdit(preferences: MutablePreferences, block: (MutablePreferences) -> Unit) {
    block(preferences)
}
