package com.b9x.controller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
private fun B9xSliderSetting(
    title: String,
    value: Float,
    label: String,
    range: ClosedFloatingPointRange<Float>,
    enabled: Boolean,
    onValueChange: (Float) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            LocalizedText(title, fontSize = 14.sp)
            LocalizedText(label, fontSize = 14.sp)
        }
        // The thumb position is clamped so an out-of-range stored value still draws inside the
        // track. The stored value itself is not changed. An inverted range makes coerceIn throw.
        AppSlider(
            value.coerceIn(range.start, range.endInclusive),
            onValueChange,
            enabled = enabled,
            valueRange = range,
        )
    }
}

@Composable
private fun Br52Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .b9xRoundedSurface(22.dp, MiuixTheme.colorScheme.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        LocalizedText(title, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/**
 * Discrete-control groups always show the key. Other groups show the title, or the key when the
 * title is empty.
 */
private fun OutputChannelConfig.calibrationTitle(): String = when (group) {
    "Three-Position", "Two-Position", "Momentary Button", "Encoder Button", "Encoder" -> key
    else -> title.ifEmpty { key }
}

/**
 * Indices outside 0..5 show "-".
 */
private fun rawAxisLabel(value: Int): String = when (value) {
    0 -> "Y / X1"
    1 -> "Z / X2"
    2 -> "X / Y1"
    3 -> "RX / Y2"
    4 -> "RY"
    5 -> "RZ"
    else -> "-"
}

private fun rawAxisValue(value: Int): String = when (value) {
    0 -> "ch0"
    1 -> "ch1"
    2 -> "ch2"
    3 -> "ch3"
    4 -> "ch4"
    5 -> "ch5"
    else -> "-"
}

/**
 * Maps a 0..500 slider value to seconds in two linear pieces that meet at 50 (0.5s). Up to 50 each
 * step is 0.01s, so 20 gives 0.2s. Above that each step is 0.0055s, so 500 gives 0.5 + 450 ×
 * 0.0055 = 2.975s.
 */
private fun incrementalMillisLabel(value: Float): String {
    val clamped = value.coerceIn(0f, 500f)
    if (clamped <= 50f) {
        return "${(clamped * 0.01f).format2()}s"
    }
    return "${(0.5f + (clamped - 50f) * 0.0055f).format2()}s"
}

/**
 * Zero points means automatic, one point means mapping is in progress, and any other count shows
 * as mapped.
 */
private fun mappingStateText(snapshot: AxisSnapshot): String = when {
    snapshot.calibrationPoints == 0 -> tr("All Auto")
    snapshot.calibrationPoints == 1 -> tr("Mapping")
    else -> tr("Mapped")
}
