/*
 * Applies the orientation mode from the current settings value to MainActivity, reading it once
 * per call.
 */
package com.b9x.controller

import androidx.compose.runtime.State
import com.b9x.controller.data.preferences.B9xUserSettings

internal fun MainActivity.ApplyOrientationModeFromSettings(settings: State<B9xUserSettings>) {
    applyOrientationMode(settings.value.orientationMode)
}
