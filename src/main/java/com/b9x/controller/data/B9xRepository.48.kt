package com.b9x.controller.data

import android.os.Handler
import android.os.SystemClock
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.b9x.protocol.B9xCommand
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xUserSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class B9xRepository {

    companion object {
        /** 模式直达：发出用户意图后，短延迟补几次只读采样。 */
        private const val USER_MODE_REALTIME_POLL1_MS = 450L
        private const val USER_MODE_REALTIME_POLL2_MS = 900L
        private const val USER_MODE_REALTIME_POLL3_MS = 1_400L
        private const val USER_MODE_FORCE_VERIFY_MS = 1_450L
    }

    internal val _deviceState: MutableStateFlow<B9xDeviceState>

    private val settings: StateFlow<B9xUserSettings>
    private val preferences: B9xPreferences
    internal val handler: Handler

    private var userModeIntentGeneration: Long = 0L
    private var freezeVerifyRunnable: Runnable? = null
    private var modeRetry: Int = 0
    private var modeTransitionSentAtElapsedMs: Long = 0L
    private var modeVerifyRunnable: Runnable? = null
    private var protectionVerifyRunnable: Runnable? = null

    // -------------------------------------------------------------------- commands

    /** 只记住自由变频曲线，不下发到设备。 */
    fun rememberCustomCurveOnly(levels: List<Int>) {
        // Only a nine-point curve is kept. Each point is clamped to 1..8, so [0,3,9,…] is stored
        // as "1,3,8,…". Any other length is ignored without a message.
        if (deviceProfile().supportsCustomCurve && levels.size == 9) {
            val text = levels.map { it.coerceIn(1, 8) }.joinToString(",")
            updateSettings { it.copy(rememberedCustomCurve = text) }
            persistSetting { preferences.setRememberedCustomCurve(text) }
        }
    }

    fun setCustomCurve(
        levels: List<Int>,
        applyModeLight: Boolean = true,
        rememberSelection: Boolean = true,
        onConfirmed: (() -> Unit)? = null,
    ) {
        // rememberSelection 为 false 时只下发曲线，不改写用户记忆的曲线。
        if (!deviceProfile().supportsCustomCurve) {
            _deviceState.value = _deviceState.value.copy(
                statusText = "${deviceProfile().model.displayName} 不支持 B9X 九点自由变频曲线",
            )
            return
        }
        // A curve of any length other than nine is dropped silently, with no status text.
        if (levels.size != 9) return
        val safeLevels = levels.map { it.coerceIn(1, 8) }
        // Every delayed runnable below compares against this snapshot. Once
        // userModeIntentGeneration moves on, stale polls, fallbacks and queued actions do nothing.
        val generation = userModeIntentGeneration
        if (settings.value.demoModeEnabled) {
            if (rememberSelection) {
                val text = safeLevels.joinToString(",")
                updateSettings { it.copy(rememberedCustomCurve = text) }
                persistSetting { preferences.setRememberedCustomCurve(text) }
            }
            /* 宣传演示模式：自由变频快速切换不等待真实模式 ACK。 */
            modeVerifyRunnable?.let { handler.removeCallbacks(it) }
            modeVerifyRunnable = null
            modeTransitionSentAtElapsedMs = 0L
            clearQueuedModeAction("宣传演示自由变频快速切换")
            send(B9xCommand.SetCustomCurve(safeLevels))
            if (applyModeLight && settings.value.softwareThermalMode == -1) {
                applyIndependentModeLight(B9xRunMode.CUSTOM.raw, 80L)
            }
            clearDesiredRunModeIfCurrent(B9xRunMode.CUSTOM, generation)
            // Demo mode posts onConfirmed straight away, without waiting for the device to report
            // CUSTOM.
            onConfirmed?.let { handler.post(it) }
            B9xRuntimeLog.append("宣传演示：自由变频跳过真实设备模式验证")
            return
        }
        // The direct path is only for plain user taps. Calls that pass onConfirmed, or that skip
        // remembering, go through the queue path so the callback can wait for confirmation.
        if (
            deviceProfile().model == FlydigiCoolerModel.B9X &&
            rememberSelection &&
            onConfirmed == null
        ) {
            val current = _deviceState.value
            // B9X 用户主动点自由变频即为最终意图；超频体验运行中时拒绝切换。
            if (current.freezeSwitchChecked) {
                _deviceState.value = current.copy(
                    statusText = "超频体验运行中，请先退出后再切换自由变频"
                )
                return
            }

            /*
             * B9X 用户档直达，以最后一次点击为准：
             * 取消旧的模式验证、快速更新和排队动作。
             */
            modeVerifyRunnable?.let { handler.removeCallbacks(it) }
            modeVerifyRunnable = null
            modeTransitionSentAtElapsedMs = 0L
            cancelFastModeUpdate("B9X v0.8.70自由变频直达", clearOptimisticPreset = false)
            clearQueuedModeAction("B9X用户自由变频直达")

            val text = safeLevels.joinToString(",")
            updateSettings { it.copy(rememberedCustomCurve = text) }
            persistSetting { preferences.setRememberedCustomCurve(text) }
            modeRetry = 0

            _deviceState.value = current.copy(
                runMode = B9xRunMode.CUSTOM,
                modeParameters = current.modeParameters + (B9xRunMode.CUSTOM.raw to safeLevels),
                rememberedCustomCurveLevels = safeLevels,
                desiredRunMode = null,
                pendingRunMode = null,
                statusText = null,
            )
            send(B9xCommand.SetCustomCurve(safeLevels))
            if (applyModeLight && settings.value.softwareThermalMode == -1) {
                applyIndependentModeLight(B9xRunMode.CUSTOM.raw, 70L)
            }

            /*
             * 稀疏实时采样只确认状态；兜底补发一次自由变频。
             */
            handler.postDelayed({ clearDesiredRunModeIfCurrent(B9xRunMode.CUSTOM, generation) }, 350L)
            listOf(
                USER_MODE_REALTIME_POLL1_MS,
                USER_MODE_REALTIME_POLL2_MS,
                USER_MODE_REALTIME_POLL3_MS,
            ).forEach { scheduleUserModeRealtimePoll(generation, it) }
            val customFallback = Runnable {
                if (userModeIntentGeneration != generation || !isConnected()) return@Runnable
                val latest = _deviceState.value
                // The fallback counts as confirmed only if the mode reads CUSTOM and the curve
                // upload is also reported. Either one alone triggers the resend.
                if (latest.runMode == B9xRunMode.CUSTOM && latest.customCurveUploaded) return@Runnable
                B9xRuntimeLog.append("B9X用户自由变频未证实，安静执行一次自由变频兜底补发")
                _deviceState.value = latest.copy(
                    desiredRunMode = B9xRunMode.CUSTOM,
                    desiredRunModeSetAtElapsedMs = SystemClock.elapsedRealtime(),
                    statusText = "B9X模式写入未完全证实，已自由变频补发；不重复唤窗",
                )
                send(B9xCommand.SetCustomCurve(safeLevels))
            }
            handler.postDelayed(customFallback, USER_MODE_FORCE_VERIFY_MS)
            // The fallback is kept so that the next intent, or a queued action, can cancel it.
            modeVerifyRunnable = customFallback
            B9xRuntimeLog.append("B9X模式直达：自由变频，采用v0.8.70 latest-tap-wins")
            return
        }
        /*
         * 前一个模式写入仍在验证 / 等待中时排队，最后一次点击覆盖旧点击。
         */
        val action = {
            // 排队的动作轮到时，只有仍是同一次用户意图才重新应用。
            if (userModeIntentGeneration == generation) {
                // This re-enters with levels that are already clamped. It only runs if no newer
                // user intent has arrived meanwhile.
                setCustomCurve(safeLevels, applyModeLight, rememberSelection, onConfirmed)
            }
        }
        val current = _deviceState.value
        // Any mode or cold-protection write still being verified means this action is queued
        // instead of sent.
        if (
            modeVerifyRunnable == null &&
            current.pendingRunMode == null &&
            protectionVerifyRunnable == null &&
            current.coldProtectionRequested == null
        ) {
            // If a freeze or overclock state is pending or active, the action is also queued, with
            // a status saying it waits for the real exit.
            if (freezeVerifyRunnable == null && current.freezeRequested == null && !current.freezeMode) {
                if (rememberSelection) {
                    val text = safeLevels.joinToString(",")
                    updateSettings { it.copy(rememberedCustomCurve = text) }
                    persistSetting { preferences.setRememberedCustomCurve(text) }
                }
                modeRetry = 0
                _deviceState.value = current.copy(
                    runMode = B9xRunMode.CUSTOM,
                    modeParameters = current.modeParameters + (B9xRunMode.CUSTOM.raw to safeLevels),
                    rememberedCustomCurveLevels = safeLevels,
                    desiredRunMode = null,
                    pendingRunMode = null,
                    statusText = null,
                )
                send(B9xCommand.SetCustomCurve(safeLevels))
                if (applyModeLight && settings.value.softwareThermalMode == -1) {
                    applyIndependentModeLight(B9xRunMode.CUSTOM.raw, 70L)
                }
                /*
                 * 自由变频进入稀疏采样，最后强制兜底验证一次。
                 */
                handler.postDelayed({ clearDesiredRunModeIfCurrent(B9xRunMode.CUSTOM, generation) }, 350L)
                listOf(
                    USER_MODE_REALTIME_POLL1_MS,
                    USER_MODE_REALTIME_POLL2_MS,
                    USER_MODE_REALTIME_POLL3_MS,
                ).forEach { scheduleUserModeRealtimePoll(generation, it) }
                // 自由变频安静尾补：已确认则回调，否则补发一次。
                val fallback = Runnable {
                    if (userModeIntentGeneration != generation || !isConnected()) return@Runnable
                    val latest = _deviceState.value
                    if (latest.runMode == B9xRunMode.CUSTOM && latest.customCurveUploaded) {
                        // onConfirmed fires only from this branch. If the 1450 ms check fails, the
                        // curve is resent once and the callback is never called.
                        onConfirmed?.invoke()
                        return@Runnable
                    }
                    B9xRuntimeLog.append("自由变频强制兜底，安静补发一次")
                    _deviceState.value = latest.copy(
                        desiredRunMode = B9xRunMode.CUSTOM,
                        desiredRunModeSetAtElapsedMs = SystemClock.elapsedRealtime(),
                        statusText = "正在应用自由变频快速切换…",
                    )
                    send(B9xCommand.SetCustomCurve(safeLevels))
                    // The mode light is applied only when softwareThermalMode is -1.
                    if (applyModeLight && settings.value.softwareThermalMode == -1) {
                        applyIndependentModeLight(B9xRunMode.CUSTOM.raw, 70L)
                    }
                }
                handler.postDelayed(fallback, USER_MODE_FORCE_VERIFY_MS)
                modeVerifyRunnable = fallback
                return
            }
            queueLatestModeAction("自由变频", action)
            _deviceState.value = current.copy(statusText = "正在等待设备真实退出超频；已暂存自由变频")
            return
        }
        queueLatestModeAction("自由变频", action)
    }


}
