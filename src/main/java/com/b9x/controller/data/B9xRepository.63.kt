package com.b9x.controller.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.b9x.protocol.B9xCommand
import com.b9x.controller.blacksharklegacy.Br52Protocol
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.br62.Br62Protocol
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicFlashResultNotification
import com.b9x.controller.redmagic.RedMagicOtaGate
import com.b9x.controller.redmagic.RedMagicPostFlashReconnect
import com.b9x.controller.redmagic.RedMagicPostFlashVerification
import com.b9x.controller.service.B9xConnectionOverlayController
import com.b9x.controller.ui.B9xConnectionPopupUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class B9xRepository(
    private val appContext: Context
) {
    private val handler = Handler(Looper.getMainLooper())
    private val userSettingsStore = B9xUserSettingsStore(appContext)
    private val _settings = MutableStateFlow(userSettingsStore.get())
    val settings: StateFlow<B9xUserSettings> = _settings
    private var userRequestedDisconnect = false

    private val connectionOverlay = B9xConnectionOverlayController(appContext) { disconnect() }
    private var reconnectRunnable: Runnable? = null
    private var reconnectAttempt = 0
    private var timerRefreshRunnable: Runnable? = null
    private var realtimeRefreshRunnable: Runnable? = null
    private var freezeVerifyRunnable: Runnable? = null
    private var freezeReassertRunnable: Runnable? = null
    private var modeVerifyRunnable: Runnable? = null
    private var fastModeDispatchRunnable: Runnable? = null
    private var fastModeVerifyRunnable: Runnable? = null
    private var pendingFastModeUpdate: FastModeUpdate? = null
    private var fastModeGeneration = 0L
    private var freezeTransitionSentAtElapsedMs = 0L
    private var modeTransitionSentAtElapsedMs = 0L
    private var lightVerifyRunnable: Runnable? = null
    private var protectionVerifyRunnable: Runnable? = null
    private var protectionTransactionGeneration = 0L
    private var redMagicPostFlashRunnable: Runnable? = null
    private var protectionModeSafetyOwned = false
    private var externalPopupActive = false
    private var queuedModeAction: (() -> Unit)? = null
    private var queuedModeLabel: String? = null
    private var afterFreezeAction: (() -> Unit)? = null
    private var afterFreezeLabel: String? = null
    private var afterFreezeUserOwned = false
    private var ledConfigDispatchRunnable: Runnable? = null
    private var pendingLedConfigCommand: B9xCommand.SetLedConfig? = null
    private var independentLightRunnable: Runnable? = null
    private var independentLightGeneration = 0L
    private var lastIndependentLightSignature: String? = null

    private lateinit var redMagicPostFlash: RedMagicPostFlashReconnect

    private lateinit var redMagicFlashVerification: RedMagicPostFlashVerification

    private val _redMagicFlashNotice = MutableStateFlow<RedMagicPostFlashVerification.Notice?>(null)
    val redMagicFlashNotice: StateFlow<RedMagicPostFlashVerification.Notice?> = _redMagicFlashNotice

    private fun scheduleRealtimeRefresh(delayMs: Long = 320L) {
        realtimeRefreshRunnable?.let(handler::removeCallbacks)
        // Debounced: each call replaces the pending refresh, so a burst of calls ends in one
        // request 320 ms after the last.
        val runnable = Runnable { realtimeRefreshRunnable = null; requestRealtimeState() }
        handler.postDelayed(runnable, delayMs)
        realtimeRefreshRunnable = runnable
    }

    private fun scheduleTimedShutdownRefresh(delayMs: Long) {
        // Devices without hardware timed shutdown never query the timer. Otherwise one of three
        // backends is chosen, Br52 first, then Br62, then the generic command.
        if (!deviceProfile().supportsHardwareTimedShutdown) return
        if (isBr52Device()) {
            timerRefreshRunnable?.let(handler::removeCallbacks)
            val runnable = Runnable { if (isBr52Device()) br52Send(Br52Protocol.queryTimer(), true) }
            handler.postDelayed(runnable, delayMs)
            timerRefreshRunnable = runnable
            return
        }
        if (activeBackendIsBr62()) {
            timerRefreshRunnable?.let(handler::removeCallbacks)
            val runnable = Runnable {
                timerRefreshRunnable = null
                // The query is dropped if the Br62 client is not ready when the delay expires.
                if (br62Client.isReady()) br62Client.enqueueVerifiedWrite(Br62Protocol.queryShutdown())
            }
            handler.postDelayed(runnable, delayMs)
            timerRefreshRunnable = runnable
            return
        }
        timerRefreshRunnable?.let(handler::removeCallbacks)
        val runnable = Runnable {
            timerRefreshRunnable = null
            send(B9xCommand.ReadTimedShutdown)
        }
        handler.postDelayed(runnable, delayMs)
        timerRefreshRunnable = runnable
    }

    /**
     * Drops every pending delayed callback and all queued mode, freeze and LED work, so nothing
     * scheduled for the previous connection runs against the next one.
     */
    private fun cancelDeferredRefreshes() {
        listOfNotNull(
            realtimeRefreshRunnable,
            timerRefreshRunnable,
            freezeVerifyRunnable,
            freezeReassertRunnable,
            modeVerifyRunnable,
            fastModeDispatchRunnable,
            fastModeVerifyRunnable,
            lightVerifyRunnable,
            protectionVerifyRunnable,
            ledConfigDispatchRunnable,
            independentLightRunnable
        ).forEach(handler::removeCallbacks)
        realtimeRefreshRunnable = null
        timerRefreshRunnable = null
        freezeVerifyRunnable = null
        freezeReassertRunnable = null
        modeVerifyRunnable = null
        fastModeDispatchRunnable = null
        fastModeVerifyRunnable = null
        pendingFastModeUpdate = null
        // Generations are incremented rather than reset, so a value captured before this call
        // never equals the current one.
        fastModeGeneration += 1
        freezeTransitionSentAtElapsedMs = 0L
        modeTransitionSentAtElapsedMs = 0L
        clearFreezeWriteAck()
        clearModeWriteAck()
        protectionTransactionGeneration += 1
        clearProtectionWriteAck()
        lightVerifyRunnable = null
        protectionVerifyRunnable = null
        protectionModeSafetyOwned = false
        independentLightRunnable = null
        independentLightGeneration += 1
        lastIndependentLightSignature = null
        queuedModeAction = null
        queuedModeLabel = null
        afterFreezeAction = null
        afterFreezeLabel = null
        afterFreezeUserOwned = false
        ledConfigDispatchRunnable = null
        pendingLedConfigCommand = null
    }

    private fun scheduleReconnectIfNeeded() {
        if (br52BondReconnectBlocked() || redMagicPostFlash.active) return
        if (RedMagicOtaGate.isReserved()) return
        if (userRequestedDisconnect || settings.value.userDisconnectLock) return // 明确断开后不自动恢复
        // The reconnectRunnable check stops a second disconnect event from queueing a parallel
        // reconnect while one is already waiting.
        if (!settings.value.autoReconnect || settings.value.lastDeviceAddress == null || reconnectRunnable != null) return
        // Reconnect back-off by attempt count: the first wait is 1500 ms, the second 3000 ms, and
        // the sixth and every later one 20000 ms. The count is never reset here, so the delay only
        // grows within this instance.
        val delays = longArrayOf(1500, 3000, 5000, 8000, 12000, 20000)
        val delay = delays[reconnectAttempt.coerceAtMost(delays.size - 1)]
        reconnectAttempt += 1
        _connectionState.value = BleConnectionState.RECONNECT_WAIT
        // Whole seconds only, so a 1500 ms wait is shown as 1.
        _deviceState.value = _deviceState.value.copy(errorMessage = "连接中断，${delay / 1000} 秒后自动重连")
        reconnectRunnable = Runnable {
            reconnectRunnable = null
            // Settings may change during the wait, so the bond block and the disconnect lock are
            // checked again when the runnable fires.
            if (br52BondReconnectBlocked()) return@Runnable
            if (!settings.value.userDisconnectLock) connectSavedDevice()
        }
        handler.postDelayed(reconnectRunnable!!, delay)
    }

    // Falls back to the standard BLE DIS read when the FFE4 start window did not report a firmware version.
    private fun handlePacketFirmwareFallback() {
        // Runs only for a ready, non-demo B9X that has no firmware version yet, so a version
        // already read is never replaced.
        if (settings.value.demoModeEnabled ||
            _connectionState.value != BleConnectionState.READY ||
            deviceProfile().model != FlydigiCoolerModel.B9X ||
            !_deviceState.value.firmwareVersion.isNullOrBlank()
        ) return
        B9xRuntimeLog.append("B9X固件版本：FFE4启动窗未识别，尝试标准BLE DIS回退")
        gattClient.requestFirmwareRevisionFallback()
    }

    /**
     * Stops both the reconnect polling and the revision verification.
     */
    fun cancelRedMagicPostFlashReconnect() {
        redMagicPostFlashRunnable?.let(handler::removeCallbacks)
        redMagicPostFlashRunnable = null
        redMagicPostFlash.cancel()
        redMagicFlashVerification.cancel()
    }

    private fun publishRedMagicFlashNotice(notice: RedMagicPostFlashVerification.Notice) {
        _redMagicFlashNotice.value = notice
        RedMagicFlashResultNotification.show(appContext, notice)
    }

    fun prepareRedMagicFirmwareFlash(
        address: String,
        expectedRevision: String? = null
    ): Boolean {
        // Only a ready, non-demo device at the same address on the redmagic_8_pro base channel,
        // with the OTA gate reserved, is accepted.
        if (RedMagicOtaGate.isReserved() &&
            !settings.value.demoModeEnabled &&
            _deviceState.value.ready &&
            _deviceState.value.address.equals(address, true) &&
            CoolerDeviceCatalog.baseChannel(_deviceState.value.deviceChannel) ==
            "redmagic_8_pro"
        ) {
            // The device is disconnected before the post-flash state is armed. Any other case
            // returns false and changes nothing.
            disconnect()
            redMagicPostFlash.prepare(address, settings.value.activeDeviceId)
            dismissRedMagicFlashNotice()
            redMagicFlashVerification.prepare(address, expectedRevision)
            return true
        }
        return false
    }

    fun onRedMagicFirmwareFlashFinished(address: String, result: String) {
        if (!redMagicPostFlash.matches(
                settings.value.lastDeviceAddress,
                settings.value.activeDeviceId,
                settings.value.deviceChannel
            ) || !redMagicPostFlash.completed(address, result, SystemClock.elapsedRealtime())
        ) {
            // A finish report that does not match the prepared device or result ends all
            // post-flash tracking.
            cancelRedMagicPostFlashReconnect()
            return
        }
        redMagicFlashVerification.transferred(address, true)
        clearPopupPresenceConfirmation()
        cancelReconnect()
        userRequestedDisconnect = false
        setUserDisconnectLock(false, "刷写结束，静默尝试连接原设备")
        _connectionPopupState.value = B9xConnectionPopupUiState()
        // The overlay is hidden on the main looper, after the popup state has been reset.
        handler.post {
            connectionOverlay.hide()
            externalPopupActive = false
        }

        // Polls once per second until the flashed device is back and its revision is verified.
        fun poll() {
            // Cleared first so a cancel from inside this poll does not try to remove the runnable
            // that is already running.
            redMagicPostFlashRunnable = null
            if (!redMagicPostFlash.active) return
            val now = SystemClock.elapsedRealtime()
            val rebindLost = !redMagicPostFlash.matches(
                settings.value.lastDeviceAddress,
                settings.value.activeDeviceId,
                settings.value.deviceChannel
            )
            // A changed saved device or an explicit user disconnect always ends post-flash
            // recovery before any reconnect is tried.
            if (rebindLost || settings.value.userDisconnectLock || userRequestedDisconnect) {
                cancelRedMagicPostFlashReconnect()
                return
            }
            if (redMagicPostFlash.expired(now)) {
                val notice = redMagicFlashVerification.manual("未能在限定时间内自动重连。")
                notice?.let(::publishRedMagicFlashNotice)
                cancelRedMagicPostFlashReconnect()
                return
            }
            if (_deviceState.value.ready && _deviceState.value.address.equals(address, true)) {
                if (redMagicFlashVerification.requestFreshRead(address, now)) {
                    // 2A28 is the standard BLE Firmware Revision String characteristic, read to
                    // compare the flashed revision.
                    redMagicClient.read("2A28")
                }
                redMagicFlashVerification.timeout(now)?.let(::publishRedMagicFlashNotice)
                if (!redMagicFlashVerification.active) {
                    cancelRedMagicPostFlashReconnect()
                    return
                }
            } else if (!RedMagicOtaGate.isReserved() && !connectionAttemptActive()) {
                if (redMagicPostFlash.exhausted(now)) {
                    val notice = redMagicFlashVerification.manual("静默重连未完成。")
                    notice?.let(::publishRedMagicFlashNotice)
                    cancelRedMagicPostFlashReconnect()
                    return
                }
                if (redMagicPostFlash.takeAttempt(now)) {
                    B9xRuntimeLog.append("红魔刷写后静默重连：第${redMagicPostFlash.attempts}次")
                    connectSavedDevice()
                }
            }
            val runnable = Runnable { poll() }
            handler.postDelayed(runnable, 1_000L)
            redMagicPostFlashRunnable = runnable
        }

        // The first poll waits 3 s after the flash ends; each later poll is queued 1 s after the
        // previous one finishes.
        val runnable = Runnable { poll() }
        handler.postDelayed(runnable, 3_000L)
        redMagicPostFlashRunnable = runnable
    }

    private fun cancelReconnect() {
        reconnectRunnable?.let(handler::removeCallbacks)
        reconnectRunnable = null
    }

}
