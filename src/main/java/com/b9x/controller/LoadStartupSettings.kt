/*
 * When playStartup is true, waits up to two seconds for the settings to hydrate, then copies the
 * repository's settings into startupSettings.
 */
package com.b9x.controller

import androidx.compose.runtime.MutableState
import com.b9x.controller.data.preferences.B9xUserSettings
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MainActivity.LoadStartupSettings(playStartup: Boolean, startupSettings: MutableState<B9xUserSettings>) {
    if (playStartup) {
        val repo = (application as B9xApplication).repository
        // A timeout is ignored, and whatever settings are loaded so far are still copied.
        withTimeoutOrNull(2_000) { repo.awaitSettingsHydrated() }
        startupSettings.value = repo.settings.value
    }
}
