package com.b9x.controller.ui

import androidx.compose.runtime.MutableState
import com.b9x.controller.data.preferences.B9xThermalLightProfile

/**
 * A profile that needs firmware the cooler lacks only raises the firmware notice. Otherwise the
 * edit is kept locally and handed on for the target mode.
 */
internal fun commitThermalLightProfile(
    requiresFirmware: Boolean,
    onChanged: (Int, B9xThermalLightProfile) -> Unit,
    targetMode: Int,
    showFirmwareRequired: MutableState<Boolean>,
    local: MutableState<B9xThermalLightProfile>,
    next: B9xThermalLightProfile,
) {
    if (requiresFirmware) {
        showFirmwareRequired.value = true
        return
    }
    local.value = next
    onChanged(targetMode, next)
}
