package com.b9x.controller.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.b9x.protocol.B9xCommand
import com.b9x.controller.blacksharklegacy.Br52Protocol
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.br62.Br62BleManager
import com.b9x.controller.br62.Br62Protocol
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicBleManager
import com.b9x.controller.redmagic.RedMagicProtocol
import com.b9x.controller.service.B9xConnectionService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class B9xRepository(
    private val context: Context,
) {
    private val settings: StateFlow<B9xUserSettings>
    private val _connectionState: MutableStateFlow<BleConnectionState>
    private val _deviceState: MutableStateFlow<B9xDeviceState>
    private val redMagicClient: RedMagicBleManager

    private val br62Client: Br62BleManager

    private val handler = Handler(Looper.getMainLooper())
    private var modeVerifyRunnable: Runnable? = null
    private var protectionVerifyRunnable: Runnable? = null
    private var protectionRetry = 0
    private var protectionModeSafetyOwned = false
    private var protectionTransactionGeneration = 0L
    private var protectionWriteAttemptGeneration = 0L
    private var protectionWriteAckAtElapsedMs = 0L
    private var protectionWriteAckTarget: Boolean? = null
    private var protectionWriteAckTransactionGeneration = 0L
    private var protectionTransitionSentAtElapsedMs = 0L

    // Turns cold protection on or off: picks the backend, writes the command, and
    // queues it while a mode change is still pending.
    fun setColdProtectionEnabled(enabled: Boolean, modeSafetyOwned: Boolean = false) {
        // BR52 is handled before the READY check. The pending flag is set only when the send
        // succeeds, and it stays null in demo mode.
        if (isBr52Device()) {
            if (br52Send(Br52Protocol.setProtectionEnabled(enabled), replace = true)) {
                _deviceState.value =
                    _deviceState.value.copy(pendingColdProtection = enabled.takeIf { !settings.value.demoModeEnabled })
                br52Send(Br52Protocol.queryProtection(), replace = true)
            }
            return
        }

        val previous = _deviceState.value
        if (_connectionState.value != BleConnectionState.READY) return

        // In demo mode these backends write nothing; the confirmed state is set at once and
        // pending is cleared.
        if (settings.value.demoModeEnabled && (activeBackendIsRedMagic() || activeBackendIsBr62())) {
            if (deviceProfile().supportsProtection) {
                _deviceState.value = previous.copy(
                    coldProtectionEnabled = enabled,
                    pendingColdProtection = null,
                    lastEventAt = System.currentTimeMillis(),
                    statusMessage = null,
                )
                B9xConnectionService.requestInProcessRefresh(keepGattAlive = true)
            }
            return
        }

        if (activeBackendIsRedMagic()) {
            if (!RedMagicProtocol.supportsProtectionChannel(selectedRedMagicChannel()) || !redMagicClient.has("101F")) {
                _deviceState.value = previous.copy(
                    pendingColdProtection = null,
                    statusMessage = "当前红魔机型未确认 UUID101F 过冷保护能力",
                )
                return
            }
            // Pending is shown before the write and rolled back to the earlier state if queuing
            // fails.
            _deviceState.value = previous.copy(pendingColdProtection = enabled, statusMessage = null)
            if (!redMagicClient.enqueueWrite("101F", RedMagicProtocol.protection(enabled))) {
                _deviceState.value = previous.copy(
                    pendingColdProtection = null,
                    statusMessage = "红魔过冷保护命令发送失败",
                )
                return
            }
            // Read the characteristic back shortly after the write.
            handler.postDelayed({ readRedMagicProtectionStatus(this) }, 180)
            return
        }

        if (activeBackendIsBr62()) {
            _deviceState.value = previous.copy(pendingColdProtection = enabled, statusMessage = null)
            if (!br62Client.enqueueVerifiedWrite(Br62Protocol.setLowTempProtection(enabled))) {
                _deviceState.value = previous.copy(
                    pendingColdProtection = null,
                    statusMessage = "BR62 低温保护命令发送失败",
                )
                return
            }
            // Query the protection status shortly after the write.
            handler.postDelayed({ queryBr62ProtectionStatus(this) }, 180)
            return
        }

        val profile = deviceProfile()
        if (!profile.supportsProtection) return
        // A caller that owns mode safety skips the per-run-mode user-control check.
        if (!modeSafetyOwned && !profile.canUserControlColdProtection(previous.runMode)) {
            _deviceState.value = previous.copy(
                statusMessage = "当前运行模式下官方软件不提供过冷保护手动开关",
            )
            return
        }

        // While a run-mode change is unconfirmed, the request is queued instead of sent. The
        // replay re-enters this method with the same safety flag, so every check runs again
        // against the state at that time.
        if (modeVerifyRunnable != null || previous.pendingRunMode != null) {
            queueLatestModeAction(if (enabled) "开启过冷保护" else "关闭过冷保护") {
                retryColdProtection(this, enabled, modeSafetyOwned)
            }
            _deviceState.value = previous.copy(
                statusMessage = "正在等待当前模式确认；保护操作已暂存",
            )
            return
        }

        // Enabling is refused while freeze mode is active or has been requested.
        if ((previous.freezeMode || previous.freezeRequested != null) && enabled) {
            _deviceState.value = previous.copy(statusMessage = "超频体验开启时，设备会关闭过冷保护")
            return
        }
        // Takes the higher of the two levels. For example, coldLevel 120 and coldRunLevel 180
        // gives 180, which is at least 175, so turning protection off is refused unless freezeMode
        // is set.
        val requestedHighLevel = maxOf(previous.coldLevel, previous.coldRunLevel) >= 175
        if (!previous.freezeMode && requestedHighLevel && !enabled) {
            _deviceState.value = previous.copy(
                statusMessage = "极寒/高功率模式运行中，已阻止关闭过冷保护；请先切换到较低功率模式",
            )
            return
        }

        // The demo path does not advance the transaction generation, so there is no stale-attempt
        // check here.
        if (settings.value.demoModeEnabled) {
            protectionVerifyRunnable?.let {
                handler.removeCallbacks(it)
            }
            protectionVerifyRunnable = null
            protectionRetry = 0
            protectionModeSafetyOwned = modeSafetyOwned
            protectionTransitionSentAtElapsedMs = 0L
            _deviceState.value = previous.copy(pendingColdProtection = enabled, statusMessage = null)
            send(B9xCommand.SetColdProtection(enabled)) { written ->
                onDemoProtectionVerified(this, enabled, written)
            }
            return
        }

        protectionVerifyRunnable?.let {
            handler.removeCallbacks(it)
        }
        protectionVerifyRunnable = null
        protectionRetry = 0
        protectionModeSafetyOwned = modeSafetyOwned
        // Each call starts a new transaction. An attempt dispatched under an older generation
        // returns without writing, so only the latest request reaches the device.
        protectionTransactionGeneration++
        val generation = protectionTransactionGeneration
        clearProtectionWriteAck()
        _deviceState.value = previous.copy(pendingColdProtection = enabled, statusMessage = null)
        dispatchProtectionAttempt(
            generation = generation,
            repository = this,
            enabled = enabled,
            modeSafetyOwned = modeSafetyOwned,
            b8x = profile.model == FlydigiCoolerModel.B8X,
        )
    }

    /**
     * These helpers take the repository explicitly so that posted callbacks act on the instance
     * that created them.
     */
    private companion object {
        private fun readRedMagicProtectionStatus(repository: B9xRepository) {
            if (repository.redMagicClient.isReady()) {
                repository.redMagicClient.read("101F")
            }
        }

        private fun queryBr62ProtectionStatus(repository: B9xRepository) {
            if (repository.br62Client.isReady()) {
                repository.br62Client.enqueueVerifiedWrite(Br62Protocol.queryProtectStatus())
            }
        }

        private fun onDemoProtectionVerified(
            repository: B9xRepository,
            enabled: Boolean,
            written: Boolean,
        ) {
            val before = repository._deviceState.value
            // A successful write is not enough on its own: the device state must already show the
            // requested value.
            val verified = written && before.coldProtectionEnabled == enabled
            repository._deviceState.value = before.copy(
                pendingColdProtection = null,
                statusMessage = when {
                    verified -> null
                    enabled -> "宣传演示未确认过冷保护开启；已阻止高功率模式"
                    else -> "宣传演示未确认过冷保护关闭"
                },
            )
            // Safety ownership is released whatever the outcome. A queued mode action runs only
            // after a verified result and is discarded otherwise.
            repository.protectionModeSafetyOwned = false
            if (verified) {
                B9xRuntimeLog.append("宣传演示：过冷保护虚拟确认=${if (enabled) "ON" else "OFF"}")
                repository.drainQueuedModeAction("宣传演示过冷保护虚拟确认")
            } else {
                repository.clearQueuedModeAction("宣传演示过冷保护虚拟确认失败")
            }
        }

        private fun retryColdProtection(
            repository: B9xRepository,
            enabled: Boolean,
            modeSafetyOwned: Boolean,
        ) {
            repository.setColdProtectionEnabled(enabled, modeSafetyOwned = modeSafetyOwned)
        }

        private fun dispatchProtectionAttempt(
            generation: Long,
            repository: B9xRepository,
            enabled: Boolean,
            modeSafetyOwned: Boolean,
            b8x: Boolean,
        ) {
            // A newer transaction or a lost connection makes this attempt stale.
            if (
                generation != repository.protectionTransactionGeneration ||
                repository._connectionState.value != BleConnectionState.READY
            ) {
                return
            }
            // The attempt counter is separate from the transaction generation and grows on every
            // dispatch, so each write acknowledgement can be matched to one attempt.
            val attempt = ++repository.protectionWriteAttemptGeneration
            // Clear the acknowledgement fields from any earlier attempt before sending, so an old
            // ack cannot count for this write.
            repository.protectionWriteAckAtElapsedMs = 0L
            repository.protectionWriteAckTarget = null
            repository.protectionWriteAckTransactionGeneration = 0L
            repository.protectionTransitionSentAtElapsedMs = 0L
            // Only one verify runnable is kept; any earlier one is removed from the handler first.
            repository.protectionVerifyRunnable?.let(repository.handler::removeCallbacks)
            val verifyRunnable = Runnable { protectionVerifyTimeout() }
            repository.protectionVerifyRunnable = verifyRunnable
            B9xRuntimeLog.append(
                "过冷保护事务：下发 generation=$generation attempt=$attempt " +
                    "target=${if (enabled) "ON" else "OFF"} safetyOwned=$modeSafetyOwned",
            )
            repository.send(B9xCommand.SetColdProtection(enabled)) { written ->
                onProtectionWriteAck(
                    generation,
                    repository,
                    attempt,
                    enabled,
                    b8x,
                    modeSafetyOwned,
                    written,
                )
            }
        }
    }
}
