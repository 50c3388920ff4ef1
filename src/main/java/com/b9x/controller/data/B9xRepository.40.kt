package com.b9x.controller.data

import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.b9x.protocol.B9xCommand
import com.b9x.controller.blacksharklegacy.Br52Protocol
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.br62.Br62Protocol
import com.b9x.controller.br62.Br62TimerPolicy
import kotlin.math.ceil

class B9xRepository {
    private var freezeRetry = 0
    private var freezeVerifyRunnable: Runnable? = null

    private fun performFreezeTransition(enable: Boolean) {
        val profile = deviceProfile()
        if (!profile.supportsFreeze) return

        // In demo mode, any pending verify loop and retry count are dropped first. The result
        // comes from the send callback, not from a timed readback.
        if (settings.value.demoModeEnabled) {
            freezeVerifyRunnable?.let { handler.removeCallbacks(it) }
            freezeVerifyRunnable = null
            freezeRetry = 0
            clearFreezeWriteAck()
            send(B9xCommand.SetFreezeMode(enable)) { success ->
                val latest = _deviceState.value
                if (success && latest.freezeMode == enable) {
                    _deviceState.value = latest.copy(
                        freezeWriting = null,
                        connectionNotice = null
                    )
                    B9xRuntimeLog.append("宣传演示：Freeze虚拟确认=${if (enable) "ON" else "OFF"}")
                    if (enable) {
                        applyIndependentModeLight(
                            quickMode = B9xRunMode.OVERCLOCK.raw,
                            durationMs = 80L
                        )
                    } else {
                        finishAfterFreezeOff(true, "宣传演示 Freeze=OFF 虚拟确认")
                    }
                } else {
                    _deviceState.value = latest.copy(
                        freezeWriting = null,
                        connectionNotice = if (enable)
                            "宣传演示未能进入超频体验"
                        else
                            "宣传演示未能退出超频体验；已阻止后续模式切换"
                    )
                    B9xRuntimeLog.append("宣传演示：Freeze虚拟确认失败 target=${if (enable) "ON" else "OFF"}")
                    // As in the hardware path, only a failed OFF reaches finishAfterFreezeOff.
                    if (!enable) finishAfterFreezeOff(false, "宣传演示 Freeze 虚拟确认失败")
                }
            }
            return
        }

        val useHardwareFreeze = profile.model == FlydigiCoolerModel.B8X
        sendFreezeAttempt(enable)
        val finalize = Runnable {
            val state = _deviceState.value
            // Confirmed only when the write was acknowledged and the firmware reads back the target state
            val hasFreshWriteAck = freezeWriteAckTarget == enable && freezeWriteAckAtElapsedMs > 0L
            val changed = hasFreshWriteAck && state.freezeMode == enable

            if (changed) {
                freezeVerifyRunnable = null
                clearFreezeWriteAck()
                _deviceState.value = state.copy(
                    freezeWriting = null,
                    connectionNotice = null
                )
                if (enable) {
                    applyIndependentModeLight(
                        quickMode = B9xRunMode.OVERCLOCK.raw,
                        durationMs = 80L
                    )
                } else {
                    finishAfterFreezeOff(true, "Freeze OFF write-ack + firmware readback")
                }
                return@Runnable
            }

            // B8X gets 1 retry (2 writes in total) and other models get 2 (3 writes). A retry is
            // sent only while the link is READY; otherwise the attempt fails at once.
            val maxRetry = if (useHardwareFreeze) 1 else 2
            if (freezeRetry < maxRetry && _connectionState.value == BleConnectionState.READY) {
                freezeRetry++
                sendFreezeAttempt(enable)
                // This re-posts finalize itself. Clearing freezeVerifyRunnable to null elsewhere
                // stops the chain.
                freezeVerifyRunnable?.let { handler.postDelayed(it, 1_100L) }
            } else {
                freezeVerifyRunnable = null
                clearFreezeWriteAck()
                // A failed enable on B8X resets the desired freeze flag to false, so the stored
                // intent matches the unconfirmed hardware.
                if (enable && useHardwareFreeze) {
                    _freezeDesired.value = false
                }
                _deviceState.value = state.copy(
                    freezeWriting = null,
                    connectionNotice = if (enable)
                        "设备未确认进入超频体验，请检查供电"
                    else
                        "设备未确认退出超频体验；已阻止后续模式切换"
                )
                // Only a failed OFF calls finishAfterFreezeOff. A failed ON leaves just the
                // notice.
                if (!enable) {
                    finishAfterFreezeOff(false, "Freeze OFF写入/回读确认失败")
                }
            }
        }
        // The same finalize runnable is stored so a retry can re-post it. The first check runs
        // 1450 ms after the first write, and each retry check runs 1100 ms after its write.
        handler.postDelayed(finalize, 1_450L)
        freezeVerifyRunnable = finalize
    }

    fun setQuickMode(mode: Int) {
        if (!deviceProfile().supportsQuickMode) return
        // Any mode other than 0, 1 or 4 is ignored with no notice.
        val safe = mode.takeIf { it in listOf(0, 1, 4) } ?: return
        if (safe == B9xRunMode.CUSTOM.raw && !deviceProfile().supportsCustomCurve) {
            _deviceState.value = _deviceState.value.copy(
                connectionNotice = "${deviceProfile().model.displayName} 不开放自由变频快捷模式"
            )
            return
        }
        _deviceState.value = _deviceState.value.copy(
            quickMode = safe,
            connectionNotice = null
        )
        send(B9xCommand.SetQuickMode(safe))
        scheduleRealtimeRefresh(350L)
    }

    fun hasActiveLocalShutdownTimer(): Boolean = _localShutdownTimerState.value.active

    private fun sendHardwareTimedShutdown(enabled: Boolean, repeat: Boolean, minutes: Int): Boolean {
        if (isBr52Device) {
            // Disabling always sends 0 minutes. Enabled values must be a multiple of 30 up to
            // 7650, for example 90 passes and 45 is rejected.
            val safeMinutes = if (enabled) minutes else 0
            // 5 Pro timer only takes whole 30-minute steps and cannot repeat
            if (safeMinutes !in 0..7650 || safeMinutes % 30 != 0 || (enabled && repeat)) {
                _deviceState.value = _deviceState.value.copy(
                    connectionNotice = "5 Pro 定时请使用 30 分钟的整数倍，不支持重复"
                )
                return false
            }
            val sent = br52Send(Br52Protocol.setTimer(safeMinutes), replace = true)
            // The timer is read back only if the set command was sent.
            if (sent) br52Send(Br52Protocol.queryTimer(), replace = true)
            return sent
        }
        if (activeBackendIsBr62()) {
            if (!br62Client.isReady()) return false
            val safeMinutes = if (enabled) minutes.coerceIn(1, 65535) else 0
            if (enabled && !Br62TimerPolicy.isChoice(safeMinutes, br62State.firmware)) {
                val choices = Br62TimerPolicy.choices(br62State.firmware)
                    .joinToString(" / ")
                _deviceState.value = _deviceState.value.copy(
                    connectionNotice = "当前黑鲨固件仅支持 $choices 分钟定时"
                )
                return false
            }
            val packet = Br62Protocol.setShutdownMinutes(safeMinutes, br62State.firmware)
            if (!br62Client.enqueueVerifiedWrite(packet)) {
                _deviceState.value = _deviceState.value.copy(
                    connectionNotice = "黑鲨定时关机命令未进入发送队列，请重试"
                )
                return false
            }
            // A true result means the write was queued, not confirmed. The readback query 180 ms
            // later is skipped if the client is no longer ready.
            handler.postDelayed({
                if (br62Client.isReady()) br62Client.enqueueVerifiedWrite(Br62Protocol.queryShutdown())
            }, 180L)
            return true
        }
        // This backend also accepts writes while SYNCING, not only READY.
        if (_connectionState.value !in setOf(BleConnectionState.SYNCING, BleConnectionState.READY)) return false
        val safeMinutes = if (enabled) minutes else 0
        send(B9xCommand.SetTimedShutdown(enabled = enabled, repeat = repeat, minutes = safeMinutes))
        return true
    }

    fun setTimedShutdown(enabled: Boolean, repeat: Boolean, totalSeconds: Int) {
        if (isBr52Device) {
            if (_connectionState.value == BleConnectionState.READY) {
                // Seconds round up to whole minutes and anything below 1 becomes 1. For example,
                // 1800 s gives 30 min, while 90 s gives 2 min, which the 30-minute check then
                // rejects.
                val minutes = if (enabled) ceil(totalSeconds.coerceAtLeast(1) / 60.0).toInt() else 0
                sendHardwareTimedShutdown(enabled, repeat, minutes)
            }
            return
        }
        val profile = deviceProfile()
        if (activeBackendIsBr62()) {
            if (_connectionState.value == BleConnectionState.READY) {
                val minutes = if (enabled)
                    ceil(totalSeconds.coerceAtLeast(1) / 60.0).toInt().coerceIn(1, 65535)
                else 0
                if (enabled && !Br62TimerPolicy.isChoice(minutes, br62State.firmware)) {
                    val choices = Br62TimerPolicy.choices(br62State.firmware)
                        .joinToString(" / ")
                    _deviceState.value = _deviceState.value.copy(
                        connectionNotice = "当前黑鲨固件仅支持 $choices 分钟定时"
                    )
                } else if (sendHardwareTimedShutdown(enabled, repeat, minutes)) {
                    // Timer state changes only when the hardware command was queued.
                    _deviceState.value = _deviceState.value.copy(
                        localShutdownTimerActive = enabled,
                        localShutdownTimerDeviceReported = true,
                        localShutdownTimerOriginalSeconds = minutes * 60,
                        localShutdownTimerRemainingSeconds = minutes,
                        connectionNotice = null
                    )
                }
            }
            return
        }
        if (!enabled) {
            // The local timer is always cancelled. The hardware is cleared only when READY and the
            // profile supports it.
            cancelLocalShutdownTimer()
            if (_connectionState.value == BleConnectionState.READY && profile.supportsHardwareTimedShutdown) {
                sendHardwareTimedShutdown(false, repeat, 0)
                scheduleTimedShutdownRefresh(250L)
                scheduleRealtimeRefresh(600L)
            }
            return
        }

        // 3,932,100 s is 65535 min × 60, the largest value the minute field below can hold.
        val requestedSeconds = totalSeconds.coerceIn(1, 3_932_100)
        val now = System.currentTimeMillis()

        if (profile.supportsHardwareTimedShutdown) {
            // This rounds up so the local deadline matches what the device counts. For example, 61
            // s becomes 2 min, which is 120 s.
            val minutes = ceil(requestedSeconds / 60.0).toInt().coerceIn(1, 65535)
            val seconds = minutes * 60
            val connected = _connectionState.value == BleConnectionState.READY
            // The timer is marked for hardware even when offline. pending = true means the write
            // still has to happen after connecting.
            val localState = B9xLocalShutdownTimerState(
                active = true,
                repeat = repeat,
                originalSeconds = seconds,
                deadlineAtMs = now + seconds * 1000L,
                remainingSeconds = seconds,
                pending = !connected,
                syncedToHardware = true,
                deviceReported = connected
            )
            _localShutdownTimerState.value = localState
            persistLocalShutdownTimer(localState)
            localTimerShutdownRetry = 0

            if (connected) {
                sendHardwareTimedShutdown(true, repeat, minutes)
                scheduleTimedShutdownRefresh(250L)
                scheduleRealtimeRefresh(600L)
                B9xRuntimeLog.append("定时关机：设备端0x60 ${minutes}min${if (repeat) " 重复" else " 单次"}")
            } else {
                ensureConnectedForAutomation()
                B9xRuntimeLog.append("定时关机：等待连接后写入设备端0x60")
            }
            // A 0 ms tick starts the countdown at once.
            scheduleLocalTimerTick(0L)
        } else {
            // A software-only timer keeps the exact requested seconds without rounding to minutes.
            val localState = B9xLocalShutdownTimerState(
                active = true,
                repeat = repeat,
                originalSeconds = requestedSeconds,
                deadlineAtMs = now + requestedSeconds * 1000L,
                remainingSeconds = requestedSeconds,
                pending = false,
                syncedToHardware = false,
                deviceReported = false
            )
            _localShutdownTimerState.value = localState
            persistLocalShutdownTimer(localState)
            localTimerShutdownRetry = 0
            scheduleLocalTimerTick(0L)
        }
    }

    fun supportsHardwareTimedShutdown(): Boolean = deviceProfile().supportsHardwareTimedShutdown

}
