/*
 * Collects both state flows as Compose state, so the card redraws whenever telemetry or the app's
 * own shutdown timer changes, and maps the page key to a fixed title and a short summary built
 * from the device state. The whole padded column is the click target and hands the same page key
 * back through onNavigate. Switching freeze off calls onFreezeChanged(false) directly.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.data.B9xLocalShutdownTimerState
import kotlinx.coroutines.flow.StateFlow

/**
 * One home quick feature (light, protection, timer or desktop): its title and live state on a
 * card that opens the feature's page. The protection card also holds the freeze switch; turning
 * it on goes through requestFreeze, which may ask first.
 */
@Composable
fun HomeQuickFeatureCard(
    page: String,
    state: B9xDeviceState,
    telemetryFlow: StateFlow<B9xTelemetryUiState>,
    localShutdownTimerFlow: StateFlow<B9xLocalShutdownTimerState>,
    dark: Boolean,
    onNavigate: (String) -> Unit,
    onFreezeChanged: (Boolean) -> Unit,
    requestFreeze: () -> Unit,
    channel: String,
    modifier: Modifier = Modifier
) {
    val telemetry by telemetryFlow.collectAsState()
    val localTimer by localShutdownTimerFlow.collectAsState()
    // An unknown page key shows the key itself as the title and gets an empty summary below.
    val title = when (page) {
        "light" -> "灯光"
        "protection" -> "保护机制"
        "timer" -> "定时关机"
        "desktop" -> "桌搭模式"
        else -> page
    }
    val summary = when (page) {
        "light" -> if (state.ledSwitchChecked) "已开启 · ${state.ledBrightnessPercent}%" else "已关闭"
        "protection" -> if (state.coldProtectionRequested ?: state.coldProtectionEnabled) "防凝露已开启" else "防凝露已关闭"
        "timer" -> {
            // The app's own timer wins over the device's; either shows its remaining time.
            when {
                // Seconds are rounded up to whole minutes, so 61 s gives (61 + 59) / 60 = 2, 60 s
                // gives 1 and 0 s gives 0.
                localTimer.active -> "剩余 ${timerDurationLabel((localTimer.remainingSeconds + 59) / 60)}"
                // The device's remaining time goes through the same round-up step.
                state.timedShutdownRunning -> "剩余 ${timerDurationLabel((telemetry.timerRemaining + 59) / 60)}"
                else -> "未开启"
            }
        }
        "desktop" -> if (state.redMagicDesktopLighting) "关机保灯已开启" else "已关闭"
        else -> ""
    }
    SurfaceCard(modifier, dark) {
        Column(
            Modifier
                .fillMaxWidth()
                .miuixRowPressFeedback()
                .clickable { onNavigate(page) }
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            LocalizedText(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            LocalizedText(summary, color = LocalB9xHomeSecondaryTextColor.current, fontSize = 12.sp, maxLines = 2)
            if (page == "protection") {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The weight lets the label take the spare width, which keeps the switch at
                    // the row's end.
                    LocalizedText(CoolerDeviceCatalog.overclockTitle(channel), Modifier.weight(1f), fontSize = 12.sp, maxLines = 1)
                    // The checked value comes only from device state, so the switch moves once
                    // that state changes, and it stays disabled until state.ready is true.
                    AppSwitch(state.freezeSwitchChecked, { on -> if (on) requestFreeze() else onFreezeChanged(false) }, enabled = state.ready)
                }
            }
        }
    }
}
