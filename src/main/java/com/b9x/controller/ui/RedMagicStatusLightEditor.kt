/*
 * Lets the user edit and save a gradient colour set for the status light, with the policy string
 * deciding which stored config is used, its default colours and its row labels. The colours live
 * in a snapshot state list that drives the gradient preview, each row's swatch and the RGB editor
 * for the selected row. Pressing save writes a copy of the list back to the store under the config
 * name and shows whether it worked.
 */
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.b9x.controller.redmagic.RedMagicLightingStore
import com.b9x.controller.redmagic.RedMagicStatusLight

import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun RedMagicStatusLightEditor(store: RedMagicLightingStore?, policy: String) {
    // Any policy other than "temperature" or "state" uses the free gradient config.
    val configName = when (policy) {
        "temperature" -> "batteryGradient"
        "state" -> "levelGradient"
        else -> "freeGradient"
    }
    val defaultColors = when (policy) {
        "temperature" -> RedMagicStatusLight.batteryDefaults
        else -> listOf(0x4387E8, 0xFF3B30)
    }
    // Keyed on store and policy, so changing either reloads the colours. Stored colours are used
    // only when their count matches the defaults. A null store, a missing config or a list of
    // another length all give the defaults.
    val colors = remember(store, policy) {
        val stored = store?.config(configName)?.colors?.takeIf { it.size == defaultColors.size } ?: defaultColors
        mutableStateListOf<Int>().apply { addAll(stored) }
    }
    // Shares the same keys as the colour list, so a policy change also resets the selection to the
    // first row and clears the status message.
    var selectedIndex by remember(store, policy) { mutableIntStateOf(0) }
    var statusText by remember(store, policy) { mutableStateOf("") }
    val labels = when (policy) {
        "temperature" -> listOf("32℃ 以下", "36℃", "40℃", "43.5℃", "46℃ 以上")
        "state" -> listOf("低档位", "高档位")
        else -> listOf("曲线低温端", "曲线高温端")
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        LocalizedText("渐变配色", fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
        Box(
            Modifier
                .fillMaxWidth()
                .height(24.dp)
                .background(Brush.horizontalGradient(colors.map { Color(0xFF000000.toInt() or (it and 0xFFFFFF)) }), RoundedCornerShape(8.dp))
        )
        // The row index picks the label and is also the index into colors.
        labels.forEachIndexed { index, label ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, if (selectedIndex == index) MiuixTheme.colorScheme.primary else Color.Transparent, RoundedCornerShape(12.dp))
                    .clickable { selectedIndex = index }
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(34.dp).background(Color(0xFF000000.toInt() or (colors[index] and 0xFFFFFF)), RoundedCornerShape(8.dp)))
                LocalizedText(label, modifier = Modifier.weight(1f), fontSize = 16.sp)
                LocalizedText(if (selectedIndex == index) "正在选色" else "选色 ›", fontSize = 14.sp)
            }
        }
        LocalizedText(labels[selectedIndex], fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
        // Edits go straight into the state list, so the preview and swatch update at once. Nothing
        // is stored until the save button is pressed.
        RedMagicRgbEditor(colors[selectedIndex], compact = true) { colors[selectedIndex] = it }
        AppButton(onClick = {
            val saved = store?.save(RedMagicLightingStore.Config(colors = colors.toList()), configName) == true
            statusText = if (saved) "配色已保存" else "保存失败"
        }, modifier = Modifier.fillMaxWidth()) {
            LocalizedText("保存配色")
        }
        // The status line stays hidden until the first save attempt.
        if (statusText.isNotEmpty()) LocalizedText(statusText, fontSize = 14.sp)
    }
}
