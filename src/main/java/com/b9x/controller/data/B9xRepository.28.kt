package com.b9x.controller.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.b9x.model.FlydigiCoolingLimits
import com.b9x.controller.b9x.protocol.B9xCommand
import com.b9x.controller.b9x.protocol.B9xProtocol
import com.b9x.controller.ble.B9xGattClient
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.br62.Br62BleManager
import com.b9x.controller.br62.Br62Protocol
import com.b9x.controller.br62.Br62State
import com.b9x.controller.data.preferences.B9xUserSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Flydigi/B9x 命令仓库。
 *
 * - 所有写命令统一编码后交给 [B9xGattClient] 排队发送。
 * - BR52、BR62 与红魔散热器走各自的协议，Flydigi 命令在此被拦截。
 */
class B9xRepository(context: Context) {
    private val appContext = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val settings: StateFlow<B9xUserSettings> = B9xSettingsStore(appContext).settings
    private val _connectionState = MutableStateFlow<BleConnectionState>(BleConnectionState.IDLE)
    private val _deviceState = MutableStateFlow(B9xDeviceState())
    private val gattClient = B9xGattClient(
        context = appContext,
        settings = settings,
        onConnectionState = ::handleConnectionState,
        onFrameReceived = ::handleFrame,
    )

    private val br62Client = Br62BleManager(
        context = appContext,
        settings = settings,
        onConnectionState = ::handleBr62ConnectionState,
        onNotification = ::handleBr62Notification
    )

    private var br62State = Br62State()

    /**
     * 统一写命令入口。演示模式下命令直接作用于本地状态；
     * 否则编码成协议帧交给 GATT 写队列，最后一帧写完时回调 [onWriteComplete]。
     */
    fun send(command: B9xCommand, onWriteComplete: ((Boolean) -> Unit)? = null) {
        // BR52 is checked before the demo flag, so Flydigi commands to a BR52 always fail, even in
        // demo mode, and leave no user-facing message.
        if (isBr52Device()) {
            B9xRuntimeLog.append("BR52阻止Flydigi命令路径：${command::class.java.simpleName}")
            onWriteComplete?.invoke(false)
            return
        }
        // The RedMagic and BR62 blocks apply only outside demo mode. In demo mode these backends
        // fall through to the local demo handling below.
        if (activeBackendIsRedMagic() && !settings.value.demoModeEnabled) {
            B9xRuntimeLog.append("RedMagic阻止Flydigi命令路径：${command::class.java.simpleName}")
            _deviceState.value = _deviceState.value.copy(
                lastServerMessage = "当前红魔散热器使用 1011-101F 独立协议，已阻止飞智命令误发"
            )
            onWriteComplete?.invoke(false)
            return
        }
        if (activeBackendIsBr62() && !settings.value.demoModeEnabled) {
            B9xRuntimeLog.append("BR62阻止Flydigi命令路径：${command::class.java.simpleName}")
            _deviceState.value = _deviceState.value.copy(
                lastServerMessage = "当前黑鲨 6 Pro 使用 BR62 独立协议，已阻止飞智命令误发"
            )
            onWriteComplete?.invoke(false)
            return
        }
        // Demo mode always reports success. This holds when the state is not READY and the command
        // is skipped, and also when applyDemoCommand throws and the error is only logged.
        if (settings.value.demoModeEnabled) {
            if (_connectionState.value == BleConnectionState.READY) {
                runCatching { applyDemoCommand(command) }
                    .onFailure { error ->
                        B9xRuntimeLog.append("宣传演示命令已隔离 ${command::class.java.simpleName}: ${error.message ?: error.javaClass.simpleName}")
                        _deviceState.value = _deviceState.value.copy(lastServerMessage = null)
                    }
            }
            onWriteComplete?.invoke(true)
            return
        }
        // A real write needs SYNCING or READY. Any other connection state fails at once without
        // touching device state.
        if (_connectionState.value !in setOf(BleConnectionState.SYNCING, BleConnectionState.READY)) {
            onWriteComplete?.invoke(false)
            return
        }
        // SetRunModeConfig and SetCustomCurve share the "mode_owner" tag. Commands not listed get
        // a null tag.
        val tag = when (command) {
            is B9xCommand.SetFanLevel -> "fan"
            is B9xCommand.SetColdLevel -> "cold"
            is B9xCommand.SetWindEnabled -> "wind_power"
            is B9xCommand.SetColdEnabled -> "cold_power"
            is B9xCommand.SetRunModeConfig -> "mode_owner"
            B9xCommand.RequestRealtimeState -> "realtime"
            B9xCommand.LightOn,
            B9xCommand.LightOff -> "light"
            is B9xCommand.SetLedConfig -> "led_config"
            is B9xCommand.SetColdProtection -> "cold_protection"
            is B9xCommand.SetFreezeMode -> "freeze"
            is B9xCommand.SetTimedShutdown -> "timer"
            B9xCommand.ReadTimedShutdown -> "timer_read"
            is B9xCommand.SetQuickMode -> "quick_mode"
            is B9xCommand.SetCustomCurve -> "mode_owner"
            is B9xCommand.ReadModeParameters -> "mode_read_${command.mode}"
            else -> null
        }
        runCatching {
            // On B6X, a run mode config is encoded as a single frame by its own encoder instead of
            // the generic multi-frame path.
            if (deviceProfile().model == FlydigiCoolerModel.B6X && command is B9xCommand.SetRunModeConfig) {
                listOf(B9xProtocol.encodeRunModeConfigB6(command))
            } else {
                B9xProtocol.encodeFrames(command)
            }
        }
            .onSuccess { frames ->
                frames.forEachIndexed { index, frame ->
                    // SET_LED_CONFIG 中首字节为 0x51 的帧是回读请求，单独标记为 led_read。
                    val frameTag = if (command is B9xCommand.SetLedConfig && frame.firstOrNull()?.toInt()?.and(0xff) == 0x51) "led_read" else if (command is B9xCommand.SetLedConfig) "led_config_$index" else tag
                    // Only the last frame carries onWriteComplete, so the caller hears once, after
                    // the whole sequence. An empty frame list enqueues nothing and never calls
                    // back.
                    gattClient.enqueue(frame, frameTag, onWriteComplete.takeIf { index == frames.lastIndex })
                }
            }
            .onFailure { error ->
                val message = error.message ?: error.javaClass.simpleName
                B9xRuntimeLog.append("命令编码失败 ${command::class.java.simpleName}: $message")
                _deviceState.value = _deviceState.value.copy(
                    lastServerMessage = "命令参数异常：$message")
                // An encoding error sends nothing. The error text is shown as lastServerMessage
                // and the caller gets false.
                onWriteComplete?.invoke(false)
            }
    }

    /**
     * 更新冷风等级：按机型上限截断后写入状态并发送，350ms 后刷新实时状态。
     */
    fun setColdLevel(level: Int) {
        val cooling: FlydigiCoolingLimits? = deviceProfile().cooling
        // Without cooling limits, the cap is 175. For example, 200 becomes 175 and -5 becomes 0.
        val coerced = level.coerceIn(0, cooling?.coldLevelMax ?: 175)
        // Local state is updated before sending, so it changes even when send later rejects the
        // command.
        _deviceState.value = _deviceState.value.copy(coldLevel = coerced, lastServerMessage = null)
        send(B9xCommand.SetColdLevel(coerced))
        // The refresh is scheduled whatever send returned.
        scheduleRealtimeRefresh(350L)
    }

    /**
     * 设置 MagCooler 6 Pro 的屏显与屏保。写入排队成功后，
     * 180ms 后再查询一次屏显状态。
     */
    fun setBr62LcdState(screenOn: Boolean, saverOn: Boolean) {
        if (activeBackendIsBr62() && settings.value.demoModeEnabled &&
            _connectionState.value == BleConnectionState.READY
        ) {
            _deviceState.value = _deviceState.value.copy(
                br62LcdScreenOn = screenOn, br62LcdScreenSaverOn = saverOn,
                lastServerMessage = null
            )
            return
        }
        if (activeBackendIsBr62() && br62Client.isReady()) {
            // The state is applied before the enqueue. If the enqueue is refused, the new values
            // stay and only an error message is added.
            _deviceState.value = _deviceState.value.copy(
                br62LcdScreenOn = screenOn, br62LcdScreenSaverOn = saverOn,
                lastServerMessage = null
            )
            if (!br62Client.enqueueVerifiedWrite(Br62Protocol.setLcdStatus(screenOn, saverOn))) {
                _deviceState.value = _deviceState.value.copy(
                    lastServerMessage = "屏显状态发送失败"
                )
                return
            }
            handler.postDelayed({
                // The 180ms delay can outlive the connection, so readiness is checked again before
                // querying.
                if (br62Client.isReady()) br62Client.enqueueVerifiedWrite(Br62Protocol.queryLcdState())
            }, 180L)
            return
        }
        _deviceState.value = _deviceState.value.copy(
            lastServerMessage = "黑鲨 MagCooler 6 Pro 屏显控制需要 BR62 已连接"
        )
    }

    /**
     * 切换 BR62 的屏显素材。索引 0..10 直接可用；
     * 索引 12 需要产品模式 3 且固件高于 1.4.9（演示模式下直接允许）。
     */
    fun setBr62LcdWallpaper(sid: Int) {
        if (activeBackendIsBr62() && settings.value.demoModeEnabled &&
            _connectionState.value == BleConnectionState.READY
        ) {
            // Demo mode accepts 0..10 and 12 without checking product mode or firmware.
            if (sid !in 0..10 && sid != 12) {
                _deviceState.value = _deviceState.value.copy(lastServerMessage = "演示机当前素材不可用")
                return
            }
            _deviceState.value = _deviceState.value.copy(
                br62LcdWallpaperSid = sid, br62LcdWallpaperPid = null,
                lastServerMessage = null
            )
            return
        }
        if (activeBackendIsBr62() && br62Client.isReady()) {
            val productMode = br62State.productMode
            // The firmware must be strictly newer than 1.4.9, so 1.4.9 itself rejects index 12.
            val customAllowed = sid == 12 && productMode == 3 && Br62Protocol.firmwareGreaterThan(br62State.firmware, 1, 4, 9)
            if (sid !in 0..10 && !customAllowed) {
                _deviceState.value = _deviceState.value.copy(
                    lastServerMessage = "当前款式或固件不支持所选素材"
                )
                return
            }
            _deviceState.value = _deviceState.value.copy(
                br62LcdWallpaperSid = sid, br62LcdWallpaperPid = if (sid == 10) _deviceState.value.br62LcdWallpaperPid else null,
                lastServerMessage = null
            )
            requestBr62Wallpaper(sid)
            return
        }
        _deviceState.value = _deviceState.value.copy(
            lastServerMessage = "黑鲨 MagCooler 6 Pro 屏显控制需要 BR62 已连接"
        )
    }

    /** 切换 BR62 的桌搭模式，写入后紧跟一次查询。 */
    fun setBr62TableMode(enabled: Boolean) {
        if (activeBackendIsBr62() && settings.value.demoModeEnabled &&
            _connectionState.value == BleConnectionState.READY
        ) {
            _deviceState.value = _deviceState.value.copy(br62TableModeEnabled = enabled, lastServerMessage = null)
            return
        }
        if (activeBackendIsBr62() && br62Client.isReady()) {
            // The table-mode write and its follow-up query are queued in one call. If the queue is
            // busy, no message is set when BR62 is not ready.
            if (!br62Client.enqueueVerifiedWrites(
                    Br62Protocol.setTableMode(enabled),
                    Br62Protocol.queryTableMode()
                )
            ) {
                _deviceState.value = _deviceState.value.copy(
                    lastServerMessage = "桌搭模式队列忙或连接不可用"
                )
            }
            return
        }
    }
}
