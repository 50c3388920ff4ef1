/*
 * Click handler that reports the chosen type's id to onChanged, then sets showPicker to false.
 */
package com.b9x.controller.ui

import androidx.compose.runtime.MutableState

private class MotionTypePickerSelect(
    private val onChanged: (String) -> Unit,
    private val type: B9xNavAnimationType,
    private val showPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onChanged(type.id)
        showPicker.value = false
    }
}
