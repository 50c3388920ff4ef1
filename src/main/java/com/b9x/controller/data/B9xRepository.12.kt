package com.b9x.controller.data

import android.os.Handler
import android.os.SystemClock
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicBleManager
import com.b9x.controller.redmagic.RedMagicModeSwitch
import com.b9x.controller.redmagic.RedMagicPowerPolicy
import com.b9x.controller.redmagic.RedMagicProtocol
import com.b9x.controller.redmagic.RedMagicState
import com.b9x.controller.redmagic.RedMagicSupplyLimit
import com.b9x.controller.service.B9xConnectionService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class B9xRepository {
    private var redMagicAutomaticRetry: RedMagicAutomaticRetry? = null
    private var redMagicExplicitPowerOffUntilMs = 0L
    private var redMagicManualConfirmedElapsedMs = 0L
    private var redMagicModeRestoreTarget: B9xRunMode? = null
    private var redMagicObservedBoost: Boolean? = null
    private var redMagicObservedManual: Int? = null
    private var redMagicObservedSmart: Boolean? = null
    private var redMagicPowerCommandGeneration = 0L
    private var redMagicSupplyLimit: Int? = null
    private var redMagicSwitchAutomatic = false
    private var redMagicSwitchGeneration = 0L
    private var redMagicSwitchKey: Pair<Int, Int>? = null
    private var redMagicSwitchStartedElapsedMs = 0L
    private var userModeIntentGeneration = 0L

    private val handler: Handler
    private val settings: StateFlow<B9xUserSettings>
    private val _connectionState: MutableStateFlow<BleConnectionState>
    private val _deviceState: MutableStateFlow<B9xDeviceState>
    private val _freezeDesired: MutableStateFlow<Boolean>
    private val redMagicClient: RedMagicBleManager
    private val redMagicPowerPolicy: RedMagicPowerPolicy
    private var redMagicState: RedMagicState

    private fun failRedMagicMode(generation: Long) {
        if (generation != redMagicSwitchGeneration) return
        val switchKey = redMagicSwitchKey ?: return
        if (redMagicSwitchAutomatic) {
            noteRedMagicAutomaticFailure(switchKey)
        }
        releaseInterruptedRedMagicMode(generation)
    }

    private fun requestRedMagicMode(target: Int, level: Int = 0, anchorPower: Boolean = true): Boolean {
        if (_connectionState.value != BleConnectionState.READY) {
            return false
        }
        val channel = selectedRedMagicChannel()
        // Overclock is refused on channels that cannot carry it, before any state is touched.
        if (target == 3 && !RedMagicProtocol.supportsOverclockChannel(channel)) {
            return false
        }
        // Demo mode only updates the local shadow state, nothing is written to the device.
        if (settings.value.demoModeEnabled && activeBackendIsRedMagic()) {
            val mode = when (target) {
                1 -> B9xRunMode.SMART
                3 -> B9xRunMode.OVERCLOCK
                else -> B9xRunMode.MANUAL
            }
            val clampedLevel = level.coerceIn(0, 9)
            redMagicState = redMagicState.copy(
                powered = true,
                manualIndex = if (target == 2) clampedLevel else redMagicState.manualIndex,
                smart = target == 1,
                overclock = target == 3,
            )
            _freezeDesired.value = target == 3
            val current = _deviceState.value
            _deviceState.value = current.copy(
                simulated = true,
                mode = mode,
                pendingPreset = null,
                pendingMode = null,
                smartLevel = if (mode == B9xRunMode.SMART) 0 else null,
                manualPresetRequested = if (mode == B9xRunMode.MANUAL) {
                    clampedLevel
                } else {
                    _deviceState.value.manualPresetRequested
                },
                fanRpm = when (mode) {
                    B9xRunMode.OVERCLOCK -> 5800
                    // Demo fan speed rises 150 rpm per manual level, for example level 5 gives 5 ×
                    // 150 + 4200 = 4950. Levels 0..9 cover 4200..5550.
                    B9xRunMode.MANUAL -> clampedLevel * 150 + 4200
                    else -> 4600
                },
                freezeActive = mode == B9xRunMode.OVERCLOCK,
                pendingFreeze = null,
                updatedAtMs = System.currentTimeMillis(),
                errorMessage = null,
            )
            B9xConnectionService.requestInProcessRefresh(force = true)
            return true
        }
        if (!redMagicClient.isReady()) {
            return false
        }
        // Automatic requests (anchorPower false) are limited by the retry allowance. Only these
        // count as automatic failures in failRedMagicMode.
        if (!anchorPower && !redMagicAutomaticRetryAllowed(target to level)) {
            return false
        }
        if (isRedMagic8ProDevice() && !redMagicPowerPolicy.controlRunning(System.currentTimeMillis())) {
            return false
        }
        // While the running shadow syncs, this reports success and retries after 250 ms. The retry
        // is dropped if user intent, the power command generation or the device address changed,
        // or control stopped running.
        if (isRedMagic8ProDevice() && syncRedMagicRunningShadow()) {
            // Retry shortly once the running shadow has been synced, unless anything changed meanwhile.
            val intentGeneration = userModeIntentGeneration
            val powerGeneration = redMagicPowerCommandGeneration
            val address = _deviceState.value.address
            handler.postDelayed(
                {
                    if (
                        intentGeneration == userModeIntentGeneration &&
                        powerGeneration == redMagicPowerCommandGeneration &&
                        _deviceState.value.address == address &&
                        redMagicPowerPolicy.controlRunning(System.currentTimeMillis())
                    ) {
                        requestRedMagicMode(target, level, anchorPower)
                    }
                },
                250L,
            )
            return true
        }
        if (
            isRedMagic8ProDevice() &&
            target != 1 &&
            !RedMagicSupplyLimit.allows(redMagicSupplyLimit, target == 3, level)
        ) {
            // Smart mode (target 1) is exempt from the supply limit. Manual and overclock are
            // refused with a warning.
            showRedMagicSupplyWarning(anchorPower)
            return false
        }
        if (isRedMagic8ProDevice() && !redMagicLightWriteSafe()) {
            // The switch is refused for now and power evidence is requested so a later call can
            // succeed.
            redMagicClient.requestPowerEvidence()
            return false
        }
        // If the same target and level are already pending and still live, this returns true
        // without writing again. A stale pending switch is released first and then restarted.
        if (redMagicSwitchKey == (target to level)) {
            if (RedMagicModeSwitch.pendingIsLive(redMagicSwitchStartedElapsedMs, SystemClock.elapsedRealtime())) {
                return true
            }
            releaseInterruptedRedMagicMode(redMagicSwitchGeneration)
        }
        // Bumping the generation invalidates every callback queued by an earlier switch, because
        // valid() and failRedMagicMode both compare against it.
        val generation = ++redMagicSwitchGeneration
        clearRedMagicSoftwareRefresh()
        redMagicSwitchAutomatic = !anchorPower
        val address = _deviceState.value.address
        val intentGeneration = userModeIntentGeneration
        redMagicSwitchStartedElapsedMs = SystemClock.elapsedRealtime()
        redMagicSwitchKey = target to level
        if (target == 2 && RedMagicProtocol.supportsNewTelemetryChannel(channel)) {
            // On new-telemetry channels, manualIndex is updated ahead of confirmation.
            redMagicState = redMagicState.copy(manualIndex = level.coerceIn(0, 9))
        }
        stopRedMagic5ProSmartLoop()
        // Mode writes still queued from a previous switch are dropped so they cannot land after
        // this one.
        redMagicClient.clearModeWrites()
        _freezeDesired.value = target == 3
        val mode = when (target) {
            1 -> B9xRunMode.SMART
            3 -> B9xRunMode.OVERCLOCK
            else -> B9xRunMode.MANUAL
        }
        val current = _deviceState.value
        _deviceState.value = current.copy(
            pendingMode = mode,
            manualPresetRequested = if (target == 2) level else _deviceState.value.manualPresetRequested,
            pendingFreeze = target == 3,
            errorMessage = null,
        )
        // This is a watchdog for the whole switch. It does nothing once a newer switch has bumped
        // the generation, so it only fires for a switch still pending after 12 s.
        handler.postDelayed({ failRedMagicMode(generation) }, 12000L)
        // The transition guard is armed for user-initiated switches, for switches into overclock,
        // and when leaving overclock or smart.
        if (
            anchorPower ||
            target == 3 ||
            redMagicState.overclock == true ||
            redMagicState.smart == true
        ) {
            armRedMagicModeTransitionGuard()
        }

        // A pending switch stays valid only while nothing about the device, channel or user intent changed.
        fun valid(): Boolean {
            if (generation != redMagicSwitchGeneration) {
                return false
            }
            val live = redMagicClient.isReady() &&
                activeBackendIsRedMagic() &&
                RedMagicModeSwitch.pendingIsLive(redMagicSwitchStartedElapsedMs, SystemClock.elapsedRealtime()) &&
                _deviceState.value.address == address &&
                selectedRedMagicChannel() == channel &&
                userModeIntentGeneration == intentGeneration &&
                System.currentTimeMillis() > redMagicExplicitPowerOffUntilMs &&
                (if (isRedMagic8ProDevice()) {
                    redMagicLightWriteSafe()
                } else {
                    // On non-8 Pro devices, an automatic switch is abandoned once power is
                    // reported off. An unknown state (null) still passes.
                    anchorPower || redMagicState.powered != false
                })
            if (!live) {
                releaseInterruptedRedMagicMode(generation)
            }
            return live
        }

        fun attempt(round: Int) {
            if (!valid()) {
                return
            }
            // The observations are cleared so confirmation only uses reports that arrive after
            // this round's writes.
            redMagicObservedBoost = null
            redMagicObservedSmart = null
            redMagicObservedManual = null
            redMagicClient.clearModeWrites()
            // Smart is always written off, and overclock is written off unless it is the target,
            // before the target mode is issued.
            if (redMagicClient.has("1018")) {
                redMagicClient.enqueueWrite("1018", RedMagicProtocol.smart(false))
            }
            if (target != 3 && redMagicClient.has("1017")) {
                redMagicClient.enqueueWrite("1017", RedMagicProtocol.overclock(false))
            }
            // This start time bounds how long waitExit keeps polling for overclock to turn off.
            val exitStartedAt = System.currentTimeMillis()

            fun issueTarget() {
                if (!valid()) {
                    return
                }
                // If anchoring power fails, the switch stays pending without writes and ends at
                // the 12 s watchdog.
                if (
                    anchorPower &&
                    !anchorRedMagicPowerForModeTransition(CoolerDeviceCatalog.overclockTitle(channel) + "模式接管")
                ) {
                    return
                }
                // On new-telemetry channels, confirmation only requires overclock and smart to
                // read off, not the reported manual level. The level is rewritten after 700 ms.
                val refreshManual = target == 2 && RedMagicProtocol.supportsNewTelemetryChannel(channel)
                when (target) {
                    // On 5 Pro channels, smart mode is run by a local loop instead of a device
                    // write, so the mode is set locally right away.
                    1 -> if (RedMagicProtocol.is5ProChannel(channel)) {
                        _deviceState.value = _deviceState.value.copy(mode = B9xRunMode.SMART)
                        startRedMagic5ProSmartLoop()
                    } else {
                        redMagicClient.enqueueWrite("1018", RedMagicProtocol.smart(true))
                    }
                    3 -> redMagicClient.enqueueWrite("1017", RedMagicProtocol.overclock(true))
                    else -> redMagicClient.enqueueWrite("1012", RedMagicProtocol.manualLevel(level))
                }
                if (refreshManual) {
                    handler.postDelayed(
                        {
                            if (valid()) {
                                redMagicClient.enqueueWrite("1012", RedMagicProtocol.manualLevel(level))
                            }
                        },
                        700L,
                    )
                }
                handler.postDelayed(
                    {
                        if (valid()) {
                            redMagicClient.requestModeState()
                        }
                    },
                    220L,
                )
                handler.postDelayed(
                    {
                        if (!valid()) {
                            return@postDelayed
                        }
                        // The check runs 1600 ms after the target write, once the state request
                        // sent at 220 ms has had time to return.
                        val confirmed = if (refreshManual) {
                            (!redMagicClient.has("1017") || redMagicObservedBoost == false) &&
                                (!redMagicClient.has("1018") || redMagicObservedSmart == false)
                        } else {
                            RedMagicModeSwitch.confirmed(
                                target,
                                level,
                                redMagicObservedBoost,
                                redMagicObservedSmart,
                                redMagicObservedManual,
                                redMagicClient.has("1017"),
                                redMagicClient.has("1018"),
                                RedMagicProtocol.is5ProChannel(channel),
                            )
                        }
                        if (confirmed) {
                            redMagicAutomaticRetry = null
                            if (target == 2) {
                                redMagicManualConfirmedElapsedMs = SystemClock.elapsedRealtime()
                            }
                            redMagicSwitchKey = null
                            redMagicSwitchStartedElapsedMs = 0L
                            redMagicModeRestoreTarget = null
                            _deviceState.value = _deviceState.value.copy(
                                pendingPreset = null,
                                pendingMode = null,
                                pendingFreeze = null,
                                errorMessage = null,
                                reportedManualPreset = if (target == 2) {
                                    level
                                } else {
                                    _deviceState.value.reportedManualPreset
                                },
                            )
                            applyIndependentModeLight(activeLogicalLightModeId(), on = true)
                            return@postDelayed
                        }
                        // Unconfirmed: run the whole switch again, up to three rounds.
                        val nextRound = round + 1
                        if (nextRound < 3) {
                            attempt(nextRound)
                            return@postDelayed
                        }
                        // failRedMagicMode only releases the switch if this generation is still
                        // current. The error and a fresh state read are applied regardless.
                        failRedMagicMode(generation)
                        redMagicModeRestoreTarget = null
                        _deviceState.value = _deviceState.value.copy(
                            pendingPreset = null,
                            pendingMode = null,
                            pendingFreeze = null,
                            errorMessage = "红魔模式切换超时：未收到目标状态确认，请重试",
                        )
                        redMagicClient.requestModeState()
                    },
                    1600L,
                )
            }

            // Waits until the device reports overclock off before the target mode is written.
            fun waitExit() {
                if (!valid()) {
                    return
                }
                if (
                    target != 3 &&
                    redMagicClient.has("1017") &&
                    !RedMagicModeSwitch.releaseTarget(
                        System.currentTimeMillis(),
                        exitStartedAt,
                        redMagicObservedBoost == false,
                    )
                ) {
                    // The device is polled every 150 ms until releaseTarget allows moving on,
                    // either because overclock was observed off or because the wait measured from
                    // exitStartedAt has run out.
                    redMagicClient.read("1017")
                    handler.postDelayed({ waitExit() }, 150L)
                    return
                }
                issueTarget()
            }

            // The exit writes get 300 ms to go through before polling starts.
            handler.postDelayed({ waitExit() }, 300L)
        }

        attempt(0)
        return true
    }

    fun applyRedMagicSoftwareLevel(level: Int): Boolean {
        if (
            isRedMagicDevice() &&
            _connectionState.value == BleConnectionState.READY &&
            (settings.value.demoModeEnabled || redMagicClient.isReady()) &&
            redMagicState.powered != false
        ) {
            // Level 11 exists only when freeze is supported. Otherwise 11 clamps to 10. Level 7
            // maps to manual preset 6, and level 10 maps to preset 9.
            val softwareLevel = level.coerceIn(1, if (deviceProfile().supportsFreeze) 11 else 10)
            if (redMagicSoftwareLevelSatisfied(softwareLevel)) {
                return true
            }
            // Level 11 maps to overclock, the others to manual presets 0..9.
            val switchTarget = if (softwareLevel == 11) 3 to 0 else 2 to softwareLevel - 1
            if (!redMagicAutomaticRetryAllowed(switchTarget)) {
                return false
            }
            // Once a manual level has been confirmed, a supported and safe manual change uses the
            // lighter refresh path instead of a full mode switch.
            if (
                softwareLevel <= 10 &&
                redMagicManualConfirmedElapsedMs > 0L &&
                redMagicManualRefreshSafe(softwareLevel) &&
                redMagicClient.supportsManualRefresh()
            ) {
                return requestRedMagicSoftwareRefresh(softwareLevel)
            }
            return requestRedMagicMode(
                if (softwareLevel != 11) 2 else 3,
                if (softwareLevel == 11) 0 else softwareLevel - 1,
                false,
            )
        }
        return false
    }
}
