package com.b9x.controller.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xLedMode
import com.b9x.controller.b9x.protocol.B9xCommand
import com.b9x.controller.blacksharklegacy.Br52Protocol
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.br62.Br62BleManager
import com.b9x.controller.br62.Br62MacroStore
import com.b9x.controller.br62.Br62Protocol
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicBleManager
import com.b9x.controller.redmagic.RedMagicFirmwareLight
import com.b9x.controller.redmagic.RedMagicLegacyLight
import com.b9x.controller.redmagic.RedMagicLightingStore
import com.b9x.controller.redmagic.RedMagicProtocol
import com.b9x.controller.redmagic.RedMagicStatusLight
import com.b9x.controller.service.B9xConnectionService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class B9xRepository(
    context: Context,
) {
    private val appContext = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val settings: StateFlow<B9xUserSettings>
    private val br62Client: Br62BleManager
    private val redMagicClient: RedMagicBleManager
    private val _connectionState = MutableStateFlow(BleConnectionState.IDLE)
    private val _deviceState = MutableStateFlow(B9xDeviceState())
    private var brandLightApplying = false
    private var lastIndependentLightSignature: String? = null
    private var lastRedMagicAppliedLightConfig: RedMagicLightingStore.Config? = null
    private var lightRetry = 0
    private var lightVerifyRunnable: Runnable? = null
    private var redMagicDesktopMasterOffSent = false
    private var redMagicDesktopObservedLightMode: Int? = null
    private var redMagicExtendedPresentationMode: Int? = null
    private var br52LastLight: List<ByteArray> = emptyList()
    private var lastBrandLightSignature: String? = null

    private fun sendBr62Macro(frames: List<Br62MacroStore.Frame>, persist: Boolean, reportError: Boolean, onComplete: (() -> Unit)?, onFailure: (() -> Unit)?): Boolean {
        // Only 1 to 15 frames are sent; any other count returns false without queueing anything or
        // setting an error.
        if (!activeBackendIsBr62() || !br62Client.isReady() || frames.size !in 1..15) return false
        val packets = frames.mapIndexed { index, frame -> Br62Protocol.macroLightFrame(frames.size, index, frame.duration, frame.interval, Br62Protocol.brightnessPercentToRaw(frame.brightness), frame.colors.toIntArray()) }
        val store = Br62MacroStore(appContext, _deviceState.value.address)
        // Lighting mode 2 goes ahead of the frame packets in the same batch, so the frames land
        // after the mode switch.
        val accepted = br62Client.enqueueVerifiedBatch(listOf(Br62Protocol.setLightingMode(2)) + packets, {
            // Saving and re-querying happen only after the whole batch succeeds, so a failed send
            // never overwrites the stored macro.
            if (persist) { store.save(frames); br62Client.enqueueVerifiedWrites(Br62Protocol.queryLightingMode(), Br62Protocol.queryLightParameters(2)) }
            onComplete?.invoke()
        }, { onFailure?.invoke(); if (reportError) _deviceState.value = _deviceState.value.copy(lastError = "宏灯效响应超时或发送失败") })
        if (!accepted && reportError) _deviceState.value = _deviceState.value.copy(lastError = "宏灯效队列忙或连接不可用")
        return accepted
    }

    fun setLightEnabled(enabled: Boolean) {
        // Turning the light on clears the desktop master-off flag before any backend branch runs.
        if (enabled) redMagicDesktopMasterOffSent = false
        if (isBr52Device()) {
            // Off sends LED mode 3. On replays the last BR52 light packets, or a default standard
            // effect when none were kept.
            val packets = if (!enabled) listOf(Br52Protocol.setLedMode(3)) else br52LastLight.ifEmpty { listOf(Br52Protocol.setLedMode(0), Br52Protocol.setLedStandard(2, 3600, 80, 0, listOf())) }
            // In demo mode the packets may be sent, but ledEnabled is left unchanged.
            if (!sendLegacyLightingFrames(packets) || settings.value.demoModeEnabled) return
            _deviceState.value = _deviceState.value.copy(ledEnabled = enabled)
            return
        }
        if (_connectionState.value != BleConnectionState.READY) return
        if (settings.value.demoModeEnabled && (activeBackendIsRedMagic() || activeBackendIsBr62())) {
            if (deviceProfile().supportsLedControl) {
                // Demo mode writes nothing to the device. It fakes ledMode as 255 or 0 and leaves
                // ledEnabled null.
                _deviceState.value = _deviceState.value.copy(ledMode = if (enabled) 255 else 0, ledPowerOn = enabled, ledEnabled = null, ledActualLocationSite = System.currentTimeMillis(), lastError = null)
                publishRedMagicDesktopState()
                B9xConnectionService.requestInProcessRefresh(true)
            }
            return
        }
        if (activeBackendIsRedMagic()) {
            // Read as (!enabled && !isRedMagic8ProDevice()) || redMagicLightingWriteSafe():
            // turning off a non-8 Pro skips the write-safety check.
            if (!enabled && !isRedMagic8ProDevice() || redMagicLightingWriteSafe()) {
                val legacy = RedMagicLegacyLight.isLegacy(selectedRedMagicChannel())
                val savedLight = lastRedMagicAppliedLightConfig ?: redMagicLightingStore().config()
                // When the 8 Pro is enabled, the full saved config is replayed through
                // setLedConfig instead of a single packet.
                if (enabled && isRedMagic8ProDevice() && redMagicDesktopLightWriteSafe()) {
                    setLedConfig(savedLight.mode, savedLight.speed, savedLight.colors, savedLight.brightness, false)
                    return
                }
                // Saved mode and color are used only when the store or the last applied config
                // holds one; otherwise the live device values are used, and the color falls back
                // to 0xFF0000.
                val mode = if (redMagicLightingStore().hasConfig() || lastRedMagicAppliedLightConfig != null) savedLight.mode else _deviceState.value.ledMode
                val color = (
                    if (redMagicLightingStore().hasConfig() || lastRedMagicAppliedLightConfig != null) savedLight.colors.firstOrNull()
                    else _deviceState.value.ledColors.firstOrNull()
                ) ?: 0xFF0000
                val packet = when {
                    !enabled -> RedMagicProtocol.lightOff()
                    legacy -> RedMagicLegacyLight.packet(B9xLedMode.fromRaw(mode), color) ?: RedMagicProtocol.lightColorful()
                    else -> RedMagicProtocol.lightColorful()
                }
                // While a brand light is being applied, the user's stored config and policy are
                // left untouched.
                if (!brandLightApplying) {
                    val store = redMagicLightingStore()
                    store.save(
                        if (legacy) savedLight.copy(mode = mode, colors = listOf(color), colorful = enabled)
                        else store.config().copy(colorful = enabled),
                    )
                    store.setPolicy("normal")
                    lastBrandLightSignature = ""
                }
                if (!enabled) { redMagicExtendedPresentationMode = null; lastRedMagicAppliedLightConfig = lastRedMagicAppliedLightConfig?.copy(colorful = false) }
                else if (legacy) lastRedMagicAppliedLightConfig = savedLight.copy(mode = mode, colors = listOf(color), colorful = true)
                else if (lastRedMagicAppliedLightConfig == null) lastRedMagicAppliedLightConfig = RedMagicLightingStore.Config(B9xLedMode.FLOW.raw, 70, 100, listOf(0x00A8FF), true)
                // ledEnabled is set before sending and reset to null on any refusal or send
                // failure.
                _deviceState.value = _deviceState.value.copy(ledEnabled = enabled, lastError = null)
                val off = if (!enabled) {
                    RedMagicStatusLight.offCommands(
                        RedMagicFirmwareLight.selectable(selectedRedMagicChannel(), _deviceState.value.firmwareVersion),
                    )
                } else listOf(packet)
                // Packets are vetted before queueing; a refusal leaves the state unknown (null).
                if (!redMagicLightingPacketsAllowed(off)) {
                    _deviceState.value = _deviceState.value.copy(ledEnabled = null, lastError = "当前灯效暂不支持关机保灯")
                    return
                }
                if (!redMagicClient.enqueueLightingBatch(off)) _deviceState.value = _deviceState.value.copy(ledEnabled = null, lastError = "红魔灯光命令发送失败")
                else {
                    // The observed mode is 6 after off, otherwise the first byte of the sent
                    // packet read as unsigned.
                    redMagicDesktopObservedLightMode = if (!enabled) 6
                        else packet[0].toInt() and 0xFF
                    // Read the lighting state back a few times after the write.
                    listOf(180L, 420L, 820L).forEach { delayMs ->
                        handler.postDelayed({ if (redMagicClient.isReady()) redMagicClient.read("1013") }, delayMs)
                    }
                }
                publishRedMagicDesktopState()
            } else {
                _deviceState.value = _deviceState.value.copy(ledEnabled = null, lastError = "散热器未确认真实运行，已阻止灯光写入以避免物理关机后被唤醒")
            }
            return
        } else if (activeBackendIsBr62()) {
            // BR62 uses lighting mode 0 for on and 3 for off, then re-queries the mode 180 ms
            // later.
            val mode = if (enabled) 0 else 3
            _deviceState.value = _deviceState.value.copy(ledEnabled = enabled, lastError = null)
            if (!br62Client.enqueueVerifiedWrite(Br62Protocol.setLightingMode(mode))) { _deviceState.value = _deviceState.value.copy(ledEnabled = null, lastError = "BR62 灯光命令发送失败"); return }
            handler.postDelayed({ if (br62Client.isReady()) br62Client.enqueueVerifiedWrite(Br62Protocol.queryLightingMode()) }, 180)
            return
        }
        // Clear the signature, cancel any pending check and reset retries, so an earlier toggle's
        // check cannot act on this one.
        lastIndependentLightSignature = null
        lightVerifyRunnable?.let(handler::removeCallbacks)
        lightRetry = 0
        _deviceState.value = _deviceState.value.copy(ledEnabled = enabled, lastError = null)
        val command = if (enabled) B9xCommand.LightOn else B9xCommand.LightOff
        send(command)
        listOf(220L, 520L, 900L).forEach { delayMs -> handler.postDelayed({ requestRealtimeState() }, delayMs) }
        val check = Runnable { applyLightEnabledDeferred(enabled) }
        // The deferred check runs at 1250 ms, after the three state polls at 220, 520 and 900 ms.
        handler.postDelayed(check, 1_250)
        lightVerifyRunnable = check
    }

}
