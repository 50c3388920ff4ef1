package com.b9x.controller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.b9x.controller.B9xApplication
import com.b9x.controller.b9x.model.B9xDeviceState
import kotlin.math.roundToInt

@Composable
fun Br52ProtectionPage(state: B9xDeviceState, onToggle: (Boolean) -> Unit) {
    val context = LocalContext.current
    // This cast throws if the application class is not B9xApplication.
    val app = context.applicationContext as B9xApplication
    val repository = app.repository
    val br52 by repository.legacy52State.collectAsState()
    val legacy = br52.protectionThresholdC
    // Slider value, reset whenever the device reports a new threshold.
    val threshold = remember(legacy) {
        // A missing threshold falls back to -10, and any reported value is clamped to the slider's
        // -20..0 range, so a report of -25 shows as -20.
        mutableFloatStateOf((legacy ?: -10).coerceIn(-20, 0).toFloat())
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Br52Section("低温保护") {
            // An unreported state counts as off, so the first tap before any report asks to
            // enable.
            MiuixSecondaryButton(onClick = { onToggle(!(br52.protectionEnabled ?: false)) }, modifier = Modifier.fillMaxWidth(), enabled = state.ready) {
                LocalizedText(
                    when (br52.protectionEnabled) {
                        true -> "低温保护：已开启"
                        false -> "低温保护：已关闭"
                        null -> "低温保护：等待回报"
                    }
                )
            }
            B9xSliderSetting("保护温度", threshold.floatValue, "${threshold.floatValue.roundToInt()}℃", -20f..0f, state.ready) { threshold.floatValue = it }
            // Dragging the slider only changes local state. The device is updated only when this
            // button is pressed, with the value rounded the same way as the label, so -7.6 is sent
            // as -8.
            AppButton(onClick = { repository.setLegacyProtectionThreshold(threshold.floatValue.roundToInt()) }, modifier = Modifier.fillMaxWidth(), enabled = state.ready) {
            }
        }
        Br52Section("桌面模式") {
            LocalizedText("开启后暂停电池温控和目标温控，关闭后恢复。", fontSize = 15.sp)
            // As with protection, an unreported table mode counts as off, so tapping requests it
            // on.
            MiuixSecondaryButton(onClick = { repository.setTableMode(!(br52.tableEnabled ?: false)) }, modifier = Modifier.fillMaxWidth(), enabled = state.ready) {
                LocalizedText(
                    when (br52.tableEnabled) {
                        true -> "桌面模式：已开启"
                        false -> "桌面模式：已关闭"
                        null -> "桌面模式：等待回报"
                    }
                )
            }
        }
    }
}
