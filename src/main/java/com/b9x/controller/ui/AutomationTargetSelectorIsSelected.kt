package com.b9x.controller.ui

import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.model.FlydigiDeviceProfile

/**
 * Whether a picker item (group = target mode, position = its preset, label) is the stored target.
 * Only smart and manual targets carry a preset; a smart preset the profile lacks reads as its first
 * one, as the repository stores it.
 */
internal fun isAutomationTargetSelected(
    profile: FlydigiDeviceProfile?,
    mode: Int,
    preset: Int,
    item: Triple<Int, Int, String>,
): Boolean {
    if (item.first != mode) return false
    val effectivePreset = when (mode) {
        B9xRunMode.SMART.raw -> profile?.smartPresets?.let { presets ->
            presets.firstOrNull { it.id == preset }?.id ?: presets.firstOrNull()?.id
        } ?: preset
        B9xRunMode.MANUAL.raw -> preset
        else -> return true
    }
    return item.second == effectivePreset
}
