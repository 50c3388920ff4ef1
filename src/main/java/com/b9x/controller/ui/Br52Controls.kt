/*
 * Builds the Compose screens for a device's timer, lighting, low-temperature protection and
 * per-mode lighting, plus small shared widgets. The main lighting page keeps an editable config
 * draft in a per-address Br52LightingStore. That draft is seeded either from a saved local draft
 * or from the repository's lighting readback, once the readback is complete. Every edit goes
 * through onConfigChanged, which sets a dirty flag, replaces the config state and saves to the
 * store, in that order. Sending happens only when the user presses Apply, which turns the current
 * config into packets for the repository. The one-line state readers and writers at the end wrap
 * Compose state access for the composables above.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.b9x.controller.B9xApplication
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.blacksharklegacy.Br52Effects
import com.b9x.controller.blacksharklegacy.Br52LightingReadback
import com.b9x.controller.blacksharklegacy.Br52LightingStore
import com.b9x.controller.blacksharklegacy.Br52ModeLighting
import com.b9x.controller.blacksharklegacy.Br52StateParser
import com.b9x.controller.data.B9xRepository
import com.b9x.controller.i18n.UiStrings
import java.util.Locale
import kotlin.math.roundToInt
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Titled slider row with the caller's formatted label on the right. Each slider change is passed
 * straight to onValueChange, so the caller decides how to round and store it.
 */
@Composable
internal fun B9xSliderSetting(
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
        // The value is clamped before it reaches the slider, because callers can pass values
        // outside a range that itself moves. For example, the high-temperature slider uses a range
        // of low+1..10, so a stored hot of 5 with low 8 is shown as 9.
        AppSlider(
            value.coerceIn(range.start, range.endInclusive),
            onValueChange,
            enabled = enabled,
            valueRange = range,
        )
    }
}

/**
 * Rounded surface card with a bold title, used as the container for every section on these pages;
 * content is laid out with 12dp spacing.
 */
@Composable
internal fun Br52Section(title: String, content: @Composable ColumnScope.() -> Unit) {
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

/** One output channel's calibration entry: its key, display title and control group. */
internal data class OutputChannelConfig(val key: String, val title: String, val group: String)

/**
 * For the listed switch, button and encoder groups the title is always the key. Any other group
 * uses its title, or falls back to the key when the title is empty.
 */
private fun OutputChannelConfig.calibrationTitle(): String = when (group) {
    "Three-Position", "Two-Position", "Momentary Button", "Encoder Button", "Encoder" -> key
    else -> title.ifEmpty { key }
}

/**
 * Maps raw axis indices 0 to 5 to display labels; any other index, including negatives, shows "-".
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

/**
 * Same index range as rawAxisLabel, mapped to channel names; out-of-range values show "-".
 */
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
 * Piecewise label in seconds with two segments that meet at 50. Inputs are first clamped to
 * 0..500.
 */
private fun incrementalMillisLabel(value: Float): String {
    val clamped = value.coerceIn(0f, 500f)
    // Up to 50 the scale is linear at 0.01 per unit, so 20 gives "0.20s" and 50 gives "0.50s".
    if (clamped <= 50f) {
        return "${(clamped * 0.01f).format2()}s"
    }
    // Above 50 the scale continues from 0.5 at 0.0055 per unit, so 250 gives 0.5 + 200 × 0.0055 =
    // "1.60s".
    return "${(0.5f + (clamped - 50f) * 0.0055f).format2()}s"
}

/**
 * Zero points reads as all auto and exactly one as mapping. Every other count, including negative
 * ones, reads as mapped; the text goes through UiStrings for translation.
 */
private fun mappingStateText(snapshot: AxisSnapshot): String = when {
    snapshot.calibrationPoints == 0 -> UiStrings.text("All Auto")
    snapshot.calibrationPoints == 1 -> UiStrings.text("Mapping")
    else -> UiStrings.text("Mapped")
}

/**
 * Timed shutdown page. The chips only change a local minute choice; nothing is sent until Start or
 * Cancel is pressed, and both buttons stay disabled until state.ready.
 */
@Composable
fun Br52TimerPage(state: B9xDeviceState, onTimer: (Boolean, Boolean, Int) -> Unit) {
    // Local selection defaults to 30 minutes and is not synchronised with the device's reported
    // timer.
    var minutes by remember { mutableIntStateOf(30) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Br52Section("定时关机") {
            // Shows the device-reported minutes only while the device says its timer is running.
            LocalizedText(if (state.timedShutdownRunning) "设备定时：${state.timedShutdownTime} 分钟" else "未开启", fontSize = 16.sp)
            // Two rows of three presets, 30 to 180 minutes in 30-minute steps; a chip is
            // highlighted when it equals the local choice.
            listOf(listOf(30, 60, 90), listOf(120, 150, 180)).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { value -> ModeChip("${value}分钟", minutes == value, MiuixTheme.colorScheme.primary, Modifier.weight(1f), true) { minutes = value } }
                }
            }
            // The timer is sent in seconds.
            AppButton({ onTimer(true, false, minutes * 60) }, Modifier.fillMaxWidth(), state.ready, Br52ControlsLabels.StartTimerLabel)
            // Cancel sends a disabled timer with zero duration.
            MiuixSecondaryButton({ onTimer(false, false, 0) }, Modifier.fillMaxWidth(), state.ready, Br52ControlsLabels.CancelTimerLabel)
        }
    }
}

/**
 * Card listing per-mode lighting overrides for the shown device.
 */
@Composable
fun Br52IndependentModeLightCard(state: B9xDeviceState) {
    // The repository is taken from the application object, so this composable needs a
    // B9xApplication context.
    val repository = (LocalContext.current.applicationContext as B9xApplication).repository
    // Both values are reset when another device is shown.
    val value = remember(state.address) { mutableIntStateOf(0) }
    val tentative = remember(state.address) { mutableStateOf<Int?>(null) }
    Br52Section("模式独立灯效") {
        br52IndependentModeLightCardSection(state, repository, value, tentative)
    }
}

/**
 * Toggles desktop mode by sending the inverse of the reported flag. An unreported (null) flag is
 * treated as off, so the call sends true.
 */
internal fun setLegacyTableFromState(repository: B9xRepository, state: State<Br52StateParser.State>) {
    repository.setLegacyTable(!(state.value.tableEnabled ?: false))
}

/**
 * Main lighting editor for one device address. The three flags steer the page: dirtyState means a
 * local draft exists, loadedDeviceState means the device's config was adopted, and message holds
 * the bottom status line.
 */
@Composable
fun Br52LightPage(
    state: B9xDeviceState
) {
    val context = LocalContext.current
    val repository = (context.applicationContext as B9xApplication).repository
    val readbackState by repository.br52LightingReadback.collectAsState()
    val lightMessageState by repository.br52LightMessage.collectAsState()
    val mtuState by repository.br52Mtu.collectAsState()
    // Store, draft and both flags are keyed on the address, so switching devices reloads them from
    // that device's store.
    val store = remember(state.address) { Br52LightingStore(context, state.address) }
    val configState = remember(state.address) { mutableStateOf(store.load()) }
    // Not keyed on the address, so the list-open flag, effect indexes and message survive a device
    // switch.
    val standardEditorState = remember { mutableStateOf(false) }
    var standardEffectIndex by remember { mutableIntStateOf(0) }
    val temperatureEffectIndex = remember { mutableIntStateOf(0) }
    val message = remember { mutableStateOf("") }
    // A previously saved draft starts the page as dirty, which stops the readback from overwriting
    // it.
    val dirtyState = remember(state.address) { mutableStateOf(store.hasConfig()) }
    // Cleared on disconnect so a later complete readback is adopted again.
    val loadedDeviceState = remember(state.address) { mutableStateOf(false) }
    val readback = readbackState

    // Without a local draft, take over the device's configuration once the readback is complete
    LaunchedEffect(readback, dirtyState.value) {
        // Runs each time the readback or the dirty flag changes. It does nothing once a draft
        // exists or the device config was already taken.
        if (!dirtyState.value && !loadedDeviceState.value) {
            // A complete readback replaces the draft and is saved without marking it dirty. A
            // partial one only copies its section, so the tab follows the device while frames are
            // still arriving.
            if (readbackState.complete) {
                configState.value = requireNotNull(readbackState.config)
                loadedDeviceState.value = true
                store.save(configState.value)
            } else readbackState.section?.let { section ->
                configState.value = configState.value.copy(section = section)
            }
        }
    }
    // Requests a readback when the device becomes ready and none is complete, and again after an
    // address change.
    LaunchedEffect(state.address, state.ready) {
        if (state.ready && !readbackState.complete) {
            repository.refreshBr52Lighting()
        }
    }
    LaunchedEffect(state.connected) {
        if (!state.connected) loadedDeviceState.value = false
    }
    // Only non-blank repository messages are copied, so a blank repository message never wipes a
    // local status.
    LaunchedEffect(lightMessageState) {
        if (lightMessageState.isNotBlank()) message.value = lightMessageState
    }
    // Entering the cube-frame section while ready asks the repository to prepare the long-frame
    // transfer; it reruns if readiness changes while on that tab.
    LaunchedEffect(configState.value.section, state.ready) {
        if (configState.value.section == 2 && state.ready) {
            repository.prepareBr52MacroTransfer()
        }
    }

    // Scrolling editor on top with weight 1, and a fixed bottom bar for status and actions that
    // stays visible while scrolling.
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            LocalizedText("5 Pro 灯光", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The header prefers draft over loaded device config over reading, matching the
            // priority used in the readback effect.
            Br52Section(if (dirtyState.value) "本地灯效草稿" else if (loadedDeviceState.value) "设备当前配置" else "读取设备灯效") {
                lightingSectionContent(state, repository, dirtyState, loadedDeviceState, readbackState, message)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Chip index equals the config section number: 0 standard, 1 temperature, 2 cube
                // frames.
                listOf("标准", "温度", "魔方").forEachIndexed { index, label ->
                    ModeChip(
                        label,
                        configState.value.section == index,
                        MiuixTheme.colorScheme.primary,
                        Modifier.weight(1f),
                        true
                    ) {
                        // Switching tabs is an edit: it marks the draft dirty and saves it.
                        onConfigChanged(store, dirtyState, configState, message, configState.value.copy(section = index))
                    }
                }
            }
            // Only sections 0 to 2 have an editor; any other section value, for example one
            // adopted from a readback, shows none here.
            when (configState.value.section) {
                0 -> Br52Section("标准灯效") {
                    lightStandardContent(
                        dirtyState,
                        configState,
                        store,
                        standardEditorState,
                        { message.value = it },
                        standardEffectIndex
                    ) {
                        standardEffectIndex = it
                    }
                }

                1 -> Br52Section("温度灯效") {
                    LightPageColorSection(
                        dirtyState,
                        configState,
                        store,
                        temperatureEffectIndex,
                        message
                    )
                }

                2 -> Br52Section("魔方灯效") {
                    Br52LightPageDetails(
                        store,
                        repository,
                        dirtyState,
                        configState,
                        mtuState,
                        loadedDeviceState,
                        message,
                        this
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        Column(
            Modifier
                .fillMaxWidth()
                .background(MiuixTheme.colorScheme.surface)
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Blank messages hide the status line entirely.
            if (message.value.isNotBlank()) {
                LocalizedText(message.value, fontSize = 14.sp, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Turning lights off goes straight to the repository and leaves the draft and
                // flags untouched.
                MiuixSecondaryButton(
                    onClick = { repository.setLightEnabled(false) },
                    modifier = Modifier.weight(1f),
                    enabled = state.ready
                ) { LocalizedText("关灯") }
                // Apply needs readiness and either a draft or adopted device config. For the cube
                // section it also needs demo mode or an MTU of at least 70, the same threshold the
                // cube section warns about.
                AppButton(
                    onClick = { applyLighting(repository, store, configState, message) },
                    modifier = Modifier.weight(1f),
                    enabled = state.ready &&
                        (dirtyState.value || loadedDeviceState.value) &&
                        (configState.value.section != 2 || repository.settings.value.demoModeEnabled || mtuState >= 70)
                ) {
                    LocalizedText("应用")
                }
            }
        }
    }
}

/**
 * Shows what the device last reported and offers a re-read. The refreshRequested parameter
 * receives the caller's device-loaded flag.
 */
@Composable
internal fun ColumnScope.lightingSectionContent(
    state: B9xDeviceState,
    repository: B9xRepository,
    dirty: MutableState<Boolean>,
    refreshRequested: MutableState<Boolean>,
    snapshot: Br52LightingReadback.Snapshot,
    status: MutableState<String>
) {
    val device = snapshot
    // Section numbers follow the device report, with 3 shown as lights off; anything else,
    // including null, means no report yet.
    val currentName = when (device.section) {
        0 -> "标准灯效"
        1 -> "温度灯效"
        2 -> "魔方灯效"
        3 -> "灯光已关闭"
        else -> "等待设备回报"
    }
    LocalizedText("设备：$currentName", fontSize = 15.sp)
    // Only an incomplete cube readback shows progress. More than 15 frames is reported as over the
    // editing limit, and a total of 0 or less shows "?" as the denominator.
    if (!device.complete && device.section == 2) {
        val message = if (device.total > 15) "设备作品共 ${device.total} 帧，超过当前编辑上限，请保留原作品或新建。" else "已读取 ${device.received}/${device.total.takeIf { it > 0 } ?: "?"} 帧；全部到齐后显示作品。"
        LocalizedText(message, fontSize = 14.sp)
    }
    // If the repository refuses the refresh, the flags stay as they are and only the status
    // explains why.
    MiuixSecondaryButton(onClick = {
        if (repository.refreshBr52Lighting()) {
            // Clearing both flags lets the readback effect adopt the next complete readback,
            // replacing the current draft in the page and in the store.
            dirty.value = false; refreshRequested.value = false
            status.value = "正在读取设备配置"
        } else status.value = "暂时无法读取，请等待灯效发送完成后重试"
    }, modifier = Modifier.fillMaxWidth(), enabled = state.ready) { LocalizedText("刷新设备配置") }
}

/**
 * Adapter for callers that hold the status as MutableState; it forwards to the lambda form.
 */
private fun onConfigChanged(
    store: Br52LightingStore,
    dirty: MutableState<Boolean>,
    current: MutableState<Br52LightingStore.Config>,
    status: MutableState<String>,
    config: Br52LightingStore.Config
) = onConfigChanged(store, dirty, current, { status.value = it }, config)

/**
 * Single edit path shared by every control on these pages.
 */
private fun onConfigChanged(
    store: Br52LightingStore,
    dirty: MutableState<Boolean>,
    current: MutableState<Br52LightingStore.Config>,
    status: (String) -> Unit,
    config: Br52LightingStore.Config
) {
    // Dirty is set before the new config, so the readback effect never sees the new config while
    // the draft still counts as clean.
    dirty.value = true
    current.value = config
    // Every edit is persisted immediately, so the draft survives leaving the page; applying to the
    // device is separate.
    store.save(config)
    // An empty status clears any previous send or error message after an edit.
    status("")
}

/**
 * Sends the current draft as packets from Br52LightingStore.packets. The dirty flag is left
 * unchanged, so the header keeps showing the draft after a send.
 */
private fun applyLighting(
    repository: B9xRepository,
    store: Br52LightingStore,
    current: MutableState<Br52LightingStore.Config>,
    status: MutableState<String>
) {
    // The send result drives the status; a failed send leaves the store as last saved by
    // onConfigChanged.
    if (repository.sendLegacyLightingFrames(Br52LightingStore.packets(current.value))) {
        store.save(current.value)
        val demo = repository.settings.value.demoModeEnabled
        // In demo mode success means the demo was updated; otherwise the status says the page is
        // waiting for the device to report back.
        status.value = if (demo) "演示灯效已更新" else "已发送，等待散热器回报"
    } else status.value = "发送未完成，请检查连接后重试"
}

/**
 * Variant lighting page whose state is hoisted into a caller-owned Br52LightingShellState. Local
 * states are seeded from that object once and mirrored back to it.
 */
@Composable
private fun Br52LightPage(
    dongle: String,
    state: MutableState<Br52LightingShellState>,
    resolve: (BulkCapability) -> BulkCapability,
) {
    val br52State = state.value
    val context = LocalContext.current
    val store = remember(context) { Br52LightingStore(context) }
    // These remember calls have no keys, so later outside changes to state.value are not picked up
    // after the first composition.
    val configState = remember { mutableStateOf(br52State.config) }
    val showState = remember { mutableStateOf(br52State.show) }
    val stateMessageState = remember { mutableStateOf(br52State.message) }
    val packetsState = remember { mutableStateOf(br52State.packets) }
    val lastReportState = remember { mutableStateOf(br52State.lastReport) }
    // Whenever any local piece changes, a fresh shell state is written back to the caller.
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
    // Colour slot being edited; it is passed down as a plain value and updated through
    // setLightPageIntFirst.
    val colorSlotState = remember { mutableIntStateOf(0) }
    UsbSectionCard(
        title = "BR52 BLE灯效",
        info = "霸王鲨10k自定义灯效：Legacy 32KB显存 / CNC三区 / v4速度分段。颜色池是轮流写入，不是按块染色。",
        usbHint = "写入BLE3329；有线也复用此BLE3329路径",
        outlined = false,
    ) {
        LocalizedText("当前连接")
        LocalizedText("BLE3329 · $dongle", fontSize = 15.sp)
        // Lights count as off only when the effect equals OFF_WIRE.
        val lightOff = lightPageConfig(configState).effect == Br52CustomEffect.OFF_WIRE
        LocalizedText("灯效开关", Modifier.weight(1.0f), fontSize = 16.sp)
        val primary = MiuixTheme.colorScheme.primary
        // Off stores OFF_WIRE at full brightness. Because showState is passed as the dirty flag,
        // turning off also sets show to true.
        val turnOff: () -> Unit = remember(showState, configState, store) {
            {
                onConfigChanged(
                    store,
                    showState,
                    configState,
                    stateMessageState,
                    lightPageConfig(configState).copy(effect = Br52CustomEffect.OFF_WIRE, brightness = 100)
                )
            }
        }
        ModeChip("关", lightOff, primary, Modifier, true, turnOff)
        val lightOn = lightPageConfig(configState).effect != Br52CustomEffect.OFF_WIRE
        // On restores the effect saved in prevOn at full brightness, so the last rainbow pick made
        // before switching off comes back.
        val turnOn: () -> Unit = remember(showState, configState, store) {
            {
                onConfigChanged(
                    store,
                    showState,
                    configState,
                    stateMessageState,
                    lightPageConfig(configState).let { it.copy(effect = it.prevOn, brightness = 100) }
                )
            }
        }
        ModeChip("开", lightOn, primary, Modifier, true, turnOn)
        // The standard editor is reused with show as its dirty flag.
        lightStandardContent(showState, configState, store, dropdownOpen, { stateMessageState.value = it }, lightPageInt(colorSlotState)) {
            setLightPageIntFirst(colorSlotState, it)
        }
    }
}

/**
 * The standard effect controls: effect list, rainbow palette, speed, brightness, colour count and
 * colours. Edits are saved as a draft; the caller holds the list flag and the colour slot.
 */
@Composable
internal fun ColumnScope.lightStandardContent(
    showState: MutableState<Boolean>,
    configState: MutableState<Br52LightingStore.Config>,
    store: Br52LightingStore,
    dropdownOpen: MutableState<Boolean>,
    onMessage: (String) -> Unit,
    colorSlot: Int,
    onColorSlot: (Int) -> Unit,
) {
    // Read through a state so the remembered colour callback sees the current slot.
    val colorSlotState = rememberUpdatedState(colorSlot)
    // An effect wire value with no match in Br52Effects, for example OFF_WIRE if it is not listed,
    // falls back to the first visible effect for display.
    val effect = Br52Effects.byWire(lightPageConfig(configState).effect) ?: Br52Effects.visible.first()
    // Remembered without keys, so the lambda keeps the dropdownOpen state object from the first
    // composition.
    val toggleList: () -> Unit = remember {
        { toggleSecondaryExpanded(dropdownOpen, !isSecondaryExpanded(dropdownOpen)) }
    }
    MiuixSecondaryButton(toggleList, Modifier.fillMaxWidth()) {
        LocalizedText(UiStrings.text(effect.title) + "  ▾")
    }
    if (isSecondaryExpanded(dropdownOpen)) {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // One full-width chip per visible effect; the chip whose wire matches the current
            // effect is highlighted.
            Br52Effects.visible.forEach { entry ->
                val selected = entry.wire == effect.wire
                // Keyed on the entry so each chip keeps its own callback between recompositions.
                val pick: () -> Unit =
                    remember(showState, configState, store, entry) {
                        {
                            selectEffect(
                                entry,
                                configState,
                                store,
                                showState,
                                onMessage,
                                dropdownOpen
                            )
                        }
                    }
                ModeChip(entry.title, selected, MiuixTheme.colorScheme.primary, Modifier.fillMaxWidth(), true, pick)
            }
        }
    }
    // Wire values 2 to 6 share one rainbow palette row with five swatches.
    if (lightPageConfig(configState).effect in 2..6) {
        LocalizedText("彩虹配色", fontSize = 14.sp)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Hue is index × 60, giving 0, 60, 120, 180 and 240 degrees. Swatch i selects wire i +
            // 2, so the 120-degree swatch (index 2) selects effect 4.
            repeat(5) { index ->
                val hue = index * 60f
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(40.dp)
                        .background(Color.hsv(hue, 0.8f, 1.0f), RoundedCornerShape(12.dp))
                        .border(
                            if (lightPageConfig(configState).effect == index + 2) 3.dp else 0.dp,
                            MiuixTheme.colorScheme.primary,
                            RoundedCornerShape(12.dp)
                        )
                        .clickable {
                            // Setting prevOn along with the effect is what lets the On chip
                            // restore this palette later; brightness is reset to 100.
                            onConfigChanged(
                                store,
                                showState,
                                configState,
                                onMessage,
                                lightPageConfig(configState).copy(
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
    // Speed chips appear only for effects that declare speeds. Index 0 is fast and 2 is slow,
    // stored as speedIndex.
    if (effect.speeds.isNotEmpty()) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            listOf("快", "中", "慢").forEachIndexed { index, label ->
                val selected = lightPageConfig(configState).speedIndex == index
                val pickSpeed: () -> Unit =
                    remember(showState, configState, store, index) {
                        {
                            onConfigChanged(
                                store,
                                showState,
                                configState,
                                onMessage,
                                lightPageConfig(configState).copy(speedIndex = index)
                            )
                        }
                    }
                ModeChip(label, selected, MiuixTheme.colorScheme.primary, Modifier.weight(1f), true, pickSpeed)
            }
        }
    }
    // Brightness ranges over 20 to 100 percent; the slider value is rounded to a whole percent
    // before saving.
    B9xSliderSetting(
        "亮度",
        lightPageConfig(configState).brightness.toFloat(),
        "${lightPageConfig(configState).brightness}%",
        20f..100f,
        true,
    ) { v ->
        onConfigChanged(
            store,
            showState,
            configState,
            onMessage,
            lightPageConfig(configState).copy(brightness = v.roundToInt())
        )
    }
    // Count chips are labelled 1 as single, 9 as default and any other count as dual, and the
    // selection is compared as Int.
    if (effect.colorCounts.isNotEmpty()) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            effect.colorCounts.forEach { count ->
                val countLabel = when(count.toInt()) {
                    1 -> "单色"
                    9 -> "默认"
                    else -> "双色"
                }
                val selected = lightPageConfig(configState).colorCount == count.toInt()
                val pickCount: () -> Unit =
                    remember(showState, configState, store, count) {
                        {
                            onConfigChanged(
                                store,
                                showState,
                                configState,
                                onMessage,
                                lightPageConfig(configState).copy(colorCount = count.toInt())
                            )
                        }
                    }
                ModeChip(countLabel, selected, MiuixTheme.colorScheme.primary, Modifier.weight(1f), true, pickCount)
            }
        }
        // Colour editors appear only for one or two colours; any other count, such as the default
        // count 9, shows none.
        when(lightPageConfig(configState).colorCount) {
            in 1..2 -> {
            // The remembered slot can exceed the current count, so it is clamped for display. For
            // example, slot 1 with one colour shows slot 0.
            val selectedColorIndex = lightPageInt(colorSlotState)
            val lastSlot = lightPageConfig(configState).colorCount - 1
            val shownColors = lightPageConfig(configState).colors.take(lightPageConfig(configState).colorCount)
            val shownSlot = minOf(selectedColorIndex, lastSlot)
            val selectSlot: (Int) -> Unit =
                remember { { index: Int ->
                        onColorSlot(index)
                    } }
            Br52ColorSlots(shownColors, shownSlot, selectSlot)
            // Requires colors to have at least colorCount entries, because it indexes up to
            // colorCount − 1.
            val argb = lightPageConfig(configState).colors[minOf(lightPageInt(colorSlotState), lightPageConfig(configState).colorCount - 1)]
            val changeColor: (Int) -> Unit =
                remember(showState, configState, store) {
                    {
                        // Reads the slot through colorSlotState so this remembered lambda uses the
                        // slot at call time, not the one captured when it was created.
                        val slot = minOf(lightPageInt(colorSlotState), lightPageConfig(configState).colorCount - 1)
                        val colors = lightPageConfig(configState).colors.toMutableList()
                        // Only the clamped slot is replaced; colours beyond the shown count are
                        // kept in the list.
                        colors[slot] = it
                        onConfigChanged(
                            store,
                            showState,
                            configState,
                            onMessage,
                            lightPageConfig(configState).copy(colors = colors)
                        )
                    }
                }
            Br62RgbExactEditor(color = argb, onChange = changeColor)
        }
        }
    }
}

/**
 * Temperature-based colour editor: two or three colour segments with a low boundary and, for three
 * segments, a high boundary.
 */
@Composable
private fun ColumnScope.LightPageColorSection(
    dirty: MutableState<Boolean>,
    config: MutableState<Br52LightingStore.Config>,
    store: Br52LightingStore,
    selected: MutableIntState,
    text: MutableState<String>
) {
    LocalizedText("配色预览", fontSize = 14.sp)
    val tempColors = lightPageConfig(config).tempColors
    // The selection is clamped so that shrinking from three to two colours cannot index past the
    // end.
    val selectedIndex = lightPageInt(selected).coerceAtMost(lightPageConfig(config).tempColors.lastIndex)
    Br52ColorSlots(tempColors, selectedIndex) { setLightPageIntSecond(selected, it) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Going from 2 to 3 appends the default colour, so [a, b] becomes [a, b, default]; going
        // from 3 to 2 drops the last, so [a, b, c] becomes [a, b].
        listOf(2, 3).forEach { count ->
            ModeChip(
                if (count == 2) "两段配色" else "三段配色",
                lightPageConfig(config).tempColors.size == count,
                MiuixTheme.colorScheme.primary,
                Modifier.weight(1f),
                true
            ) {
                // Pad with a default color, then trim to the chosen segment count
                onConfigChanged(store, dirty, config, text, lightPageConfig(config).copy(tempColors = (lightPageConfig(config).tempColors + listOf(0xFF1635)).take(count)))
                // The slot resets to 0 after a segment change, so the editor always points at an
                // existing colour.
                setLightPageIntSecond(selected, 0)
            }
        }
    }
    // Low boundary range is −20 to 9; hot is raised to at least low + 1. For example, low 9 with
    // hot 5 stores hot 10.
    B9xSliderSetting("低温分界", lightPageConfig(config).low.toFloat(), lightPageConfig(config).low.toString() + "℃", -20f..9f, true) { value ->
        val low = value.roundToInt()
        onConfigChanged(store, dirty, config, text, lightPageConfig(config).copy(low = low, hot = maxOf(lightPageConfig(config).hot, low + 1)))
    }
    // The high boundary is shown only with three colours, on a range of low + 1 to 10, which keeps
    // hot above low.
    if (lightPageConfig(config).tempColors.size == 3) B9xSliderSetting("高温分界", maxOf(lightPageConfig(config).hot.toFloat(), (lightPageConfig(config).low + 1).toFloat()), lightPageConfig(config).hot.toString() + "℃", (lightPageConfig(config).low + 1).toFloat()..10f, true) { value -> onConfigChanged(store, dirty, config, text, lightPageConfig(config).copy(hot = value.roundToInt())) }
    // The edit writes the selected slot, clamped to the list, into a copy of tempColors and saves
    // the copy.
    Br62RgbExactEditor(lightPageConfig(config).tempColors[selectedIndex.coerceAtMost(lightPageConfig(config).tempColors.lastIndex)]) { value -> onConfigChanged(store, dirty, config, text, lightPageConfig(config).copy(tempColors = lightPageConfig(config).tempColors.toMutableList().also { it[selected.intValue.coerceAtMost(it.lastIndex)] = value })) }
}

/**
 * Cube-frame section. From Br52LightPage, loaded receives the draft flag, isReading the
 * device-loaded flag and transferSize the MTU.
 */
@Composable
private fun Br52LightPageDetails(
    lightingStore: Br52LightingStore,
    repository: B9xRepository,
    loaded: MutableState<Boolean>,
    config: MutableState<Br52LightingStore.Config>,
    transferSize: Int,
    isReading: MutableState<Boolean>,
    error: MutableState<String>,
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
    // This warning uses the same demo-mode and size-70 rule as the Apply button's enable
    // condition.
    if (!repository.settings.value.demoModeEnabled && transferSize < 70) {
        LocalizedText(
            "魔方需要长帧传输，当前连接尚未就绪。",
            fontSize = 14.sp,
        )
    }
    // Frames are only editable once the device's work has been read or is being read.
    if (!loaded.value && !isReading.value) {
        // With neither flag set, the frames are not editable and only a new work can be started.
        LocalizedText(
            "设备作品尚未读取完整，暂不覆盖原灯效。",
            fontSize = 15.sp,
        )
        // Starting over replaces the frames with a single default Frame. Through onConfigChanged
        // this sets the loaded flag, so the editor appears on the next composition.
        MiuixSecondaryButton(
            onClick = {
                onConfigChanged(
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
        // Frame edits replace the whole list in the draft through the shared edit path.
        val frames = config.value.frames
        Br52MacroEditorCard(
            frames = frames,
            onFramesChange = { editedFrames ->
                onConfigChanged(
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

/**
 * Row of equal-width colour swatches. The selected index gets a 3dp border and others 1dp; an
 * index outside the list highlights none.
 */
@Composable
internal fun Br52ColorSlots(
    colors: List<Int>,
    selected: Int,
    onClick: (Int) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Clicking reports the swatch index; the caller decides how to store it.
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

/**
 * Low-temperature protection and desktop mode, driven by the repository's parsed legacy state. The
 * onToggle callback is used only for protection.
 */
@Composable
fun Br52ProtectionPage(state: B9xDeviceState, onToggle: (Boolean) -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as B9xApplication
    val repository = app.repository
    val br52 by repository.legacy52State.collectAsState()
    val legacy = br52.protectionThresholdC
    // Slider value, reset whenever the device reports a new threshold.
    val threshold = remember(legacy) {
        // An unreported threshold starts at −10; reported values are clamped to −20..0, so 5 shows
        // 0 and −25 shows −20.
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
            // Sends the inverse of the reported flag, with null treated as off; the label shows
            // waiting until a value arrives.
            MiuixSecondaryButton(onClick = { onToggle(!(br52.protectionEnabled ?: false)) }, modifier = Modifier.fillMaxWidth(), enabled = state.ready) {
                LocalizedText(
                    when (br52.protectionEnabled) {
                        true -> "低温保护：已开启"
                        false -> "低温保护：已关闭"
                        null -> "低温保护：等待回报"
                    }
                )
            }
            // Moving the slider only changes the local value; nothing is sent until the apply
            // button.
            B9xSliderSetting("保护温度", threshold.floatValue, "${threshold.floatValue.roundToInt()}℃", -20f..0f, state.ready) { threshold.floatValue = it }
            // The applied value is rounded to whole degrees.
            AppButton(onClick = { repository.setLegacyProtectionThreshold(threshold.floatValue.roundToInt()) }, modifier = Modifier.fillMaxWidth(), enabled = state.ready, content = Br52ControlsLabels.ApplyProtectionTemperatureLabel)
        }
        Br52Section("桌面模式") {
            LocalizedText("开启后暂停电池温控和目标温控，关闭后恢复。", fontSize = 15.sp)
            // Same toggle rule as setLegacyTableFromState: null counts as off, so the first press
            // sends true.
            MiuixSecondaryButton(onClick = { repository.setLegacyTable(!(br52.tableEnabled ?: false)) }, modifier = Modifier.fillMaxWidth(), enabled = state.ready) {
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

/**
 * Per-mode override list. Each mode reads its own store and can be expanded to follow, turn off,
 * or copy the lighting page config. The refresh counter is bumped after every successful save so
 * the summaries reload.
 */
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
    // Each store is remembered per address, mode and refresh value, so bumping refresh fetches the
    // store again and the summary reflects the new save.
    Br52ModeLighting.modes.forEach { (mode, label) ->
        val store = remember(state.address, mode, independentLightInt(refresh)) {
            repository.br52ModeLightingStore(mode)
        }
        // A mode with no saved config has a null config and is summarised as following the current
        // lighting.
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
                // Standard effects show their title, or nothing when the wire value is unknown.
                val summary = when (config?.section) {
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
            // Disabled when no device address is known.
            MiuixSecondaryButton(
                onClick = { toggleIndependentLight(mode, selectedMode) },
                enabled = state.address != null
            ) {
                IndependentLightButtonLabel(mode, selectedMode)
            }
        }
        // Only one mode is expanded at a time, because the selection holds a single mode or null.
        if (independentLightSelection(selectedMode) == mode) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Saving null clears the override; the refresh is bumped only when the save
                // succeeds.
                MiuixSecondaryButton(
                    onClick = {
                        if (repository.saveBr52ModeLighting(mode, null)) {
                            setIndependentLightInt(refresh, independentLightInt(refresh) + 1)
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    LocalizedText("跟随当前灯光")
                }
                // Saves Config(3) as this mode's override.
                MiuixSecondaryButton(
                    onClick = {
                        if (repository.saveBr52ModeLighting(mode, Br52LightingStore.Config(3))) {
                            setIndependentLightInt(refresh, independentLightInt(refresh) + 1)
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    LocalizedText("关闭灯光")
                }
                // Configuration currently set on the lighting page.
                val current = repository.br52ModeLightingStore().load()
                // Loaded on every recomposition while expanded, so the label follows the latest
                // lighting page draft. Sections other than 0 and 1 are summarised by frame count.
                val currentSummary = when (current.section) {
                    0 -> "标准 · ${Br52Effects.byWire(current.effect)?.title ?: ""}"
                    1 -> "温度配色"
                    else -> "魔方 · ${current.frames.size} 帧"
                }
                // Copies the lighting page config into this mode. Only this action also collapses
                // the row on success.
                AppButton(
                    onClick = {
                        if (repository.saveBr52ModeLighting(mode, current)) {
                            setIndependentLightInt(refresh, independentLightInt(refresh) + 1)
                            setIndependentLightSelection(selectedMode, null)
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

// Collapses the light if it is already selected, otherwise selects it.
private fun toggleIndependentLight(
    index: Int,
    state: MutableState<Int?>
) {
    setIndependentLightSelection(
        state,
        if (independentLightSelection(state) == index) null else index
    )
}

/**
 * Label switches between collapse and set depending on whether this mode is expanded.
 */
@Composable
private fun RowScope.IndependentLightButtonLabel(
    index: Int,
    state: MutableState<Int?>
) {
    LocalizedText("${if (independentLightSelection(state) == index) "收起" else "设置"}")
}

/**
 * Thin readers and writers over Compose state. Reading .value during composition subscribes the
 * calling composable to later changes.
 */
private fun lightPageSnapshot(state: State<Br52LightingReadback.Snapshot?>) = state.value

private fun lightPageString(state: State<String>) = state.value

private fun lightPageInt(state: State<Int>) = state.value

private fun lightPageConfig(state: State<Br52LightingStore.Config>) = state.value

private fun isSecondaryExpanded(state: State<Boolean>) = state.value

private fun toggleSecondaryExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Picking an effect from the list edits the draft and closes the list.
 */
private fun selectEffect(
    effect: Br52Effects.Effect,
    config: MutableState<Br52LightingStore.Config>,
    store: Br52LightingStore,
    dirty: MutableState<Boolean>,
    status: (String) -> Unit,
    expanded: MutableState<Boolean>,
) {
    // The list closes after the draft is saved, so the collapsed button shows the new effect
    // title.
    onConfigChanged(store, dirty, config, status, config.value.copy(effect = effect.wire))
    toggleSecondaryExpanded(expanded, false)
}

/**
 * Two decimals, whatever the locale.
 */
private fun Float.format2(): String = String.format(Locale.ROOT, "%.2f", this)

/**
 * Reading the refresh counter inside composition makes the per-mode stores recompute when it is
 * bumped.
 */
private fun independentLightInt(state: State<Int>) = state.value

private fun independentLightSelection(state: State<Int?>) = state.value

/**
 * Each setter replaces the whole value, which triggers recomposition of every reader of that
 * state.
 */
private fun setLightPageConfig(state: MutableState<Br52LightingStore.Config>, value: Br52LightingStore.Config) {
    state.value = value
}

private fun setLightPageIntFirst(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setLightPageIntSecond(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setLightPageString(state: MutableState<String>, value: String) {
    state.value = value
}

private fun protectionPageState(state: State<Br52StateParser.State?>) = state.value

private fun setProtectionPageFloat(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun setTimerPageInt(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setIndependentLightInt(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setIndependentLightSelection(state: MutableState<Int?>, value: Int?) {
    state.value = value
}
