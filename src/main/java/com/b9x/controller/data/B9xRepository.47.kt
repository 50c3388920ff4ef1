package com.b9x.controller.data

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.b9x.protocol.B9xCommand
import com.b9x.controller.ble.B9xGattClient
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.data.preferences.B9xUserSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class B9xRepository(
    settingsRepository: SettingsRepository,
    private val gattClient: B9xGattClient,
) {
    internal val _connectionState = MutableStateFlow(BleConnectionState.IDLE)

    internal val handler = Handler(Looper.getMainLooper())

    private var protectionRetry: Int = 0
    private var protectionVerifyRunnable: Runnable? = null
    private var protectionTransactionGeneration: Long = 0L
    private var protectionModeSafetyOwned: Boolean = false
    private var userModeIntentGeneration: Long = 0L
    private var modeVerifyRunnable: Runnable? = null
    private var modeRetry: Int = 0
    private var queuedModeAction: (() -> Unit)? = null

    private var modeTransitionSentAtElapsedMs: Long = 0L

    private val settings: StateFlow<B9xUserSettings> = settingsRepository.settings
    internal val _deviceState = MutableStateFlow(B9xDeviceState())

    private var freezeVerifyRunnable: Runnable? = null

    private fun sendRunModeConfig(
        config: B9xCommand.SetRunModeConfig,
        target: B9xRunMode,
        expectedSmartPreset: Int?,
        expectedManualPreset: Int?,
        preferVerifiedPresetTransaction: Boolean,
    ) {
        val label = buildString {
            append(target.displayName)
            expectedSmartPreset?.let { append("·smart#").append(it) }
            expectedManualPreset?.let { append("·manual#").append(it) }
        }
        // Any newer user intent bumps the generation, so this request's retry and verify callbacks
        // see a mismatch and stand down.
        val intentGeneration = userModeIntentGeneration
        // Re-runs this request later, unless a newer user intent has replaced it in the meantime.
        val retryAction: () -> Unit = {
            if (intentGeneration == userModeIntentGeneration) {
                sendRunModeConfig(config, target, expectedSmartPreset, expectedManualPreset, preferVerifiedPresetTransaction)
            } else {
                B9xRuntimeLog.append("模式owner：丢弃旧等待目标 generation=$intentGeneration $label")
            }
        }
        var current = _deviceState.value
        // On B8X a pending or active Freeze drops this request instead of queueing it, so the user
        // has to choose the mode again after leaving Freeze.
        if (deviceProfile().model == FlydigiCoolerModel.B8X &&
            (freezeVerifyRunnable != null || current.freezeRequested != null || current.freezeMode)
        ) {
            clearQueuedModeAction("B8X Freeze blocks normal 0x20")
            _deviceState.value = current.copy(
                statusMessage = "B8X 超频体验尚未确认退出；已阻止普通模式下发，请退出后再次选择",
            )
            return
        }
        val pendingVerify = modeVerifyRunnable
        if (settings.value.demoModeEnabled) {
            // Demo mode switches instantly and skips verification against the real device.
            pendingVerify?.let { handler.removeCallbacks(it) }
            modeVerifyRunnable = null
            modeTransitionSentAtElapsedMs = 0L
            clearQueuedModeAction("宣传演示模式快速切换")
            _deviceState.value = current.copy(
                pendingRunMode = target,
                smartPresetRequested = expectedSmartPreset,
                manualPresetRequested = expectedManualPreset,
                statusMessage = null,
            )
            send(config)
            // Only these three modes get the independent mode light.
            if (target in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.EXPERIMENTAL_SMART)) {
                applyIndependentModeLight(target.raw, 80L)
            }
            clearDesiredRunModeIfCurrent(target, intentGeneration)
            B9xRuntimeLog.append("宣传演示：${target.displayName} 跳过真实设备模式验证")
            return
        }
        // One transition at a time: while a verification or pending mode is outstanding, this
        // request is queued.
        if (pendingVerify != null || current.pendingRunMode != null) {
            queueLatestModeAction(label, retryAction)
            return
        }
        // Mode writes wait until the device reports that Freeze has ended.
        if (freezeVerifyRunnable != null || current.freezeRequested != null || current.freezeMode) {
            queueLatestModeAction(label, retryAction)
            _deviceState.value = current.copy(
                statusMessage = "正在等待设备真实退出超频；已暂存最后模式：$label",
            )
            return
        }
        // Either level counts: coldLevel 150 with coldLevelOverclock 180 is high power, since 180
        // >= 175.
        val highPower = maxOf(config.coldLevel, config.coldLevelOverclock) >= 175
        if (protectionVerifyRunnable != null || current.coldProtectionRequested != null) {
            // Waits if the running protection transaction was not started by a mode switch, or if
            // this target also needs protection; the requested presets are kept meanwhile.
            if (!protectionModeSafetyOwned || highPower) {
                _deviceState.value = current.copy(
                    smartPresetRequested = expectedSmartPreset ?: current.smartPresetRequested,
                    manualPresetRequested = expectedManualPreset ?: current.manualPresetRequested,
                    statusMessage = null,
                )
                queueLatestModeAction(label, retryAction)
                return
            }
            // A low-power target supersedes the protection transaction this mode switch started itself.
            protectionVerifyRunnable?.let { handler.removeCallbacks(it) }
            protectionVerifyRunnable = null
            protectionRetry = 0
            // Bumping the generation makes the cancelled protection transaction's number differ
            // from the current one.
            protectionTransactionGeneration += 1L
            clearProtectionWriteAck()
            val droppedWrites = gattClient.cancelPendingWrites("cold_protection")
            protectionModeSafetyOwned = false
            _deviceState.value = current.copy(
                coldProtectionRequested = null,
                statusMessage = null,
            )
            // Re-reads the state so later copies build on the cleared protection request instead
            // of the stale snapshot.
            current = _deviceState.value
            B9xRuntimeLog.append(
                "B8X模式事务：最新低功率目标=$label 取消旧高功率保护事务；queuedDropped=$droppedWrites",
            )
        }
        if (highPower && deviceProfile().supportsProtection && !_deviceState.value.coldProtectionEnabled) {
            // High cooling levels need protection enabled first; the mode is resent afterwards.
            _deviceState.value = current.copy(
                smartPresetRequested = expectedSmartPreset ?: current.smartPresetRequested,
                manualPresetRequested = expectedManualPreset ?: current.manualPresetRequested,
                statusMessage = null,
            )
            queueLatestModeAction(label, retryAction)
            setColdProtectionEnabled(true, true)
            return
        }
        val latest = _deviceState.value
        // Same mode already active with nothing pending, so only its parameters change and no
        // verified transition is run.
        if (!preferVerifiedPresetTransaction && latest.runMode == target && latest.pendingRunMode == null) {
            scheduleFastModeUpdate(config, target, expectedSmartPreset, expectedManualPreset, label)
            return
        }
        if (deviceProfile().model == FlydigiCoolerModel.B8X) {
            startB8xModeTransition(config, target, expectedSmartPreset, expectedManualPreset, label, intentGeneration)
            return
        }
        cancelFastModeUpdate("开始${target.displayName}真实模式切换")
        modeRetry = 0
        _deviceState.value = latest.copy(
            pendingRunMode = target,
            smartPresetRequested = expectedSmartPreset,
            manualPresetRequested = expectedManualPreset,
            statusMessage = null,
        )
        // Stays at 0 whenever no mode transition is outstanding.
        modeTransitionSentAtElapsedMs = SystemClock.elapsedRealtime()
        send(config)
        if (target in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.EXPERIMENTAL_SMART)) {
            applyIndependentModeLight(target.raw, 70L)
        }
        // The polls refresh the reported state, so the last one at 850 ms lands before the check
        // at 1150 ms.
        for (delayMs in listOf(180L, 420L, 850L)) {
            scheduleUserModeRealtimePoll(intentGeneration, delayMs)
        }
        // Checks whether the device reports the requested mode and presets, retrying the write once.
        val verify = Runnable {
            if (intentGeneration != userModeIntentGeneration) {
                modeVerifyRunnable = null
                B9xRuntimeLog.append("模式owner：旧验证失效 generation=$intentGeneration $label")
                return@Runnable
            }
            val state = _deviceState.value
            val modeMatches = state.runMode == target
            val smartMatches = expectedSmartPreset == null || smartPresetMatches(state, expectedSmartPreset)
            val manualMatches = expectedManualPreset == null || manualPresetMatches(state, expectedManualPreset)
            val b8xModeConfirmed = deviceProfile().model == FlydigiCoolerModel.B8X && modeMatches
            if (modeMatches && (b8xModeConfirmed || smartMatches && manualMatches)) {
                modeVerifyRunnable = null
                modeTransitionSentAtElapsedMs = 0L
                // With the mode confirmed but a preset still off, that preset stays requested, to
                // be sent on its own.
                val pendingSmart =
                    if (b8xModeConfirmed && expectedSmartPreset != null && !smartMatches) expectedSmartPreset else null
                val pendingManual =
                    if (b8xModeConfirmed && expectedManualPreset != null && !manualMatches) expectedManualPreset else null
                _deviceState.value = state.copy(
                    pendingRunMode = null,
                    smartPresetRequested = pendingSmart,
                    manualPresetRequested = pendingManual,
                    statusMessage = null,
                )
                clearDesiredRunModeIfCurrent(target, intentGeneration)
                if (target in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.EXPERIMENTAL_SMART)) {
                    applyIndependentModeLight(target.raw, 80L)
                }
                if (b8xModeConfirmed && queuedModeAction == null) {
                    // The mode is confirmed but the preset is not yet; send the preset on its own.
                    if (expectedSmartPreset != null && !smartMatches) {
                        handler.postDelayed({
                            // The preset is sent only if nothing newer was queued or started and
                            // the mode still holds after the 45 ms delay.
                            if (intentGeneration == userModeIntentGeneration && queuedModeAction == null &&
                                modeVerifyRunnable == null && _deviceState.value.runMode == target
                            ) {
                                setSmartPreset(expectedSmartPreset, false)
                            }
                        }, 45L)
                    } else if (expectedManualPreset != null && !manualMatches) {
                        handler.postDelayed({
                            if (intentGeneration == userModeIntentGeneration && queuedModeAction == null &&
                                modeVerifyRunnable == null && _deviceState.value.runMode == target
                            ) {
                                setManualPreset(expectedManualPreset, false)
                            }
                        }, 45L)
                    }
                }
                drainQueuedModeAction("${target.displayName}已确认")
                return@Runnable
            }
            // Only one resend is allowed, and only while the link is READY and this intent is
            // still the latest.
            if (modeRetry < 1 && _connectionState.value == BleConnectionState.READY &&
                intentGeneration == userModeIntentGeneration
            ) {
                modeRetry++
                modeTransitionSentAtElapsedMs = SystemClock.elapsedRealtime()
                send(config)
                scheduleUserModeRealtimePoll(intentGeneration, 260L)
                scheduleUserModeRealtimePoll(intentGeneration, 620L)
                // modeVerifyRunnable is this same Runnable here, since it is assigned right after
                // being posted and before it can run; the next check comes 950 ms after the
                // resend.
                modeVerifyRunnable?.let { handler.postDelayed(it, 950L) }
                return@Runnable
            }
            // After the single retry fails, the pending fields are cleared so the queued latest
            // choice can be released.
            modeVerifyRunnable = null
            modeTransitionSentAtElapsedMs = 0L
            _deviceState.value = state.copy(
                pendingRunMode = null,
                smartPresetRequested = null,
                manualPresetRequested = null,
                statusMessage = "设备未确认${target.displayName}参数；将按最后一次选择继续尝试",
            )
            clearDesiredRunModeIfCurrent(target, intentGeneration)
            drainQueuedModeAction("前序模式确认失败，释放最新用户目标")
        }
        handler.postDelayed(verify, if (deviceProfile().model == FlydigiCoolerModel.B8X) 820L else 1150L)
        modeVerifyRunnable = verify
    }
}
