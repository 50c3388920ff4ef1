/*
 * Sets reduce motion and keeps animation enabled as its opposite, so true turns animations off and
 * false turns them back on.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class ReduceMotionEdit(private val value: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[B9xPreferences.Keys.REDUCE_MOTION] = value
        preferences[B9xPreferences.Keys.ANIMATION_ENABLED] = !value
    }
}
