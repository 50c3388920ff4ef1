/*
 * Handles a color picked for one palette slot of a thermal light profile. The picked color is
 * written as RGB into a copy of the current colors. The list is then trimmed or normalized,
 * depending on whether the palette is extended. The updated profile goes to
 * commitThermalLightProfile together with the firmware gate, the target mode and the local state.
 */
package com.b9x.controller.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import com.b9x.controller.b9x.model.B9xLedMode
import com.b9x.controller.data.preferences.B9xThermalLightProfile

private class ThermalLightPaletteChange(
    private val colors: List<Int>,
    private val safeIndex: Int,
    private val isExtended: Boolean,
    private val extendedPaletteCapacity: Int,
    private val selectedMode: B9xLedMode,
    private val local: MutableState<B9xThermalLightProfile>,
    private val requiresFirmware: Boolean,
    private val onChanged: (Int, B9xThermalLightProfile) -> Unit,
    private val targetMode: Int,
    private val showFirmwareRequired: MutableState<Boolean>
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        val next = colors.toMutableList()
        // Keep only the RGB part, dropping alpha
        val argb = color.toArgb() and 0xffffff
        // An empty palette takes the color as its only entry; otherwise safeIndex must lie within
        // colors, or the set throws.
        if (next.isEmpty()) {
            next.add(argb)
        } else {
            next[safeIndex] = argb
        }

        // Extended palettes are cut to at most extendedPaletteCapacity entries; for other modes,
        // selectedMode.normalizeColors decides the count.
        val normalized = if (isExtended) {
            next.take(extendedPaletteCapacity)
        } else {
            selectedMode.normalizeColors(next)
        }

        // Colors are stored as comma-separated decimal ints, so red 0xFF0000 is written as
        // 16711680.
        commitThermalLightProfile(
            requiresFirmware,
            onChanged,
            targetMode,
            showFirmwareRequired,
            local,
            local.value.copy(colors = normalized.joinToString(","))
        )
    }
}
