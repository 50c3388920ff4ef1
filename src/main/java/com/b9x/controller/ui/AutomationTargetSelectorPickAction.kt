package com.b9x.controller.ui

import androidx.compose.runtime.MutableState

private class AutomationTargetSelectorPickAction(
    private val onChanged: (Int, Int) -> Unit,
    private val group: Int,
    private val position: Int,
    private val showPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Reports the chosen group and position first, then closes the picker.
        onChanged(group, position)
        setShowPicker(showPicker, false)
    }
}
