/*
 * Draws a 16-LED ring, animates a preview of a lighting config on it, and offers a panel for
 * moving configs in and out as JSON text. The preview asks RedMagicLightPreview for a frame of LED
 * colours about every 33 ms and feeds it to RedMagicLedRing. Imports come from the clipboard, a
 * picked file or the text field, and all three go through importRedMagicLightText. That function
 * parses the text with the capacity limit and hands the result to onImport. It shares the panel,
 * input and feedback state holders with the import screen, so a successful import closes the panel
 * and clears its text.
 */
package com.b9x.controller.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.b9x.controller.i18n.UiStrings
import com.b9x.controller.redmagic.RedMagicLedLayout
import com.b9x.controller.redmagic.RedMagicLightConfigCodec
import com.b9x.controller.redmagic.RedMagicLightPreview
import com.b9x.controller.redmagic.RedMagicLightingStore
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Lays the LEDs out in a square box as wide as its parent, with each slot placed by
 * RedMagicLedLayout.position. selectedIndex draws the highlighted ring, and onSelect, when given,
 * makes each slot tappable with its 0-based index.
 */
@Composable
fun RedMagicLedRing(
    colors: List<Int>,
    selectedIndex: Int? = null,
    onSelect: ((Int) -> Unit)? = null,
) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().aspectRatio(1f),
        contentAlignment = Alignment.Center,
    ) {
        // The slot is larger than the 32 dp dot drawn inside it, so the tap target is bigger than
        // the visible LED.
        val ledSize = 44.dp
        // Distance from the ring centre to the LED positions
        val radius = (maxWidth - 48.dp) / 2
        // At a width of 220 dp, as in the preview, this centre circle is about 101 dp across and
        // the LED radius below is 86 dp.
        Box(
            modifier = Modifier
                .size(maxWidth * 0.46f)
                .border(1.dp, MiuixTheme.colorScheme.outline.copy(alpha = 0.3f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            LocalizedText("8 PRO", fontWeight = FontWeight.SemiBold)
        }
        for (index in 0 until 16) {
            // The box centres its children, so these offsets move each slot away from the ring
            // centre by radius times the layout's x and y.
            val position = RedMagicLedLayout.position(index)
            // A list shorter than 16 entries does not fail: the missing LEDs use colour value 0.
            val color = composeColor(colors.getOrElse(index) { 0 })
            Box(
                modifier = Modifier
                    .offset(radius * position.x.toFloat(), radius * position.y.toFloat())
                    .size(ledSize)
                    .semantics {
                        // Accessibility labels number the LEDs from 1, while onSelect receives the
                        // 0-based index.
                        contentDescription = UiStrings.text("${index + 1} 号灯珠")
                        selected = selectedIndex == index
                    }
                    .then(if (onSelect != null) Modifier.clickable { onSelect(index) } else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .background(color, CircleShape)
                        .border(
                            width = if (selectedIndex == index) 3.dp else 1.dp,
                            color = if (selectedIndex == index) MiuixTheme.colorScheme.primary else MiuixTheme.colorScheme.outline.copy(alpha = 0.4f),
                            shape = CircleShape,
                        ),
                )
            }
        }
    }
}

/** True while the screen holding this is started, i.e. visible to the user. */
@Composable
internal fun presentationIsActive(): Boolean =
    LocalLifecycleOwner.current.lifecycle.currentStateAsState().value.isAtLeast(Lifecycle.State.STARTED)

/**
 * Keeps the animation running only while the screen is started, so a hidden screen does not keep
 * producing frames.
 */
@Composable
fun RedMagicAnimatedLightPreview(config: RedMagicLightingStore.Config) {
    val displayed = presentationIsActive()
    // produceState restarts its loop whenever config or visibility changes, and the elapsed time
    // starts again from zero each time.
    val previewFrame = produceState(
        initialValue = RedMagicLightPreview.frame(config, 0L),
        key1 = config,
        key2 = displayed,
    ) {
        // While hidden, the loop does not start, so the ring keeps the last frame it received.
        if (!displayed) return@produceState
        val startedAt = System.nanoTime()
        while (true) {
            // Elapsed nanoseconds divided by 1,000,000 give milliseconds; for example, 1.5 s after
            // start the frame is asked for at time 1500.
            value = RedMagicLightPreview.frame(config, (System.nanoTime() - startedAt) / 1_000_000L)
            // A 33 ms pause gives about 30 frames per second. The loop ends only when produceState
            // cancels it.
            delay(33L)
        }
    }
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier.width(220.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The preview is display-only: no selection and no tap handling.
            RedMagicLedRing(previewFrame.value, selectedIndex = null, onSelect = null)
        }
    }
}

/**
 * config is only read here for copying. New configs reach the caller only through onImport, after
 * parsing with paletteCapacity succeeds.
 */
@Composable
fun RedMagicLightImport(
    config: RedMagicLightingStore.Config,
    paletteCapacity: Int,
    onImport: (RedMagicLightConfigCodec.Decoded) -> Unit,
) {
    val context = LocalContext.current
    val clipboard = remember(context) { context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }
    val scope = rememberCoroutineScope()
    // panelMode is the input panel's mode: "" hides it, "paste" shows only the JSON field, and
    // "ai" adds the prompt button. It and jsonText survive configuration changes, while status and
    // loading reset.
    val panel = rememberSaveable { mutableStateOf("") }
    val input = rememberSaveable { mutableStateOf("") }
    // Status messages are plain remember, not saveable, so they disappear on configuration
    // changes.
    val feedback = remember { mutableStateOf("") }
    var panelMode by panel
    var jsonText by input
    var status by feedback
    var loading by remember { mutableStateOf(false) }

    // Passes the state holders themselves, not their values, so the shared function can close the
    // panel and clear the text and status.
    fun importText(value: String) = importRedMagicLightText(paletteCapacity, onImport, panel, input, feedback, value)

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            loading = true
            status = "正在读取配置文件…"
            // runCatching also catches CancellationException, so the failure handler rethrows it
            // to let coroutine cancellation go on instead of showing it as an import error.
            runCatching {
                context.contentResolver
                    .openInputStream(uri)
                    ?.use { input ->
                        val bytes = ByteArray(64 * 1024 + 1)
                        var offset = 0
                        while (offset < bytes.size) {
                            val read = input.read(bytes, offset, bytes.size - offset)
                            // A negative read means end of stream, and offset then holds the file
                            // length.
                            if (read < 0) break
                            offset += read
                        }
                        if (offset > 64 * 1024) error("配置文件不能超过 64 KB")
                        bytes.decodeToString(0, offset)
                    }
                    ?: error("无法读取配置文件")
            }.onSuccess(::importText)
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    // Shows the exception message, or a fixed fallback when the message is null.
                    status = "导入失败：${error.message ?: "文件不可读"}"
                }
            // Runs after either outcome, so the buttons are enabled again even when reading fails.
            loading = false
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            MiuixSecondaryButton(
                onClick = {
                    val clipped = clipboardText(clipboard, context)
                    if (clipped.isBlank()) {
                        // An empty clipboard opens the paste panel with a hint instead of trying
                        // to parse blank text.
                        panelMode = "paste"
                        status = "剪贴板为空，可粘贴 JSON 或选择文件"
                    } else {
                        importText(clipped)
                    }
                },
                enabled = !loading,
                modifier = Modifier.weight(1f),
            ) { LocalizedText("读取剪贴板并导入") }
            // Pressing again while the AI mode is open closes the panel. From the paste mode it
            // switches to AI.
            MiuixSecondaryButton(onClick = { panelMode = if (panelMode == "ai") "" else "ai" }, modifier = Modifier.weight(1f)) {
                LocalizedText("AI 生成配置")
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            // The wide MIME list lets files saved with an unknown type still be chosen. The
            // contents are checked by the parser, not by the type.
            MiuixSecondaryButton(
                onClick = {
                    picker.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
                },
                enabled = !loading,
                modifier = Modifier.weight(1f),
            ) { LocalizedText(if (loading) "读取中…" else "导入文件") }
            // Copies the encoded form of the current config, which the import paths can parse
            // again.
            MiuixSecondaryButton(
                onClick = {
                    clipboard.setPrimaryClip(
                        ClipData.newPlainText("红魔灯效配置", RedMagicLightConfigCodec.encode(config)),
                    )
                    status = "当前配置已复制，可分享或重新导入"
                },
                modifier = Modifier.weight(1f),
            ) { LocalizedText("复制当前配置") }
        }
        // The text field and its buttons appear in both the paste and AI modes. Only the AI mode
        // adds the prompt button.
        if (panelMode.isNotEmpty()) {
            if (panelMode == "ai") {
                LocalizedText("复制提示词给 AI，描述想要的灯效，再粘贴生成的 JSON。", fontSize = 13.sp)
                MiuixSecondaryButton(
                    onClick = {
                        clipboard.setPrimaryClip(
                            ClipData.newPlainText(
                                "红魔灯效 AI 提示词",
                                RedMagicLightConfigCodec.aiPrompt(paletteCapacity),
                            ),
                        )
                        status = "AI 提示词已复制"
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { LocalizedText("复制 JSON 提示词") }
            }
            // The limit is on UTF-8 bytes, matching the file limit. An edit that would go over is
            // dropped, and the previous text stays.
            TextField(
                value = jsonText,
                onValueChange = {
                    if (it.encodeToByteArray().size <= 64 * 1024) jsonText = it else status = "配置不能超过 64 KB"
                },
                label = UiStrings.text("灯效 JSON"),
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // Pasting cuts at 65,536 characters, not bytes, and replaces the field's text.
                MiuixSecondaryButton(onClick = { jsonText = clipboardText(clipboard, context).take(64 * 1024) }, modifier = Modifier.weight(1f)) { LocalizedText("粘贴到输入框") }
                // Blank text cannot be applied. Failures keep the text in the field for editing.
                MiuixSecondaryButton(onClick = { importText(jsonText) }, enabled = jsonText.isNotBlank(), modifier = Modifier.weight(1f)) { LocalizedText("预检并应用") }
                MiuixSecondaryButton(onClick = { panelMode = "" }, modifier = Modifier.weight(1f), content = RedMagicLightExtrasLabels.collapseLabel)
            }
        }
        if (status.isNotBlank()) {
            LocalizedText(status, fontSize = 13.sp, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
        }
    }
}

/**
 * Returns an empty string when there is no clip or it has no items. Only the first item is read,
 * and coerceToText turns it into text even when it is not plain text.
 */
internal fun clipboardText(clipboard: ClipboardManager, context: Context): String =
    clipboard.primaryClip?.takeIf { it.itemCount > 0 }
        ?.getItemAt(0)
        ?.coerceToText(context)
        ?.toString()
        .orEmpty()

/**
 * On success, onImport is called first, then the panel, text and status are cleared. On failure,
 * only the status changes, so the panel and the entered text stay for correction.
 */
internal fun importRedMagicLightText(
    paletteCapacity: Int,
    onImport: (RedMagicLightConfigCodec.Decoded) -> Unit,
    panel: MutableState<String>,
    input: MutableState<String>,
    feedback: MutableState<String>,
    value: String,
) {
    runCatching { RedMagicLightConfigCodec.parse(value, paletteCapacity) }
        .onSuccess { decoded ->
            onImport(decoded)
            panel.value = ""
            input.value = ""
            feedback.value = ""
        }
        .onFailure { error ->
            feedback.value = "导入失败：${error.message ?: "配置格式错误"}"
        }
}
