package com.b9x.controller.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Edits one 0xRRGGBB color by its exact channels: a swatch, the hex code and a 0..255 slider per
 * channel. Slider moves show at once; the color is handed back when a slider is let go or a full
 * six-digit code is typed.
 */
@Composable
fun Br62RgbExactEditor(color: Int, onChange: (Int) -> Unit) {
    // Re-seeded whenever the caller hands in another color (another slot, or the stored result).
    var draft by remember(color) { mutableIntStateOf(color and 0xFFFFFF) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(44.dp).background(composeColor(draft), RoundedCornerShape(12.dp)))
            HexColorField(draft, Modifier.weight(1f)) { draft = it; onChange(it) }
        }
        listOf("R" to 16, "G" to 8, "B" to 0).forEach { (label, shift) ->
            val channel = (draft shr shift) and 0xFF
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LocalizedText(label, fontSize = 14.sp, localize = false)
                // 254 inner stops leave only whole channel values.
                AppSlider(
                    channel.toFloat(),
                    { draft = (draft and (0xFF shl shift).inv()) or (it.roundToInt().coerceIn(0, 255) shl shift) },
                    Modifier.weight(1f),
                    valueRange = 0f..255f,
                    steps = 254,
                    onValueChangeFinished = { onChange(draft) }
                )
                LocalizedText(channel.toString(), fontSize = 14.sp, localize = false)
            }
        }
    }
}

private val redMagicSwatches = listOf(0xFF0000, 0xFF7A00, 0xFFE000, 0x00FF40, 0x00E5FF, 0x0050FF, 0x9A00FF, 0xFF00B4, 0xFFFFFF)

/**
 * Edits one 0xRRGGBB color by hue and saturation at full value, with a row of preset swatches.
 * compact leaves out the hex code field. A swatch tap, a let-go slider or a full code hands the
 * color back.
 */
@Composable
fun RedMagicRgbEditor(color: Int, compact: Boolean = false, onChange: (Int) -> Unit) {
    var draft by remember(color) { mutableIntStateOf(color and 0xFFFFFF) }
    // Hue and saturation are kept apart from the color so a gray (no hue) keeps the hue slider put.
    val hsv = remember(color) {
        FloatArray(3).also { android.graphics.Color.colorToHSV(0xFF000000.toInt() or (color and 0xFFFFFF), it) }
    }
    var hue by remember(color) { mutableStateOf(hsv[0]) }
    var saturation by remember(color) { mutableStateOf(hsv[1]) }
    fun fromHsv(): Int = Color.hsv(hue, saturation, 1f).toArgb() and 0xFFFFFF
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            redMagicSwatches.forEach { swatch ->
                Box(
                    Modifier
                        .weight(1f)
                        .height(if (compact) 28.dp else 36.dp)
                        .background(composeColor(swatch), CircleShape)
                        .border(if (draft == swatch) 3.dp else 1.dp, MiuixTheme.colorScheme.primary.copy(alpha = if (draft == swatch) 1f else 0.3f), CircleShape)
                        .clickable { draft = swatch; onChange(swatch) }
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(if (compact) 32.dp else 44.dp).background(composeColor(draft), RoundedCornerShape(10.dp)))
            if (compact) LocalizedText("#%06X".format(draft), fontSize = 14.sp, localize = false)
            else HexColorField(draft, Modifier.weight(1f)) { draft = it; onChange(it) }
        }
        LocalizedText("色相", fontSize = 14.sp)
        AppSlider(hue, { hue = it; draft = fromHsv() }, valueRange = 0f..360f, onValueChangeFinished = { onChange(draft) })
        LocalizedText("饱和度", fontSize = 14.sp)
        AppSlider(saturation, { saturation = it; draft = fromHsv() }, valueRange = 0f..1f, onValueChangeFinished = { onChange(draft) })
    }
}

/** A hex code field; only a complete six-digit code is reported, partial typing stays local. */
@Composable
private fun HexColorField(color: Int, modifier: Modifier, onColor: (Int) -> Unit) {
    var text by remember(color) { mutableStateOf("%06X".format(color and 0xFFFFFF)) }
    TextField(
        text,
        { input ->
            text = input.removePrefix("#").filter { it.isLetterOrDigit() }.take(6).uppercase()
            if (text.length == 6) text.toIntOrNull(16)?.let(onColor)
        },
        modifier,
        label = "#RRGGBB",
        singleLine = true
    )
}
