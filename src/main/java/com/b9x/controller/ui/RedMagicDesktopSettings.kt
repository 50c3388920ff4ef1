/*
 * Builds the settings card for the RedMagic desktop mode and derives its one-line status text from
 * the device state and the repository's desktop-mode UI state. The composable reads the repository
 * from the application context and collects its desktop state. It then combines that state with
 * the device state to set the switch, the status line, an effect warning and the retry or firmware
 * buttons. Toggling and retrying go back through the repository.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.b9x.controller.B9xApplication
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.redmagic.RedMagicDesktopMode
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Maps states to a status string. The checks run in a fixed order. A missing state or a null
 * desired value wins over connection and firmware checks. Any phase not listed falls through to
 * the same text as unset.
 */
internal fun redMagicDesktopSummary(
    state: B9xDeviceState,
    desktop: RedMagicDesktopMode.UiState?
): String {
    if (desktop == null || desktop.desired == null) return "未设置"
    if (!state.ready) return "等待连接后同步"
    // An unsupported result with a blank firmware version is treated as still being identified,
    // not as a real lack of support.
    if (!desktop.supported && state.firmwareVersion.isNullOrBlank()) return "正在识别固件"
    if (!desktop.supported) return "当前固件不支持桌搭模式"
    return when (desktop.phase) {
        RedMagicDesktopMode.Phase.UNKNOWN -> "写入结果未知，请重试"
        RedMagicDesktopMode.Phase.FAILED -> "发送失败，请重试"
        RedMagicDesktopMode.Phase.SENDING -> "正在发送"
        RedMagicDesktopMode.Phase.PENDING -> "等待发送"
        RedMagicDesktopMode.Phase.WRITTEN -> "设置已发送"
        else -> "未设置"
    }
}

@Composable
internal fun RedMagicDesktopSettings(
    state: B9xDeviceState,
    onOpenFirmware: () -> Unit
) {
    val context = LocalContext.current
    // This is null when the application context is not a B9xApplication. The desktop state is then
    // null, the switch is disabled and the summary falls back to the unset text.
    val repository =
        (context.applicationContext as? B9xApplication)?.repository
    // Collection follows the lifecycle, so the value is only refreshed while the screen is at
    // least started.
    val desktop = repository?.redMagicDesktopState
        ?.collectAsStateWithLifecycle()
        ?.value
    val supported =
        repository != null && state.ready && desktop?.supported == true
    // Firmware version is known but does not support desktop mode.
    val firmwareUnsupported =
        state.ready &&
            desktop?.supported == false &&
            !state.firmwareVersion.isNullOrBlank()
    // The unsupported cases are checked here before the helper. The helper returns the unset text
    // whenever desired is null. For example, with the device ready, supported false and desired
    // null, this still shows the unsupported message.
    val summary =
        if (state.ready &&
            desktop?.supported == false &&
            state.firmwareVersion.isNullOrBlank()
        ) {
            "正在识别固件"
        } else if (state.ready &&
            desktop?.supported == false
        ) {
            "当前固件不支持桌搭模式"
        } else {
            redMagicDesktopSummary(state, desktop)
        }
    Column(
        modifier = Modifier.fillMaxWidth().settingsSearchAnchor("桌搭模式")
            .b9xRoundedSurface(22.dp, MiuixTheme.colorScheme.surfaceContainer.copy(0.55f))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // The label is composed with the settings search scope cleared. The search anchor
                // sits on the enclosing column instead.
                CompositionLocalProvider(LocalSettingsSearchScope provides null) {
                    b9xLabel(
                        "桌搭模式",
                        "按下 B9X 开关后保持红魔灯效。"
                    )
                }
                LocalizedText(
                    "散热关闭后保留灯效。",
                    color = MiuixTheme.colorScheme.onSurface.copy(0.65f),
                    fontSize = 14.sp
                )
            }
            // remember keyed on repository keeps one callback instance across recompositions until
            // the repository changes.
            AppSwitch(
                checked = desktop?.desired == true,
                onCheckedChange =
                    remember(repository) {
                        { repository?.setRedMagicDesktopEnabled(it) }
                    },
                enabled = supported
            )
        }
        LocalizedText(
            summary,
            color = MiuixTheme.colorScheme.onSurface.copy(0.65f),
            fontSize = 13.sp
        )
        // Compares with false, so a null repository never shows the warning. It appears only while
        // the mode is desired and the LED switch is on.
        if (
            supported &&
            desktop?.desired == true &&
            state.ledSwitchChecked &&
            repository?.redMagicDesktopEffectSupported() == false
        ) {
            LocalizedText(
                "当前灯效暂不支持关机保灯",
                color = MiuixTheme.colorScheme.onSurface.copy(0.65f),
                fontSize = 14.sp
            )
        }
        // A null phase is not in the set, so the retry button stays hidden.
        if (
            supported &&
            desktop?.phase in
            setOf(
                RedMagicDesktopMode.Phase.FAILED,
                RedMagicDesktopMode.Phase.UNKNOWN
            )
        ) {
            MiuixSecondaryButton(
                onClick = remember(repository) { { repository?.retryRedMagicDesktopSync() } },
                content = RedMagicDesktopSettingsLabels.retryLabel,
            )
        }
        if (firmwareUnsupported) {
            MiuixSecondaryButton(onOpenFirmware, content = RedMagicDesktopSettingsLabels.flashFirmwareLabel)
        }
    }
}
