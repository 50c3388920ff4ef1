package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each upstream Preferences value to B9xUserSettings.
 */
class UserSettingsFlow(
    private val upstream: Flow<Preferences>,
    private val owner: B9xPreferences,
) : Flow<B9xUserSettings> {
    override suspend fun collect(collector: FlowCollector<B9xUserSettings>) {
        // Each collection wraps the collector anew, so every collector gets its own
        // UserSettingsCollector bound to owner.
        upstream.collect(UserSettingsCollector(collector, owner))
    }
}
