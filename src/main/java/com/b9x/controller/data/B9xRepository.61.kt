package com.b9x.controller.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.protocol.B9xCommand
import com.b9x.controller.blacksharklegacy.BlackSharkLegacyBleManager
import com.b9x.controller.blacksharklegacy.Br52Protocol
import com.b9x.controller.ble.B9xGattClient
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.br62.Br62BleManager
import com.b9x.controller.br62.Br62Protocol
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicBleManager
import com.b9x.controller.redmagic.RedMagicControlStore
import com.b9x.controller.redmagic.RedMagicOtaGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class B9xRepository(private val context: Context) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest of the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Delayed reconnects and sync retries run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val preferences = B9xPreferences(context)

    /**
     * Eager sharing starts collecting at construction, and readers see default settings until the
     * first stored value arrives.
     */
    val settings: StateFlow<B9xUserSettings> = preferences.settings.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = B9xUserSettings()
    )

    private val _connectionState = kotlinx.coroutines.flow.MutableStateFlow(BleConnectionState.OFF)
    private val _deviceState = kotlinx.coroutines.flow.MutableStateFlow(B9xDeviceState())
    private val gattClient = B9xGattClient(context)
    private val br62Client = Br62BleManager(context)
    private val legacy52Client = BlackSharkLegacyBleManager(context)
    private val redMagicClient = RedMagicBleManager(context)
    private val redMagicControls = RedMagicControlStore.forContext(context)
    private var redMagicLastDetailRead = 0L
    private var redMagicLastTelemetryRead = 0L
    private var redMagicPowerProbeUntilMs = 0L
    private var br52LastPoll = 0L
    private var br52LastTablePoll = 0L

    fun setSoftwareThermalSession(savedCurve: String, baseMode: Int, basePreset: Int) {
        updateSettings { it.withSoftwareThermalSession(savedCurve, baseMode, basePreset) }
        persistSetting { preferences.setSoftwareThermalSession(savedCurve, baseMode, basePreset) }
    }

    fun setManualOverrideSeconds(value: Int) {
        // Out-of-range input is clamped, e.g. 5 becomes 10 and 900 becomes 600, and the clamped
        // value is both applied and stored.
        val safe = value.coerceIn(10, 600)
        updateSettings { it.copy(manualOverrideSeconds = safe) }
        persistSetting { preferences.setManualOverrideSeconds(safe) }
    }

    private var bleRecoveryGeneration = 0L
    fun recoverBleConnection() {
        if (RedMagicOtaGate.isReserved()) return
        val targetId = activeSavedDevice()?.id
        disconnect()
        // Each call bumps the generation, so a reconnect posted by an earlier call is dropped when
        // it fires.
        val generation = ++bleRecoveryGeneration
        handler.postDelayed({
            // The delayed reconnect is skipped if a newer recovery started, an OTA reserved the
            // link, the device already reconnected, or the user switched to another saved device
            // during the 500 ms gap.
            if (generation != bleRecoveryGeneration
                || RedMagicOtaGate.isReserved()
                || _deviceState.value.connected
                || (targetId != null && settings.value.activeDeviceId != targetId)
            ) return@postDelayed
            // With no saved active device, fall back to discovery.
            targetId?.let { selectSavedDevice(it, connectNow = true) } ?: startDeviceDiscovery()
        }, 500L)
    }

    fun requestRealtimeState() {
        migrateRedMagicDesktopHomeEntry()
        synchronizeRedMagicDesktopMode()
        if (activeBackendIsRedMagic()) {
            if (!redMagicClient.isReady() || RedMagicOtaGate.isReserved()) return
            val now = System.currentTimeMillis()
            val temperaturePaused = shouldPauseRedMagicTemperatureSampling()
            // Inside the power-probe window, poll fastest and read power evidence instead of
            // telemetry.
            val needsPowerEvidence = now <= redMagicPowerProbeUntilMs
            // 核心详情最多每 10 秒读取一次，其余轮询只读取遥测。
            val interval = when {
                needsPowerEvidence -> 120L
                temperaturePaused -> 320L
                else -> when (redMagicControls.performancePolicy()) {
                "performance" -> 650L
                "powersave" -> 2000L
                else -> 1100L
                }
            }
            // Example: under the "performance" policy, calls at 0, 650 and 1300 ms send a read,
            // while a call at 400 ms sends nothing.
            if (now - redMagicLastTelemetryRead >= interval) {
                redMagicLastTelemetryRead = now
                if (needsPowerEvidence || temperaturePaused) {
                    redMagicClient.requestPowerEvidence()
                } else if (now - redMagicLastDetailRead >= 10_000L) {
                    redMagicLastDetailRead = now
                    redMagicClient.requestCoreState()
                } else {
                    redMagicClient.requestTelemetryState(false)
                }
            }
            return
        }
        if (isBr52Device()) {
            if (!legacy52Client.isReady()) return
            // The monotonic clock keeps wall-clock changes from stalling or bursting the 900 ms
            // throttle.
            val nowMs = SystemClock.elapsedRealtime()
            if (nowMs - br52LastPoll < 900L) return
            br52LastPoll = nowMs
            br52Send(Br52Protocol.queryMode(), replace = true)
            br52Send(Br52Protocol.queryRealtime(), replace = true)
            // The table query only goes out with a poll that passed the 900 ms throttle, and at
            // most once every 5 s.
            if (nowMs - br52LastTablePoll >= 5_000L) {
                br52LastTablePoll = nowMs
                br52Send(Br52Protocol.queryTable(), replace = true)
            }
            return
        }
        if (activeBackendIsBr62()) {
            // BR62 通过心跳查询刷新实时状态。
            if (br62Client.isReady()) br62Client.enqueueVerifiedWrite(Br62Protocol.queryHeart())
        } else {
            send(B9xCommand.RequestRealtimeState)
        }
    }

    fun requestDeviceDetails() {
        if (isBr52Device()) {
            requestBr52CoreState()
            return
        }
        if (activeBackendIsRedMagic()) {
            if (redMagicClient.isReady()) redMagicClient.requestCoreState()
            return
        }
        if (activeBackendIsBr62()) {
            requestBr62CoreState()
            return
        }
        send(B9xCommand.ReadMac)
        val profile = deviceProfile()
        if (profile.supportsCustomCurve) {
            send(B9xCommand.ReadModeParameters(B9xRunMode.CUSTOM.raw))
        }
        if (profile.supportsHardwareTimedShutdown) {
            send(B9xCommand.ReadTimedShutdown)
        }
        // The LED mode is kept within 0..255 before it is sent.
        send(B9xCommand.ReadLedParameters(_deviceState.value.ledMode.coerceIn(0, 255)))
    }

    private var initialSyncGeneration = 0L

    private fun scheduleInitialRealtimeSync() {
        // Bumping the generation voids retries still queued from an earlier sync, since the posted
        // callbacks are never removed.
        val generation = ++initialSyncGeneration
        // 同步阶段分多次重试实时状态请求；4 秒后仍在同步时重新启用通知。
        listOf(120L, 420L, 900L, 1_600L, 2_600L).forEach { delay ->
            handler.postDelayed({
                if (generation == initialSyncGeneration && _connectionState.value == BleConnectionState.SYNCING) {
                    B9xRuntimeLog.append("首次状态同步重试 ${delay}ms")
                    requestRealtimeState()
                }
            }, delay)
        }
        handler.postDelayed({
            if (generation == initialSyncGeneration && _connectionState.value == BleConnectionState.SYNCING) {
                B9xRuntimeLog.append("状态同步较慢：重新确认 FFE4 通知并继续请求实时状态")
                _deviceState.value = _deviceState.value.copy(
                    statusMessage = "设备已连接，状态同步较慢，正在重试"
                )
                gattClient.reenableNotifications()
                handler.postDelayed({
                    if (_connectionState.value == BleConnectionState.SYNCING) requestRealtimeState()
                }, 260L)
            }
        }, 4_000L)
        listOf(6_500L, 9_000L, 12_000L).forEach { delay ->
            handler.postDelayed({
                if (generation == initialSyncGeneration && _connectionState.value == BleConnectionState.SYNCING) {
                    B9xRuntimeLog.append("状态同步持续重试 ${delay}ms")
                    requestRealtimeState()
                }
            }, delay)
        }
    }

}
