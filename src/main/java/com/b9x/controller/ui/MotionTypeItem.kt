/*
 * Draws one row of the motion type picker, showing the type at index with its title and
 * description localized through UiStrings. Tapping the row reports the type's id to onChanged and
 * sets showPicker to false.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.b9x.controller.i18n.UiStrings

import top.yukonga.miuix.kmp.preference.ArrowPreference

@Composable
internal fun LazyItemScope.MotionTypeItem(
    items: List<B9xNavAnimationType>,
    index: Int,
    current: B9xNavAnimationType,
    onChanged: (String) -> Unit,
    showPicker: MutableState<Boolean>
) {
    // index must lie within items, or this throws.
    val type = items[index]
    // The currently selected type is marked with a bullet.
    val title =
        UiStrings.text(if (type == current) "\u25cf " + type.title else type.title)
    val summary = UiStrings.text(type.description)
    ArrowPreference(
        title = title,
        modifier = Modifier.miuixRowPressFeedback(),
        summary = summary,
        onClick = {
            onChanged(type.id)
            showPicker.value = false
        },
    )
}
