/*
 * Renders one row of a metric picker inside a lazy list, and is passed as the item content lambda
 * with the list scope and an index. The pair at that index supplies a key, which
 * displaySurfaceMetric turns into the row title. The title gets a bullet prefix when the key
 * equals safeValue. A click reports the key through onChanged and then closes the picker by
 * setting showPicker to false.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.b9x.controller.i18n.UiStrings
import com.b9x.controller.service.B9xPresentationFormatter

import top.yukonga.miuix.kmp.preference.ArrowPreference

private class SurfaceMetricItemContent(
    private val items: List<Pair<String, String>>,
    private val onChanged: (String) -> Unit,
    private val showPicker: MutableState<Boolean>,
    private val powerOutput: Boolean,
    private val safeValue: String
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        // The key "output" on a power-output channel gets a fixed power label; every other key is
        // labelled by B9xPresentationFormatter.label.
        val title = displaySurfaceMetric(powerOutput, item.first)
        // onChanged runs before showPicker is cleared, so the choice is reported before the picker
        // hides.
        ArrowPreference(
            // The currently selected value is marked with a bullet
            title = UiStrings.text(if (item.first == safeValue) "● $title" else title),
            modifier = Modifier.miuixRowPressFeedback(true),
            onClick = {
                onChanged(item.first)
                showPicker.value = false
            }
        )
    }
}

/** The metric's label, read as power instead of cooling strength for power-telemetry channels. */
private fun displaySurfaceMetric(powerOutput: Boolean, key: String): String =
    if (key == "output" && powerOutput) "功率" else B9xPresentationFormatter.label(key)
