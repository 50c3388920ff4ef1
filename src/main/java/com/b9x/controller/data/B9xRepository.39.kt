package com.b9x.controller.data

import android.os.Handler
import android.os.SystemClock
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.b9x.protocol.B9xCommand
import com.b9x.controller.blacksharklegacy.Br52StateParser
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.br62.Br62BleManager
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicBleManager
import com.b9x.controller.redmagic.RedMagicProtocol
import com.b9x.controller.redmagic.RedMagicState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Flydigi runtime settings, snapshots and GATT writes. */
class B9xRepository {

    companion object {
        const val FREEZE_INTENT_REASSERT_GRACE_MS: Long = 900L
        const val FREEZE_INTENT_REASSERT_DELAY_MS: Long = 420L
        const val FREEZE_INTENT_REASSERT_FIRST_DELAY_MS: Long = 140L
        const val B8X_FREEZE_AUTOMATION_LOCKED_MESSAGE: String = "B8X 安全限制：自动化禁止进入超频体验"
    }

    private lateinit var settings: StateFlow<B9xUserSettings>

    private lateinit var handler: Handler
    private lateinit var _connectionState: MutableStateFlow<BleConnectionState>
    private lateinit var _deviceState: MutableStateFlow<B9xDeviceState>
    private lateinit var _freezeDesired: MutableStateFlow<Boolean?>
    private lateinit var _legacy52State: MutableStateFlow<Br52StateParser.State>
    private lateinit var br62Client: Br62BleManager
    private lateinit var redMagicClient: RedMagicBleManager

    private var protectionTransitionSentAtElapsedMs = 0L
    private var modeTransitionSentAtElapsedMs = 0L
    private var freezeTransitionSentAtElapsedMs = 0L
    private var freezeWriteAttemptGeneration = 0L
    private var freezeWriteAckAtElapsedMs = 0L
    private var freezeWriteAckTarget: Boolean? = null
    private var protectionWriteAttemptGeneration = 0L
    private var protectionWriteAckAtElapsedMs = 0L
    private var protectionWriteAckTarget: Boolean? = null
    private var protectionWriteAckTransactionGeneration = 0L
    private var modeWriteAttemptGeneration = 0L
    private var modeWriteAckAtElapsedMs = 0L
    private var modeWriteAckTarget: B9xRunMode? = null
    private var modeWriteAckIntentGeneration = 0L
    private var userModeIntentGeneration = 0L
    private var protectionTransactionGeneration = 0L
    private lateinit var redMagicState: RedMagicState
    private var lastFreezeReassertAt = 0L
    private var freezeReassertRunnable: Runnable? = null
    private var pendingFastModeUpdate: FastModeUpdate? = null
    private var protectionVerifyRunnable: Runnable? = null
    private var modeVerifyRunnable: Runnable? = null
    private var freezeVerifyRunnable: Runnable? = null
    private var freezeRetry = 0
    private var freezeAutomationOverride = false

    fun setAutomationFreezeEnabled(enabled: Boolean): Boolean {
        if (isBr52Device()) {
            val st = _legacy52State.value
            // Returns false when modeWire is 0. Otherwise enabled maps to mode 1 and disabled to
            // 2.
            if (st.modeWire == 0) return false
            return requestBr52Mode(if (enabled) 1 else 2)
        }
        val profile = deviceProfile()
        if (activeBackendIsRedMagic()) {
            if (
                _connectionState.value != BleConnectionState.READY ||
                (!settings.value.demoModeEnabled && !redMagicClient.isReady) ||
                !RedMagicProtocol.supportsOverclockChannel(selectedRedMagicChannel()) ||
                (!settings.value.demoModeEnabled && !redMagicClient.has("1017"))
            ) return false
            if (enabled) {
                // This model is driven through a software level rather than a mode request. Other
                // models need power on before enabling.
                if (isRedMagic8ProDevice()) return applyRedMagicSoftwareLevel(11)
                if (redMagicState.powered != true) return false
                return requestRedMagicMode(3, userInitiated = false)
            }
            stopRedMagic5ProSmartLoop()
            // Demo mode only updates local state and sends no write.
            if (settings.value.demoModeEnabled) {
                _freezeDesired.value = false
                _deviceState.value = _deviceState.value.copy(
                    runMode = B9xRunMode.SMART,
                    proProfile = null,
                    preferredStrategy = null,
                    freezeMode = false,
                    freezeRequested = null,
                    errorMessage = null,
                )
                return true
            }
            _deviceState.value = _deviceState.value.copy(
                freezeRequested = false,
                errorMessage = null,
            )
            return redMagicClient.enqueueWrite("1017", RedMagicProtocol.overclock(false))
        }
        if (activeBackendIsBr62()) {
            if (_connectionState.value != BleConnectionState.READY) return false
            // BR62 work mode is 0 when enabled and 1 when disabled.
            val workMode = if (enabled) 0 else 1
            if (settings.value.demoModeEnabled) {
                _freezeDesired.value = enabled
                _deviceState.value = _deviceState.value.copy(
                    runMode = if (enabled) B9xRunMode.OVERCLOCK else B9xRunMode.SMART,
                    proProfile = null,
                    preferredStrategy = null,
                    targetLedBrightness = if (enabled) 5900 else 5300,
                    freezeMode = enabled,
                    freezeRequested = null,
                    errorMessage = null,
                )
                return true
            }
            _deviceState.value = _deviceState.value.copy(
                freezeRequested = enabled,
                errorMessage = null,
            )
            return requestBr62Mode(workMode, 0)
        }
        if (!profile.supportsFreeze) return false
        // Automation may never turn freeze on for B8X. The refusal is surfaced through
        // errorMessage.
        if (profile.model == FlydigiCoolerModel.B8X && enabled) {
            _deviceState.value = _deviceState.value.copy(
                errorMessage = B8X_FREEZE_AUTOMATION_LOCKED_MESSAGE,
            )
            return false
        }
        if (_connectionState.value != BleConnectionState.READY) return false
        val st = _deviceState.value
        // Enabling is refused while a freeze-OFF verify is pending, or a mode or cold-protection
        // transaction is unfinished, so transactions do not overlap.
        if (enabled && freezeVerifyRunnable != null && st.freezeRequested == false) return false
        if (enabled && (modeVerifyRunnable != null || st.pendingRunMode != null || protectionVerifyRunnable != null || st.coldProtectionRequested != null)) return false
        // Already in the wanted state with nothing pending: report success without writing.
        if (st.freezeMode == enabled && st.freezeRequested == null) return true
        cancelFastModeUpdate("自动化切换Freeze=${if (enabled) "ON" else "OFF"}")
        // Pending reassert and verify callbacks are cancelled before the new transition, so they
        // cannot act on the old target.
        freezeReassertRunnable?.let { handler.removeCallbacks(it) }
        freezeVerifyRunnable?.let { handler.removeCallbacks(it) }
        freezeRetry = 0
        _deviceState.value = st.copy(freezeRequested = enabled, errorMessage = null)
        performFreezeTransition(enabled)
        return true
    }

    /**
     * While the override is active, freeze reasserts and verifies are cancelled and the pending
     * request is cleared. Releasing it schedules a reassert after the shorter first delay, 140 ms.
     */
    fun setFreezeAutomationOverride(active: Boolean) {
        if (freezeAutomationOverride == active) return
        freezeAutomationOverride = active
        if (active) {
            freezeReassertRunnable?.let { handler.removeCallbacks(it) }
            freezeReassertRunnable = null
            freezeVerifyRunnable?.let { handler.removeCallbacks(it) }
            freezeVerifyRunnable = null
            freezeRetry = 0
            _deviceState.value = _deviceState.value.copy(freezeRequested = null)
            return
        }
        maybeReassertFreezeIntent(FREEZE_INTENT_REASSERT_FIRST_DELAY_MS)
    }

    fun freezeFirmwareActive(): Boolean = _deviceState.value.freezeMode

    fun isB8xDevice(): Boolean = deviceProfile().model == FlydigiCoolerModel.B8X

    /**
     * A pending ON shows checked at once. A pending OFF keeps showing the firmware state until the
     * firmware confirms. With nothing pending, the user's wish or the firmware state counts.
     */
    fun freezeControlChecked(): Boolean {
        val state = _deviceState.value
        return when {
            state.freezeRequested == true -> true
            state.freezeRequested == false -> state.freezeMode
            else -> _freezeDesired.value == true || state.freezeMode
        }
    }

    /**
     * Re-sends freeze ON only while the user wants freeze, the link is READY, firmware is not
     * frozen and no ON request is pending. B8X and an active automation override never reassert.
     */
    private fun maybeReassertFreezeIntent(delayMs: Long = FREEZE_INTENT_REASSERT_DELAY_MS) {
        val profile = deviceProfile()
        if (!profile.supportsFreeze || profile.model == FlydigiCoolerModel.B8X || freezeAutomationOverride) return
        if (_freezeDesired.value != true || _connectionState.value != BleConnectionState.READY) return
        if (_deviceState.value.freezeMode || _deviceState.value.freezeRequested == true) return
        // The grace window uses wall-clock time, matching lastFreezeReassertAt. With the 900 ms
        // default, a reassert at t=0 blocks another until t=900.
        if (System.currentTimeMillis() - lastFreezeReassertAt < FREEZE_INTENT_REASSERT_GRACE_MS) return
        freezeReassertRunnable?.let { handler.removeCallbacks(it) }
        // Conditions are checked again when the runnable fires, since intent, link or firmware
        // state may change during the delay.
        val runnable = Runnable {
            freezeReassertRunnable = null
            if (_freezeDesired.value != true || _connectionState.value != BleConnectionState.READY || _deviceState.value.freezeMode) return@Runnable
            lastFreezeReassertAt = System.currentTimeMillis()
            _deviceState.value = _deviceState.value.copy(freezeRequested = true, errorMessage = null)
            freezeRetry = 0
            performFreezeTransition(true)
        }
        handler.postDelayed(runnable, delayMs)
        freezeReassertRunnable = runnable
    }

    /**
     * Each attempt takes a new generation, so an ack from an earlier write (or one superseded by
     * clearFreezeWriteAck) is dropped. The ack fields are zeroed up front so a stale success
     * cannot pass as this attempt's.
     */
    private fun sendFreezeAttempt(enabled: Boolean) {
        val attempt = ++freezeWriteAttemptGeneration
        freezeWriteAckAtElapsedMs = 0L
        freezeWriteAckTarget = null
        freezeTransitionSentAtElapsedMs = 0L
        send(B9xCommand.SetFreezeMode(enabled)) { accepted ->
            if (attempt != freezeWriteAttemptGeneration) return@send
            // A callback for a target the user no longer wants is ignored even when its generation
            // is current.
            if (_deviceState.value.freezeRequested != enabled) return@send
            if (!accepted) {
                B9xRuntimeLog.append("Freeze事务：GATT写入失败 target=${if (enabled) "ON" else "OFF"} attempt=$attempt")
                return@send
            }
            freezeWriteAckAtElapsedMs = SystemClock.elapsedRealtime()
            freezeWriteAckTarget = enabled
            freezeTransitionSentAtElapsedMs = freezeWriteAckAtElapsedMs
            B9xRuntimeLog.append("Freeze事务：GATT写入成功 target=${if (enabled) "ON" else "OFF"} attempt=$attempt")
            // After an accepted write, state is polled three times, about 120, 320 and 680 ms
            // later, to catch the firmware's freeze change without a long wait.
            listOf(
                120L,
                320L,
                680L,
            ).forEach { delayMs -> handler.postDelayed({ requestRealtimeState() }, delayMs) }
        }
    }

    /**
     * Bumping the generation makes any freeze write still in flight report to nobody.
     */
    private fun clearFreezeWriteAck() {
        freezeWriteAttemptGeneration++
        freezeWriteAckAtElapsedMs = 0L
        freezeWriteAckTarget = null
        freezeTransitionSentAtElapsedMs = 0L
    }

    private fun clearModeWriteAck() {
        modeWriteAttemptGeneration++
        modeWriteAckAtElapsedMs = 0L
        modeWriteAckTarget = null
        modeWriteAckIntentGeneration = 0L
        modeTransitionSentAtElapsedMs = 0L
    }

    private fun clearProtectionWriteAck() {
        protectionWriteAttemptGeneration++
        protectionWriteAckAtElapsedMs = 0L
        protectionWriteAckTarget = null
        protectionWriteAckTransactionGeneration = 0L
        protectionTransitionSentAtElapsedMs = 0L
    }

    /**
     * The poll runs only if no newer protection transaction has started and the link is still
     * READY. Negative delays are clamped to 0.
     */
    private fun scheduleProtectionRealtimePoll(transactionGeneration: Long, delayMs: Long) {
        handler.postDelayed({
            if (transactionGeneration != protectionTransactionGeneration ||
                _connectionState.value != BleConnectionState.READY
            ) return@postDelayed
            requestRealtimeState()
        }, delayMs.coerceAtLeast(0L))
    }

    private fun scheduleUserModeRealtimePoll(intentGeneration: Long, delayMs: Long) {
        handler.postDelayed({
            if (intentGeneration != userModeIntentGeneration ||
                _connectionState.value != BleConnectionState.READY
            ) return@postDelayed
            requestRealtimeState()
        }, delayMs.coerceAtLeast(0L))
    }

    /**
     * Both the pending fast update and the user-mode intent must still be the ones that scheduled
     * this poll.
     */
    private fun scheduleFastModeRealtimePoll(fastGeneration: Long, ownerGeneration: Long, delayMs: Long) {
        handler.postDelayed({
            if (pendingFastModeUpdate?.generation != fastGeneration || ownerGeneration != userModeIntentGeneration) return@postDelayed
            if (_connectionState.value != BleConnectionState.READY) return@postDelayed
            requestRealtimeState()
        }, delayMs.coerceAtLeast(0L))
    }
}
