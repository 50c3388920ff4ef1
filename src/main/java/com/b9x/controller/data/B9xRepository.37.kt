package com.b9x.controller.data

import android.os.Handler
import android.os.SystemClock
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.ble.BleConnectionState
import kotlinx.coroutines.flow.MutableStateFlow

class B9xRepository(
    private val handler: Handler,
) {
    private val _connectionState = MutableStateFlow(BleConnectionState.DISCONNECTED)
    private val _deviceState = MutableStateFlow(B9xDeviceState())
    private var protectionTransactionGeneration = 0L
    private var protectionRetry = 0
    private var protectionVerifyRunnable: Runnable? = null
    private var protectionTransitionSentAtElapsedMs = 0L
    private var protectionWriteAckTarget: Boolean? = null
    private var protectionWriteAckAtElapsedMs = 0L
    private var protectionWriteAckTransactionGeneration = 0L
    private var protectionModeSafetyOwned = false
    private var protectionWriteAttemptGeneration = 0L

    private fun handleProtectionWriteResult(
        generation: Long,
        repository: B9xRepository,
        attemptGeneration: Long,
        target: Boolean,
        aggressive: Boolean,
        quickDuringRun: Boolean,
        accepted: Boolean
    ) {
        // Results from a superseded transaction or write attempt are ignored.
        if (generation != protectionTransactionGeneration || attemptGeneration != protectionWriteAttemptGeneration) return
        val state = repository._deviceState.value
        // A result for a target the user has since changed or cleared is dropped.
        if (state.coldProtectionRequested != target) return

        if (!accepted) {
            // Only one retry per transaction, and only while READY. The counter is shared with the
            // verify path, so a failed write and a failed verify together still get one retry in
            // total.
            if (protectionRetry < 1 && repository._connectionState.value == BleConnectionState.READY) {
                protectionRetry += 1
                repository.handler.postDelayed(
                    { retryProtectionAttempt(generation, target, aggressive, quickDuringRun) },
                    if (quickDuringRun) 70L else 110L
                )
            } else {
                // Giving up releases safety ownership, drops any queued mode action and clears the
                // pending request so the UI stops waiting.
                protectionVerifyRunnable = null
                clearProtectionWriteAck()
                protectionModeSafetyOwned = false
                clearQueuedModeAction("过冷保护写入失败")
                _deviceState.value = _deviceState.value.copy(
                    coldProtectionRequested = null,
                    feedback = if (target) {
                        "设备未写入过冷保护开启；已阻止后续高功率模式"
                    } else {
                        "设备未写入过冷保护关闭，请重试"
                    }
                )
            }
            return
        }

        // The ack time doubles as the transition-sent time, so later checks measure from when the
        // device accepted the write.
        val ackTimestamp = SystemClock.elapsedRealtime()
        protectionWriteAckAtElapsedMs = ackTimestamp
        protectionWriteAckTarget = target
        protectionWriteAckTransactionGeneration = generation
        protectionTransitionSentAtElapsedMs = ackTimestamp
        B9xRuntimeLog.append("过冷保护事务：GATT写入成功 generation=$generation target=${if (target) "ON" else "OFF"}")

        // Every poll runs before the verify step (620 < 920 during a run, 760 < 1150 otherwise),
        // so the verify sees the latest device state.
        val intervals = if (quickDuringRun) listOf(70L, 180L, 360L, 620L) else listOf(180L, 420L, 760L)
        intervals.forEach { scheduleProtectionRealtimePoll(generation, it) }

        val verifyDelay = if (quickDuringRun) 920L else 1150L

        val verifyRun = Runnable {
            verifyProtectionState(
                generation = generation,
                target = target,
                aggressive = aggressive,
                quickDuringRun = quickDuringRun
            )
        }
        protectionVerifyRunnable = verifyRun
        repository.handler.postDelayed(verifyRun, verifyDelay)
    }

    private fun retryProtectionAttempt(generation: Long, target: Boolean, aggressive: Boolean, quickDuringRun: Boolean) {
        // A retry posted with a delay is dropped if a newer transaction started meanwhile.
        if (generation != protectionTransactionGeneration) return
        setColdProtectionEnabledDispatchProtectionAttempt(generation, this, target, aggressive, quickDuringRun)
    }

    private fun verifyProtectionState(generation: Long, target: Boolean, aggressive: Boolean, quickDuringRun: Boolean) {
        if (generation != protectionTransactionGeneration) {
            protectionVerifyRunnable = null
            return
        }
        val state = _deviceState.value
        
        // A GATT ack alone is not enough. The ack must be for this generation and target, and the
        // device must also report the target state.
        val acknowledged = protectionWriteAckTarget == target &&
            protectionWriteAckAtElapsedMs > 0L &&
            protectionWriteAckTransactionGeneration == generation &&
            state.coldProtectionEnabled == target

        if (acknowledged) {
            protectionVerifyRunnable = null
            clearProtectionWriteAck()
            protectionModeSafetyOwned = false
            _deviceState.value = state.copy(
                coldProtectionRequested = null,
                feedback = null
            )
            // A queued mode action runs only after confirmation. Every failure path clears it
            // instead.
            drainQueuedModeAction("过冷保护已确认")
        } else if (protectionRetry < 1 && _connectionState.value == BleConnectionState.READY) {
            protectionRetry += 1
            // Unlike a rejected write, a failed verify retries at once, without a delay.
            retryProtectionAttempt(generation, target, aggressive, quickDuringRun)
        } else {
            protectionVerifyRunnable = null
            clearProtectionWriteAck()
            protectionModeSafetyOwned = false
            clearQueuedModeAction("过冷保护确认失败")
            _deviceState.value = state.copy(
                coldProtectionRequested = null,
                feedback = if (target) {
                    "设备未确认过冷保护开启；已阻止后续高功率模式"
                } else {
                    "设备未确认过冷保护关闭，请重试"
                }
            )
        }
    }
}
