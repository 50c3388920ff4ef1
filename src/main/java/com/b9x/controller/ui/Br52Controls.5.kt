package com.b9x.controller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.b9x.controller.blacksharklegacy.Br52LightingStore
import kotlin.math.roundToInt
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
private fun ColumnScope.LightPageColorSection(
    dirty: MutableState<Boolean>,
    config: MutableState<Br52LightingStore.Config>,
    store: Br52LightingStore,
    selected: MutableIntState,
    text: MutableState<String>
) {
    LocalizedText("配色预览", fontSize = 14.sp)
    val tempColors = lightPageConfig(config).tempColors
    // Clamp because switching from three segments to two leaves a stored index of 2 past the end.
    val selectedIndex = lightPageSelectedIndex(selected).coerceAtMost(lightPageConfig(config).tempColors.lastIndex)
    Br52ColorSlots(tempColors, selectedIndex) { setLightPageSelectedIndex(selected, it) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        listOf(2, 3).forEach { count ->
            ModeChip(
                if (count == 2) "两段配色" else "三段配色",
                lightPageConfig(config).tempColors.size == count,
                MiuixTheme.colorScheme.primary,
                Modifier.weight(1f),
                true
            ) {
                // Pad with a default color, then trim to the chosen segment count
                lightPageChanged(store, dirty, config, text, lightPageConfig(config).copy(tempColors = (lightPageConfig(config).tempColors + listOf(0xFF1635)).take(count)))
                // Selection restarts at the first slot after the segment count changes.
                setLightPageSelectedIndex(selected, 0)
            }
        }
    }
    B9xSliderSetting("低温分界", lightPageConfig(config).low.toFloat(), lightPageConfig(config).low.toString() + "℃", -20f..9f, true) { value ->
        val low = value.roundToInt()
        // Keep hot at least one degree above low, so moving low to 9 pushes a hot of 5 up to 10.
        lightPageChanged(store, dirty, config, text, lightPageConfig(config).copy(low = low, hot = maxOf(lightPageConfig(config).hot, low + 1)))
    }
    // The high boundary applies only with three segments. Its range starts at low + 1, and the
    // value is raised to match so it never falls below that range.
    if (lightPageConfig(config).tempColors.size == 3) B9xSliderSetting("高温分界", maxOf(lightPageConfig(config).hot.toFloat(), (lightPageConfig(config).low + 1).toFloat()), lightPageConfig(config).hot.toString() + "℃", (lightPageConfig(config).low + 1).toFloat()..10f, true) { value -> lightPageChanged(store, dirty, config, text, lightPageConfig(config).copy(hot = value.roundToInt())) }
    // The edit replaces one slot in a copy of the list and leaves the other colors as they are.
    Br62RgbExactEditor(lightPageConfig(config).tempColors[selectedIndex.coerceAtMost(lightPageConfig(config).tempColors.lastIndex)]) { value -> lightPageChanged(store, dirty, config, text, lightPageConfig(config).copy(tempColors = lightPageConfig(config).tempColors.toMutableList().also { it[selected.intValue.coerceAtMost(it.lastIndex)] = value })) }
}
