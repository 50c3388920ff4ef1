package com.b9x.controller.data

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.service.B9xConnectionService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class B9xRepository(
    private val preferences: B9xPreferences,
    private val settings: StateFlow<B9xUserSettings>,
    private val _connectionState: MutableStateFlow<BleConnectionState>,
    private val _deviceState: MutableStateFlow<B9xDeviceState>,
    private val _freezeDesired: MutableStateFlow<Boolean?>,
) {
    private val handler = Handler(Looper.getMainLooper())

    private var protectionVerifyRunnable: Runnable? = null
    private var freezeVerifyRunnable: Runnable? = null
    private var freezeReassertRunnable: Runnable? = null
    private var modeVerifyRunnable: Runnable? = null
    private var fastModeVerifyRunnable: Runnable? = null
    private var afterFreezeAction: (() -> Unit)? = null
    private var afterFreezeLabel: String? = null
    /**
     * True only for follow-ups set by exitUserFreezeThen; a B8X automation exit keeps those.
     */
    private var afterFreezeUserOwned = false
    private var queuedModeAction: (() -> Unit)? = null
    private var queuedModeLabel: String? = null
    private var pendingFastModeUpdate: FastModeUpdate? = null
    /**
     * Callbacks carry the generation they were created under and do nothing once this value
     * differs.
     */
    private var userModeIntentGeneration: Long = 0L

    private fun onFastModeAttempt(generation: Long, ownerGeneration: Long, isB8x: Boolean, success: Boolean) {
        val update = pendingFastModeUpdate ?: return
        // A callback from an older attempt, or from a user intent that has since been replaced, is
        // dropped so that it cannot clear or retry the current update.
        if (update.generation != generation || ownerGeneration != userModeIntentGeneration) return
        if (!success) {
            // A failed write is retried at most once, and only while the link is READY. Resetting
            // requestedAtElapsedMs to 0 marks the retry as not yet sent.
            if (update.retry < 1 && _connectionState.value == BleConnectionState.READY) {
                pendingFastModeUpdate = update.copy(requestedAtElapsedMs = 0L, retry = update.retry + 1)
                handler.postDelayed({ dispatchFastModeAttempt(generation, ownerGeneration) }, if (isB8x) 70L else 110L)
            } else {
                pendingFastModeUpdate = null
                val state = _deviceState.value
                val message = "设备未写入${update.label}；可继续调整，未锁定其他模式"
                _deviceState.value = state.copy(
                    pendingFastModeTarget = null,
                    pendingFastModeLabel = null,
                    lastError = message
                )
            }
            return
        }
        pendingFastModeUpdate = update.copy(requestedAtElapsedMs = SystemClock.elapsedRealtime())
        scheduleFastModeRealtimePoll(generation, ownerGeneration, if (isB8x) 90L else 180L)
        scheduleFastModeRealtimePoll(generation, ownerGeneration, if (isB8x) 220L else 420L)
        // Only one verify may be pending. The earlier one is cancelled before the new one is
        // posted, so a retry cannot leave two verifies racing.
        fastModeVerifyRunnable?.let(handler::removeCallbacks)
        val verify = Runnable {
            fastModeVerifyRunnable = null
            val pending = pendingFastModeUpdate ?: return@Runnable
            if (pending.generation != generation || ownerGeneration != userModeIntentGeneration) return@Runnable
            val state = _deviceState.value
            if (fastModeMatches(state, pending)) {
                pendingFastModeUpdate = null
                _deviceState.value = state.copy(
                    pendingFastModeTarget = null,
                    pendingFastModeLabel = null,
                    lastError = null
                )
                return@Runnable
            }
            // Retry the write once while the device still sits in the target mode outside Freeze.
            if (pending.retry < 1 && _connectionState.value == BleConnectionState.READY && state.runMode == pending.target && !state.freezeMode && state.freezeRequested == null) {
                pendingFastModeUpdate = pending.copy(requestedAtElapsedMs = 0L, retry = pending.retry + 1)
                dispatchFastModeAttempt(generation, ownerGeneration)
            } else {
                pendingFastModeUpdate = null
                val expectedSmartPrior = pending.expectedSmartPreset
                // On B8X, an expected smart preset of 2 with the device reporting SMART gets its
                // own message instead of the generic "not confirmed" text.
                val sameStreamFastUnconfirmed =
                    isB8x &&
                    expectedSmartPrior == 2 &&
                    state.runMode == B9xRunMode.SMART
                _deviceState.value = state.copy(
                    pendingFastModeTarget = null,
                    pendingFastModeLabel = null,
                    lastError = if (sameStreamFastUnconfirmed) b8xExtremeUnconfirmedMessage(state) else "设备未确认${pending.label}；可继续调整，未锁定其他模式"
                )
            }
        }
        // Kept so that a later attempt can cancel this verify.
        fastModeVerifyRunnable = verify
        handler.postDelayed(verify, if (isB8x) 520L else 820L)
    }

    private fun clearQueuedModeAction(reason: String) {
        if (queuedModeAction != null) {
            B9xRuntimeLog.append("模式事务：清除等待目标 ${queuedModeLabel.orEmpty()}；$reason")
        }
        queuedModeAction = null
        queuedModeLabel = null
    }

    private fun drainQueuedModeAction(reason: String) {
        val state = _deviceState.value
        // The queued action only runs once no mode, Freeze or protection change is still pending.
        if (_connectionState.value != BleConnectionState.READY ||
            modeVerifyRunnable != null ||
            state.pendingRunMode != null ||
            freezeVerifyRunnable != null ||
            state.freezeRequested != null ||
            state.freezeMode ||
            protectionVerifyRunnable != null ||
            state.coldProtectionRequested != null) return
        val pending = queuedModeAction ?: return
        val label = queuedModeLabel.orEmpty()
        // Cleared before posting, so a second drain cannot run the same action twice.
        queuedModeAction = null
        queuedModeLabel = null
        B9xRuntimeLog.append("模式事务：安全门释放，执行最后目标=$label；$reason")
        handler.post(pending)
    }

    private fun finishAfterFreezeOff(success: Boolean, reason: String) {
        // All follow-up fields are taken and cleared before acting. A failure, or a nested call,
        // then never sees the old action again.
        val action = afterFreezeAction
        val label = afterFreezeLabel.orEmpty()
        afterFreezeAction = null
        afterFreezeLabel = null
        afterFreezeUserOwned = false
        if (!success) {
            if (action != null) {
                B9xRuntimeLog.append("Freeze事务：退出失败，阻止后续动作=$label；$reason")
            }
            clearQueuedModeAction("Freeze退出失败")
            // After a failed exit, the desired mode is dropped and a live refresh is requested, so
            // state is rebuilt from the device.
            if (_deviceState.value.desiredRunMode != null) {
                _deviceState.value = _deviceState.value.copy(desiredRunMode = null)
                B9xConnectionService.requestInProcessRefresh(
                    recoverLiveSession = true
                )
            }
            return
        }
        restoreIndependentLightAfterFreezeOff(reason)
        if (action != null) {
            B9xRuntimeLog.append("Freeze事务：真实回读已退出，执行=$label；$reason")
            // Run the follow-up action after the current callback has returned.
            handler.post(action)
        } else {
            drainQueuedModeAction(reason)
        }
    }

    fun exitUserFreezeThen(label: String, action: () -> Unit): Boolean {
        val device = deviceProfile()
        val state = _deviceState.value
        // Without Freeze support the action runs synchronously and immediately.
        if (!device.supportsFreeze) {
            action()
            return true
        }
        if (!state.freezeMode && state.freezeRequested == null) {
            // Not in Freeze: drop any stale persisted Freeze intent before running the action.
            if (_freezeDesired.value == true || settings.value.overclockMemoryEnabled) {
                freezeReassertRunnable?.let(handler::removeCallbacks)
                freezeReassertRunnable = null
                _freezeDesired.value = false
                updateSettings {
                    it.copy(
                        overclockMemoryEnabled = false
                    )
                }
                persistSetting { preferences.setOverclockMemoryEnabled(false) }
                B9xRuntimeLog.append(
                    "Freeze事务：普通模式清除旧持久超频意图；$label"
                )
            }
            action()
            return true
        }
        // The action runs once the device confirms that Freeze is off.
        afterFreezeAction = action
        afterFreezeLabel = label
        afterFreezeUserOwned = true
        // The newest user intent supersedes any queued mode target.
        clearQueuedModeAction("Freeze退出期间由最新用户意图接管")
        cancelFastModeUpdate("Freeze退出开始")
        // The off request is skipped when it is already pending, unless a persisted Freeze desire
        // is still true.
        if (state.freezeRequested != false || _freezeDesired.value == true) {
            setFreezeEnabled(false)
        }
        _deviceState.value = _deviceState.value.copy(
            lastError = "正在退出超频体验；确认退出后将执行最新选择：$label"
        )
        return true
    }

    fun exitAutomationFreezeThen(label: String, action: () -> Unit): Boolean {
        val device = deviceProfile()
        val state = _deviceState.value
        if (!device.supportsFreeze || (!state.freezeMode && state.freezeRequested == null)) {
            action()
            return true
        }
        // On B8X the automation action is never stored or run here. Only the exit is requested,
        // and a user-owned follow-up is left in place.
        if (device.model == FlydigiCoolerModel.B8X) {
            // On B8X the automation action is not queued; a pending user follow-up is kept.
            if (afterFreezeUserOwned && afterFreezeAction != null) {
                B9xRuntimeLog.append("Freeze事务：B8X自动化退出检测到最新用户后续动作，保留=$afterFreezeLabel")
                return state.freezeRequested == false || setAutomationFreezeEnabled(false)
            }
            afterFreezeAction = null
            afterFreezeLabel = null
            afterFreezeUserOwned = false
            clearQueuedModeAction("B8X automation Freeze two-step exit")
            return state.freezeRequested == false || setAutomationFreezeEnabled(false)
        }
        // The action is registered before the off request, so it is already in place whenever the
        // exit completes.
        afterFreezeAction = action
        afterFreezeLabel = label
        afterFreezeUserOwned = false
        if (state.freezeRequested == false || setAutomationFreezeEnabled(false)) return true
        // The off request failed: the follow-up is discarded and false tells the caller that the
        // action will not run.
        afterFreezeAction = null
        afterFreezeLabel = null
        afterFreezeUserOwned = false
        return false
    }


}
