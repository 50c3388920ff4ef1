/*
 * Edits a temperature-to-level curve for the current device and keeps three named curve slots per
 * device address in the repository's control store. The encoded curve is parsed into two state
 * lists, one of temperatures and one of levels, which drag gestures and sliders change in place.
 * When an edit finishes, the lists are encoded again and passed to onSave. The caller is expected
 * to send back a new encoded value, and that new value rebuilds the lists. The slot buttons,
 * rename, and reset actions go through the store and report their resulting curve through the same
 * onSave.
 */
package com.b9x.controller.ui

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.b9x.controller.B9xApplication
import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.i18n.UiStrings
import com.b9x.controller.redmagic.RedMagicSoftwareControl
import kotlin.math.roundToInt
import androidx.compose.ui.graphics.nativeCanvas
import top.yukonga.miuix.kmp.basic.TextField

@Composable
fun RedMagicCurveEditor(encoded: String, maxLevel: Int, onSave: (String) -> Unit) { val context = LocalContext.current; val app = context.applicationContext as B9xApplication; val repository = app.repository; val deviceAddress = repository.deviceState.value.address; val store = repository.redMagicControls; val hardwareChannel = repository.settings.value.deviceChannel; val overclockLabel = CoolerDeviceCatalog.overclockTitle(hardwareChannel)
    // The slot is remembered per device address and the name per address and slot. Incrementing
    // renameVersion only invalidates the remembered slot labels so they read the store again.
    var selectedSlot by remember(deviceAddress) { mutableIntStateOf(store.selected(deviceAddress)) }; var curveName by remember(deviceAddress, selectedSlot) { mutableStateOf(store.name(deviceAddress, selectedSlot)) }; var renameVersion by remember { mutableIntStateOf(0) }
    // Both lists are rebuilt from the parsed curve whenever encoded or the device changes, which
    // discards any unsaved edits.
    val points = remember(encoded, deviceAddress) { RedMagicSoftwareControl.parseCurve(encoded) }; val temperatures = remember(encoded, deviceAddress) { mutableStateListOf<Float>().apply { addAll(points.temperatures.toList()) } }; val levels = remember(encoded, deviceAddress) { mutableStateListOf<Float>().apply { addAll(points.levels.toList()) } }; var selectedPoint by remember { mutableIntStateOf(0) }; var advanced by remember { mutableStateOf(false) }
    // Temperature runs along x, level along y with the highest level at the top.
    fun point(width: Float, height: Float, left: Float, right: Float, top: Float, bottom: Float, index: Int): Offset { val x = left + (temperatures[index] - temperatures.first()) / (temperatures.last() - temperatures.first()) * (width - left - right); val y = top + (maxLevel - minOf(levels[index], maxLevel.toFloat())) / (maxLevel - 1) * (height - top - bottom); return Offset(x, y) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A click first saves the current encoded curve into the old slot, then loads the clicked
        // slot's curve, selects it, and reports it. Reversing this order would lose the curve
        // being left.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { repeat(3) { slot -> MiuixSecondaryButton(onClick = { store.save(deviceAddress, selectedSlot, encoded); val stored = store.curve(deviceAddress, slot, encoded); store.select(deviceAddress, slot); selectedSlot = slot; onSave(stored) }, Modifier.weight(1f)) { val slotName = remember(deviceAddress, renameVersion, slot) { store.name(deviceAddress, slot) }; LocalizedText((if (selectedSlot == slot) "● " else "") + slotName) } } }
        LocalizedText("拖动曲线节点调节档位；松手保存并实时生效。")
        // Dragging changes only levels and never temperatures. The drag start picks the node
        // nearest the finger in pixels and maps y back to a level. For example, with maxLevel 11,
        // top 16, a plot height of 200 and y=116, the fraction is 0.5, so the level is 11−5 = 6,
        // then rounded and clamped to 1..maxLevel. Both ending and cancelling the drag save the
        // curve. The keys restart gesture detection when the device, maxLevel or encoded changes.
        Canvas(Modifier.fillMaxWidth().height(215.dp).pointerInput(deviceAddress, maxLevel, encoded) { detectDragGestures(onDragStart = { value -> val width = size.width.toFloat(); val height = size.height.toFloat(); val left = 48.dp.toPx(); val right = 18.dp.toPx(); val top = 16.dp.toPx(); val bottom = 34.dp.toPx(); selectedPoint = temperatures.indices.minByOrNull { point(width, height, left, right, top, bottom, it).minus(value).getDistance() } ?: 0; levels[selectedPoint] = (maxLevel - (value.y - top) / (height - top - bottom) * (maxLevel - 1)).roundToInt().coerceIn(1, maxLevel).toFloat() }, onDragEnd = { onSave(RedMagicSoftwareControl.encodeCurve(temperatures.toList(), levels.toList())) }, onDragCancel = { onSave(RedMagicSoftwareControl.encodeCurve(temperatures.toList(), levels.toList())) }, onDrag = { change, _ -> change.consume(); val top = 16.dp.toPx(); val bottom = 34.dp.toPx(); levels[selectedPoint] = (maxLevel - (change.position.y - top) / (size.height - top - bottom) * (maxLevel - 1)).roundToInt().coerceIn(1, maxLevel).toFloat() }) }) {
            // These margins must match the ones in pointerInput, or the touch positions and drawn
            // nodes drift apart.
            val left = 48.dp.toPx(); val right = 18.dp.toPx(); val top = 16.dp.toPx(); val bottom = 34.dp.toPx(); val plotWidth = size.width - left - right; val plotHeight = size.height - top - bottom; val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.GRAY; textSize = 11.dp.toPx() }
            // There is one grid line per level, with maxLevel on the top edge and level 1 on the
            // bottom edge.
            for (level in 1..maxLevel) { val y = top + (maxLevel - level) / (maxLevel - 1f) * plotHeight; drawLine(Color.Gray.copy(alpha = 0.15f), Offset(left, y), Offset(left + plotWidth, y), 1.dp.toPx()); drawContext.canvas.nativeCanvas.drawText(UiStrings.text(if (level == 11) "11" else "$level"), 4.dp.toPx(), y + 4.dp.toPx(), label) }
            // Five labels evenly divide the temperature range, so a range of 30–70 gives 30, 40,
            // 50, 60 and 70. The −14dp offset roughly centres each label on its tick.
            repeat(5) { index -> val temperature = "%.0f℃".format(temperatures.first() + (temperatures.last() - temperatures.first()) * index / 4); drawContext.canvas.nativeCanvas.drawText(UiStrings.text(temperature), left + index * plotWidth / 4 - 14.dp.toPx(), size.height - 7.dp.toPx(), label) }
            // The line is drawn through node indices 0 to 10 in order.
            val path = Path().apply { val first = point(size.width, size.height, left, right, top, bottom, 0); moveTo(first.x, first.y); for (index in 1 until 11) { val next = point(size.width, size.height, left, right, top, bottom, index); lineTo(next.x, next.y) } }; drawPath(path, Color(0xFF548CFF), style = Stroke(width = 3.dp.toPx()))
            // The selected node is drawn larger and in a different colour.
            temperatures.indices.forEach { index -> drawCircle(if (index == selectedPoint) Color(0xFFFFAA33) else Color(0xFF548CFF), if (index == selectedPoint) 6.dp.toPx() else 4.dp.toPx(), point(size.width, size.height, left, right, top, bottom, index)) }
        }
        // The node number shown is 1-based.
        LocalizedText("节点 ${selectedPoint + 1} · %.1f℃ · ${levels[selectedPoint].toInt()}档".format(temperatures[selectedPoint]))
        // The value is clamped so a stored level above maxLevel cannot fall outside the slider
        // range. Using maxLevel−2 steps gives exactly maxLevel positions, from 1 to maxLevel.
        AppSlider(minOf(levels[selectedPoint], maxLevel.toFloat()), { levels[selectedPoint] = it }, valueRange = 1f..maxLevel.toFloat(), steps = maxLevel - 2, onValueChangeFinished = { onSave(RedMagicSoftwareControl.encodeCurve(temperatures.toList(), levels.toList())) })
        // The name is capped at 20 characters and is only held locally until it is saved.
        TextField(curveName, { curveName = it.take(20) }, Modifier.fillMaxWidth(), label = UiStrings.text("曲线名称"))
        // Reset does not touch the lists directly. It reports the slot's default curve, and the
        // lists are rebuilt when that curve returns as encoded.
        B9xActionFlow(spacing = 6.dp) { MiuixSecondaryButton({ store.rename(deviceAddress, selectedSlot, curveName); renameVersion++ }, content = RedMagicCurveEditorLabels.saveNameLabel); MiuixSecondaryButton({ advanced = !advanced }) { LocalizedText("高级调整") }; MiuixSecondaryButton({ onSave(store.defaultCurve(selectedSlot)) }) { LocalizedText("恢复默认") } }
        // Each bound slider spreads all 11 temperatures evenly between the bounds, keeping at
        // least a 5℃ span. For example, a lower bound of 20 with an upper bound of 70 gives nodes
        // every 5℃. A slider is hidden when its range would be empty.
        if (advanced) { LocalizedText("下限 %.1f℃ / 上限 %.1f℃".format(temperatures.first(), temperatures.last())); if (temperatures.last() - 5f > -60f) AppSlider(temperatures.first().coerceIn(-60f, temperatures.last() - 5f), { value -> repeat(11) { temperatures[it] = value + (temperatures.last() - value) * it / 10 } }, valueRange = -60f..(temperatures.last() - 5f), onValueChangeFinished = { onSave(RedMagicSoftwareControl.encodeCurve(temperatures.toList(), levels.toList())) }); if (temperatures.first() + 5f < 100f) AppSlider(temperatures.last().coerceIn(temperatures.first() + 5f, 100f), { value -> repeat(11) { temperatures[it] = temperatures.first() + (value - temperatures.first()) * it / 10 } }, valueRange = (temperatures.first() + 5f)..100f, onValueChangeFinished = { onSave(RedMagicSoftwareControl.encodeCurve(temperatures.toList(), levels.toList())) }); LocalizedText("调整范围会均匀分配横坐标；未调整时保留原曲线的温度节点。") }
        // This note appears only when maxLevel is 11, using the catalog's label for the device
        // channel.
        if (maxLevel == 11) LocalizedText("11档 = $overclockLabel；软件策略确认后进入。") }
}
