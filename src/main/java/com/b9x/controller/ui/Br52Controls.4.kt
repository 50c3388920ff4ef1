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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.b9x.controller.blacksharklegacy.Br52Effects
import com.b9x.controller.blacksharklegacy.Br52LightingStore
import com.b9x.controller.i18n.UiStrings
import kotlin.math.roundToInt
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
private fun Br52LightPage(
    dongle: String,
    state: MutableState<Br52LightingShellState>,
    resolve: (BulkCapability) -> BulkCapability,
) {
    val br52State = state.value
    val context = LocalContext.current
    // The store is rebuilt only when the context changes.
    val store = remember(context) { Br52LightingStore(context) }
    val configState = remember { mutableStateOf(br52State.config) }
    val showState = remember { mutableStateOf(br52State.show) }
    val stateMessageState = remember { mutableStateOf(br52State.message) }
    val packetsState = remember { mutableStateOf(br52State.packets) }
    val lastReportState = remember { mutableStateOf(br52State.lastReport) }
    // Keyed on all five local states, so any edit rebuilds the shared shell state and the caller
    // sees it. The local states are seeded from state.value only on first composition; later
    // outside changes to state are not read back into them.
    LaunchedEffect(configState.value, showState.value, stateMessageState.value, packetsState.value, lastReportState.value) {
        state.value = Br52LightingShellState(
            config = configState.value,
            show = showState.value,
            message = stateMessageState.value,
            packets = packetsState.value,
            lastReport = lastReportState.value,
        )
    }
    // Whether the effect list below the effect button is expanded
    val dropdownOpen = remember { mutableStateOf(false) }
    // Tracks which colour slot is being edited; it starts at the first slot.
    val colorSlotState = remember { mutableIntStateOf(0) }
    UsbSectionCard(
        title = "BR52 BLE灯效",
        info = "霸王鲨10k自定义灯效：Legacy 32KB显存 / CNC三区 / v4速度分段。颜色池是轮流写入，不是按块染色。",
        usbHint = "写入BLE3329；有线也复用此BLE3329路径",
        outlined = false,
    ) {
        LocalizedText("当前连接")
        LocalizedText("BLE3329 · $dongle", fontSize = 15.sp)
        val configValue = lightConfig(configState)
        val value = lightConfig(configState).effect == Br52CustomEffect.OFF_WIRE
        LocalizedText("灯效开关", Modifier.weight(1.0f), fontSize = 16.sp)
        val primary = MiuixTheme.colorScheme.primary
        val function: () -> Unit = remember(showState, configState, store) {
            {
                changed(
                    store,
                    showState,
                    configState,
                    stateMessageState,
                    configValue.copy(effect = Br52CustomEffect.OFF_WIRE, brightness = 100)
                )
            }
        }
        val z = value
        ModeChip("开", z, primary, Modifier, true, function)
        val configValue2 = lightConfig(configState)
        val value2 = lightConfig(configState).effect != Br52CustomEffect.OFF_WIRE
        // Restores prevOn, the last effect picked, at full brightness.
        val function2: () -> Unit = remember(showState, configState, store) {
            {
                changed(
                    store,
                    showState,
                    configState,
                    stateMessageState,
                    configValue2.copy(effect = configValue2.prevOn, brightness = 100)
                )
            }
        }
        ModeChip("关", value2, primary, Modifier, true, function2)
        val effect = Br52Effects.byWire(lightConfig(configState).effect)
        // Falls back to the first visible effect when the wire code is unknown to Br52Effects. The
        // title, speeds and colour counts below then come from that fallback.
        val effect2 = effect ?: Br52Effects.visible.first()
        val function3: () -> Unit = remember {
            { toggleSecondaryExpanded(dropdownOpen, !isSecondaryExpanded(dropdownOpen)) }
        }
        val modifier = Modifier.fillMaxWidth()
        MiuixSecondaryButton(function3, modifier) {
            LocalizedText(UiStrings.text(effect2.title) + "  ▾")
        }
        if (isSecondaryExpanded(dropdownOpen)) {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Br52Effects.visible.forEach { effect3 ->
                    val title = effect3.title
                    // The entry is marked selected by comparing wire codes, so the unknown-code
                    // fallback shows as selected too.
                    val z2 = effect3.wire == effect2.wire
                    val primary2 = MiuixTheme.colorScheme.primary
                    val modifier3 = Modifier.fillMaxWidth()
                    val function5: () -> Unit =
                        remember(showState, configState, store, effect3) {
                            {
                                selectEffect(
                                    effect3,
                                    configState,
                                    store,
                                    showState,
                                    stateMessageState,
                                    dropdownOpen
                                )
                            }
                        }
                    ModeChip(title, z2, primary2, modifier3, true, function5)
                }
            }
        }
        // Effects 2 to 6 are the five rainbow palettes. Swatch i stands for effect i + 2, and its
        // hue is i * 60: 0, 60, 120, 180 and 240.
        if (lightConfig(configState).effect in 2..6) {
            LocalizedText("彩虹配色", fontSize = 14.sp)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                repeat(5) { index ->
                    val hue = index * 60f
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(40.dp)
                            .background(Color.hsv(hue, 0.8f, 1.0f), RoundedCornerShape(12.dp))
                            .border(
                                if (lightConfig(configState).effect == index + 2) 3.dp else 0.dp,
                                MiuixTheme.colorScheme.primary,
                                RoundedCornerShape(12.dp)
                            )
                            .clickable {
                                // Sets prevOn as well as effect, so turning the light back on
                                // returns to this palette. Brightness is reset to 100.
                                changed(
                                    store,
                                    showState,
                                    configState,
                                    stateMessageState,
                                    lightConfig(configState).copy(
                                        effect = index + 2,
                                        prevOn = index + 2,
                                        brightness = 100
                                    )
                                )
                            }
                    )
                }
            }
        }
        if (effect2.speeds.isNotEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // speedIndex follows list order: 0 is "快", 1 is "中" and 2 is "慢".
                listOf("快", "中", "慢").forEachIndexed { index, label ->
                    val z3 = lightConfig(configState).speedIndex == index
                    val primary3 = MiuixTheme.colorScheme.primary
                    val modifier4 = Modifier.weight(1f)
                    val function7: () -> Unit =
                        remember(showState, configState, store, index) {
                            {
                                changed(
                                    store,
                                    showState,
                                    configState,
                                    stateMessageState,
                                    lightConfig(configState).copy(speedIndex = index)
                                )
                            }
                        }
                    ModeChip(label, z3, primary3, modifier4, true, function7)
                }
            }
        }
        // The slider limits brightness to 20–100 and rounds it to a whole percent. The on/off and
        // palette actions set it straight to 100.
        B9xSliderSetting(
            "亮度",
            lightConfig(configState).brightness.toFloat(),
            "${lightConfig(configState).brightness}%",
            20f..100f,
            true,
        ) { v ->
            changed(
                store,
                showState,
                configState,
                stateMessageState,
                lightConfig(configState).copy(brightness = v.roundToInt())
            )
        }
        if (effect2.colorCounts.isNotEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                effect2.colorCounts.forEach { count ->
                    val primary4 = when(count.toInt()) {
                        1 -> "单色"
                        9 -> "默认"
                        else -> "双色"
                    }
                    val z4 = lightConfig(configState).colorCount == count.toInt()
                    val primary5 = MiuixTheme.colorScheme.primary
                    val modifier5 = Modifier.weight(1f)
                    val function9: () -> Unit =
                        remember(showState, configState, store, count) {
                            {
                                changed(
                                    store,
                                    showState,
                                    configState,
                                    stateMessageState,
                                    lightConfig(configState).copy(colorCount = count.toInt())
                                )
                            }
                        }
                    ModeChip(primary4, z4, primary5, modifier5, true, function9)
                }
            }
            // The colour editor appears only for one or two colours. Any other count, such as 9
            // ("默认"), shows no slots.
            when(lightConfig(configState).colorCount) {
                in 1..2 -> {
                val selectedColorIndex = colorSlotIndex(colorSlotState)
                val count2 = lightConfig(configState).colorCount - 1
                // Only the first colorCount colours are shown, even if the stored list holds more.
                val inputColor = lightConfig(configState).colors.take(lightConfig(configState).colorCount)
                // Clamps the chosen slot to colorCount - 1. For example, slot 1 with a count of 1
                // becomes 0, so going from two colours to one never indexes past the shown slots.
                // colorSlotState itself keeps its old value.
                val minOf = minOf(selectedColorIndex, count2)
                val function10: (Int) -> Unit =
                    remember { { index: Int ->
                            setColorSlotIndex(colorSlotState, index)
                        } }
                Br52ColorSlots(inputColor, minOf, function10)
                // Uses the same clamp as the slot row, so the editor always shows the colour of
                // the highlighted slot.
                val argb = lightConfig(configState).colors[minOf(colorSlotIndex(colorSlotState), lightConfig(configState).colorCount - 1)]
                val function11: (Int) -> Unit =
                    remember(showState, configState, store) {
                        {
                            // Recomputes the slot and reads the config when the callback runs. The
                            // lambda is remembered across compositions, so values captured at
                            // creation could be out of date by then.
                            val argb1 = minOf(colorSlotIndex(colorSlotState), lightConfig(configState).colorCount - 1)
                            // Copies the colour list before replacing the entry, so the list held
                            // by the current config is never changed in place.
                            val mutableList = lightConfig(configState).colors.toMutableList()
                            mutableList[argb1] = it
                            changed(
                                store,
                                showState,
                                configState,
                                stateMessageState,
                                lightConfig(configState).copy(colors = mutableList)
                            )
                        }
                    }
                Br62RgbExactEditor(color = argb, onChange = function11)
            }
            }
        }
    }
}
