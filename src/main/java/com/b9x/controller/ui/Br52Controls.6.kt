package com.b9x.controller.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.b9x.controller.blacksharklegacy.Br52LightingStore
import com.b9x.controller.data.B9xRepository
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
private fun Br52LightPageDetails(
    lightingStore: Br52LightingStore,
    repository: B9xRepository,
    loaded: MutableState<Boolean>,
    config: MutableState<Br52LightingStore.Config>,
    transferSize: State<Int>,
    isReading: MutableState<Boolean>,
    error: MutableState<String?>,
    section: ColumnScope,
) = with(section) {
    LocalizedText(
        "最多 15 帧 · 每帧 18 灯珠",
        fontSize = 14.sp,
    )
    if (lightingStore.hasMacroBackup()) {
        LocalizedText(
            "旧作品已转换为 15 帧兼容版本，原始配置已备份。",
            fontSize = 14.sp,
        )
    }
    // The warning is skipped in demo mode; otherwise it shows whenever transferSize is below 70,
    // and the editor or create button below still appears.
    if (!repository.settings.value.demoModeEnabled && transferSize.value < 70) {
        LocalizedText(
            "魔方需要长帧传输，当前连接尚未就绪。",
            fontSize = 14.sp,
        )
    }
    // Frames are only editable once the device's work has been read or is being read.
    if (!loaded.value && !isReading.value) {
        LocalizedText(
            "设备作品尚未读取完整，暂不覆盖原灯效。",
            fontSize = 15.sp,
        )
        // Replaces the frame list with one default Frame and keeps every other config field
        // through copy.
        MiuixSecondaryButton(
            onClick = {
                changed(
                    lightingStore,
                    loaded,
                    config,
                    error,
                    config.value.copy(
                        frames = listOf(Br52LightingStore.Frame()),
                    ),
                )
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            LocalizedText("创建新作品")
        }
    } else {
        val frames = config.value.frames
        // Every edit is routed through changed, so edited frames replace only the frames field of
        // the current config.
        Br52MacroEditorCard(
            frames = frames,
            onFramesChange = { editedFrames ->
                changed(
                    lightingStore,
                    loaded,
                    config,
                    error,
                    config.value.copy(frames = editedFrames),
                )
            },
        )
    }
}

@Composable
private fun Br52ColorSlots(
    colors: List<Int>,
    selected: Int,
    onClick: (Int) -> Unit,
) {
    // Each slot takes an equal share of the width through weight, so more colors means narrower
    // slots; an empty list draws an empty row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Slots are matched to selected by index; a value outside the list's indices leaves every
        // slot with the 1dp border.
        colors.forEachIndexed { index, color ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .background(color.composeColor(), RoundedCornerShape(12.dp))
                    .border(
                        width = if (selected == index) 3.dp else 1.dp,
                        color = MiuixTheme.colorScheme.primary,
                        shape = RoundedCornerShape(12.dp),
                    )
                    .clickable { onClick(index) },
            )
        }
    }
}
