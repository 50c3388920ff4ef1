package com.b9x.controller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.blacksharklegacy.Br52Effects
import com.b9x.controller.blacksharklegacy.Br52LightingStore
import com.b9x.controller.blacksharklegacy.Br52ModeLighting
import com.b9x.controller.data.B9xRepository
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
private fun ColumnScope.br52IndependentModeLightCardSection(
    state: B9xDeviceState,
    repository: B9xRepository,
    refresh: MutableIntState,
    selectedMode: MutableState<Int?>,
) {
    LocalizedText(
        "切换模式时应用；在灯光页手动调整后，优先保留本次调整。",
        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
        fontSize = 13.sp
    )
    Br52ModeLighting.modes.forEach { (mode, label) ->
        val store = remember(state.address, mode, refreshVersion(refresh)) {
            // The store is reloaded when the device address, mode or refresh version changes. Each
            // successful save below bumps the version, so the summary reflects the new config.
            repository.br52ModeLightingStore(mode)
        }
        // A mode with no saved config yields null, which the summary shows as "跟随当前灯光".
        val config = store.takeIf { it.hasConfig() }?.load()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                LocalizedText(
                    label,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Sections 0 to 3 are the saved kinds. Anything else, including null, falls
                // through to "follow current lighting".
                val summary = when (config?.section) {
                    // If byWire finds no effect for the stored wire value, the title part is left
                    // empty.
                    0 -> "标准 · ${Br52Effects.byWire(config.effect)?.title ?: ""}"
                    1 -> "温度配色"
                    2 -> "魔方 · ${config.frames.size} 帧"
                    3 -> "关闭灯光"
                    else -> "跟随当前灯光"
                }
                LocalizedText(
                    summary,
                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                    fontSize = 13.sp
                )
            }
            MiuixSecondaryButton(
                onClick = { selectMode(mode, selectedMode) },
                enabled = state.address != null
            ) {
                modeButtonLabel(mode, selectedMode)
            }
        }
        // Only the expanded mode shows its option buttons.
        if (selectedMode(selectedMode) == mode) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                MiuixSecondaryButton(
                    onClick = {
                        if (repository.saveBr52ModeLighting(mode, null)) {
                            setRefreshVersion(refresh, refreshVersion(refresh) + 1)
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    LocalizedText("跟随当前灯光")
                }
                MiuixSecondaryButton(
                    onClick = {
                        if (repository.saveBr52ModeLighting(mode, Br52LightingStore.Config(3))) {
                            setRefreshVersion(refresh, refreshVersion(refresh) + 1)
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    LocalizedText("关闭灯光")
                }
                // Configuration currently set on the lighting page.
                val current = repository.br52ModeLightingStore().load()
                // Any section other than 0 or 1 is summarized as 魔方 here.
                val currentSummary = when (current.section) {
                    0 -> "标准 · ${Br52Effects.byWire(current.effect)?.title ?: ""}"
                    1 -> "温度配色"
                    else -> "魔方 · ${current.frames.size} 帧"
                }
                AppButton(
                    onClick = {
                        if (repository.saveBr52ModeLighting(mode, current)) {
                            setRefreshVersion(refresh, refreshVersion(refresh) + 1)
                            setSelectedMode(selectedMode, null)
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    LocalizedText("使用灯光页配置：$currentSummary")
                }
            }
        }
    }
}
