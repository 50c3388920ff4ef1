/*
 * Stores a picked colour into the temperature zone that is selected now, then bumps a revision
 * counter. Observers therefore see a change even when the new RGB value equals the old one.
 */
package com.b9x.controller.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

private class TemperatureColorListener(
    private val tempSelectedColor: MutableIntState,
    private val tempZones: MutableIntState,
    private val tempColor1: MutableIntState,
    private val tempColor2: MutableIntState,
    private val tempColor3: MutableIntState,
    private val temperatureRevision: MutableIntState
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        // Dropping the alpha byte keeps 24-bit RGB, so opaque red 0xFFFF0000 is stored as
        // 0xFF0000.
        val rgb = color.toArgb() and 0xFFFFFF
        // The clamp keeps the index inside the zone count. With 2 zones, a selected value of 3
        // becomes 1 and writes to tempColor2.
        val selected = tempSelectedColor.intValue.coerceIn(0, tempZones.intValue - 1)
        when (selected) {
            0 -> tempColor1.intValue = rgb
            1 -> tempColor2.intValue = rgb
            else -> tempColor3.intValue = rgb
        }
        temperatureRevision.intValue = temperatureRevision.intValue + 1
    }
}
