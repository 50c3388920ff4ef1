/*
 * Resends the saved macro frames to a ready device, retrying on failure, then switches the light
 * off again if it was off before.
 */
package com.b9x.controller.ui

import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.br62.Br62MacroStore
import com.b9x.controller.data.B9xRepository
import kotlinx.coroutines.delay

internal suspend fun calibrationRestore(
    state: B9xDeviceState,
    restoreFrames: List<Br62MacroStore.Frame>,
    restoreLightOn: Boolean,
    repository: B9xRepository?,
) {
    if (state.ready && restoreFrames.isNotEmpty()) {
        var restored = false
        // Up to six tries: a null repository or a false result counts as a failure, with a 180 ms
        // wait after each failure except the last.
        repeat(6) { attempt ->
            if (!restored) {
                restored = repository?.previewBr62Macro(restoreFrames) == true
            }
            if (!restored && attempt < 5) {
                delay(180)
            }
        }
    }
    if (!restoreLightOn && state.ready) {
        delay(180)
        repository?.setLightEnabled(false)
    }
}
