/*
 * Writes a picked Compose color into the colors list at the selected index, then lets the current
 * LED mode normalize the list.
 */
package com.b9x.controller.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import com.b9x.controller.b9x.model.B9xLedMode

import kotlin.Unit

private class LightColorUpdater(
    private val safeSelectedIndex: Int,
    private val colors: MutableState<List<Int>>,
    private val mode: MutableState<B9xLedMode>
) : (Color) -> Unit {
    override fun invoke(c: Color) {
        colors.value =
            colors
                .value
                .toMutableList()
                .also { next ->
                    val rgb = c.toArgb() and 0x00FFFFFF
                    // Alpha is masked off, so 0xFFFF0000 becomes 0xFF0000. An empty list gets the
                    // color appended; otherwise safeSelectedIndex must be in range.
                    if (next.isEmpty()) next.add(rgb) else next[safeSelectedIndex] = rgb
                }
                .let { mode.value.normalizeColors(it) }
    }
}
