/*
 * Edits a lighting macro made of frames, each frame holding 18 ring zone colors plus a duration,
 * an interval and a brightness. The editor card keeps the selection, paint color, clipboard and
 * undo and redo stacks as its own state. Each edit goes through commit, which hands a new frame
 * list to onFramesChange. The caller must pass that list back in as frames before the card shows
 * the change. The ring composable draws the zones and turns a tap into a zone index that the card
 * toggles. A saved-macro library loads, saves and deletes whole lists by trimmed name.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.b9x.controller.blacksharklegacy.Br52LightingStore.Frame
import com.b9x.controller.blacksharklegacy.Br52MacroEditor
import com.b9x.controller.blacksharklegacy.Br52MacroLibrary
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.delay
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.theme.MiuixTheme
import com.b9x.controller.ui.Br52MacroEditorCardLabels as Labels

/**
 * Edits a cube macro of up to MAX_FRAMES frames of 18 ring zones. Every edit hands the whole new
 * frame list to onFramesChange, which the caller stores; undo and redo step through the lists
 * handed back here. Zones tapped on the ring are selected; the color editor paints them.
 */
@Composable
fun Br52MacroEditorCard(frames: List<Frame>, onFramesChange: (List<Frame>) -> Unit) {
    val context = LocalContext.current
    val library = remember(context) { Br52MacroLibrary(context) }
    var names by remember { mutableStateOf(library.names()) }
    var name by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var selectedFrame by remember { mutableIntStateOf(0) }
    // The index is clamped because selectedFrame can outlast a deletion: with 5 frames and frame 5
    // selected, deleting it leaves selectedFrame 4, shown as index 3. frames must not be empty, or
    // the range 0..-1 makes coerceIn throw.
    val frameIndex = selectedFrame.coerceIn(0, frames.lastIndex)
    val frame = frames[frameIndex]
    // Selected zone indices, 0 to 17, are not keyed to a frame, so they stay selected when another
    // frame is picked.
    val zones = remember { mutableStateListOf<Int>() }
    var paint by remember { mutableIntStateOf(0x16CFFF) }
    var clipboard by remember { mutableStateOf<Frame?>(null) }
    var previewing by remember { mutableStateOf(false) }
    // Each entry is a whole earlier frame list; commit keeps at most 30, dropping the oldest
    // first.
    val undo = remember { mutableStateListOf<List<Frame>>() }
    val redo = remember { mutableStateListOf<List<Frame>>() }

    // An edit that yields an equal list is ignored, so it adds no empty undo step. Any real edit
    // clears redo.
    fun commit(next: List<Frame>) {
        if (next == frames) return
        undo.add(frames)
        if (undo.size > 30) undo.removeAt(0)
        redo.clear()
        onFramesChange(next)
    }
    // Only the selected frame is replaced; the transform receives the frame as it is now.
    fun editFrame(transform: (Frame) -> Frame) = commit(frames.toMutableList().also { it[frameIndex] = transform(frame) })
    fun moveFrame(to: Int) {
        if (to !in frames.indices) return
        // The frame is removed and then inserted at the target. With [A, B, C], index 0 and to 1,
        // this gives [B, A, C], and the selection follows A.
        commit(frames.toMutableList().also { it.add(to, it.removeAt(frameIndex)) })
        selectedFrame = to
    }

    // While previewing, the ring plays the macro: the frame its timings give, dark in its interval.
    val previewColors by produceState(frame.colors, previewing, frames, frame) {
        // Resetting first means that turning preview off shows the selected frame at once. Any
        // change to frames restarts playback from time zero.
        value = frame.colors
        if (!previewing) return@produceState
        val startedAt = System.nanoTime()
        while (true) {
            // Elapsed nanoseconds divided by 1,000,000 give the millisecond position that
            // Br52MacroEditor.preview maps to a frame.
            val shown = Br52MacroEditor.preview(frames, (System.nanoTime() - startedAt) / 1_000_000L)
            // When preview reports the frame as not visible, the ring shows all 18 zones at 0 for
            // that gap.
            value = if (shown.visible) frames[shown.frame].colors else List(18) { 0 }
            // Sampling every 33 ms gives roughly 30 updates a second.
            delay(33L)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A newly selected zone also loads its color into the paint, so the color editor starts
        // from that zone.
        Br52MacroRing(previewColors, zones) { zone ->
            if (zone in zones) zones.remove(zone) else { zones.add(zone); paint = frame.colors[zone] }
        }
        ModeChip("预览", previewing, MiuixTheme.colorScheme.primary, Modifier.fillMaxWidth(), true) { previewing = !previewing }
        LocalizedText("第 ${frameIndex + 1}/${frames.size} 帧 · 已选 ${zones.size} 区", fontSize = 14.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            frames.indices.forEach { index ->
                ModeChip("${index + 1}", index == frameIndex, MiuixTheme.colorScheme.primary, Modifier.widthIn(min = 44.dp), true) { selectedFrame = index }
            }
        }
        B9xActionFlow {
            MiuixSecondaryButton({ editFrame { it.copy(colors = Br52MacroEditor.rotate(it.colors, -1)) } }, content = Labels.MoveLeftLabel)
            MiuixSecondaryButton({ editFrame { it.copy(colors = Br52MacroEditor.rotate(it.colors, 1)) } }, content = Labels.MoveRightLabel)
            // Reversing the list mirrors the ring, so zone 0 swaps with zone 17.
            MiuixSecondaryButton({ editFrame { it.copy(colors = it.colors.reversed()) } }, content = Labels.MirrorLabel)
            MiuixSecondaryButton({ editFrame { it.copy(colors = List(18) { paint }) } }, content = Labels.FillRingLabel)
            // Selected zones are set to 0 and all others keep their color.
            MiuixSecondaryButton({ editFrame { f -> f.copy(colors = f.colors.mapIndexed { i, c -> if (i in zones) 0 else c }) } }, enabled = zones.isNotEmpty(), content = Labels.ClearSelectedLabel)
            // The whole Frame is copied, so pasting also carries over its duration, interval and
            // brightness.
            MiuixSecondaryButton({ clipboard = frame }, content = Labels.CopyLabel)
            MiuixSecondaryButton({ clipboard?.let { copied -> editFrame { copied } } }, enabled = clipboard != null, content = Labels.PasteLabel)
            MiuixSecondaryButton({
                // The copy goes right after the current frame and becomes the selection. The
                // button is disabled once MAX_FRAMES is reached.
                commit(frames.toMutableList().also { it.add(frameIndex + 1, frame) })
                selectedFrame = frameIndex + 1
            }, enabled = frames.size < Br52MacroEditor.MAX_FRAMES, content = Labels.CopyToNewFrameLabel)
            MiuixSecondaryButton({ moveFrame(frameIndex - 1) }, enabled = frameIndex > 0, content = Labels.MoveFrameEarlierLabel)
            MiuixSecondaryButton({ moveFrame(frameIndex + 1) }, enabled = frameIndex < frames.lastIndex, content = Labels.MoveFrameLaterLabel)
            // Disabled at one frame, which keeps the list non-empty as frameIndex requires.
            MiuixSecondaryButton({ commit(frames.filterIndexed { i, _ -> i != frameIndex }) }, enabled = frames.size > 1, content = Labels.DeleteFrameLabel)
            MiuixSecondaryButton({
                // Undo and redo bypass commit, so redo survives, and the list moved between stacks
                // is handed straight to the caller.
                redo.add(frames)
                onFramesChange(undo.removeAt(undo.lastIndex))
            }, enabled = undo.isNotEmpty(), content = Labels.UndoLabel)
            MiuixSecondaryButton({
                undo.add(frames)
                onFramesChange(redo.removeAt(redo.lastIndex))
            }, enabled = redo.isNotEmpty(), content = Labels.RedoLabel)
        }
        // The color editor shows the paint; a new color goes to every selected zone.
        Br62RgbExactEditor(paint) { color ->
            paint = color
            // Without selected zones, only the paint changes. With zones selected, each color
            // callback commits, so each one is its own undo step.
            if (zones.isNotEmpty()) editFrame { f -> f.copy(colors = f.colors.mapIndexed { i, c -> if (i in zones) color else c }) }
        }
        // Timings and brightness are handed back when a slider is let go, so one drag is one undo step.
        var duration by remember(frame) { mutableStateOf(frame.duration.toFloat()) }
        // The slider drafts are keyed to frame, so switching frames or any committed edit reloads
        // them from the stored values.
        var interval by remember(frame) { mutableStateOf(frame.interval.toFloat()) }
        var brightness by remember(frame) { mutableStateOf(frame.brightness.toFloat()) }
        LocalizedText("持续 ${duration.roundToInt()} ms", fontSize = 14.sp)
        // Coercion only affects where the thumb is drawn. A stored value of 10 ms shows at 20, but
        // nothing is written until a drag ends.
        AppSlider(duration.coerceIn(20f, 3000f), { duration = it }, valueRange = 20f..3000f, onValueChangeFinished = { editFrame { it.copy(duration = duration.roundToInt()) } })
        LocalizedText("间隔 ${interval.roundToInt()} ms", fontSize = 14.sp)
        AppSlider(interval.coerceIn(0f, 3000f), { interval = it }, valueRange = 0f..3000f, onValueChangeFinished = { editFrame { it.copy(interval = interval.roundToInt()) } })
        LocalizedText("亮度 ${brightness.roundToInt()}%", fontSize = 14.sp)
        AppSlider(brightness.coerceIn(20f, 100f), { brightness = it }, valueRange = 20f..100f, onValueChangeFinished = { editFrame { it.copy(brightness = brightness.roundToInt()) } })
        LocalizedText("模板", fontSize = 14.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Br52MacroEditor.templateNames.forEachIndexed { index, title ->
                MiuixSecondaryButton({ commit(Br52MacroEditor.template(index)); selectedFrame = 0 }) { LocalizedText(title) }
            }
        }
        LocalizedText("作品库", fontSize = 14.sp)
        // Names are cut to 32 characters while typing.
        TextField(name, { name = it.take(32) }, Modifier.fillMaxWidth(), label = "作品名称", singleLine = true)
        B9xActionFlow {
            MiuixSecondaryButton({
                // The status text depends on whether save succeeds. The name list is reread either
                // way.
                status = if (library.save(name, frames)) "已保存" else "保存失败：名称为空或作品库已满"
                names = library.names()
            }, enabled = name.isNotBlank()) { LocalizedText("保存") }
            MiuixSecondaryButton({
                // The delete button is enabled only when the trimmed name matches a saved entry.
                library.delete(name.trim())
                names = library.names()
                status = ""
            }, enabled = name.trim() in names, content = Labels.DeleteLabel)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            names.forEach { saved ->
                ModeChip(saved, saved == name.trim(), MiuixTheme.colorScheme.primary, Modifier, true) {
                    name = saved
                    val loaded = library.load(saved)
                    // A loaded macro replaces the list through commit, so it can be undone. A null
                    // load leaves the frames untouched and sets the failure status.
                    if (loaded != null) { commit(loaded); selectedFrame = 0; status = "" } else status = "读取失败"
                }
            }
        }
        if (status.isNotEmpty()) LocalizedText(status, fontSize = 14.sp)
    }
}

/** The 18 zones on a ring, zone 0 at the top going clockwise; a tap picks the nearest zone. */
@Composable
private fun Br52MacroRing(colors: List<Int>, selected: List<Int>, onZone: (Int) -> Unit) {
    val accent = MiuixTheme.colorScheme.primary
    val outline = MiuixTheme.colorScheme.outline
    // Each zone spans 20 degrees, and the quarter-turn shift puts zone 0 at the top. Zone 9 gets
    // PI/2, which is the bottom because y grows downward.
    fun angle(zone: Int) = (zone / 18.0 * 2 * PI - PI / 2).toFloat()
    Canvas(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1.6f)
            .pointerInput(Unit) {
                detectTapGestures { point ->
                    val turn = atan2(point.y - size.height / 2f, point.x - size.width / 2f) + PI / 2
                    // Only the angle counts, so a tap anywhere picks the zone nearest in
                    // direction. Rounded values run from -4 to 14, and floorMod wraps the
                    // negatives, turning -2 into 16.
                    onZone(Math.floorMod((turn / (2 * PI) * 18).roundToInt(), 18))
                }
            }
    ) {
        // The ring radius is 40% of the shorter side, and each zone dot is 14% of that radius.
        val radius = size.minDimension * 0.4f
        val dot = radius * 0.14f
        for (zone in 0 until 18) {
            val center = Offset(size.width / 2f + radius * cos(angle(zone)), size.height / 2f + radius * sin(angle(zone)))
            // A missing color in a short list draws as 0.
            drawCircle(composeColor(colors.getOrElse(zone) { 0 }), dot, center)
            drawCircle(
                if (zone in selected) accent else outline.copy(alpha = 0.4f),
                dot,
                center,
                style = Stroke(if (zone in selected) 3.dp.toPx() else 1.dp.toPx())
            )
        }
        // A faint guide circle is drawn inside the dots, two dot radii in from the ring.
        drawCircle(Color.Gray.copy(alpha = 0.15f), radius - dot * 2, style = Stroke(1.dp.toPx()))
    }
}
