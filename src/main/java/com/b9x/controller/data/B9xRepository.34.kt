package com.b9x.controller.data

import android.os.Handler
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.b9x.protocol.B9xCommand
import com.b9x.controller.ble.B9xGattClient
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.service.B9xConnectionService
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow

class B9xRepository {

    private lateinit var handler: Handler

    private lateinit var gattClient: B9xGattClient

    internal lateinit var _connectionState: MutableStateFlow<BleConnectionState>
    internal lateinit var _deviceState: MutableStateFlow<B9xDeviceState>

    private var userModeIntentGeneration = 0L
    private var redMagicModeRestoreTarget: B9xRunMode? = null
    private var redMagicPowerRestoreGeneration = 0L

    private var modeVerifyRunnable: Runnable? = null
    private var modeRetry = 0
    private var modeTransitionSentAtElapsedMs = 0L
    private var freezeVerifyRunnable: Runnable? = null
    private var protectionVerifyRunnable: Runnable? = null
    private var queuedModeAction: (() -> Unit)? = null
    private var queuedModeLabel: String? = null
    private var ledConfigDispatchRunnable: Runnable? = null
    private var pendingLedConfigCommand: B9xCommand.SetLedConfig? = null

    private var pendingFastModeUpdate: FastModeUpdate? = null
    private var fastModeGeneration = 0L
    private var fastModeDispatchRunnable: Runnable? = null
    private var fastModeVerifyRunnable: Runnable? = null

    /**
     * 发送最后一次排队的灯效配置。
     */
    private fun flushPendingLedConfig() {
        // Cleared before the null check so the dispatch slot is freed even when nothing is
        // pending.
        ledConfigDispatchRunnable = null
        val command = pendingLedConfigCommand ?: return
        pendingLedConfigCommand = null
        send(command)
    }

    /**
     * 推进用户模式事务版本：撤销旧事务、队列与刷新，保留最新用户目标。
     */
    fun beginUserModeIntent(label: String, preserveSecondaryPreset: Boolean = false): Long {
        // Callers keep the returned value and compare it with isUserModeIntentCurrent to see
        // whether a newer intent has replaced theirs.
        userModeIntentGeneration += 1
        val generation = userModeIntentGeneration
        if (activeBackendIsRedMagic()) {
            // 红魔：更新恢复版本，使进行中的恢复失效。
            redMagicPowerRestoreGeneration += 1
            redMagicModeRestoreTarget = null
        }
        // 取消排队中的旧模式写、实时写与模式读。
        val cancelledMode = gattClient.cancelPendingWrites("mode_owner")
        val cancelledRealtime = gattClient.cancelPendingWrites("realtime")
        val cancelledModeRead = gattClient.cancelPendingWritesByPrefix("mode_read_")
        if (cancelledMode + cancelledRealtime + cancelledModeRead > 0) {
            B9xRuntimeLog.append("模式owner：generation=$generation 清理旧BLE队列 mode=$cancelledMode realtime=$cancelledRealtime modeRead=$cancelledModeRead")
        }
        clearModeWriteAck()
        modeVerifyRunnable?.let(handler::removeCallbacks)
        modeVerifyRunnable = null
        modeRetry = 0
        modeTransitionSentAtElapsedMs = 0L
        // preserveSecondaryPreset 为真时保留乐观的智能/手动预设。
        cancelFastModeUpdate(
            reason = "最新用户模式接管：$label",
            clearOptimisticPreset = !preserveSecondaryPreset
        )
        clearQueuedModeAction("被最新用户模式替换：$label")
        val current = _deviceState.value
        // State is written only when there is a pending mode or a preset to clear.
        if (current.pendingRunMode != null ||
            (!preserveSecondaryPreset && (current.smartPresetRequested != null || current.manualPresetRequested != null))
        ) {
            _deviceState.value = current.copy(
                pendingRunMode = null,
                smartPresetRequested = if (preserveSecondaryPreset) current.smartPresetRequested else null,
                manualPresetRequested = if (preserveSecondaryPreset) current.manualPresetRequested else null
            )
        }
        B9xRuntimeLog.append("模式owner：generation=$generation；$label")
        return generation
    }

    fun isUserModeIntentCurrent(generation: Long): Boolean = generation == userModeIntentGeneration

    /**
     * 乐观地更新展示用的目标运行模式，并请求刷新。
     */
    fun setDesiredRunModeForPresentation(mode: B9xRunMode?) {
        val current = _deviceState.value
        // An unchanged target still forces a refresh.
        if (current.desiredRunMode == mode) {
            // 目标未变化时只请求刷新。
            B9xConnectionService.requestInProcessRefresh(
                writeLightEnabled = true,
                forceRefresh = true
            )
            return
        }
        _deviceState.value = current.copy(desiredRunMode = mode)
        B9xRuntimeLog.append("模式展示：最新用户目标=${mode?.displayName ?: "清除"}")
        B9xConnectionService.requestInProcessRefresh(
            writeLightEnabled = true,
            forceRefresh = true
        )
    }

    /**
     * 仅当 generation 仍是最新用户意图且目标一致时才清除展示目标。
     */
    private fun clearDesiredRunModeIfCurrent(target: B9xRunMode?, generation: Long) {
        // A caller holding an outdated generation leaves the display target alone.
        if (generation != userModeIntentGeneration) return
        val current = _deviceState.value
        if (current.desiredRunMode == target) {
            _deviceState.value = current.copy(desiredRunMode = null)
            B9xConnectionService.requestInProcessRefresh(
                writeLightEnabled = true,
                forceRefresh = true
            )
        }
    }

    /**
     * 只保留最后一个排队的模式动作。
     */
    private fun queueLatestModeAction(label: String, action: () -> Unit) {
        // This overwrites any earlier queued action, so only the last target survives.
        queuedModeAction = action
        queuedModeLabel = label
        B9xRuntimeLog.append("模式事务：等待安全门，仅保留最后目标=$label")
    }

    private fun cancelFastModeUpdate(reason: String, clearOptimisticPreset: Boolean = true) {
        fastModeDispatchRunnable?.let(handler::removeCallbacks)
        fastModeVerifyRunnable?.let(handler::removeCallbacks)
        fastModeDispatchRunnable = null
        fastModeVerifyRunnable = null
        if (pendingFastModeUpdate != null) {
            B9xRuntimeLog.append("快速调档：取消旧目标；$reason")
        }
        pendingFastModeUpdate = null
        // Bumped even when nothing is pending, so any dispatch or verify closure already posted
        // sees a mismatch and exits.
        fastModeGeneration += 1
        if (clearOptimisticPreset) {
            val current = _deviceState.value
            if (current.smartPresetRequested != null || current.manualPresetRequested != null) {
                _deviceState.value = current.copy(smartPresetRequested = null, manualPresetRequested = null)
            }
        }
    }

    private fun smartPresetMatches(state: B9xDeviceState, presetId: Int): Boolean {
        if (state.runMode != B9xRunMode.SMART) return false
        val profile = deviceProfile()
        // A preset id missing from the profile never matches.
        val preset = profile.smartPresets.firstOrNull { it.id == presetId } ?: return false
        // Other models match on the preset id alone.
        if (profile.model != FlydigiCoolerModel.B8X) return state.smartPreset == presetId
        // B8X：目标温度一致，且基本或超频参数任一组在风速/冷端容差内即算匹配。
        val targetMatch = state.targetTemperature == preset.targetTemperatureC
        // Example: device wind 2800 against preset 3000 differs by 200, within 300. Cold 10
        // against 14 differs by 4, within 5. Either the base or the overclock pair may match.
        val defaultMatch = abs(state.windLevel - preset.windLevel) <= 300 && abs(state.coldLevel - preset.coldLevel) <= 5
        val overclockMatch = abs(state.windLevel - preset.windLevelOverclock) <= 300 && abs(state.coldLevel - preset.coldLevelOverclock) <= 5
        return targetMatch && (defaultMatch || overclockMatch)
    }

    /**
     * -99 is shown when the device reports no target temperature.
     */
    private fun b8xExtremeUnconfirmedMessage(state: B9xDeviceState): String = "已进入智能变频，但设备未确认极寒参数（${state.targetTemperature ?: -99}℃/${state.windLevel}RPM/冷端${state.coldLevel}）；保持未确认状态"

    private fun fastModeMatches(state: B9xDeviceState, update: FastModeUpdate): Boolean {
        if (state.runMode != update.target) return false
        if (update.expectedSmartPreset != null && !smartPresetMatches(state, update.expectedSmartPreset)) return false
        if (update.expectedManualPreset != null && !manualPresetMatches(state, update.expectedManualPreset)) return false
        // Raw config values are compared only when no preset is expected. Tolerances are 300/5 on
        // B8X and 250/2 otherwise.
        if (update.expectedSmartPreset == null && update.expectedManualPreset == null) {
            val targetMatches = state.targetTemperature == update.config.targetTemperature
            val isB8X = deviceProfile().model == FlydigiCoolerModel.B8X
            val windTolerance = if (isB8X) 300 else 250
            val coldTolerance = if (isB8X) 5 else 2
            val windMatches = abs(state.windLevel - update.config.windLevel) <= windTolerance
            val coldMatches = abs(state.coldLevel - update.config.coldLevel) <= coldTolerance
            if (!targetMatches || !windMatches || !coldMatches) return false
        }
        return true
    }

    private fun scheduleFastModeUpdate(
        config: B9xCommand.SetRunModeConfig,
        target: B9xRunMode,
        expectedSmartPreset: Int?,
        expectedManualPreset: Int?,
        targetLabel: String
    ) {
        fastModeDispatchRunnable?.let(handler::removeCallbacks)
        fastModeVerifyRunnable?.let(handler::removeCallbacks)

        // Each schedule takes a new generation and removes the earlier runnables, so rapid changes
        // collapse to the last target after the delay.
        val generation = fastModeGeneration + 1
        fastModeGeneration = generation
        // Captured now so a later beginUserModeIntent voids this update at dispatch, at verify and
        // inside the queued action.
        val ownerGeneration = userModeIntentGeneration
        pendingFastModeUpdate = FastModeUpdate(
            generation = generation,
            config = config,
            target = target,
            expectedSmartPreset = expectedSmartPreset,
            expectedManualPreset = expectedManualPreset,
            targetLabel = targetLabel
        )

        val current = _deviceState.value
        _deviceState.value = current.copy(
            smartPresetRequested = expectedSmartPreset,
            manualPresetRequested = expectedManualPreset,
            writeFailureReason = null
        )

        // The dispatch delay is 35 ms on B8X and 90 ms otherwise.
        val dispatchDelay = if (deviceProfile().model == FlydigiCoolerModel.B8X) 35L else 90L
        val dispatch = Runnable {
            fastModeDispatchRunnable = null
            val pending = pendingFastModeUpdate ?: return@Runnable
            // A dispatch is stale if a newer fast update bumped fastModeGeneration or a newer user
            // intent bumped userModeIntentGeneration since scheduling. Either way it does nothing.
            if (pending.generation != generation || ownerGeneration != userModeIntentGeneration) return@Runnable
            // When the link is not ready, the update is dropped and the optimistic presets are
            // cleared rather than queued.
            if (_connectionState.value != BleConnectionState.READY) {
                pendingFastModeUpdate = null
                val latest = _deviceState.value
                _deviceState.value = latest.copy(
                    smartPresetRequested = null,
                    manualPresetRequested = null
                )
                return@Runnable
            }
            val latest = _deviceState.value
            val modeLocked = modeVerifyRunnable != null || latest.pendingRunMode != null
            val heatLocked = freezeVerifyRunnable != null || latest.freezeRequested != null || latest.freezeMode
            val protectionLocked = protectionVerifyRunnable != null || latest.coldProtectionRequested != null
            // While a mode, freeze or protection transaction is open, or the device is not yet in
            // the target mode, the write is handed to the single queued mode action instead of
            // being sent now.
            if (modeLocked || heatLocked || protectionLocked || latest.runMode != target) {
                pendingFastModeUpdate = null
                queueLatestModeAction(targetLabel) {
                    // The queued action runs later, so it checks the owner generation again before
                    // writing.
                    if (ownerGeneration == userModeIntentGeneration) {
                        sendRunModeConfig(config, target, expectedSmartPreset, expectedManualPreset)
                    } else {
                        B9xRuntimeLog.append("快速调档：丢弃旧owner generation=$ownerGeneration；$targetLabel")
                    }
                }
                return@Runnable
            }
            dispatchFastModeAttempt(generation, ownerGeneration)
        }
        fastModeDispatchRunnable = dispatch
        handler.postDelayed(dispatch, dispatchDelay)
        B9xRuntimeLog.append("快速调档：latest-wins generation=$generation target=$targetLabel")
    }

    private fun dispatchFastModeAttempt(generation: Long, ownerGeneration: Long) {
        val pending = pendingFastModeUpdate ?: return
        if (pending.generation != generation || ownerGeneration != userModeIntentGeneration || _connectionState.value != BleConnectionState.READY) return

        val isB8X = deviceProfile().model == FlydigiCoolerModel.B8X
        send(pending.config) { queued ->
            if (!queued) return@send
            val verify = Runnable {
                fastModeVerifyRunnable = null
                if (pendingFastModeUpdate?.generation != generation || ownerGeneration != userModeIntentGeneration) return@Runnable
                val latest = _deviceState.value
                if (fastModeMatches(latest, pending)) {
                    pendingFastModeUpdate = null
                    return@Runnable
                }
                // 确认失败不再重写，只记录并回收乐观预设。
                pendingFastModeUpdate = null
                if (latest.runMode != pending.target ||
                    (pending.expectedSmartPreset != null && !smartPresetMatches(latest, pending.expectedSmartPreset)) ||
                    (pending.expectedManualPreset != null && !manualPresetMatches(latest, pending.expectedManualPreset))
                ) {
                    B9xRuntimeLog.append("快速调档：设备回报不一致，不升级写入（防寄存器刷写触发看门狗）；${pending.targetLabel}")
                } else if (isB8X && latest.targetTemperature != pending.config.targetTemperature) {
                    B9xRuntimeLog.append(b8xExtremeUnconfirmedMessage(latest))
                }
                val finale = _deviceState.value
                if (finale.smartPresetRequested != null || finale.manualPresetRequested != null) {
                    _deviceState.value = finale.copy(
                        smartPresetRequested = null,
                        manualPresetRequested = null
                    )
                }
            }
            fastModeVerifyRunnable = verify
            // Verification waits 1250 ms on B8X and 1600 ms otherwise before reading back device
            // state.
            handler.postDelayed(verify, if (isB8X) 1_250L else 1_600L)
        }
    }

}
