package com.b9x.controller.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.b9x.controller.automation.B9xSoftwareThermalMode
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.protocol.B9xCommand
import com.b9x.controller.blacksharklegacy.Br52ModeLighting
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.br62.Br62ModeLighting
import com.b9x.controller.br62.Br62ModeLightingStore
import com.b9x.controller.data.preferences.B9xThermalLightProfile
import com.b9x.controller.data.preferences.normalized
import com.b9x.controller.redmagic.RedMagicLegacyLight
import kotlinx.coroutines.flow.MutableStateFlow

class B9xRepository(private val appContext: Context) {
    private val handler = Handler(Looper.getMainLooper())

    private val _connectionState = MutableStateFlow(BleConnectionState.DISCONNECTED)
    private val _deviceState = MutableStateFlow(B9xDeviceState())
    private var br62PendingMode: Pair<Int, Int>? = null
    private var br62SceneLightOwner: Pair<String?, Int>? = null

    private var independentLightRunnable: Runnable? = null
    private var independentLightGeneration = 0L
    private var lastIndependentLightSignature: String? = null
    private var lastIndependentLightAppliedAtElapsedMs = 0L
    private var ledConfigDispatchRunnable: Runnable? = null
    private var pendingLedConfigCommand: B9xCommand.SetLedConfig? = null

    fun setBr62SceneLightOwner(mode: Int?) {
        // Modes not listed in Br62ModeLighting.modes, and null, clear the owner. The owner is
        // bound to the current device address.
        val resolvedMode = mode?.takeIf { selected -> Br62ModeLighting.modes.any { it.first == selected } }
        val owner = resolvedMode?.let { _deviceState.value.address to it }
        // The light is reapplied only when the owner actually changes.
        if (br62SceneLightOwner != owner) {
            br62SceneLightOwner = owner
            if (activeBackendIsBr62() || isBr52Device()) {
                applyIndependentModeLight(activeLogicalLightModeId(), delayMs = 120L)
            }
        }
    }

    fun br62ModeLightingAddress(): String? {
        // Fallback order: connected address, then the saved active device, then the last used
        // address. The result can be null.
        return _deviceState.value.address
            ?: settings.value.savedDevices.firstOrNull { it.id == settings.value.activeDeviceId }?.bleAddress
            ?: settings.value.lastDeviceAddress
    }

    fun br62ModeLightingStore(): Br62ModeLightingStore {
        return Br62ModeLightingStore(appContext, br62ModeLightingAddress())
    }

    fun saveBr62ModeLighting(mode: Int, config: Br62ModeLighting.Config): Boolean {
        val saved = br62ModeLightingStore().save(mode, config)
        if (saved && activeBackendIsBr62()) {
            applyIndependentModeLight(activeLogicalLightModeId(), delayMs = 80L, force = true)
        }
        return saved
    }

    /**
     * 判断 BR62 手动档位（1..5）是否已被设备确认，或已作为待确认的手动模式提交。
     */
    fun br62SoftwareLevelSatisfied(level: Int): Boolean {
        if (!activeBackendIsBr62() || level !in 1..5 || !_deviceState.value.ready) return false
        val state = _deviceState.value
        val pending = br62PendingMode
        return if (pending != null) {
            // Level 1..5 maps to preset 0..4. For example, level 3 is satisfied only by a pending
            // pair equal to (3, 2).
            pending == (3 to level - 1)
        } else {
            state.runMode == B9xRunMode.MANUAL && !state.freezeSwitchChecked && state.manualPresetDisplayed == level - 1
        }
    }

    fun applyBr62SoftwareLevel(level: Int): Boolean {
        if (!activeBackendIsBr62() || _connectionState.value != BleConnectionState.READY || level !in 1..5) return false
        val targetPreset = level - 1
        setManualPreset(targetPreset, rememberSelection = false)
        // Demo mode always reports success. Otherwise success means setManualPreset left the
        // matching pending pair.
        return settings.value.demoModeEnabled || br62PendingMode == (3 to targetPreset)
    }

    private fun activeLogicalLightModeId(): Int {
        val mode = B9xSoftwareThermalMode.fromTargetId(settings.value.softwareThermalMode)
        val state = _deviceState.value
        if (isBr52Device()) {
            (br62SceneLightOwner?.takeIf { it.first == state.address }?.second)?.let { return it }
            return Br52ModeLighting.modeId(
                mode.targetId,
                (state.desiredRunMode ?: state.pendingRunMode ?: state.runMode).raw,
                state.smartPresetDisplayed,
                state.freezeRequested == true || state.freezeSwitchChecked
            )
        }
        if (activeBackendIsBr62()) {
            (br62SceneLightOwner?.takeIf { it.first == state.address }?.second)?.let { return it }
            // BR62 独立灯同时跟随散热层和运行模式。
            return Br62ModeLighting.modeId(
                mode.targetId,
                (state.desiredRunMode ?: state.pendingRunMode ?: state.runMode).raw,
                state.smartPresetDisplayed,
                state.freezeRequested == true || state.freezeSwitchChecked
            )
        }
        // Priority order: an active software thermal mode wins, then freeze maps to OVERCLOCK,
        // then the desired, pending and reported run modes in that order.
        return when {
            mode != B9xSoftwareThermalMode.NONE -> mode.targetId
            state.freezeRequested == true || state.freezeSwitchChecked -> B9xRunMode.OVERCLOCK.raw
            else -> (state.desiredRunMode ?: state.pendingRunMode ?: state.runMode).raw
        }
    }

    private fun restoreIndependentLightAfterFreezeOff(reason: String) {
        if (_connectionState.value != BleConnectionState.READY) return
        val owner = activeLogicalLightModeId()
        // When the resolved owner is still OVERCLOCK, nothing is restored.
        if (owner == B9xRunMode.OVERCLOCK.raw) return
        B9xRuntimeLog.append("独立灯光：Freeze OFF 后恢复逻辑owner=$owner；$reason")
        applyIndependentModeLight(owner, delayMs = 45L, force = true)
    }

    private fun independentLightProfileFor(mode: Int): B9xThermalLightProfile? {
        return when (mode) {
            B9xRunMode.SMART.raw -> settings.value.smartModeLight
            B9xRunMode.MANUAL.raw -> settings.value.manualModeLight
            B9xRunMode.EXPERIMENTAL_SMART.raw -> settings.value.expertModeLight
            // Custom and free-frequency modes share one profile.
            B9xRunMode.CUSTOM.raw, B9xSoftwareThermalMode.FREE_FREQUENCY.targetId -> settings.value.customModeLight
            B9xRunMode.OVERCLOCK.raw -> settings.value.overclockModeLight
            B9xSoftwareThermalMode.BATTERY_TARGET.targetId -> settings.value.batteryThermalLight
            B9xSoftwareThermalMode.COOLER_TARGET.targetId -> settings.value.coolerThermalLight
            else -> null
        }
    }

    fun applyIndependentModeLight(mode: Int, delayMs: Long = 360L, force: Boolean = false) {
        if (isBr52Device()) {
            applyBr52IndependentModeLight(mode, delayMs, force)
            return
        }
        if (activeBackendIsBr62()) {
            applyBr62IndependentModeLight(mode, delayMs, force)
            return
        }
        // REDMAGIC 后端仅在运行模式拥有灯光时下发；旧版灯光通道不走此路径。
        if (activeBackendIsRedMagic() && !redMagicModeOwnsLighting()) return
        if (RedMagicLegacyLight.isLegacy(settings.value.deviceChannel)) return
        if (_connectionState.value != BleConnectionState.READY) return
        // Only the mode that currently owns the light may apply it. Calls for any other mode are
        // ignored.
        if (activeLogicalLightModeId() != mode) return
        val profile = independentLightProfileFor(mode)?.normalized()?.takeIf { it.customEnabled } ?: return
        val signature = buildString {
            append(mode).append('|')
            append(profile.lightOn).append('|')
            append(profile.mode).append('|')
            append(profile.speed).append('|')
            append(profile.colors).append('|')
            append(profile.brightness).append('|')
            append(profile.colorful)
        }
        val nowElapsedMs = SystemClock.elapsedRealtime()
        // 相同签名在节流间隔内跳过；REDMAGIC 后端的相同签名一律跳过（force 除外）。
        if (!force && signature == lastIndependentLightSignature && (activeBackendIsRedMagic() || nowElapsedMs - lastIndependentLightAppliedAtElapsedMs < 1200L)) return
        // Any queued light request and pending LED config dispatch are dropped, so only the newest
        // request can reach the device.
        independentLightRunnable?.let(handler::removeCallbacks)
        independentLightRunnable = null
        ledConfigDispatchRunnable?.let(handler::removeCallbacks)
        ledConfigDispatchRunnable = null
        pendingLedConfigCommand = null
        // Bumping the generation invalidates any runnable already queued, so an older request that
        // slipped past removeCallbacks exits at the generation check instead of sending stale
        // lighting.
        independentLightGeneration += 1L
        val generation = independentLightGeneration
        val runnable = Runnable {
            independentLightRunnable = null
            if (generation != independentLightGeneration) return@Runnable
            if (_connectionState.value != BleConnectionState.READY) return@Runnable
            // State can change during the delay, so readiness and mode ownership are checked again
            // before sending.
            if (activeLogicalLightModeId() != mode || (activeBackendIsRedMagic() && !redMagicModeOwnsLighting())) return@Runnable
            // The profile is read again at run time to pick up edits made during the delay. The
            // signature still reflects the values seen when the request was scheduled.
            independentLightProfileFor(mode)?.normalized()?.takeIf { it.customEnabled }?.let { currentProfile ->
                applyThermalLightProfileOwned(
                    ownerMode = mode,
                    generation = generation,
                    profile = currentProfile,
                    signature = signature
                )
            }
        }
        // Negative delays are clamped to zero.
        handler.postDelayed(runnable, delayMs.coerceAtLeast(0L))
        independentLightRunnable = runnable
    }

}
