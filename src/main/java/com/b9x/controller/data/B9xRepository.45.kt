package com.b9x.controller.data

import android.os.Handler
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.b9x.protocol.B9xCommand
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xUserSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class B9xRepository {
    companion object {
        private const val MODE_VERIFY_DELAY_MS = 1_450L
        private const val MODE_RETRY_MAX = 1
    }

    private lateinit var handler: Handler

    private lateinit var settings: StateFlow<B9xUserSettings>

    private lateinit var preferences: B9xPreferences

    private lateinit var _connectionState: MutableStateFlow<BleConnectionState>

    private lateinit var _deviceState: MutableStateFlow<B9xDeviceState>

    private var freezeVerifyRunnable: Runnable? = null

    private var modeVerifyRunnable: Runnable? = null

    private var modeRetry = 0

    private var modeTransitionSentAtElapsedMs = 0L

    private var userModeIntentGeneration = 0L

    fun setModeParameters(
        targetTemperature: Int,
        windLevel: Int,
        coldLevel: Int,
    ) {
        val profile = deviceProfile()
        if (profile.model == FlydigiCoolerModel.B6X) {
            // The desired mode takes precedence, then the pending one, then the mode the device
            // reports.
            val effectiveMode = _deviceState.value.desiredRunMode ?: _deviceState.value.pendingRunMode ?: _deviceState.value.runMode
            if (effectiveMode == B9xRunMode.SMART && targetTemperature in profile.discreteTargetTemperaturesC) {
                val state = _deviceState.value
                val currentLevel = state.overclockLevel
                // On B6X, targets of 10 °C or below are refused unless the overclock level is
                // above 0.
                if (targetTemperature <= 10 && currentLevel <= 0) {
                    _deviceState.value = state.copy(lastError = "当前状态暂不可用此温度")
                    return
                }
                // Zero wind or cold levels fall back to 4500 and 125.
                sendRunModeConfig(
                    B9xCommand.SetRunModeConfig(
                        modeRaw = B9xRunMode.SMART.raw,
                        smartTargetTemperatureC = targetTemperature,
                        responsiveWindRpm = state.windLevel.takeIf { it > 0 } ?: 4500,
                        coldOutputRaw = state.coldLevel.takeIf { it > 0 } ?: 125,
                        windRecoveryRpm = 5000,
                        coldRecoveryRaw = 178,
                    ),
                    B9xRunMode.SMART,
                )
                return
            }
            // On B6X, anything other than a listed Smart target is ignored.
            return
        }

        val capability = profile.cooling ?: return
        if (!profile.supportsRunModeParameterTuning) return
        val effectiveMode = _deviceState.value.desiredRunMode ?: _deviceState.value.pendingRunMode ?: _deviceState.value.runMode
        if (effectiveMode !in setOf(
                B9xRunMode.SMART,
                B9xRunMode.MANUAL,
                B9xRunMode.EXPERIMENTAL_SMART,
            )
        ) return

        val maxSmartTemperature = capability.targetTemperatureMaxC
        val minSmartTemperature = capability.targetTemperatureMinC
        // For example, with a 20..35 range, a request of 40 is sent as 35.
        val effectiveTargetTemperature = targetTemperature.coerceIn(minSmartTemperature, maxSmartTemperature)
        val experimentalSmart = profile.model == FlydigiCoolerModel.B8X && effectiveMode == B9xRunMode.EXPERIMENTAL_SMART
        // B8X experimental Smart allows wind up to 5500 instead of the profile maximum.
        val experimentalWindLimit = if (experimentalSmart) 5500 else capability.windLevelMax

        val sentWindLevel = if (experimentalSmart) {
            windLevel.coerceIn(capability.windLevelMin, experimentalWindLimit)
        } else {
            windLevel.coerceIn(capability.windLevelMin, capability.windLevelMax)
        }
        // 实验智能模式下响应风速最高 4500，恢复风速使用请求值
        val effectiveWindLevel = if (experimentalSmart) sentWindLevel.coerceAtMost(4500) else sentWindLevel
        val effectiveColdLevel = coldLevel.coerceIn(0, capability.coldLevelMax)

        if (experimentalSmart) {
            // 记住 B8X 专家参数（目标温度与请求风速）。
            _deviceState.value = _deviceState.value.copy(requestedWindLevel = sentWindLevel)
            updateSettings { current ->
                current.copy(
                    b8xExpertTargetTemperature = effectiveTargetTemperature,
                    b8xExpertWindLevel = sentWindLevel,
                )
            }.also {
                persistSetting { preferences.setRememberedB8xExpert(effectiveTargetTemperature, sentWindLevel) }
            }
        } else if (effectiveMode != B9xRunMode.EXPERIMENTAL_SMART) {
            _deviceState.value = _deviceState.value.copy(requestedWindLevel = null)
        }

        val config = B9xCommand.SetRunModeConfig(
            modeRaw = effectiveMode.raw,
            smartTargetTemperatureC = effectiveTargetTemperature,
            responsiveWindRpm = effectiveWindLevel,
            coldOutputRaw = effectiveColdLevel,
            windRecoveryRpm = sentWindLevel,
            coldRecoveryRaw = effectiveColdLevel,
        )
        // Only B9X uses the responsive path with polling and verify.
        if (profile.model == FlydigiCoolerModel.B9X) {
            sendB9xResponsiveRunModeConfig(
                config = config,
                target = effectiveMode,
            )
        } else {
            sendRunModeConfig(config, effectiveMode)
        }
    }

    private fun manualPresetMatches(state: B9xDeviceState, index: Int): Boolean {
        val profile = deviceProfile()
        val preset = profile.cooling?.manualPresets?.getOrNull(index) ?: return false
        // B8X telemetry is matched more loosely: cold within 5 and wind within 300, against 2 and
        // 250 for other models.
        val coldTolerance = if (profile.model == FlydigiCoolerModel.B8X) 5 else 2
        val windTolerance = if (profile.model == FlydigiCoolerModel.B8X) 300 else 250
        return state.runMode == B9xRunMode.MANUAL &&
            preset.matchesTelemetry(state.windLevel, state.coldLevel, windTolerance, coldTolerance)
    }

    /**
     * B9X 的模式切换：立即更新待定状态并发送配置，随后轮询实时状态并延迟验证。
     * 冻结流程进行中时只暂存最后一次模式请求；演示模式下跳过硬件确认。
     */
    private fun sendB9xResponsiveRunModeConfig(
        config: B9xCommand.SetRunModeConfig,
        target: B9xRunMode,
        expectedSmartPreset: Int? = null,
        expectedManualPreset: Int? = null,
    ) {
        // Non-B9X models use the plain send path, passing the preset expectations through.
        if (deviceProfile().model != FlydigiCoolerModel.B9X) {
            sendRunModeConfig(
                config,
                target,
                expectedSmartPreset,
                expectedManualPreset,
            )
            return
        }
        // If the connection is not READY, the request is dropped silently and no state is changed.
        if (_connectionState.value != BleConnectionState.READY) return
        val state = _deviceState.value
        // This generation is captured so the queued replay and the delayed verify can compare it
        // with the live counter and ignore a request that a newer intent has replaced.
        val generation = userModeIntentGeneration

        // 冻结流程进行中时只暂存最后一次模式请求。
        if (freezeVerifyRunnable != null || state.freezeRequested != null || state.freezeMode) {
            queueLatestModeAction(target.displayName) {
                if (generation != userModeIntentGeneration) {
                    B9xRuntimeLog.append("模式owner：丢弃旧B9X目标 generation=$generation ${target.displayName}")
                } else {
                    sendB9xResponsiveRunModeConfig(config, target, expectedSmartPreset, expectedManualPreset)
                }
            }
            _deviceState.value = state.copy(
                lastError = "正在等待设备真实退出超频；已暂存最后模式：${target.displayName}",
            )
            return
        }

        // Demo mode has no polling, verify or retry. The desired mode is cleared right after
        // sending.
        if (settings.value.demoModeEnabled) {
            modeVerifyRunnable?.let(handler::removeCallbacks)
            modeVerifyRunnable = null
            modeTransitionSentAtElapsedMs = 0L
            cancelFastModeUpdate("宣传演示模式快速切换", false)
            clearQueuedModeAction("宣传演示模式快速切换")
            _deviceState.value = state.copy(
                pendingRunMode = target,
                expectedSmartPreset = expectedSmartPreset,
                desiredManualPreset = expectedManualPreset,
                lastError = null,
            )
            send(config)
            if (target in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.EXPERIMENTAL_SMART)) {
                applyIndependentModeLight(target.raw, 80L)
            }
            clearDesiredRunModeIfCurrent(target, generation)
            B9xRuntimeLog.append("宣传演示：${target.displayName} 使用无硬件确认快速路径")
            return
        }

        // Any earlier verify, fast update and queued action is cancelled first, so the latest tap
        // wins and an old verify cannot clear the new pending mode.
        modeVerifyRunnable?.let(handler::removeCallbacks)
        modeVerifyRunnable = null
        modeTransitionSentAtElapsedMs = 0L
        cancelFastModeUpdate("B9X v0.8.70直达模式接管", false)
        clearQueuedModeAction("B9X用户模式直达")
        // The retry budget is reset for each new user intent.
        modeRetry = 0

        // This reads the live state rather than the earlier snapshot, so any update made by the
        // calls above is kept.
        _deviceState.value = _deviceState.value.copy(
            pendingRunMode = target,
            expectedSmartPreset = expectedSmartPreset,
            desiredManualPreset = expectedManualPreset,
            lastError = null,
        )
        send(config)
        // 不等待设备回执，先给模式灯反馈。
        if (target in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.EXPERIMENTAL_SMART)) {
            applyIndependentModeLight(target.raw, 70L)
        }
        // 分几次轮询设备实时状态。
        for (delayMs in listOf(250L, 600L, 1_000L)) {
            scheduleUserModeRealtimePoll(generation, delayMs)
        }

        // The check runs 1450 ms after the send, after the 250, 600 and 1000 ms polls. A result
        // older than the current intent generation is dropped without touching state. A mismatch
        // resends the config at most MODE_RETRY_MAX (1) time, so the config is sent at most twice.
        // After that, the pending fields are cleared with an error.
        val verify = Runnable {
            if (generation != userModeIntentGeneration) {
                modeVerifyRunnable = null
                B9xRuntimeLog.append("模式owner：旧B9X验证失效 generation=$generation ${target.displayName}")
                return@Runnable
            }
            val now = _deviceState.value
            val matched = now.runMode == target &&
                (expectedSmartPreset == null || smartPresetMatches(now, expectedSmartPreset)) &&
                (expectedManualPreset == null || manualPresetMatches(now, expectedManualPreset))
            if (matched) {
                modeVerifyRunnable = null
                modeTransitionSentAtElapsedMs = 0L
                _deviceState.value = now.copy(
                    pendingRunMode = null,
                    expectedSmartPreset = null,
                    desiredManualPreset = null,
                    lastError = null,
                )
                clearDesiredRunModeIfCurrent(target, generation)
                if (target in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.EXPERIMENTAL_SMART)) {
                    applyIndependentModeLight(target.raw, 80L)
                }
                return@Runnable
            }
            if (modeRetry < MODE_RETRY_MAX && _connectionState.value == BleConnectionState.READY &&
                generation == userModeIntentGeneration
            ) {
                modeRetry += 1
                send(config)
                scheduleUserModeRealtimePoll(generation, 350L)
                scheduleUserModeRealtimePoll(generation, 750L)
                return@Runnable
            }
            modeVerifyRunnable = null
            modeTransitionSentAtElapsedMs = 0L
            _deviceState.value = now.copy(
                pendingRunMode = null,
                expectedSmartPreset = null,
                desiredManualPreset = null,
                lastError = "设备未确认${target.displayName}参数，请重试",
            )
            clearDesiredRunModeIfCurrent(target, generation)
        }
        modeVerifyRunnable = verify
        handler.postDelayed(verify, MODE_VERIFY_DELAY_MS)
        B9xRuntimeLog.append("B9X模式直达：${target.displayName}，采用v0.8.70 latest-tap-wins")
    }

}
