/*
 * Compose screens and controls for a device's cooling mode, manual fan level, shutdown timer and a
 * two-handle temperature range. Br62ModePage embeds Br62ModeGrid, and the grid and the page both
 * pick the effective run mode as the desired mode, then the pending mode, then the reported mode.
 * User actions leave only through the callback parameters, so device state changes only when the
 * caller acts on them. Br62TemperatureRange keeps its gesture handlers alive across recompositions
 * and routes every handle movement through br62TemperatureRangeMove. That function snaps the value
 * to whole degrees and keeps the two bounds apart.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.b9x.controller.automation.B9xSoftwareThermalMode
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.i18n.UiStrings
import top.yukonga.miuix.kmp.theme.MiuixTheme
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Uses the glass card surface when glass cards are active; otherwise it paints a plain rounded
 * background of the same radius and colour.
 */
@Composable
fun Modifier.b9xRoundedSurface(radius: Dp, color: Color): Modifier =
    if (b9xGlassCardsActive()) {
        b9xGlassCardSurface(radius, color)
    } else {
        background(color, RoundedCornerShape(radius))
    }

/**
 * Mode chips whose selection flags are mutually exclusive: overclock takes priority, and any
 * active software thermal mode clears every chip-mode highlight. In glass layout it shows two rows
 * of three chips that include the software modes. Otherwise it shows a 2x2 grid without them, and
 * onSoftwareMode is never called.
 */
@Composable
internal fun Br62ModeGrid(
    state: B9xDeviceState,
    accent: Color,
    onSmart: (Int) -> Unit,
    onCustom: () -> Unit,
    onOverclock: () -> Unit,
    glass: Boolean = false,
    softwareMode: Int = B9xSoftwareThermalMode.NONE.targetId,
    onSoftwareMode: (Int) -> Unit = {},
    softwareEnabled: Boolean = state.ready
) {
    // A requested mode wins over the last reported one, so the highlight moves as soon as the user
    // taps, before the device confirms.
    val desiredRunMode = state.desiredRunMode ?: state.pendingRunMode ?: state.runMode
    // 软件温控（100 电池温控 / 101 目标温控）生效时不高亮芯片模式
    val softwareControlActive = softwareMode == B9xSoftwareThermalMode.BATTERY_TARGET.targetId ||
        softwareMode == B9xSoftwareThermalMode.COOLER_TARGET.targetId
    // With no desired or pending request, a checked freeze switch alone marks overclock as
    // selected, even if runMode reports something else.
    val overclockSelected = !softwareControlActive && (
        desiredRunMode == com.b9x.controller.b9x.model.B9xRunMode.OVERCLOCK ||
            (state.freezeSwitchChecked && state.desiredRunMode == null && state.pendingRunMode == null)
        )
    // Quiet and smart share the SMART run mode and differ only by the displayed preset: 1 for
    // quiet, 0 for smart. This matches the onSmart(1) and onSmart(0) taps below.
    val quietSelected = !softwareControlActive && !overclockSelected && desiredRunMode == com.b9x.controller.b9x.model.B9xRunMode.SMART && state.smartPresetDisplayed == 1
    val smartSelected = !softwareControlActive && !overclockSelected && desiredRunMode == com.b9x.controller.b9x.model.B9xRunMode.SMART && state.smartPresetDisplayed == 0
    val customSelected = !softwareControlActive && !overclockSelected && desiredRunMode == com.b9x.controller.b9x.model.B9xRunMode.MANUAL
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Software chips are enabled by softwareEnabled, which defaults to state.ready, while
        // chip-mode chips always follow state.ready.
        if (glass) {
            // 芯片模式分段 + 软件温控分段
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                HomeModeChip("静音", quietSelected, accent, Modifier.weight(1f), state.ready) { onSmart(1) }
                HomeModeChip("智享", smartSelected, accent, Modifier.weight(1f), state.ready) { onSmart(0) }
                HomeModeChip("自定义", customSelected, accent, Modifier.weight(1f), state.ready, onCustom)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                HomeModeChip("电池温控", softwareMode == B9xSoftwareThermalMode.BATTERY_TARGET.targetId, accent, Modifier.weight(1f), softwareEnabled) { onSoftwareMode(B9xSoftwareThermalMode.BATTERY_TARGET.targetId) }
                HomeModeChip("目标温控", softwareMode == B9xSoftwareThermalMode.COOLER_TARGET.targetId, accent, Modifier.weight(1f), softwareEnabled) { onSoftwareMode(B9xSoftwareThermalMode.COOLER_TARGET.targetId) }
                HomeModeChip("超频", overclockSelected, accent, Modifier.weight(1f), state.ready, onOverclock)
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                ModeChip("超频", overclockSelected, accent, Modifier.weight(1f), state.ready, onOverclock)
                ModeChip("智享", smartSelected, accent, Modifier.weight(1f), state.ready) { onSmart(0) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                ModeChip("静音", quietSelected, accent, Modifier.weight(1f), state.ready) { onSmart(1) }
                ModeChip("自定义", customSelected, accent, Modifier.weight(1f), state.ready, onCustom)
            }
        }
    }
}

/**
 * Scrollable mode page. The custom-level card appears only when the effective mode is MANUAL and
 * neither software thermal mode is active.
 */
@Composable
internal fun Br62ModePage(
    state: B9xDeviceState,
    rememberedLevel: Int,
    accent: Color,
    onSmart: (Int) -> Unit,
    onLevel: (Int) -> Unit,
    onMode: (Int) -> Unit,
    softwareMode: Int = B9xSoftwareThermalMode.NONE.targetId,
    thermalContent: @Composable () -> Unit = {}
) {
    val pageScroll = rememberScrollState()
    val desiredRunMode = state.desiredRunMode ?: state.pendingRunMode ?: state.runMode
    // 软件控温态下隐藏手动档位
    val manual = desiredRunMode == com.b9x.controller.b9x.model.B9xRunMode.MANUAL
        && softwareMode != B9xSoftwareThermalMode.BATTERY_TARGET.targetId
        && softwareMode != B9xSoftwareThermalMode.COOLER_TARGET.targetId
    // A requested preset takes precedence over the remembered level. The result is clamped so the
    // slider's 0..4 range always holds it.
    val shownLevel = (state.manualPresetRequested ?: rememberedLevel).coerceIn(0, 4)
    Column(Modifier.fillMaxSize().verticalScroll(pageScroll).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        LocalizedText("散热模式", fontWeight = FontWeight.Bold, fontSize = 20.sp)
        // No glass flag is passed, so the grid uses the 2x2 layout here. Custom and overclock taps
        // are forwarded as raw run-mode values through onMode.
        Br62ModeGrid(
            state,
            accent,
            onSmart,
            { onMode(com.b9x.controller.b9x.model.B9xRunMode.MANUAL.raw) },
            { onMode(com.b9x.controller.b9x.model.B9xRunMode.OVERCLOCK.raw) },
            softwareMode = softwareMode
        )
        thermalContent()
        if (manual) {
            Column(Modifier.fillMaxWidth().b9xRoundedSurface(radius = 20.dp, color = MiuixTheme.colorScheme.surface).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                LocalizedText("自定义", fontWeight = FontWeight.SemiBold)
                // Keyed on shownLevel, so local slider state resets whenever the requested or
                // remembered level changes. Dragging only updates this local value.
                val level = remember(shownLevel) { mutableFloatStateOf(shownLevel.toFloat()) }
                LocalizedText("${level.floatValue.roundToInt() + 1} 档")
                // Three steps on 0..4 give five stops, shown as 1 to 5 (0 is shown as "1 档").
                // onLevel is sent once, with the rounded level, when the drag finishes.
                AppSlider(level.floatValue, { level.floatValue = it }, valueRange = 0f..4f, steps = 3, enabled = state.ready, onValueChangeFinished = { onLevel(level.floatValue.roundToInt()) })
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    LocalizedText("1 档")
                    LocalizedText("5 档")
                }
            }
        }
    }
}

/**
 * Timer page. The user picks a duration in minutes from the firmware's allowed choices, then
 * starts or stops the timer through onChanged.
 */
@Composable
internal fun Br62TimerPage(
    state: B9xDeviceState,
    remainingSeconds: Int,
    onChanged: (Boolean, Boolean, Int) -> Unit
) {
    val timerScroll = rememberScrollState()
    val choices = com.b9x.controller.br62.Br62TimerPolicy.choices(state.firmwareVersion)
    // Re-initialised only when the device address or firmware changes. It starts on the device's
    // current timer if that is one of the choices, else on 60 minutes.
    val selected = remember(state.address, state.firmwareVersion) {
        mutableIntStateOf(state.timedShutdownTime?.takeIf { it in choices } ?: 60)
    }
    // The remaining time is shown only while the timer is running.
    val visibleRemainingMinutes = com.b9x.controller.br62.Br62TimerPolicy.remainingMinutes(
        remainingSeconds,
        state.timedShutdownTime,
    )
    Column(
        Modifier.fillMaxSize().verticalScroll(timerScroll).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        if (state.timedShutdownRunning) LocalizedText(
            "当前剩余 ${timerDurationLabel(visibleRemainingMinutes)}", fontWeight = FontWeight.Bold, fontSize = 20.sp
        )
        LocalizedText("关机时间", fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
        LocalizedText(
            if (com.b9x.controller.br62.Br62TimerPolicy.supportsMinutes(state.firmwareVersion)) "选择倒计时" else "每 30 分钟一档",
            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            fontSize = 12.sp
        )
        // Buttons are laid out three per row. Tapping one only changes the local selection;
        // nothing is sent yet.
        choices.chunked(3).forEach { rowChoices ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowChoices.forEach { minutes ->
                    MiuixSecondaryButton({ selected.intValue = minutes }, Modifier.weight(1f)) {
                        LocalizedText(
                            (if (selected.intValue == minutes) "✓ " else "") + timerDurationLabel(minutes)
                        )
                    }
                }
                // Pads a short last row with weighted spacers so its buttons keep a third of the
                // width. For example, five choices give rows of 3 and 2, with one spacer.
                repeat(3 - rowChoices.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        // Start sends seconds, so a 90-minute selection sends 5400. It stays disabled unless the
        // device is ready and the selection is still valid for this firmware.
        AppButton(
            { onChanged(true, false, selected.intValue * 60) },
            Modifier.fillMaxWidth(),
            state.ready && com.b9x.controller.br62.Br62TimerPolicy.isChoice(
                selected.intValue,
                state.firmwareVersion,
            ),
        ) { LocalizedText("开启定时关机") }
        MiuixSecondaryButton({ onChanged(false, false, 0) }, Modifier.fillMaxWidth(), state.ready) { LocalizedText("关闭定时关机") }
    }
}

/**
 * Whole hours are shown in hours and everything else in minutes. For example, 120 gives "2 小时",
 * while 90 and 30 stay in minutes.
 */
fun timerDurationLabel(minutes: Int): String =
    if (minutes >= 60 && minutes % 60 == 0) "${minutes / 60} 小时" else "$minutes 分钟"

/**
 * Two-handle range slider over −25 to 10 degrees, a 35-degree span drawn between 18dp side insets.
 * A value v sits at padding + (v + 25) / 35 × width, so −5 lands 20/35 of the way along. colors
 * must hold at least three entries, one for each track segment.
 */
@Composable
fun Br62TemperatureRange(
    low: Float,
    high: Float,
    colors: List<Int>,
    enabled: Boolean,
    onChanged: (Float, Float) -> Unit,
    onFinished: () -> Unit
) {
    // Both pointerInput blocks restart only when enabled changes. Reading bounds and callbacks
    // through these states lets long-lived gesture coroutines see current values instead of the
    // ones captured at start.
    val latestLower = rememberUpdatedState(low)
    val latestUpper = rememberUpdatedState(high)
    val latestChanged = rememberUpdatedState(onChanged)
    val latestFinished = rememberUpdatedState(onFinished)
    val secondary = MiuixTheme.colorScheme.onSurfaceVariantSummary
    val surface = MiuixTheme.colorScheme.surface
    val accent = LocalB9xAccentColor.current
    // 0 means the lower handle and 1 the upper. It is shared by the tap, long-press and drag
    // handlers and the move function.
    val activeHandle = remember { mutableIntStateOf(0) }
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(68.dp)
            .pointerInput(enabled) {
                // When disabled, no gesture detector is installed, so the slider ignores input.
                if (!enabled) return@pointerInput
                val padding = 18.dp.toPx()
                val width = size.width - padding * 2
                val y = 22.dp.toPx()
                // A tap more than 24dp above or below the track line, or inside a side inset, is
                // ignored. Otherwise the nearest handle is chosen, with ties going to the lower
                // one. The tap moves that handle and then reports finished at once. A long press
                // only chooses the handle without moving it.
                detectTapGestures(
                    onTap = { point ->
                        if (abs(point.y - y) > 24.dp.toPx() || point.x !in padding..(size.width - padding)) return@detectTapGestures
                        val lowerX = padding + ((latestLower.value + 25f) / 35f) * width
                        val upperX = padding + ((latestUpper.value + 25f) / 35f) * width
                        activeHandle.intValue = if (abs(point.x - lowerX) <= abs(point.x - upperX)) 0 else 1
                        br62TemperatureRangeMove(activeHandle, latestChanged, latestUpper, latestLower, point.x, size.width.toFloat(), padding)
                        latestFinished.value()
                    },
                    onLongPress = { point ->
                        if (abs(point.y - y) > 24.dp.toPx() || point.x !in padding..(size.width - padding)) return@detectTapGestures
                        val lowerX = padding + ((latestLower.value + 25f) / 35f) * width
                        val upperX = padding + ((latestUpper.value + 25f) / 35f) * width
                        activeHandle.intValue = if (abs(point.x - lowerX) <= abs(point.x - upperX)) 0 else 1
                    }
                )
            }
            .pointerInput(enabled) {
                if (!enabled) return@pointerInput
                // Each drag picks the nearest handle at its start. Every move event is consumed
                // and applied, and both a normal end and a cancel report finished, so the caller
                // always receives a final callback.
                detectDragGestures(
                    onDragStart = { point ->
                        val padding = 18.dp.toPx()
                        val width = size.width - padding * 2
                        val lowerX = padding + ((latestLower.value + 25f) / 35f) * width
                        val upperX = padding + ((latestUpper.value + 25f) / 35f) * width
                        activeHandle.intValue = if (abs(point.x - lowerX) <= abs(point.x - upperX)) 0 else 1
                    },
                    onDragEnd = { latestFinished.value() },
                    onDragCancel = { latestFinished.value() }
                ) { change, _ ->
                    change.consume()
                    br62TemperatureRangeMove(activeHandle, latestChanged, latestUpper, latestLower, change.position.x, size.width.toFloat(), 18.dp.toPx())
                }
            }
    ) {
        // Drawing uses the same insets and line height as the gesture code, so handles appear
        // where hits are tested.
        val padding = 18.dp.toPx()
        val width = size.width - padding * 2
        val y = 22.dp.toPx()
        // Clamps to the drawable range so out-of-range bounds pin to the track ends instead of
        // being drawn off the track.
        fun x(value: Float) = padding + (value.coerceIn(-25f, 10f) + 25f) / 35f * width
        val lowerX = x(low)
        val upperX = x(high)
        // The track is split at the two handles into three segments, coloured by colors[0],
        // colors[1] and colors[2] from left to right.
        drawLine(composeColor(colors[0]), Offset(padding, y), Offset(lowerX, y), 8.dp.toPx())
        drawLine(composeColor(colors[1]), Offset(lowerX, y), Offset(upperX, y), 8.dp.toPx())
        drawLine(composeColor(colors[2]), Offset(upperX, y), Offset(size.width - padding, y), 8.dp.toPx())
        // Each handle is an accent disc with a smaller surface-coloured disc on top, which leaves
        // a 3dp ring.
        listOf(lowerX, upperX).forEach { handleX ->
            drawCircle(accent, 12.dp.toPx(), Offset(handleX, y))
            drawCircle(surface, 9.dp.toPx(), Offset(handleX, y))
        }
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = secondary.toArgb()
            textSize = 11.dp.toPx()
            textAlign = android.graphics.Paint.Align.CENTER
        }
        // Eight tick labels, every 5 degrees from −25 to 10, centred under their track positions.
        for (value in -25..10 step 5) {
            drawContext.canvas.nativeCanvas.drawText(
                UiStrings.text(value.toString()),
                x(value.toFloat()),
                53.dp.toPx(),
                paint
            )
        }
    }
}

private val emptyContent: @Composable () -> Unit = {
}

private val enableTimerShutdownLabel: @Composable RowScope.() -> Unit = {
    LocalizedText(
        text = "开启定时关机",
    )
}

private val disableTimerLabel: @Composable RowScope.() -> Unit = {
    LocalizedText(
        text = "关闭定时",
    )
}

/** Moves the selected handle to x on a track of [width] with [padding] insets, in whole degrees. */
internal fun br62TemperatureRangeMove(
    selectedHandle: MutableIntState,
    change: State<(Float, Float) -> Unit>,
    currentHigh: State<Float>,
    currentLow: State<Float>,
    x: Float,
    width: Float,
    padding: Float,
) {
    // Maps x to a 0..1 fraction of the inner track, clamped, then scales it to −25..10. For
    // example, x at the track's midpoint gives 0.5 × 35 − 25 = −7.5.
    val raw = ((x - padding) / (width - padding * 2)).coerceIn(0f, 1f) * 35f - 25f
    // Rounds to whole degrees; −7.5 rounds half up to −7.
    val value = raw.roundToInt().toFloat()
    // Only the selected bound changes. The lower bound is held at least 1 degree below the upper,
    // and the upper at least 1 degree above the lower, so the handles never cross or meet.
    if (selectedHandle.intValue == 0) {
        change.value(value.coerceAtMost(currentHigh.value - 1f), currentHigh.value)
    } else {
        change.value(currentLow.value, value.coerceAtLeast(currentLow.value + 1f))
    }
}
