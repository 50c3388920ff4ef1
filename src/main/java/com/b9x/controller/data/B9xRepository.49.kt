package com.b9x.controller.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.protocol.B9xCommand
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xUserSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class B9xRepository(
    context: Context
) {
    private val appContext = context.applicationContext
    private val preferences = B9xPreferences(appContext)
    /**
     * All delayed checks run on the main thread, in posting order for equal delays.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val _deviceState = MutableStateFlow(B9xDeviceState())
    private val _connectionState = MutableStateFlow<BleConnectionState>(BleConnectionState.IDLE)
    private val _settings = MutableStateFlow(preferences.current())
    val settings: StateFlow<B9xUserSettings> = _settings.asStateFlow()

    private var userModeIntentGeneration = 0L
    private var modeVerifyRunnable: Runnable? = null
    private var modeRetry = 0

    fun setCustomCurve(
        levels: List<Int>,
        applyModeLight: Boolean,
        rememberSelection: Boolean = true,
        onConfirmed: (() -> Unit)? = null
    ) {
        // Every call takes a new generation, even when it is only queued, so any callback or
        // queued action from an older call sees a mismatch and stops without sending anything.
        val generation = ++userModeIntentGeneration
        if (_connectionState.value != BleConnectionState.READY) {
            // Keep the target until the link is ready; a newer mode intent drops it.
            queuedModeAction = {
                if (generation == userModeIntentGeneration) {
                    // Re-entering takes a fresh generation. Only one queued action is held, and a
                    // later queue request overwrites it.
                    setCustomCurve(levels, applyModeLight, rememberSelection, onConfirmed)
                } else {
                    B9xRuntimeLog.append(
                        "\u6a21\u5f0fowner\uff1a\u4e22\u5f03\u65e7\u81ea\u7531\u53d8\u9891\u7b49\u5f85\u76ee\u6807 generation=$generation"
                    )
                }
            }
            return
        }
        modeRetry = 0
        val savedCurve = levels.joinToString(",")
        send(B9xCommand.SetCustomCurve(levels))
        scheduleUserModeRealtimePoll(generation, 350L)

        // This path never calls onConfirmed, drains the queue, or applies the mode light.
        if (_deviceState.value.runMode == B9xRunMode.CUSTOM) {
            // Already in custom mode: only the curve changes, no mode transaction.
            if (rememberSelection) {
                updateSettings { it.copy(customCurve = savedCurve) }
            }
            // Timing: poll at 350 ms, read parameters at 650 ms, verify at 1100 ms, so the read's
            // reply can land before the check.
            handler.postDelayed({
                if (generation == userModeIntentGeneration) {
                    send(B9xCommand.ReadModeParameters(B9xRunMode.CUSTOM.raw))
                }
            }, 650L)
            val verify = Runnable {
                if (generation != userModeIntentGeneration) {
                    modeVerifyRunnable = null
                    B9xRuntimeLog.append(
                        "\u6a21\u5f0fowner\uff1a\u65e7\u81ea\u7531\u53d8\u9891\u9a8c\u8bc1\u5931\u6548 generation=$generation"
                    )
                    return@Runnable
                }
                val state = _deviceState.value
                if (state.runMode == B9xRunMode.CUSTOM) {
                    modeVerifyRunnable = null
                    _deviceState.value = state.copy(pendingRunMode = null, modeError = null)
                    clearDesiredRunModeIfCurrent(B9xRunMode.CUSTOM, generation)
                    return@Runnable
                }
                if (modeRetry < 1 && _connectionState.value == BleConnectionState.READY &&
                    generation == userModeIntentGeneration
                ) {
                    modeRetry++
                    send(B9xCommand.SetCustomCurve(levels))
                    scheduleUserModeRealtimePoll(generation, 350L)
                    return@Runnable
                }
                modeVerifyRunnable = null
                _deviceState.value = state.copy(
                    pendingRunMode = null,
                    modeError = "\u8bbe\u5907\u672a\u786e\u8ba4\u81ea\u7531\u53d8\u9891\uff0c\u8bf7\u91cd\u8bd5"
                )
                clearDesiredRunModeIfCurrent(B9xRunMode.CUSTOM, generation)
            }
            modeVerifyRunnable = verify
            handler.postDelayed(verify, 1100L)
            return
        }

        // Switching into custom mode: confirm it before releasing queued mode actions.
        if (rememberSelection) {
            updateSettings { it.copy(customCurve = savedCurve) }
        }
        handler.postDelayed({
            if (generation == userModeIntentGeneration) {
                send(B9xCommand.ReadModeParameters(B9xRunMode.CUSTOM.raw))
            }
        }, 650L)
        val verify = Runnable {
            if (generation != userModeIntentGeneration) {
                modeVerifyRunnable = null
                B9xRuntimeLog.append(
                    "\u6a21\u5f0fowner\uff1a\u65e7\u81ea\u7531\u53d8\u9891\u4e8b\u52a1\u5931\u6548 generation=$generation"
                )
                return@Runnable
            }
            val state = _deviceState.value
            if (state.runMode == B9xRunMode.CUSTOM) {
                modeVerifyRunnable = null
                _deviceState.value = state.copy(pendingRunMode = null, modeError = null)
                clearDesiredRunModeIfCurrent(B9xRunMode.CUSTOM, generation)
                // The mode light is applied only when softwareThermalMode is -1.
                if (applyModeLight && settings.value.softwareThermalMode == -1) {
                    applyIndependentModeLight(B9xRunMode.CUSTOM.raw, 160L)
                }
                if (onConfirmed != null) {
                    // Posting makes onConfirmed run after this runnable and the drain below have
                    // finished. It is invoked only when switching into custom mode is confirmed,
                    // never on the already-custom path.
                    handler.post { onConfirmed() }
                }
                drainQueuedModeAction("\u81ea\u7531\u53d8\u9891\u5df2\u786e\u8ba4")
                return@Runnable
            }
            // modeRetry < 1 allows exactly one resend per call. It is reset at the start of each
            // call, so a newer intent gets its own retry.
            if (modeRetry < 1 && _connectionState.value == BleConnectionState.READY &&
                generation == userModeIntentGeneration
            ) {
                modeRetry++
                send(B9xCommand.SetCustomCurve(levels))
                scheduleUserModeRealtimePoll(generation, 350L)
                handler.postDelayed({
                    if (generation == userModeIntentGeneration) {
                        send(B9xCommand.ReadModeParameters(B9xRunMode.CUSTOM.raw))
                    }
                }, 650L)
                // A retry re-posts the same verify runnable that is still stored in
                // modeVerifyRunnable, so the device gets a second 1100 ms window. The 650 ms
                // parameter read is also re-issued.
                modeVerifyRunnable?.let { handler.postDelayed(it, 1100L) }
                return@Runnable
            }
            modeVerifyRunnable = null
            // Queued actions are released before the error is set, so the latest waiting target
            // still runs after a failed confirmation.
            drainQueuedModeAction(
                "\u81ea\u7531\u53d8\u9891\u786e\u8ba4\u5931\u8d25\uff0c\u91ca\u653e\u6700\u65b0\u76ee\u6807"
            )
            _deviceState.value = state.copy(
                pendingRunMode = null,
                modeError = "\u8bbe\u5907\u672a\u786e\u8ba4\u81ea\u7531\u53d8\u9891\uff1b\u5df2\u963b\u6b62\u540e\u7eed\u6a21\u5f0f\u4e8b\u52a1"
            )
            clearDesiredRunModeIfCurrent(B9xRunMode.CUSTOM, generation)
        }
        modeVerifyRunnable = verify
        handler.postDelayed(verify, 1100L)
    }

    fun setDarkMode(value: String) {
        updateSettings { it.copy(darkMode = value) }
        persistSetting { preferences.setDarkMode(value) }
    }

    fun setAccentPreset(value: Int) {
        // Out-of-range input is clamped, for example 7 becomes 4.
        val safe = value.coerceIn(0, 4)
        // Choosing a preset drops any custom accent colour.
        updateSettings { it.copy(accentPreset = safe, customAccentArgb = null) }
        persistSetting { preferences.setAccentPreset(safe) }
    }

    fun setCustomAccentArgb(value: Int?) {
        updateSettings { it.copy(customAccentArgb = value) }
        persistSetting { preferences.setCustomAccentArgb(value) }
    }

    fun setHomeCardAlpha(value: Float) {
        // For example, 0.1 becomes 0.30, which keeps cards at least 30% opaque.
        val safe = value.coerceIn(0.30f, 1.0f)
        updateSettings { it.copy(homeCardAlpha = safe) }
        persistSetting { preferences.setHomeCardAlpha(safe) }
    }

}
