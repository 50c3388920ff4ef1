/*
 * Handles taps on a two-handle temperature range track. It selects the handle nearer the tap,
 * moves it through br62TemperatureRangeMove and then calls finish. The values and callbacks are
 * read from State at tap time, so the current ones are used without restarting the gesture
 * detection.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs

private class Br62TemperatureRangeTapHandler(
    private val enabled: Boolean,
    private val currentLow: State<Float>,
    private val currentHigh: State<Float>,
    private val selectedHandle: MutableIntState,
    private val change: State<(Float, Float) -> Unit>,
    private val finish: State<() -> Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // When disabled, no tap detector is installed and taps pass through.
        if (!enabled) return
        // Selects the handle nearest to the tap and moves it to the tapped position.
        detectTapGestures(onTap = { offset ->
            val padding = 18.dp.toPx()
            val width = size.width.toFloat()
            val usable = width - padding * 2
            val lowX = padding + usable * ((currentLow.value + 25f) / 35f)
            val highX = padding + usable * ((currentHigh.value + 25f) / 35f)
            selectedHandle.intValue = if (abs(offset.x - lowX) <= abs(offset.x - highX)) 0 else 1
            br62TemperatureRangeMove(selectedHandle, change, currentHigh, currentLow, offset.x, width, padding)
            finish.value()
        })
    }
}
