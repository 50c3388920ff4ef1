package com.b9x.controller.data

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.protocol.B9xCommand
import com.b9x.controller.ble.BleConnectionState
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows part of the B9xRepository class: the start and dispatch of run-mode
// changes on the B8X device, with their write acknowledgement and verification steps.
// Members used here but declared in other parts of the class:
//   fun send(command: B9xCommand, onWriteComplete: (Boolean) -> Unit)
//   private fun clearDesiredRunModeIfCurrent(target: B9xRunMode, generation: Long)
//   fun cancelFastModeUpdate(s: String, z: Boolean = false)
//   private fun smartPresetMatches(state: B9xDeviceState, presetId: Int): Boolean
//   private fun b8xExtremeUnconfirmedMessage(state: B9xDeviceState): String
//   private fun drainQueuedModeAction(reason: String)
//   private fun clearModeWriteAck()
//   private fun scheduleUserModeRealtimePoll(intentGeneration: Long, delayMs: Long)
//   fun setSmartPreset(preset: Int, rememberSelection: Boolean)
//   fun setManualPreset(preset: Int, rememberSelection: Boolean)
//   private fun manualPresetMatches(state: B9xDeviceState, index: Int): Boolean
//   fun applyIndependentModeLight(i: Int, l: Long, z: Boolean = false)
//   private fun sendRunModeConfig(config: B9xCommand.SetRunModeConfig, target: B9xRunMode, expectedSmartPreset: Int? = null, expectedManualPreset: Int? = null, preferVerifiedPresetTransaction: Boolean = false)
class B9xRepository {
    private val handler = Handler(Looper.getMainLooper())
    private val _connectionState = MutableStateFlow(BleConnectionState.DISCONNECTED)
    internal val _deviceState = MutableStateFlow(B9xDeviceState())

    private var queuedModeAction: (() -> Unit)? = null
    private var userModeIntentGeneration = 0L
    private var modeRetry = 0
    private var modeWriteAttemptGeneration = 0L
    private var modeWriteAckAtElapsedMs = 0L
    private var modeWriteAckTarget: B9xRunMode? = null
    private var modeWriteAckIntentGeneration = 0L
    private var modeTransitionSentAtElapsedMs = 0L
    private var modeVerifyRunnable: Runnable? = null

    private fun startB8xModeTransition(
        setRunModeCommand: B9xCommand.SetRunModeConfig,
        target: B9xRunMode,
        pendingSmartPreset: Int?,
        pendingManualPreset: Int?,
        logLabel: String,
        intentGeneration: Long
    ) {
        cancelFastModeUpdate("B8X开始${target.displayName}真实模式切换")
        clearModeWriteAck()
        // modeRetry is reset only here. The write-failure path and the verify-failure path share
        // it, so a transition gets at most one retry in total.
        modeRetry = 0
        // pendingRunMode must be set before dispatching, because the dispatch guard requires it to
        // equal the target.
        _deviceState.value = _deviceState.value.copy(
            pendingRunMode = target,
            pendingSmartPreset = pendingSmartPreset,
            pendingManualPreset = pendingManualPreset,
            modeSwitchFeedback = null
        )
        if (target in setOf(
                B9xRunMode.SMART,
                B9xRunMode.MANUAL,
                B9xRunMode.EXPERIMENTAL_SMART
            )
        ) {
            applyIndependentModeLight(target.raw, 55L)
        }
        dispatchB8xModeAttempt(
            setRunModeCommand,
            target,
            pendingSmartPreset,
            pendingManualPreset,
            logLabel,
            intentGeneration
        )
    }

    private fun dispatchB8xModeAttempt(
        setRunModeCommand: B9xCommand.SetRunModeConfig,
        target: B9xRunMode,
        pendingSmartPreset: Int?,
        pendingManualPreset: Int?,
        logLabel: String,
        intentGeneration: Long
    ) {
        // An attempt is dropped without feedback if a newer user intent replaced this one, the
        // link is not READY, or the pending mode no longer equals the target. A retry that is
        // posted later passes through this same check.
        if (intentGeneration != userModeIntentGeneration ||
            _connectionState.value != BleConnectionState.READY ||
            _deviceState.value.pendingRunMode != target
        ) return
        // Each send gets a fresh attempt number. A write callback from an older send then fails
        // the check in its callback and changes nothing.
        val attemptGeneration = modeWriteAttemptGeneration + 1L
        modeWriteAttemptGeneration = attemptGeneration
        // 清除上一次尝试留下的写入确认。
        modeWriteAckAtElapsedMs = 0L
        modeWriteAckTarget = null
        modeWriteAckIntentGeneration = 0L
        modeTransitionSentAtElapsedMs = 0L
        // Cancel the verify of an earlier attempt so it cannot judge this new write.
        modeVerifyRunnable?.let(handler::removeCallbacks)
        // 占位：在写入回调安排核对之前标记模式事务仍在进行。
        val timeout = Runnable { }
        // A non-null modeVerifyRunnable marks the transaction as in flight. The deferred preset
        // restores below only run when it is null.
        modeVerifyRunnable = timeout
        B9xRuntimeLog.append("B8X模式事务：下发 attempt=$attemptGeneration generation=$intentGeneration target=$logLabel")
        send(setRunModeCommand) { written ->
            if (attemptGeneration != modeWriteAttemptGeneration ||
                intentGeneration != userModeIntentGeneration
            ) return@send
            if (_deviceState.value.pendingRunMode != target) return@send
            if (!written) {
                // With modeRetry < 1, a failed write is retried once after 80 ms. Past that, or
                // when not READY, the transition is abandoned.
                if (modeRetry < 1 && _connectionState.value == BleConnectionState.READY) {
                    modeRetry += 1
                    B9xRuntimeLog.append("B8X模式事务：写入失败，重试 target=$logLabel")
                    handler.postDelayed(
                        { dispatchB8xModeAttempt(setRunModeCommand, target, pendingSmartPreset, pendingManualPreset, logLabel, intentGeneration) },
                        80L
                    )
                } else {
                    // The target is given up here. All pending values are cleared so the user can
                    // pick again, and any queued action is released.
                    modeVerifyRunnable = null
                    clearModeWriteAck()
                    _deviceState.value = _deviceState.value.copy(
                        pendingRunMode = null,
                        pendingSmartPreset = null,
                        pendingManualPreset = null,
                        modeSwitchFeedback = "设备未写入${target.displayName}；请重试"
                    )
                    clearDesiredRunModeIfCurrent(target, intentGeneration)
                    drainQueuedModeAction("B8X模式写入失败，释放最新目标")
                }
                return@send
            }
            modeWriteAckAtElapsedMs = SystemClock.elapsedRealtime()
            modeWriteAckTarget = target
            modeWriteAckIntentGeneration = intentGeneration
            // Both timestamps come from the same write completion. The 620 ms verify window
            // therefore starts at the GATT ack, not at the call to send.
            modeTransitionSentAtElapsedMs = modeWriteAckAtElapsedMs
            B9xRuntimeLog.append("B8X模式事务：GATT写入成功 generation=$intentGeneration target=$logLabel")
            // 写入成功后分三次轮询实时状态。
            scheduleUserModeRealtimePoll(intentGeneration, 70L)
            scheduleUserModeRealtimePoll(intentGeneration, 180L)
            scheduleUserModeRealtimePoll(intentGeneration, 360L)
            val verify = Runnable {
                // A newer intent owns the state, so this verify exits without touching it.
                if (intentGeneration != userModeIntentGeneration) {
                    modeVerifyRunnable = null
                    return@Runnable
                }
                val storedDeviceState = _deviceState.value
                if (storedDeviceState.pendingRunMode != target) {
                    modeVerifyRunnable = null
                    return@Runnable
                }
                // A null pending preset counts as matched.
                val smartPresetMatched = pendingSmartPreset == null ||
                    smartPresetMatches(storedDeviceState, pendingSmartPreset)
                val manualPresetMatched = pendingManualPreset == null ||
                    manualPresetMatches(storedDeviceState, pendingManualPreset)
                if (storedDeviceState.runMode == target) {
                    modeVerifyRunnable = null
                    clearModeWriteAck()
                    // 主模式已确认；智能档 2 未匹配时只提示，不再保留待确认值。
                    val extremePresetUnconfirmed =
                        pendingSmartPreset == 2 && !smartPresetMatched
                    // An unmatched manual preset stays pending after the main mode is confirmed.
                    // An unmatched smart preset stays pending too, unless it is 2.
                    val reportedManualPreset = pendingManualPreset?.takeUnless { manualPresetMatched }
                    _deviceState.value = storedDeviceState.copy(
                        pendingRunMode = null,
                        pendingSmartPreset = pendingSmartPreset?.takeIf { !smartPresetMatched && !extremePresetUnconfirmed },
                        pendingManualPreset = reportedManualPreset,
                        modeSwitchFeedback = if (extremePresetUnconfirmed) b8xExtremeUnconfirmedMessage(storedDeviceState) else null
                    )
                    clearDesiredRunModeIfCurrent(target, intentGeneration)
                    val presetRestoreDeferredForeground = setOf(
                        B9xRunMode.SMART,
                        B9xRunMode.MANUAL,
                        B9xRunMode.EXPERIMENTAL_SMART
                    ).contains(target)
                    if (presetRestoreDeferredForeground) {
                        applyIndependentModeLight(target.raw, 60L)
                    }
                    // Preset catch-up is only scheduled when no mode action is queued. Each post
                    // waits 35 ms and checks again that the intent, the empty queue, the idle
                    // transaction and the confirmed mode still hold. An unmatched smart preset 2
                    // is also re-sent here, even though its pending value was dropped.
                    if (queuedModeAction == null) {
                        pendingSmartPreset
                            ?.takeIf { !smartPresetMatched }
                            ?.let { preset ->
                                handler.postDelayed({
                                    if (
                                        intentGeneration == userModeIntentGeneration &&
                                        queuedModeAction == null &&
                                        modeVerifyRunnable == null &&
                                        _deviceState.value.runMode == target
                                    ) setSmartPreset(preset, false)
                                }, 35L)
                            }
                        pendingManualPreset
                            ?.takeIf { !manualPresetMatched }
                            ?.let { powerPercent ->
                                handler.postDelayed({
                                    if (
                                        intentGeneration == userModeIntentGeneration &&
                                        queuedModeAction == null &&
                                        modeVerifyRunnable == null &&
                                        _deviceState.value.runMode == target
                                    ) setManualPreset(powerPercent, false)
                                }, 35L)
                            }
                    }
                    B9xRuntimeLog.append("B8X模式事务：主模式确认=${target.displayName}；二级档后台追赶=${!smartPresetMatched || !manualPresetMatched}")
                    drainQueuedModeAction("B8X ${target.displayName}已确认")
                    return@Runnable
                }
                // This retry redispatches at once, without the 80 ms delay used for a failed
                // write. It bumps the attempt number and clears the ack.
                if (modeRetry < 1 && _connectionState.value == BleConnectionState.READY) {
                    modeRetry += 1
                    dispatchB8xModeAttempt(setRunModeCommand, target, pendingSmartPreset, pendingManualPreset, logLabel, intentGeneration)
                    return@Runnable
                }
                // The device reported another mode after the retry. Pending values are cleared and
                // the queued action is released so the user is not blocked.
                modeVerifyRunnable = null
                clearModeWriteAck()
                _deviceState.value = storedDeviceState.copy(
                    pendingRunMode = null,
                    pendingSmartPreset = null,
                    pendingManualPreset = null,
                    modeSwitchFeedback = "设备未确认${target.displayName}；可立即继续选择其他模式"
                )
                clearDesiredRunModeIfCurrent(target, intentGeneration)
                drainQueuedModeAction("B8X模式确认失败，释放最新目标")
            }
            // This replaces the placeholder, so a later dispatch can cancel this verify.
            modeVerifyRunnable = verify
            // 620ms 后核对设备回报的真实模式。
            handler.postDelayed(verify, 620L)
        }
    }
}
