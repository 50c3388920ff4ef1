package com.b9x.controller.data

import android.content.Context
import android.net.Uri
import android.os.Handler
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.br62.Br62BleManager
import com.b9x.controller.br62.Br62ImageCodec
import com.b9x.controller.br62.Br62MacroStore
import com.b9x.controller.br62.Br62MediaStore
import com.b9x.controller.br62.Br62Protocol
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class B9xRepository {
    private lateinit var appContext: Context
    private lateinit var handler: Handler
    private lateinit var scope: CoroutineScope
    private lateinit var _deviceState: MutableStateFlow<B9xDeviceState>

    private lateinit var br62Client: Br62BleManager

    fun uploadBr62StaticWallpaper(uri: Uri, imageId: Int) {
        // Valid ids are 0 through 65532.
        require(imageId in 0 until 65533)
        val address = _deviceState.value.address
        // The upload stays bound to the client that started it; later callbacks check it is still current.
        val targetClient = br62Client
        if (!activeBackendIsBr62() || !br62Client.isReady()) {
            _deviceState.value = _deviceState.value.copy(
                lcdStatus = "未连接",
                lcdProgress = null,
                lcdBusy = false,
                error = "请先连接黑鲨 MagCooler 6 Pro",
            )
            return
        }
        val mime = runCatching {
            appContext.contentResolver.getType(uri)
        }.getOrNull().orEmpty().lowercase()
        // A failing or null MIME lookup becomes an empty string, so the file extension is checked
        // as well.
        val isGif = mime == "image/gif" ||
            uri.toString().lowercase().endsWith(".gif")
        if (isGif) {
            _deviceState.value = _deviceState.value.copy(
                lcdBusy = false,
                lcdStatus = "暂不支持 GIF 真上传",
                lcdProgress = null,
                error = "GIF 多帧协议仍保持门控；当前仅支持 JPG/PNG 静态图上传",
            )
            return
        }
        // Busy is set before the background work starts, so the UI shows it at once.
        _deviceState.value = _deviceState.value.copy(
            lcdBusy = true,
            lcdStatus = "正在处理图片…",
            lcdProgress = 0,
            error = null,
        )
        // Reading and converting run in the coroutine; every state change after that is posted
        // back through handler.
        scope.launch {
            runCatching {
                val bytes = appContext.contentResolver.openInputStream(uri)?.use { stream ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    val output = ByteArrayOutputStream()
                    var total = 0
                    while (true) {
                        val count = stream.read(buffer)
                        // A read of 0 or -1 ends the loop.
                        if (count <= 0) break
                        total += count
                        // The running total is checked before the chunk is written, so the buffer
                        // never holds more than 16 MiB (16,777,216 bytes).
                        require(total <= 16 * 1024 * 1024) { "图片超过 16 MB 安全上限" }
                        output.write(buffer, 0, count)
                    }
                    output.toByteArray()
                } ?: throw IllegalArgumentException("无法读取所选图片")
                val rgb = Br62ImageCodec.decodeAndConvertStatic(bytes)
                // At 2 bytes per RGB565 pixel, 51200 bytes is 25600 pixels.
                require(rgb.size == 51200) { "RGB565 数据长度异常" }
                val frames = Br62Protocol.splitC6Data(rgb)
                // The wallpaper-info packet must go first, then the frames in order; capacity is
                // frames plus that one packet.
                val prepared = buildList(frames.size + 1) {
                    add(Br62Protocol.setCustomWallpaperInfo())
                    addAll(frames)
                }
                // The CRC is taken over the source file bytes, not the RGB data, and is only
                // logged.
                Triple(prepared, frames.size, Br62Protocol.crc32Hex(bytes))
            }.onSuccess { (prepared, chunks, crc) ->
                handler.post {
                    // The connection may have changed while the image was processed, so it is
                    // checked again on the handler thread; if stale, the upload is dropped and
                    // only logged.
                    if (uploadTargetStillCurrent(targetClient, address) && br62Client.isReady()) {
                        _deviceState.value = _deviceState.value.copy(
                            lcdBusy = true,
                            lcdStatus = "正在上传 · 0%",
                            lcdProgress = 0,
                        )
                        val enqueued = br62Client.enqueueVerifiedBatch(
                            writes = prepared,
                            onProgress = { completed, total ->
                                if (uploadTargetStillCurrent(targetClient, address)) {
                                    // Example: 7 of 20 writes gives 35%; total is at least 1, so 0
                                    // writes cannot divide by zero.
                                    val progress = (completed * 100f / total.coerceAtLeast(1))
                                        .roundToInt()
                                        .coerceIn(0, 100)
                                    _deviceState.value = _deviceState.value.copy(
                                        lcdBusy = true,
                                        lcdStatus = "正在上传 · $progress%",
                                        lcdProgress = progress,
                                    )
                                }
                            },
                            onComplete = {
                                if (uploadTargetStillCurrent(targetClient, address)) {
                                    _deviceState.value = _deviceState.value.copy(
                                        lcdBusy = true,
                                        lcdStatus = "上传完成，正在切换屏显…",
                                        lcdProgress = 100,
                                        error = null,
                                    )
                                    B9xRuntimeLog.append("BR62 静态屏显发送完成 packets=$chunks crc32=$crc")
                                    // The image is recorded as uploaded only after the whole batch
                                    // succeeds.
                                    Br62MediaStore(appContext, address).markUploaded(imageId)
                                    br62Client.enqueueVerifiedWrite(
                                        Br62Protocol.setLcdWallpaper(10),
                                    )
                                    // The state queries wait 320 ms after the switch command and
                                    // re-check the target, since it may change during the delay.
                                    handler.postDelayed({
                                        if (uploadTargetStillCurrent(targetClient, address) && br62Client.isReady()) {
                                            if (br62Client.isReady()) {
                                                br62Client.enqueueVerifiedWrites(
                                                    Br62Protocol.queryWallpaperInfo(),
                                                    Br62Protocol.queryLcdWallpaper(),
                                                    Br62Protocol.queryLcdState(),
                                                )
                                            }
                                            _deviceState.value = _deviceState.value.copy(
                                                lcdBusy = false,
                                                lcdStatus = "上传完成 · 已切换到自定义图片",
                                                lcdProgress = null,
                                            )
                                        }
                                    }, 320L)
                                }
                            },
                            onFailure = {
                                if (uploadTargetStillCurrent(targetClient, address)) {
                                    _deviceState.value = _deviceState.value.copy(
                                        lcdBusy = false,
                                        lcdStatus = "上传失败",
                                        lcdProgress = null,
                                        error = "BR62 屏显上传发送失败",
                                    )
                                }
                            },
                        )
                        // A rejected batch is reported at once on this same post, so no further
                        // target check is needed.
                        if (!enqueued) {
                            _deviceState.value = _deviceState.value.copy(
                                lcdBusy = false,
                                lcdStatus = "上传失败",
                                lcdProgress = null,
                                error = "发送队列拒绝：请确认连接与 MTU",
                            )
                        }
                    } else {
                        B9xRuntimeLog.append("BR62 上传取消：目标连接已改变")
                    }
                }
            }.onFailure { error ->
                handler.post {
                    // Failures for a connection that is no longer current are dropped without
                    // touching state.
                    if (!uploadTargetStillCurrent(targetClient, address)) return@post
                    _deviceState.value = _deviceState.value.copy(
                        lcdBusy = false,
                        lcdStatus = "素材处理失败",
                        lcdProgress = null,
                        error = "屏显素材处理失败：${error.message ?: error.javaClass.simpleName}",
                    )
                }
            }
        }
    }

    /**
     * The client is compared by identity, so a reconnected manager counts as a different target
     * even at the same address.
     */
    private fun uploadTargetStillCurrent(manager: Br62BleManager, address: String?): Boolean =
        br62Client === manager && _deviceState.value.address == address && activeBackendIsBr62()

    /**
     * Applying persists the macro and reports errors.
     */
    fun applyBr62Macro(frames: List<Br62MacroStore.Frame>): Boolean =
        sendBr62Macro(
            frames = frames,
            persist = true,
            reportError = true,
        )

    /**
     * Preview neither persists nor reports errors.
     */
    fun previewBr62Macro(frames: List<Br62MacroStore.Frame>): Boolean =
        sendBr62Macro(
            frames = frames,
            persist = false,
            reportError = false,
        )

}
