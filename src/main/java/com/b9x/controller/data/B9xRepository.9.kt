package com.b9x.controller.data

import android.os.Handler
import com.b9x.controller.automation.B9xSoftwareThermalMode
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicBleManager
import com.b9x.controller.redmagic.RedMagicControlStore
import com.b9x.controller.redmagic.RedMagicPowerPolicy
import com.b9x.controller.redmagic.RedMagicProtocol
import com.b9x.controller.redmagic.RedMagicState
import com.b9x.controller.service.B9xConnectionService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.max

// Red Magic power probes, the software off and software on confirmation loops,
// and restoring the remembered run mode after power-on.
class B9xRepository {
    private var redMagicAuthoritativeOffLatched = false
    private var redMagicManualIntentGeneration = 0L
    private var redMagicModeRestoreTarget: B9xRunMode? = null
    private var redMagicPendingOffRearm = false
    private var redMagicPendingOnRearm = false
    private var redMagicPhysicalPowerProbeGeneration = 0L
    private var redMagicPowerCommandGeneration = 0L
    private var redMagicPowerProbeUntilMs = 0L
    private var redMagicPowerRestoreGeneration = 0L
    private var redMagicSoftwareOffRetryGeneration = 0L
    private var redMagicSwitchKey: Pair<Int, Int>? = null
    private var userModeIntentGeneration = 0L
    private val handler: Handler
    private val settings: StateFlow<B9xUserSettings>
    private val _deviceState: MutableStateFlow<B9xDeviceState>
    private val redMagicClient: RedMagicBleManager
    private val redMagicPowerPolicy: RedMagicPowerPolicy
    private val redMagicControls: RedMagicControlStore
    private var redMagicState: RedMagicState

    /**
     * Does nothing unless the Red Magic backend is active and its client is ready. Outside an
     * explicit start, a probe window that is still open suppresses a new burst.
     */
    private fun beginRedMagicPhysicalOnProbe(reason: String, explicitStart: Boolean = false) {
        if (!activeBackendIsRedMagic() || !redMagicClient.isReady()) return
        val now = System.currentTimeMillis()
        if (
            redMagicPowerPolicy.isStopping(now) ||
            (!explicitStart && now < redMagicPowerProbeUntilMs)
        ) return
        // A new generation makes any probes still queued from an earlier burst return without
        // sending.
        val generation = ++redMagicPhysicalPowerProbeGeneration
        // max keeps a longer window that is already open. A call at now=1000 with a window until
        // 5000 leaves 5000, not 4200.
        redMagicPowerProbeUntilMs = max(
            redMagicPowerProbeUntilMs,
            now + 3_200L
        )
        // Six probes are packed into the first 820 ms, with gaps that widen so early replies are
        // caught quickly.
        listOf(
            0L,
            70L,
            160L,
            320L,
            520L,
            820L
        ).forEach { delayMs ->
            handler.postDelayed({
                // Stale bursts stop here, so only the newest burst sends requests.
                if (generation != redMagicPhysicalPowerProbeGeneration) return@postDelayed
                if (!activeBackendIsRedMagic() || !redMagicClient.isReady()) return@postDelayed
                // Only probe while either side has not yet confirmed the cooler is powered.
                if (redMagicState.powered == true && _deviceState.value.redMagicPowered == true) return@postDelayed
                redMagicClient.requestPowerEvidence()
            }, delayMs)
        }
        B9xRuntimeLog.append("红魔物理开机快速复核：$reason")
    }

    private fun enqueueRedMagicSoftwareOffBundle(generation: Long, label: String): Boolean {
        if (
            generation != redMagicPowerCommandGeneration ||
            !activeBackendIsRedMagic() ||
            !redMagicClient.isReady() ||
            !redMagicPowerPolicy.isStopping(System.currentTimeMillis())
        ) return false
        // The power-off write goes through channel 1011, so without that channel no part of the
        // bundle is sent.
        if (!redMagicClient.has("1011")) return false
        if (redMagicPendingOffRearm) return false

        // Smart and overclock are switched off before the power-off write is queued. The return
        // value only reflects the power-off write.
        if (redMagicClient.has("1018")) {
            redMagicClient.enqueueWrite("1018", RedMagicProtocol.smart(false))
        }
        if (redMagicClient.has("1017")) {
            redMagicClient.enqueueWrite("1017", RedMagicProtocol.overclock(false))
        }
        val queued = redMagicClient.enqueueWrite("1011", RedMagicProtocol.powerOff())
        if (queued) {
            B9xRuntimeLog.append("红魔8 Pro 软件关机：$label 1011=03")
        }
        return queued
    }

    private fun scheduleRedMagicSoftwareOffConvergence(generation: Long) {
        // A fresh retry generation cancels the retries and the final check from any earlier
        // convergence schedule for the same command.
        val retryGeneration = ++redMagicSoftwareOffRetryGeneration
        // There are two retries, at 850 ms and 2500 ms. They are labelled as rounds 2 and 3
        // because the first round is the initial send.
        listOf(850L, 2_500L).forEachIndexed { index, delayMs ->
            handler.postDelayed({
                if (
                    generation != redMagicPowerCommandGeneration ||
                    retryGeneration != redMagicSoftwareOffRetryGeneration ||
                    !activeBackendIsRedMagic() ||
                    !redMagicClient.isReady()
                ) return@postDelayed
                val now = System.currentTimeMillis()
                if (!redMagicPowerPolicy.isStopping(now)) return@postDelayed
                // Once the stop is confirmed, state is cleared right away and the remaining
                // retries and the final check become no-ops because isStopping turns false.
                if (redMagicPowerPolicy.softwareOffConfirmed(now)) {
                    redMagicPowerPolicy.finishSoftwareOff(now)
                    redMagicState = redMagicState.copy(
                        powered = false,
                        fanSpeed = 0,
                        fanGear = 0,
                        smartEnabled = false,
                        overclockEnabled = false
                    )
                    _deviceState.value = _deviceState.value.copy(
                        redMagicPowered = false,
                        runMode = B9xRunMode.NONE,
                        fanRpm = 0,
                        fanPercent = 0,
                        fanLevel = 0,
                        pumpLevel = 0,
                        powerWatts = 0,
                        error = null
                    )
                    B9xRuntimeLog.append("红魔8 Pro 软件关机已确认：停止后续OFF重试")
                    B9xConnectionService.requestInProcessRefresh(true)
                    return@postDelayed
                }
                enqueueRedMagicSoftwareOffBundle(generation, "确认重试第${index + 2}轮")
                redMagicClient.requestPowerEvidence()
            }, delayMs)
        }
        // The final decision comes at 5300 ms, after both retries have had time to get a reply.
        handler.postDelayed({
            if (
                generation != redMagicPowerCommandGeneration ||
                retryGeneration != redMagicSoftwareOffRetryGeneration ||
                !activeBackendIsRedMagic() ||
                !redMagicClient.isReady()
            ) return@postDelayed
            val now = System.currentTimeMillis()
            if (!redMagicPowerPolicy.isStopping(now)) return@postDelayed
            // Bumping the command generation drops every callback tied to the old command. Queued
            // writes are cancelled so nothing stale reaches the device.
            if (redMagicPendingOffRearm) {
                redMagicPowerCommandGeneration += 1L
                redMagicPendingOffRearm = false
                redMagicClient.cancelWritesAfterPhysicalOff()
            }
            // A rollback happens only when the stop is unconfirmed and the hardware has fresh
            // running evidence. Without that evidence, the off intent is kept.
            if (
                !redMagicPowerPolicy.softwareOffConfirmed(now) &&
                redMagicPowerPolicy.hasFreshRunningEvidence(now)
            ) {
                // The hardware still reports running: roll the switch back to on.
                redMagicPowerPolicy.rollbackSoftwareOff(now)
                redMagicAuthoritativeOffLatched = false
                redMagicState = redMagicState.copy(powered = true)
                val address = _deviceState.value.address ?: settings.value.lastDeviceAddress
                // The remembered mode falls back to MANUAL if overclock is unsupported on the
                // channel or the stored value is not one of the three run modes.
                var mode = B9xRunMode.fromRaw(redMagicControls.rememberedHardwareMode(address))
                if (
                    mode == B9xRunMode.OVERCLOCK &&
                    !RedMagicProtocol.supportsOverclockChannel(selectedRedMagicChannel())
                ) {
                    mode = B9xRunMode.MANUAL
                } else if (mode !in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.OVERCLOCK)) {
                    mode = B9xRunMode.MANUAL
                }
                _deviceState.value = _deviceState.value.copy(
                    redMagicPowered = true,
                    runMode = mode,
                    error = "散热器未确认关闭，请重试"
                )
                redMagicClient.requestModeState()
                redMagicClient.requestPowerEvidence()
                B9xRuntimeLog.append("红魔8 Pro 软件关机未确认且硬件仍运行：回滚开关为开启")
            } else {
                redMagicPowerPolicy.finishSoftwareOff(now)
                redMagicState = redMagicState.copy(
                    powered = false,
                    fanSpeed = 0,
                    fanGear = 0,
                    smartEnabled = false,
                    overclockEnabled = false
                )
                _deviceState.value = _deviceState.value.copy(
                    redMagicPowered = false,
                    runMode = B9xRunMode.NONE,
                    fanRpm = 0,
                    fanPercent = 0,
                    fanLevel = 0,
                    pumpLevel = 0,
                    powerWatts = 0,
                    error = null
                )
                // The state stays off either way. An unconfirmed stop only adds a warning so the
                // UI does not claim the cooler really stopped.
                if (!redMagicPowerPolicy.softwareOffConfirmed(now)) {
                    _deviceState.value = _deviceState.value.copy(
                        error = "关机未收到停止状态确认，请检查散热器"
                    )
                    B9xRuntimeLog.append("红魔8 Pro 软件关机：缺少停止回报，保持关闭意图但不宣称实机已确认")
                } else {
                    B9xRuntimeLog.append("红魔8 Pro 软件关机收敛完成：保持关闭")
                }
            }
            B9xConnectionService.requestInProcessRefresh(true)
        }, 5_300L)
    }

    /**
     * Defaults to 6.6 s. If the policy still reports time left, this re-posts itself with exactly
     * that remainder instead of failing early.
     */
    private fun scheduleRedMagicSoftwareOnConfirmation(
        generation: Long,
        confirmationDelayMs: Long = 6_600L
    ) {
        handler.postDelayed({
            if (
                generation != redMagicPowerCommandGeneration ||
                !activeBackendIsRedMagic() ||
                !redMagicClient.isReady()
            ) return@postDelayed
            val now = System.currentTimeMillis()
            if (!redMagicPowerPolicy.isStarting(now)) return@postDelayed
            val remaining = redMagicPowerPolicy.softwareOnConfirmationRemainingMs(now)
            if (remaining > 0L) {
                scheduleRedMagicSoftwareOnConfirmation(generation, remaining)
                return@postDelayed
            }
            redMagicClient.requestPowerEvidence()
            if (redMagicPowerPolicy.failSoftwareOnIfUnconfirmed(now)) {
                // On timeout the generation bump and write cancel drop any pending on-sequence.
                // The off latch is then set.
                redMagicPowerCommandGeneration += 1L
                redMagicPendingOnRearm = false
                redMagicClient.cancelWritesAfterPhysicalOff()
                redMagicAuthoritativeOffLatched = true
                redMagicState = redMagicState.copy(
                    powered = false,
                    fanSpeed = 0,
                    fanGear = 0
                )
                _deviceState.value = _deviceState.value.copy(
                    redMagicPowered = false,
                    runMode = B9xRunMode.NONE,
                    fanRpm = 0,
                    fanPercent = 0,
                    fanLevel = 0,
                    pumpLevel = 0,
                    powerWatts = 0,
                    error = "开机未收到运行状态确认，请重试"
                )
                B9xRuntimeLog.append("红魔8 Pro 软件开机确认超时：回到关闭，保留下一次03→02重整资格")
                B9xConnectionService.requestInProcessRefresh(true)
            }
        }, confirmationDelayMs)
    }

    private fun restoreRememberedRedMagicModeAfterPowerOn(reason: String) {
        // Restore is skipped while a software thermal mode is active or a switch is in progress.
        if (
            !activeBackendIsRedMagic() ||
            settings.value.softwareThermalMode != B9xSoftwareThermalMode.NONE.targetId ||
            redMagicSwitchKey != null
        ) return
        val address = _deviceState.value.address
            ?: settings.value.lastDeviceAddress
            ?: return
        val generation = ++redMagicPowerRestoreGeneration
        val desired = _deviceState.value.desiredRunMode
            ?.takeIf { it in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.OVERCLOCK) }
        val desiredMode = if (desired != null) {
            desired.raw
        } else {
            redMagicControls.rememberedHardwareMode(address)
        }
        val desiredPreset = redMagicControls.rememberedHardwareManualPreset(
            address,
            settings.value.rememberedManualPreset
        )
        // Intent generations are captured now so the delayed step, 140 ms later, can tell whether
        // the user changed mode or preset in the meantime.
        val manualIntentGeneration = redMagicManualIntentGeneration
        val modeIntentGeneration = userModeIntentGeneration
        var desiredMode0 = B9xRunMode.fromRaw(desiredMode)
        if (
            desiredMode0 == B9xRunMode.OVERCLOCK &&
            !RedMagicProtocol.supportsOverclockChannel(selectedRedMagicChannel())
        ) {
            desiredMode0 = B9xRunMode.MANUAL
        }
        redMagicModeRestoreTarget = desiredMode0
        _deviceState.value = _deviceState.value.copy(
            desiredRunMode = desiredMode0,
            manualPresetRequested = if (desiredMode0 == B9xRunMode.MANUAL) {
                desiredPreset
            } else {
                _deviceState.value.manualPresetRequested
            },
            overclockRequested = desiredMode0 == B9xRunMode.OVERCLOCK
        )
        val restoreMode = desiredMode0
        handler.postDelayed({
            // The raw desiredMode is passed along with restoreMode, so the value from before the
            // overclock fallback is still available.
            restoreRememberedRedMagicModeAfterPowerOnDelayed(
                generation,
                this,
                modeIntentGeneration,
                manualIntentGeneration,
                restoreMode,
                desiredPreset,
                reason,
                desiredMode
            )
        }, 140L)
    }

}
