package com.b9x.controller.data

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import com.b9x.controller.automation.B9xSoftwareThermalMode
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicBleManager
import com.b9x.controller.redmagic.RedMagicControlStore
import com.b9x.controller.redmagic.RedMagicModeSwitch
import com.b9x.controller.redmagic.RedMagicPowerPolicy
import com.b9x.controller.redmagic.RedMagicProtocol
import com.b9x.controller.redmagic.RedMagicState
import com.b9x.controller.redmagic.RedMagicSupplyLimit
import com.b9x.controller.service.B9xConnectionService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// RedMagic power switching, software refresh and retry handling.
class B9xRepository(private val context: Context) {
    private val handler: Handler

    private val settings: StateFlow<B9xUserSettings>

    private val _connectionState: MutableStateFlow<BleConnectionState>
    private val _deviceState: MutableStateFlow<B9xDeviceState>
    private val _freezeDesired: MutableStateFlow<Boolean>

    private val redMagicClient: RedMagicBleManager
    private val redMagicPowerPolicy: RedMagicPowerPolicy
    private val redMagicControls: RedMagicControlStore
    private var redMagicExplicitPowerOffUntilMs = 0L
    private var redMagicSwitchGeneration = 0L
    private var redMagicSwitchKey: Pair<Int, Int>? = null
    private var redMagicSwitchStartedElapsedMs = 0L
    private var redMagicSoftwareRefreshToken = 0L
    private var redMagicSoftwareRefresh: RedMagicSoftwareRefresh? = null
    private var redMagicAutomaticRetry: RedMagicAutomaticRetry? = null
    private var redMagicPowerCommandGeneration = 0L
    private var redMagicModePowerAnchorGeneration = 0L
    private var redMagicModeTransitionUntilMs = 0L
    private var redMagicPowerTransportTransaction = 0L
    private var userModeIntentGeneration = 0L
    private var redMagicManualConfirmedElapsedMs = 0L
    private var redMagicPendingOnRearm = false
    private var redMagicPendingOffRearm = false
    private var redMagicAuthoritativeOffLatched = false
    private var redMagicPowerProbeUntilMs = 0L
    private var redMagicPhysicalPowerProbeGeneration = 0L
    private var redMagicSoftwareOffRetryGeneration = 0L
    private var redMagicSoftwareOnRearmUntilMs = 0L

    private var redMagicState: RedMagicState
    private var redMagicSupplyLimit: Int? = null

    /**
     * Returns false without changing anything when the backend is not RedMagic, the link is not
     * READY, or the client is not ready. It also returns false when the power write cannot be
     * queued. In demo mode only local state changes and nothing is written.
     */
    fun setRedMagicPower(enabled: Boolean): Boolean {
        if (!activeBackendIsRedMagic()) return false
        if (_connectionState.value != com.b9x.controller.ble.BleConnectionState.READY) return false
        if (settings.value.demoModeEnabled) {
            val address = _deviceState.value.address ?: demoAddress()
            val preset = redMagicControls.rememberedHardwareManualPreset(
                address,
                settings.value.rememberedManualPreset
            ).coerceIn(0, 9)
            val requestedMode = B9xRunMode.fromRaw(
                redMagicControls.rememberedHardwareMode(address)
            ).let {
                // A remembered overclock falls back to MANUAL when the selected channel has no
                // overclock support. Any mode other than SMART, MANUAL or OVERCLOCK also becomes
                // MANUAL.
                when {
                    it == B9xRunMode.OVERCLOCK &&
                        !RedMagicProtocol.supportsOverclockChannel(selectedRedMagicChannel()) ->
                        B9xRunMode.MANUAL
                    it in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.OVERCLOCK) -> it
                    else -> B9xRunMode.MANUAL
                }
            }
            val mode = if (enabled) requestedMode else B9xRunMode.NONE
            redMagicState = redMagicState.copy(
                powered = enabled,
                smart = enabled && mode == B9xRunMode.SMART,
                overclock = enabled && mode == B9xRunMode.OVERCLOCK,
                manualIndex = if (enabled && mode == B9xRunMode.MANUAL) preset else redMagicState.manualIndex,
                rpm = if (enabled) redMagicState.rpm else 0,
                powerW = if (enabled) redMagicState.powerW else 0
            )
            _freezeDesired.value = enabled && mode == B9xRunMode.OVERCLOCK
            _deviceState.value = _deviceState.value.copy(
                redMagicPowered = enabled,
                runMode = mode,
                smartStartTemperature = null,
                modeSwitchPending = null,
                manualPresetRequested = if (enabled && mode == B9xRunMode.MANUAL) preset else _deviceState.value.manualPresetRequested,
                coldRunLevel = if (enabled) _deviceState.value.coldLevel.coerceAtLeast(28) else 0,
                windRunLevel = if (enabled) _deviceState.value.windLevel.coerceAtLeast(4200) else 0,
                rpm = if (enabled) _deviceState.value.rpm.coerceAtLeast(4200) else 0,
                redMagicOverclock = enabled && mode == B9xRunMode.OVERCLOCK,
                modeSwitchStartedMs = null,
                lastUpdateMs = System.currentTimeMillis(),
                lastError = null
            )
            B9xConnectionService.requestInProcessRefresh(refreshInformation = true)
            return true
        }
        if (!redMagicClient.isReady) return false

        // Bumping these generations makes callbacks, mode switches and software-off retries that
        // captured the old values treat themselves as stale.
        redMagicModePowerAnchorGeneration += 1
        redMagicSwitchGeneration += 1
        redMagicSwitchKey = null
        redMagicSoftwareOffRetryGeneration += 1
        // Captured by the delayed evidence requests and the confirmation scheduling, so a newer
        // power command silences them.
        val commandGeneration = ++redMagicPowerCommandGeneration
        cancelRedMagicShadowSync()
        invalidateRedMagicOwnedLight()
        // A pending software refresh stores this transaction and is dropped once it changes.
        redMagicPowerTransportTransaction = redMagicClient.beginPowerTransaction()
        redMagicPendingOnRearm = false
        redMagicPendingOffRearm = false
        stopRedMagic5ProSmartLoop()
        var sent = false
        val now = System.currentTimeMillis()
        if (enabled) {
            redMagicExplicitPowerOffUntilMs = 0L
            armRedMagicModeTransitionGuard()
            // This window ends together with the last evidence request, scheduled at 5_200 ms.
            redMagicPowerProbeUntilMs = now + 5_200L
        } else {
            // Records the hardware state before the fields below are zeroed.
            rememberRedMagicHardwareState("软件关机前")
            redMagicModeTransitionUntilMs = 0L
            redMagicExplicitPowerOffUntilMs = now + 8_000L
            redMagicPowerProbeUntilMs = 0L
            redMagicSoftwareOnRearmUntilMs = 0L
        }
        // Either source reporting off is enough to treat the device as off.
        val reportedOff = redMagicState.powered == false ||
            _deviceState.value.redMagicPowered == false
        // Re-arming applies only to the 8 Pro. A latched authoritative off from an earlier
        // software stop always forces a re-arm on the next start.
        val rearmSoftwareOn = enabled &&
            isRedMagic8ProDevice() &&
            (
                redMagicAuthoritativeOffLatched ||
                    reportedOff ||
                    redMagicPowerPolicy.shouldRearmSoftwareStart(now)
            )
        val rearmSoftwareOff = !enabled &&
            isRedMagic8ProDevice() &&
            redMagicPowerPolicy.shouldRearmSoftwareStop(now)
        // A re-armed switch first sends the opposite power command; the pending flag completes it later.
        if (enabled && rearmSoftwareOn) {
            redMagicPendingOnRearm = true
            sent = redMagicClient.enqueuePowerWrite(RedMagicProtocol.powerOff())
            // If the opposite command was not queued, the pending flag is cleared so nothing waits
            // to complete it.
            if (sent) redMagicSoftwareOnRearmUntilMs = now + 4_000L else redMagicPendingOnRearm = false
        } else if (enabled) {
            redMagicSoftwareOnRearmUntilMs = 0L
            sent = redMagicClient.enqueuePowerWrite(RedMagicProtocol.powerOn())
        } else if (rearmSoftwareOff) {
            redMagicPendingOffRearm = true
            sent = redMagicClient.enqueuePowerWrite(RedMagicProtocol.powerOn())
            if (!sent) redMagicPendingOffRearm = false
        } else {
            // The smart and overclock off writes are best effort on the characteristics that
            // exist. Only the power-off write decides success.
            if (redMagicClient.has("1018")) redMagicClient.enqueueWrite("1018", RedMagicProtocol.smart(false))
            if (redMagicClient.has("1017")) redMagicClient.enqueueWrite("1017", RedMagicProtocol.overclock(false))
            sent = redMagicClient.enqueueWrite("1011", RedMagicProtocol.powerOff())
        }
        // The generations stay bumped on failure, so earlier delayed work remains cancelled even
        // though no command went out.
        if (!sent) {
            clearRedMagicTransitionGuards()
            return false
        }
        redMagicPowerPolicy.intent(
            enabled = enabled,
            nowMillis = now,
            furtherStartRealtimeMillis = if (enabled && rearmSoftwareOn) 260L else 0L,
            redMagic8Pro = enabled && isRedMagic8ProDevice()
        )
        if (enabled) {
            beginRedMagicPhysicalOnProbe("软件开机命令", explicitStart = true)
        } else {
            // Set on every software stop and read by the next start to decide on re-arming.
            redMagicAuthoritativeOffLatched = true
            // Invalidates any physical on-probe still running.
            redMagicPhysicalPowerProbeGeneration += 1L
            redMagicState = redMagicState.copy(
                powered = false,
                smart = false,
                overclock = false,
                rpm = 0,
                powerW = 0
            )
            if (redMagicControls.pauseTelemetryWhenOff()) {
                resetRedMagicTemperatureSources()
            }
        }
        // Unlike demo mode, the freeze request is always dropped here, even for an overclock
        // start.
        _freezeDesired.value = false
        val requestedMode = if (enabled) {
            B9xRunMode.fromRaw(
                redMagicControls.rememberedHardwareMode(_deviceState.value.address ?: settings.value.lastDeviceAddress)
            ).let {
                when {
                    it == B9xRunMode.OVERCLOCK &&
                        !RedMagicProtocol.supportsOverclockChannel(selectedRedMagicChannel()) ->
                        B9xRunMode.MANUAL
                    it in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.OVERCLOCK) -> it
                    else -> B9xRunMode.MANUAL
                }
            }
        } else {
            B9xRunMode.NONE
        }
        _deviceState.value = _deviceState.value.copy(
            redMagicPowered = enabled,
            runMode = if (enabled && _deviceState.value.runMode == B9xRunMode.NONE) requestedMode else if (!enabled) B9xRunMode.NONE else _deviceState.value.runMode,
            smartStartTemperature = null,
            modeSwitchPending = if (
                enabled &&
                settings.value.softwareThermalMode == B9xSoftwareThermalMode.NONE.targetId
            ) {
                requestedMode
            } else {
                null
            },
            coldTemperature = if (!enabled && redMagicControls.pauseTelemetryWhenOff()) {
                null
            } else {
                _deviceState.value.coldTemperature
            },
            rpm = if (enabled) _deviceState.value.rpm else 0,
            coldLevel = if (enabled) _deviceState.value.coldLevel else 0,
            coldRunLevel = if (enabled) _deviceState.value.coldRunLevel else 0,
            windLevel = if (enabled) _deviceState.value.windLevel else 0,
            windRunLevel = if (enabled) _deviceState.value.windRunLevel else 0,
            modeSwitchStartedMs = null,
            lastError = null
        )
        // Ask for power evidence at growing delays while this command is still the latest one.
        listOf(80L, 240L, 520L, 900L, 1_450L, 2_300L, 3_600L, 5_200L).forEach { delay ->
            handler.postDelayed({
                // Work scheduled by an older power command does nothing once a newer one has been
                // issued.
                if (commandGeneration == redMagicPowerCommandGeneration &&
                    redMagicClient.isReady &&
                    activeBackendIsRedMagic()
                ) {
                    redMagicClient.requestPowerEvidence()
                }
            }, delay)
        }
        if (enabled) scheduleRedMagicSoftwareOnConfirmation(commandGeneration) else scheduleRedMagicSoftwareOffConvergence(commandGeneration)
        B9xConnectionService.requestInProcessRefresh(refreshInformation = true)
        return true
    }

    private fun clearRedMagicSoftwareRefresh() {
        // Does nothing when no refresh is pending.
        val pending = redMagicSoftwareRefresh ?: return
        redMagicSoftwareRefresh = null
        redMagicClient.cancelManualRefresh(pending.token)
    }

    fun cancelRedMagicSoftwareRefresh() {
        clearRedMagicSoftwareRefresh()
        // Cancelling also forgets the retry backoff, so the next automatic attempt is allowed at
        // once.
        redMagicAutomaticRetry = null
    }

    /**
     * Allowed when there is no failure record, the target differs, or the backoff on the monotonic
     * clock has passed.
     */
    private fun redMagicAutomaticRetryAllowed(target: Pair<Int, Int>): Boolean {
        val retry = redMagicAutomaticRetry ?: return true
        return retry.target != target || SystemClock.elapsedRealtime() >= retry.notBefore
    }

    private fun noteRedMagicAutomaticFailure(target: Pair<Int, Int>) {
        val previous = redMagicAutomaticRetry?.takeIf { it.target == target }
        // Failures count up only for the same target and are capped at 5. A new target restarts at
        // 1. For example, a third failure on one target sets notBefore to now + retryDelayMs(3).
        val failures = ((previous?.failures ?: 0) + 1).coerceAtMost(5)
        redMagicAutomaticRetry = RedMagicAutomaticRetry(
            target = target,
            failures = failures,
            notBefore = SystemClock.elapsedRealtime() + RedMagicModeSwitch.retryDelayMs(failures)
        )
    }

    /**
     * Any change of address, channel, mode switch, user intent, power command or power transaction
     * makes a pending refresh stale.
     */
    private fun redMagicRefreshContextCurrent(pending: RedMagicSoftwareRefresh): Boolean =
        pending.address == _deviceState.value.address &&
            pending.channel == selectedRedMagicChannel() &&
            pending.modeGeneration == redMagicSwitchGeneration &&
            pending.userGeneration == userModeIntentGeneration &&
            pending.powerGeneration == redMagicPowerCommandGeneration &&
            pending.powerTransaction == redMagicPowerTransportTransaction &&
            activeBackendIsRedMagic() &&
            redMagicClient.isReady

    /**
     * level is 1-based and the reported preset is 0-based. Level 3 therefore requires
     * reportedManualPreset == 2.
     */
    private fun redMagicManualRefreshSafe(level: Int): Boolean {
        if (!isRedMagic8ProDevice()) return false
        if (!RedMagicSupplyLimit.allows(
                limit = redMagicSupplyLimit,
                ultimateContext = false,
                level = level - 1
            )
        ) {
            return false
        }
        // No refresh while a mode switch is in flight.
        if (redMagicSwitchKey != null) return false
        if (!redMagicLightWriteSafe()) return false
        val device = _deviceState.value
        return device.runMode == B9xRunMode.MANUAL &&
            device.reportedManualPreset == level - 1 &&
            redMagicState.smart == false &&
            redMagicState.overclock == false
    }

    private fun failRedMagicSoftwareRefresh(token: Long) {
        // A mismatched token makes this a no-op. A timeout firing after the refresh was cleared or
        // replaced therefore has no effect.
        val pending = redMagicSoftwareRefresh?.takeIf { it.token == token } ?: return
        val stillCurrent = redMagicRefreshContextCurrent(pending)
        clearRedMagicSoftwareRefresh()
        // Only a failure in an unchanged context counts toward the backoff. Stale failures never
        // delay later retries.
        if (stillCurrent) {
            redMagicManualConfirmedElapsedMs = 0L
            noteRedMagicAutomaticFailure(2 to (pending.logicalLevel - 1))
        }
    }

    private fun requestRedMagicSoftwareRefresh(level: Int): Boolean {
        // A refresh for the same level is reused while it is still current, safe and younger than
        // 3.5 s. Otherwise it is cancelled before a new one is built.
        redMagicSoftwareRefresh?.let { current ->
            if (
                current.logicalLevel == level &&
                redMagicRefreshContextCurrent(current) &&
                redMagicManualRefreshSafe(level) &&
                SystemClock.elapsedRealtime() - current.startedElapsedMs < 3_500L
            ) {
                return true
            }
            clearRedMagicSoftwareRefresh()
        }
        if (!redMagicManualRefreshSafe(level) || !redMagicClient.supportsManualRefresh()) return false
        val pending = RedMagicSoftwareRefresh(
            token = ++redMagicSoftwareRefreshToken,
            address = _deviceState.value.address,
            channel = selectedRedMagicChannel(),
            logicalLevel = level,
            modeGeneration = redMagicSwitchGeneration,
            userGeneration = userModeIntentGeneration,
            powerGeneration = redMagicPowerCommandGeneration,
            powerTransaction = redMagicPowerTransportTransaction,
            startedElapsedMs = SystemClock.elapsedRealtime()
        )
        // Stored before enqueueing, so the immediate failure path can find it by token.
        redMagicSoftwareRefresh = pending
        if (!redMagicClient.enqueueManualRefresh(RedMagicProtocol.manualLevel(level - 1), pending.token)) {
            failRedMagicSoftwareRefresh(pending.token)
            return false
        }
        // The timeout matches the 3.5 s reuse window.
        handler.postDelayed({ failRedMagicSoftwareRefresh(pending.token) }, 3_500L)
        return true
    }

    /**
     * Only the switch that owns the current generation can release itself. Bumping the generation
     * also makes refreshes tied to the old mode generation stale.
     */
    private fun releaseInterruptedRedMagicMode(generation: Long) {
        if (generation != redMagicSwitchGeneration || redMagicSwitchKey == null) return
        redMagicSwitchGeneration += 1L
        redMagicSwitchKey = null
        redMagicSwitchStartedElapsedMs = 0L
        redMagicClient.clearModeWrites()
        val current = _deviceState.value
        // The freeze request returns to whatever the device state currently reports.
        _freezeDesired.value = current.freezeMode
        _deviceState.value = current.copy(
            smartStartTemperature = null,
            modeSwitchPending = null,
            modeSwitchStartedMs = null
        )
        B9xRuntimeLog.append("红魔模式事务：中断请求已释放，等待当前控制器重试")
    }

}
