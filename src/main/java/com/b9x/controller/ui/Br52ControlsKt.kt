package com.b9x.controller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.b9x.controller.B9xApplication
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.data.B9xRepository
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun Br52TimerPage(state: B9xDeviceState, onTimer: (Boolean, Boolean, Int) -> Unit) {
    // Starts on 30 minutes, so the first preset chip shows as selected.
    var minutes by remember { mutableIntStateOf(30) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Br52Section("定时关机") {
            LocalizedText(if (state.timedShutdownRunning) "设备定时：${state.timedShutdownTime} 分钟" else "未开启", fontSize = 16.sp)
            listOf(listOf(30, 60, 90), listOf(120, 150, 180)).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { value -> ModeChip("${value}分钟", minutes == value, MiuixTheme.colorScheme.primary, Modifier.weight(1f), true) { minutes = value } }
                }
            }
            // The timer is sent in seconds.
            AppButton({ onTimer(true, false, minutes * 60) }, Modifier.fillMaxWidth(), state.ready) {}
            // Cancelling sends false with a duration of 0.
            MiuixSecondaryButton({ onTimer(false, false, 0) }, Modifier.fillMaxWidth(), state.ready) {}
        }
    }
}

@Composable
fun Br52IndependentModeLightCard(state: B9xDeviceState) {
    // The cast fails with a ClassCastException unless the application is a B9xApplication.
    val repository = (LocalContext.current.applicationContext as B9xApplication).repository
    // Both values are reset when another device is shown.
    var value by remember(state.address) { mutableIntStateOf(0) }
    var tentative by remember(state.address) { mutableStateOf<Int?>(null) }
    Br52Section("模式独立灯效") {
        LocalizedText("这些开关只改变下次打开风扇时使用的灯效，不影响当前设备。", fontSize = 14.sp, lineHeight = 20.sp, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
        listOf(0 to "始终保持关灯", 1 to "当前模式保持开灯", 2 to "下次开灯默认模式").forEach { (mode, title) ->
            val displayed = tentative ?: value
            SettingsSwitchCard(title, "会立刻写入 04 02/04 12 并确认", displayed == mode) { enabled ->
                if (state.ready && tentative == null) {
                    value = mode
                    tentative = mode
                    // Switching any card off sends mode 0.
                    repository.setIndependentLightMode(if (enabled) mode else 0)
                }
            }
        }
    }
}

internal fun setLegacyTableFromState(repository: B9xRepository, state: State<Br52StateParser.State>) {
    // The stored flag is inverted before writing, and a missing value counts as false, so null or
    // false sends true.
    repository.setLegacyTable(!(state.value.tableEnabled ?: false))
}
