package com.b9x.controller.data

import android.net.Uri
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.br62.Br62BleManager
import com.b9x.controller.br62.Br62MediaStore
import com.b9x.controller.br62.Br62Protocol
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch

class B9xRepository(
    private val br62Client: Br62BleManager,
) {
    private var br62SaverGeneration: Long = 0L
    private var br62SaverConfirmationAfter: Long = 0L
    private var br62PendingSaver: Triple<Boolean, Boolean, Boolean>? = null

    fun setBr62ProtectionTemperature(celsius: Int) {
        // Inclusive range; anything outside it throws IllegalArgumentException.
        require(celsius in -25..0)
        // Demo mode only changes local state and sends nothing.
        if (activeBackendIsBr62() && settings.value.demoModeEnabled && _connectionState.value == BleConnectionState.READY) {
            _deviceState.value = _deviceState.value.copy(br62ProtectTemp = celsius)
            return
        }
        if (activeBackendIsBr62() && br62Client.isReady()) {
            // The query after the write reads the stored threshold back.
            val queued = br62Client.enqueueVerifiedWrites(
                Br62Protocol.setLowTempProtectionTemperature(celsius),
                Br62Protocol.queryProtectTemperature(),
            )
            if (!queued) {
                _deviceState.value = _deviceState.value.copy(
                    lastError = "低温阈值队列忙或连接不可用",
                )
            }
        }
    }

    fun setBr62LcdSaverParams(cold: Boolean, rpm: Boolean, power: Boolean) {
        if (!cold && !rpm && !power) {
            _deviceState.value = _deviceState.value.copy(
                lastError = "屏保至少保留一项参数",
            )
            return
        }
        if (activeBackendIsBr62() && settings.value.demoModeEnabled && _connectionState.value == BleConnectionState.READY) {
            _deviceState.value = _deviceState.value.copy(
                br62SaverCold = cold,
                br62SaverRpm = rpm,
                br62SaverPower = power,
            )
            return
        }
        if (!activeBackendIsBr62() || !br62Client.isReady()) {
            _deviceState.value = _deviceState.value.copy(
                lastError = "黑鲨 MagCooler 6 Pro 屏保控制需要 BR62 已连接",
            )
            return
        }
        val desired = Triple(cold, rpm, power)
        br62SaverGeneration += 1L
        val generation = br62SaverGeneration
        val address = _deviceState.value.address
        br62PendingSaver = desired
        // Stays at Long.MAX_VALUE until the write is delivered; delivery moves it to 220 ms after
        // that moment.
        br62SaverConfirmationAfter = Long.MAX_VALUE
        // Show the requested values right away; the failure paths restore the values the device reports.
        _deviceState.value = _deviceState.value.copy(
            br62SaverCold = cold,
            br62SaverRpm = rpm,
            br62SaverPower = power,
        )

        // Every delayed callback checks this first. A newer call bumps the generation or replaces
        // the pending value, and a change of address or a lost link also makes it false, so stale
        // retries, queries and rollbacks from this call do nothing.
        fun valid(): Boolean =
            generation == br62SaverGeneration &&
                _deviceState.value.address == address &&
                activeBackendIsBr62() &&
                br62Client.isReady() &&
                br62PendingSaver == desired

        fun attempt(attemptIndex: Int) {
            if (!valid()) return
            val ack = Br62Protocol.setLcdSaverParams(cold, rpm, power)
            val queued = br62Client.replaceControlWrite(ack, onDelivered = {
                if (!valid()) return@replaceControlWrite
                br62SaverConfirmationAfter = System.currentTimeMillis() + 220L
                listOf(280L, 620L, 1_050L).forEach { delay ->
                    handler.postDelayed({
                        if (!valid()) return@postDelayed
                        // Reads the parameters back 280, 620 and 1,050 ms after delivery.
                        br62Client.enqueueVerifiedWrite(Br62Protocol.queryLcdParam())
                    }, delay)
                }
            }, onFailed = {
                if (valid()) {
                    // Clearing the pending value makes valid() false, which cancels this call's
                    // remaining retries and queries.
                    br62PendingSaver = null
                    _deviceState.value = _deviceState.value.copy(
                        br62SaverCold = br62State.saverCold ?: _deviceState.value.br62SaverCold,
                        br62SaverRpm = br62State.saverRpm ?: _deviceState.value.br62SaverRpm,
                        br62SaverPower = br62State.saverPower ?: _deviceState.value.br62SaverPower,
                        lastError = "屏保参数写入失败，未确认生效",
                    )
                }
            })
            if (!queued) {
                br62PendingSaver = null
                _deviceState.value = _deviceState.value.copy(
                    lastError = "屏显控制队列忙，请稍后重试",
                )
                return
            }
            // Re-send up to two more times while the request is still pending.
            handler.postDelayed({
                if (!valid()) return@postDelayed
                // attemptIndex runs 0, 1, 2, so at most three sends 1,650 ms apart. If the request
                // is still pending about 4.95 s after the first send, the displayed values roll
                // back.
                if (attemptIndex < 2) {
                    attempt(attemptIndex + 1)
                } else {
                    br62PendingSaver = null
                    _deviceState.value = _deviceState.value.copy(
                        br62SaverCold = br62State.saverCold ?: _deviceState.value.br62SaverCold,
                        br62SaverRpm = br62State.saverRpm ?: _deviceState.value.br62SaverRpm,
                        br62SaverPower = br62State.saverPower ?: _deviceState.value.br62SaverPower,
                        lastError = "黑鲨未确认屏保显示内容，请重试",
                    )
                }
            }, 1_650L)
        }

        attempt(0)
    }

    fun importBr62StaticWallpaper(uri: Uri) {
        val address = _deviceState.value.address
        scope.launch {
            runCatching {
                // A null stream from the resolver becomes a failure through error().
                val bytes = appContext.contentResolver.openInputStream(uri)?.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Checked before writing, so the buffer never exceeds 16,777,216 bytes (16
                        // MiB). The thrown exception is caught by runCatching and reported as a
                        // failed import.
                        require(output.size() + read <= 16_777_216) { "图片超过 16 MB" }
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                } ?: error("图片读取失败")
                val store = Br62MediaStore(appContext, address)
                store.importStatic(bytes, store.nextId())
            }.onSuccess { entry ->
                handler.post {
                    // The address is captured before launch, so a result that finishes after a
                    // device switch is dropped.
                    if (_deviceState.value.address == address) {
                        _deviceState.value = _deviceState.value.copy(
                            br62MediaStatus = "已导入 ${entry.label}，在本地图册选择并确认上传",
                        )
                    }
                }
            }.onFailure { e ->
                handler.post {
                    if (_deviceState.value.address == address) {
                        _deviceState.value = _deviceState.value.copy(
                            br62MediaStatus = "导入失败",
                            lastError = e.message,
                        )
                    }
                }
            }
        }
    }

}
