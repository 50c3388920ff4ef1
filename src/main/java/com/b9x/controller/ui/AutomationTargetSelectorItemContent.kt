/*
 * Renders one picker row: a localized label, a selection check mark, and a click action that
 * reports the item's group and position and then closes the picker.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.b9x.controller.b9x.model.FlydigiDeviceProfile
import com.b9x.controller.i18n.UiStrings

import top.yukonga.miuix.kmp.basic.BasicComponent

private class AutomationTargetSelectorItemContent(
    private val items: List<Any?>,
    private val onChanged: (Int, Int) -> Unit,
    private val showPicker: MutableState<Boolean>,
    private val profile: FlydigiDeviceProfile?,
    private val mode: Int,
    private val preset: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Items are expected to be Triple(group, position, label); a non-Triple item fails this
        // cast.
        val (group, position, label) = items[i] as Triple<Int, Int, String>
        val localizedLabel = UiStrings.text(label)
        BasicComponent(
            modifier = Modifier.miuixRowPressFeedback(true),
            title = localizedLabel,
            endActions = {
                AutomationTargetSelectorCheckMark(group, position, label, profile, mode, preset)(this)
            },
            onClick = remember(onChanged, group, position, showPicker) {
                // Keyed on the callback, coordinates and picker state, so the same click action is
                // reused across recompositions until one of them changes.
                AutomationTargetSelectorPickAction(onChanged, group, position, showPicker)
            },
        )
    }
}
