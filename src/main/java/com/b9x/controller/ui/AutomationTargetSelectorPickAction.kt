/*
 * Click action for a picker row: passes group and position to onChanged, then hides the picker by
 * clearing showPicker.
 */
package com.b9x.controller.ui

import androidx.compose.runtime.MutableState

internal class AutomationTargetSelectorPickAction(
    private val onChanged: (Int, Int) -> Unit,
    private val group: Int,
    private val position: Int,
    private val showPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onChanged(group, position)
        showPicker.value = false
    }
}
