package com.b9x.controller.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.protocol.B9xCommand
import com.b9x.controller.blacksharklegacy.BlackSharkLegacyBleManager
import com.b9x.controller.ble.B9xGattClient
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.br62.Br62BleManager
import com.b9x.controller.br62.Br62State
import com.b9x.controller.br62.Br62TimerPolicy
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicBleManager
import com.b9x.controller.redmagic.RedMagicProtocol
import com.b9x.controller.redmagic.RedMagicState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.ceil

// Coordinates the device connection, the local shutdown timer and the run-mode
// requests for each supported backend.
class B9xRepository(
    context: Context,
    private val settings: StateFlow<B9xUserSettings>
) {
    private val appContext = context.applicationContext
    internal val handler = Handler(Looper.getMainLooper())
    private val localTimerPrefs: SharedPreferences = appContext.getSharedPreferences("b9x_local_timer_runtime", Context.MODE_PRIVATE)
    internal val _connectionState = MutableStateFlow(BleConnectionState.IDLE)
    internal val _deviceState = MutableStateFlow(B9xDeviceState())
    /**
     * Needs localTimerPrefs, which must be declared above this line because property initializers
     * run in order.
     */
    private val _localShutdownTimerState = MutableStateFlow(restoreLocalShutdownTimer())
    private val gattClient = B9xGattClient(appContext, handler, _connectionState, _deviceState)
    private val br62Client = Br62BleManager(appContext, handler, _connectionState, _deviceState)
    private var br62State: Br62State = Br62State()
    private val legacy52Client = BlackSharkLegacyBleManager(appContext, handler, _connectionState, _deviceState, "BR52")
    internal val redMagicClient = RedMagicBleManager(appContext, handler, _connectionState, _deviceState)
    private var redMagicState: RedMagicState = RedMagicState()
    private var localTimerRunnable: Runnable? = null
    private var localTimerShutdownRetry = 0
    private var pendingFastModeUpdate: FastModeUpdate? = null
    private var queuedModeAction: (() -> Unit)? = null

    fun armChargingFullHardwareShutdown(minutes: Int): Int? {
        if (_connectionState.value != BleConnectionState.READY || !deviceProfile().supportsHardwareTimedShutdown) return null
        // An active timer owns the device's timed shutdown, so this neither overwrites nor cancels
        // it.
        if (hasActiveLocalShutdownTimer()) return null
        // BR62 snaps to the closest level its firmware offers; other backends clamp to 1..120. The
        // caller gets the value actually written.
        val accepted = if (activeBackendIsBr62()) Br62TimerPolicy.closestChoice(minutes, br62State.firmware) else minutes.coerceIn(1, 120)
        if (!sendHardwareTimedShutdown(true, false, accepted)) return null
        scheduleTimedShutdownRefresh(250L)
        B9xRuntimeLog.append(if (activeBackendIsBr62())
            "充满关机：写入黑鲨设备端固定档位 ${accepted}min" else "充满关机：写入设备端一次性0x60 ${accepted}min")
        return accepted
    }

    fun cancelChargingFullHardwareShutdown() {
        if (_connectionState.value != BleConnectionState.READY || !deviceProfile().supportsHardwareTimedShutdown) return
        if (hasActiveLocalShutdownTimer()) return
        sendHardwareTimedShutdown(false, false, 0)
        scheduleTimedShutdownRefresh(250L)
        B9xRuntimeLog.append("充满关机：取消自动化拥有的0x60")
    }

    private fun restoreLocalShutdownTimer(): B9xLocalShutdownTimerState {
        return runCatching {
            if (!localTimerPrefs.getBoolean("active", false)) return B9xLocalShutdownTimerState()
            val endAt = localTimerPrefs.getLong("endAt", 0L)
            val duration = localTimerPrefs.getInt("durationSeconds", 0)
            val repeat = localTimerPrefs.getBoolean("repeat", false)
            // Rounds up to whole seconds. With 1,500 ms left this gives 2; a deadline already
            // passed gives 0.
            val remaining = ((endAt - System.currentTimeMillis() + 999L) / 1000L).coerceAtLeast(0L).toInt()
            B9xLocalShutdownTimerState(
                active = true,
                repeat = repeat,
                durationSeconds = duration,
                endAtEpochMs = endAt,
                remainingSeconds = remaining,
                waitingForConnection = localTimerPrefs.getBoolean("waitingForConnection", false),
                hardwareOwned = localTimerPrefs.getBoolean("hardwareOwned", false),
                hardwareArmed = localTimerPrefs.getBoolean("hardwareArmed", false)
            )
        }.getOrElse {
            // Unreadable stored values are dropped so the next launch starts with no timer instead
            // of failing again.
            runCatching { localTimerPrefs.edit().clear().apply() }
            B9xLocalShutdownTimerState()
        }
    }

    private fun persistLocalShutdownTimer(state: B9xLocalShutdownTimerState) {
        localTimerPrefs.edit()
            .putBoolean("active", state.active)
            .putBoolean("repeat", state.repeat)
            .putInt("durationSeconds", state.durationSeconds)
            .putLong("endAt", state.endAtEpochMs)
            .putBoolean("waitingForConnection", state.waitingForConnection)
            .putBoolean("hardwareOwned", state.hardwareOwned)
            .putBoolean("hardwareArmed", state.hardwareArmed)
            .apply()
    }

    private fun migrateLegacyShutdownTimerAfterHydration() {
        val current = _localShutdownTimerState.value
        if (!current.active || !deviceProfile().supportsHardwareTimedShutdown || current.hardwareOwned) return
        // Time left is rounded up to whole minutes because the device timer takes minutes. With 61
        // s left: 2 min, so the local deadline moves to 120 s from now.
        val remaining = ((current.endAtEpochMs - System.currentTimeMillis() + 999L) / 1000L).coerceAtLeast(1L).toInt()
        val minutes = ceil(remaining / 60.0).toInt().coerceIn(1, 65535)
        val seconds = minutes * 60
        val connected = _connectionState.value == BleConnectionState.READY
        val migrated = current.copy(
            waitingForConnection = !connected,
            hardwareOwned = true,
            hardwareArmed = connected,
            durationSeconds = seconds,
            endAtEpochMs = System.currentTimeMillis() + seconds * 1000L,
            remainingSeconds = seconds
        )
        // Persisted as hardware-owned so that after a restart this path returns early and the
        // timer is not migrated twice.
        _localShutdownTimerState.value = migrated
        persistLocalShutdownTimer(migrated)
        if (connected) {
            sendHardwareTimedShutdown(true, migrated.repeat, minutes)
            scheduleTimedShutdownRefresh(250L)
        } else {
            ensureConnectedForAutomation()
        }
        B9xRuntimeLog.append("覆盖迁移：旧本地定时已转换为设备端0x60，禁止模拟关机")
    }

    private fun cancelLocalShutdownTimer() {
        localTimerRunnable?.let(handler::removeCallbacks)
        localTimerRunnable = null
        localTimerShutdownRetry = 0
        _localShutdownTimerState.value = B9xLocalShutdownTimerState()
        localTimerPrefs.edit().clear().apply()
    }

    private fun scheduleLocalTimerTick(delayMs: Long = 1_000L) {
        // Removing the pending tick first keeps at most one tick queued.
        localTimerRunnable?.let(handler::removeCallbacks)
        val task = Runnable {
            // Cleared before running so a later cancel does not try to remove a task that has
            // already run.
            localTimerRunnable = null
            var state = _localShutdownTimerState.value
            if (!state.active) return@Runnable
            val endAt = state.endAtEpochMs
            var remainingSeconds = ((endAt - System.currentTimeMillis() + 999L) / 1000L).coerceAtLeast(0).toInt()
            if (state.hardwareOwned && !state.hardwareArmed && deviceProfile().supportsHardwareTimedShutdown) {
                if (_connectionState.value != BleConnectionState.READY) {
                    _localShutdownTimerState.value = state.copy(
                        waitingForConnection = true,
                        remainingSeconds = remainingSeconds
                    )
                    ensureConnectedForAutomation()
                    // While time remains, reconnection is retried every 3 s. After the deadline it
                    // is retried up to 20 times at 750 ms (about 15 s) before the timer is dropped
                    // with an error.
                    if (remainingSeconds > 0) {
                        scheduleLocalTimerTick(3_000L)
                    } else {
                        if (localTimerShutdownRetry < 20) {
                            localTimerShutdownRetry += 1
                            scheduleLocalTimerTick(750L)
                        } else {
                            _deviceState.value = _deviceState.value.copy(
                                lastError = "未能连接散热器，设备端定时未写入"
                            )
                            cancelLocalShutdownTimer()
                        }
                    }
                    return@Runnable
                }
                // Same rounding up as in migration. The countdown restarts from the whole-minute
                // value, so the local end can move up to 59 s later to match the device.
                val minutes = ceil(remainingSeconds.coerceAtLeast(1) / 60.0)
                    .toInt().coerceIn(1, 65535)
                remainingSeconds = minutes * 60
                sendHardwareTimedShutdown(true, state.repeat, minutes)
                scheduleTimedShutdownRefresh(250L)
                val armed = state.copy(
                    hardwareArmed = true,
                    waitingForConnection = false,
                    durationSeconds = remainingSeconds,
                    endAtEpochMs = System.currentTimeMillis() + remainingSeconds * 1000L,
                    remainingSeconds = remainingSeconds
                )
                _localShutdownTimerState.value = armed
                persistLocalShutdownTimer(armed)
                // The countdown copy below starts from this, so hardwareArmed stays true and the
                // write is not repeated on the next tick.
                state = armed
                B9xRuntimeLog.append("定时关机：连接恢复，设备端0x60已写入 ${minutes}min")
            }
            if (remainingSeconds > 0) {
                _localShutdownTimerState.value = state.copy(
                    remainingSeconds = remainingSeconds,
                    waitingForConnection = false
                )
                scheduleLocalTimerTick(1_000L)
            } else {
                performExactLocalShutdown()
            }
        }
        localTimerRunnable = task
        handler.postDelayed(task, delayMs.coerceAtLeast(0L))
    }

    private fun performExactLocalShutdown() {
        val state = _localShutdownTimerState.value
        if (!state.active) return
        // Without a device-side timer, the app sends the shutdown commands itself when the
        // deadline passes.
        if (!state.hardwareOwned || !deviceProfile().supportsHardwareTimedShutdown) {
            if (activeBackendIsRedMagic() &&
                _connectionState.value == BleConnectionState.READY && redMagicClient.isReady
            ) {
                rememberRedMagicHardwareState("定时关机前")
                stopRedMagic5ProSmartLoop()
                // The light is switched off only when characteristic "1013" exists; power off on
                // "1011" is always queued.
                if (redMagicClient.has("1013")) {
                    redMagicClient.enqueueWrite("1013", RedMagicProtocol.lightOff())
                }
                redMagicClient.enqueueWrite("1011", RedMagicProtocol.powerOff())
                cancelLocalShutdownTimer()
                // The refresh is delayed so the queued writes go out first, and it is skipped if
                // the link dropped meanwhile.
                handler.postDelayed({ if (redMagicClient.isReady) redMagicClient.requestCoreState() }, 450L)
                return
            }
            if (_connectionState.value == BleConnectionState.READY) {
                send(B9xCommand.SetColdEnabled(false))
                send(B9xCommand.SetWindEnabled(false))
                send(B9xCommand.LightOff)
                cancelLocalShutdownTimer()
                scheduleRealtimeRefresh(450)
            } else if (localTimerShutdownRetry < 20) {
                localTimerShutdownRetry += 1
                _localShutdownTimerState.value = state.copy(waitingForConnection = true, remainingSeconds = 0)
                ensureConnectedForAutomation()
                scheduleLocalTimerTick(750L)
            } else {
                _deviceState.value = _deviceState.value.copy(
                    lastError = "定时已到，但未能连接散热器执行本地关机"
                )
                cancelLocalShutdownTimer()
            }
            return
        }
        // The device shuts itself off, so the app only updates its own countdown here.
        B9xRuntimeLog.append("定时关机：0x60到点，APP不发送模拟关机/不取消设备定时")
        // A repeating timer restarts a full period from now. The device keeps its own repeat, so
        // nothing is rewritten.
        if (state.repeat && state.durationSeconds > 0) {
            val nextState = state.copy(
                endAtEpochMs = System.currentTimeMillis() + state.durationSeconds * 1000L,
                remainingSeconds = state.durationSeconds,
                waitingForConnection = false,
                hardwareArmed = true
            )
            _localShutdownTimerState.value = nextState
            persistLocalShutdownTimer(nextState)
            scheduleLocalTimerTick(1_000L)
        } else {
            cancelLocalShutdownTimer()
        }
        if (_connectionState.value == BleConnectionState.READY) {
            scheduleTimedShutdownRefresh(250L)
            scheduleRealtimeRefresh(600L)
        }
    }

    fun requestSceneHardwareTarget(modeRaw: Int, preset: Int): Boolean {
        // Returns false whenever nothing could be requested.
        if (_connectionState.value != BleConnectionState.READY || !_deviceState.value.ready) return false
        val runMode = B9xRunMode.fromRaw(modeRaw)
        val profile = deviceProfile()
        val payloadReady = if (settings.value.demoModeEnabled) true
        else if (activeBackendIsRedMagic()) redMagicClient.isReady
        else if (isBr52Device()) legacy52Client.isReady
        else if (activeBackendIsBr62()) br62Client.isReady
        else gattClient.canWriteControl()
        if (!payloadReady) return false
        if (isBr52Device() && br52ThermalPauseReason() != null) return false
        if (runMode !in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.CUSTOM, B9xRunMode.OVERCLOCK)) return false
        if (runMode == B9xRunMode.CUSTOM && !profile.supportsCustomCurve) return false
        // OVERCLOCK is not a mode write; it only turns on the automation freeze.
        if (runMode == B9xRunMode.OVERCLOCK) return setAutomationFreezeEnabled(true)
        if (activeBackendIsRedMagic()) {
            if (redMagicState.powered != true) return false
            if (runMode == B9xRunMode.SMART && !RedMagicProtocol.supportsSmartChannel(selectedRedMagicChannel())) return false
            if (runMode == B9xRunMode.MANUAL && preset !in 0..9) return false
            val target = when (runMode) {
                B9xRunMode.SMART -> 1
                else -> 2
            }
            // The 8 Pro takes manual presets 0..9 as software levels 1..10.
            if (runMode == B9xRunMode.MANUAL && isRedMagic8ProDevice()) {
                return applyRedMagicSoftwareLevel(preset + 1)
            }
            return requestRedMagicMode(target, if (runMode == B9xRunMode.MANUAL) preset else 0, anchorPower = false)
        }
        if (isBr52Device()) {
            if (br52ThermalPauseReason() != null) return false
            return when (runMode) {
                // BR52 smart preset 0 maps to mode 2 and preset 1 to mode 3. Manual presets 0..4
                // map to mode 4 with levels 1..5. Any other preset gives false.
                B9xRunMode.SMART -> preset.takeIf { it in 0..1 }?.let { requestBr52Mode(if (it == 1) 3 else 2) } == true
                B9xRunMode.MANUAL -> preset.takeIf { it in 0..4 }?.let { requestBr52Mode(4, it + 1) } == true
                else -> false
            }
        }
        if (activeBackendIsBr62()) {
            // && binds tighter than ||, so each preset range is checked only for its own mode.
            if (runMode == B9xRunMode.SMART && preset !in 0..1 || runMode == B9xRunMode.MANUAL && preset !in 0..4) return false
            // In demo mode BR62 falls through to the generic setters below.
            if (!settings.value.demoModeEnabled) {
                // Work mode: 3 for manual, 2 for the second smart preset, 1 otherwise.
                val workMode = when {
                    runMode == B9xRunMode.MANUAL -> 3
                    preset == 1 -> 2
                    else -> 1
                }
                return requestBr62Mode(workMode, if (runMode == B9xRunMode.MANUAL) preset else 0)
            }
        } else if (!settings.value.demoModeEnabled && !gattClient.canWriteControl()) {
            return false
        }
        when (runMode) {
            B9xRunMode.SMART -> setSmartPreset(preset, false)
            B9xRunMode.MANUAL -> setManualPreset(preset, false)
            B9xRunMode.CUSTOM -> setRunMode(modeRaw, false)
            else -> return false
        }
        // A request counts as accepted when it is pending, deferred or queued, or when the state
        // already shows the mode with no error (&& binds before ||).
        val confirmed = _deviceState.value
        return confirmed.pendingRunMode == runMode || pendingFastModeUpdate?.target == runMode ||
            queuedModeAction != null || confirmed.lastError == null && confirmed.runMode == runMode
    }
}
