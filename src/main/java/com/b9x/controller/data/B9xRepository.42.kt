package com.b9x.controller.data

import android.os.SystemClock
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.b9x.protocol.B9xCommand
import com.b9x.controller.b9x.protocol.B9xProtocol
import com.b9x.controller.blacksharklegacy.Br52StateParser
import com.b9x.controller.br62.Br62State
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicModeSwitch
import com.b9x.controller.redmagic.RedMagicProtocol
import com.b9x.controller.redmagic.RedMagicState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class B9xRepository {
    private var br52PendingMode: Pair<Int, Int>? = null
    private var br62PendingMode: Pair<Int, Int>? = null
    private var pendingFastModeUpdate: FastModeUpdate? = null
    private var redMagicSwitchKey: Pair<Int, Int>? = null
    private var redMagicSwitchStartedElapsedMs: Long = 0L
    private val settings: StateFlow<B9xUserSettings>
    internal val _deviceState: MutableStateFlow<B9xDeviceState>
    private var br62State: Br62State
    private val _legacy52State: MutableStateFlow<Br52StateParser.State>
    private var redMagicState: RedMagicState

    /**
     * Returns null when no known backend is active. Red Magic is checked first, and demo mode on
     * BR62 compares only the displayed state, before the BR52 and BR62 wire checks.
     */
    fun nativeSceneHardwareTargetSatisfied(modeRaw: Int, preset: Int): Boolean? {
        val mode = B9xRunMode.fromRaw(modeRaw)
        return when {
            activeBackendIsRedMagic() -> {
                // An unpowered Red Magic device never satisfies any target.
                if (redMagicState.powered != true) return false
                val target = when (mode) {
                    B9xRunMode.SMART -> Pair(1, 0)
                    B9xRunMode.OVERCLOCK -> Pair(3, 0)
                    B9xRunMode.MANUAL -> Pair(2, preset)
                    else -> return false
                }
                // A live pending switch to the same target counts as satisfied, so a scene does
                // not resend while the device is still applying it.
                if (redMagicSwitchKey == target && RedMagicModeSwitch.pendingIsLive(redMagicSwitchStartedElapsedMs, SystemClock.elapsedRealtime())) return true
                when (mode) {
                    B9xRunMode.SMART -> _deviceState.value.runMode == mode && redMagicState.overclock != true && (RedMagicProtocol.is5ProChannel(selectedRedMagicChannel()) || redMagicState.smart == true)
                    B9xRunMode.OVERCLOCK -> _deviceState.value.freezeMode && redMagicState.smart != true
                    B9xRunMode.MANUAL -> redMagicSoftwareLevelSatisfied(preset + 1)
                    else -> false
                }
            }
            settings.value.demoModeEnabled && activeBackendIsBr62() -> {
                val state = _deviceState.value
                state.runMode == mode && when (mode) {
                    B9xRunMode.SMART -> state.smartPresetDisplayed == preset
                    B9xRunMode.MANUAL -> state.manualPresetDisplayed == preset
                    else -> true
                }
            }
            isBr52Device() -> {
                val target = when (mode) {
                    // BR52 uses wire mode 3 for smart preset 1 and 2 for any other preset. The
                    // manual gear is one above the preset, so preset 0 becomes gear 1.
                    B9xRunMode.SMART -> (if (preset == 1) 3 else 2) to 0
                    B9xRunMode.OVERCLOCK -> 1 to 0
                    B9xRunMode.MANUAL -> 4 to preset + 1
                    else -> return false
                }
                val state = _legacy52State.value
                // A pending write to this target counts as a match. The gear is compared only in
                // manual wire mode 4.
                br52PendingMode == target ||
                    (state.modeWire == target.first && if (target.first == 4) state.gearWire == target.second else true)
            }
            activeBackendIsBr62() -> {
                val target = when (mode) {
                    // Unlike BR52, the BR62 manual level is the preset itself, with no offset.
                    B9xRunMode.SMART -> (if (preset == 1) 2 else 1) to 0
                    B9xRunMode.OVERCLOCK -> 0 to 0
                    B9xRunMode.MANUAL -> 3 to preset
                    else -> return false
                }
                br62PendingMode == target ||
                    (br62State.workMode == target.first && if (target.first == 3) br62State.customLevel == target.second else true)
            }
            else -> null
        }
    }

    fun scenePresetWritePending(mode: B9xRunMode, preset: Int): Boolean {
        val pending = pendingFastModeUpdate ?: return false
        if (pending.target != mode) return false
        // Smart compares the expected smart preset. Every other mode compares the expected manual
        // preset.
        return if (mode == B9xRunMode.SMART) pending.expectedSmartPreset == preset else pending.expectedManualPreset == preset
    }

    fun setRunMode(modeRaw: Int, rememberSelection: Boolean = true) {
        val profile = deviceProfile()
        when (val mode = B9xRunMode.fromRaw(modeRaw)) {
            B9xRunMode.SMART -> {
                // A B8X with no explicitly chosen smart preset enters Smart on preset 2, not the
                // remembered value.
                val manualB8xSilent = profile.model == FlydigiCoolerModel.B8X && !settings.value.rememberedSmartPresetExplicit
                val compatiblePreset = if (manualB8xSilent) 2 else settings.value.rememberedSmartPreset
                if (manualB8xSilent) {
                    B9xRuntimeLog.append("B8X智能二级档：旧版隐式静音未视为用户选择；手动进入Smart默认极寒")
                }
                setSmartPreset(compatiblePreset, rememberSelection)
            }
            B9xRunMode.OVERCLOCK -> when {
                // Backends other than BR62, BR52 and Red Magic ignore overclock.
                activeBackendIsBr62() || isBr52Device() -> setFreezeEnabled(true)
                activeBackendIsRedMagic() -> setFreezeEnabled(true)
            }
            B9xRunMode.MANUAL -> {
                setManualPreset(settings.value.rememberedManualPreset, rememberSelection)
            }
            B9xRunMode.CUSTOM -> {
                if (!profile.supportsCustomCurve) {
                    _deviceState.value = _deviceState.value.copy(lastError = "${profile.model.displayName} 不支持 B9X 九点自由变频曲线")
                    return
                }
                // Entries that are not numbers are dropped. The list is used only if exactly nine
                // remain, then the current levels if there are nine, then the defaults.
                val levels = settings.value.rememberedCustomCurve.split(',').mapNotNull { it.trim().toIntOrNull() }
                val fallback = _deviceState.value.customModeLevels.takeIf { it.size == 9 } ?: B9xProtocol.DEFAULT_CUSTOM_LEVELS
                setCustomCurve(levels.takeIf { it.size == 9 } ?: fallback, remember = rememberSelection)
            }
            B9xRunMode.EXPERIMENTAL_SMART -> {
                if (profile.supportsExpertMode) {
                    if (profile.model == FlydigiCoolerModel.B8X) setB8xExpertRemembered() else setSharedModePreservingCurrentLevels(B9xRunMode.EXPERIMENTAL_SMART)
                }
            }
            else -> Unit
        }
    }

    private fun setB8xExpertRemembered() {
        val profile = deviceProfile()
        // Does nothing unless the profile is a B8X with expert mode and cooling limits.
        val limits = profile.cooling.takeIf { profile.model == FlydigiCoolerModel.B8X && profile.supportsExpertMode } ?: return
        val rememberedTarget = settings.value.rememberedB8xExpertTargetC.coerceIn(limits.targetTemperatureMinC, limits.targetTemperatureMaxC)
        // For example, a remembered 5200 is sent as 4500 in the third field and 5200 in the fifth.
        val rememberedWind = settings.value.rememberedB8xExpertWindRpm.coerceIn(4000, 5500)
        val state = _deviceState.value
        val fallbackCold = profile.smartPresets.firstOrNull()?.coldLevel ?: 0x5C
        // With protection off, a high cold level left over from Freeze falls back to the smart preset's level.
        val cold = (state.coldLevel?.takeIf { it in 1..limits.coldLevelMax } ?: fallbackCold).let { level ->
            val risky = maxOf(state.coldLevel ?: 0, state.coldRunLevel)
            if (!state.coldProtectionEnabled && risky >= 175) { B9xRuntimeLog.append("B8X专家模式：检测到Freeze/高功率残留且保护OFF，冷端基线回落到$fallbackCold"); fallbackCold } else level
        }
        _deviceState.value = state.copy(expertWindRequested = rememberedWind)
        sendRunModeConfig(B9xCommand.SetRunModeConfig(
            B9xRunMode.EXPERIMENTAL_SMART.raw, rememberedTarget, rememberedWind.coerceAtMost(4500), cold, rememberedWind, cold
        ), B9xRunMode.EXPERIMENTAL_SMART)
    }

    private fun setSharedModePreservingCurrentLevels(mode: B9xRunMode) {
        val state = _deviceState.value
        val profile = deviceProfile()
        if (profile.model == FlydigiCoolerModel.B6X) {
            // B6X accepts only its discrete targets, falling back to 12. Wind outside 3000..6000
            // falls back to 4500, and a negative cold level becomes 0.
            val target = state.targetTemperature?.takeIf { it in profile.discreteTargetTemperaturesC } ?: 12
            val wind = state.windLevel?.takeIf { it in 3000..6000 } ?: 4500
            val cold = state.coldLevel?.coerceAtLeast(0) ?: 0
            sendRunModeConfig(B9xCommand.SetRunModeConfig(mode.raw, target, wind, cold, wind, if (mode == B9xRunMode.MANUAL) 0xB2 else 0x7D), mode)
            return
        }
        // Without cooling limits nothing is sent.
        val limits = profile.cooling ?: return
        val manualFallback = limits.manualPresets.firstOrNull()
        val target = (state.targetTemperature ?: limits.targetTemperatureMinC).coerceIn(limits.targetTemperatureMinC, limits.targetTemperatureMaxC)
        // Wind and cold outside the model's range fall back to the first manual preset, then to
        // the minimum wind or 0.
        val wind = state.windLevel?.takeIf { it in limits.windLevelMin..limits.windLevelMax }
            ?: manualFallback?.windLevel ?: limits.windLevelMin
        val cold = state.coldLevel?.takeIf { it in 1..limits.coldLevelMax }
            ?: manualFallback?.coldLevel ?: 0
        // B8X expert mode sends the requested expert wind, bounded to the model's range; other models keep the current wind.
        val expertWind = if (profile.model == FlydigiCoolerModel.B8X && mode == B9xRunMode.EXPERIMENTAL_SMART) _deviceState.value.expertWindRequested ?: wind else wind
        sendRunModeConfig(B9xCommand.SetRunModeConfig(
            mode.raw, target,
            if (profile.model == FlydigiCoolerModel.B8X && mode == B9xRunMode.EXPERIMENTAL_SMART) expertWind.coerceIn(limits.windLevelMin, 5500).coerceAtMost(4500) else wind,
            cold,
            if (profile.model == FlydigiCoolerModel.B8X && mode == B9xRunMode.EXPERIMENTAL_SMART) expertWind.coerceIn(limits.windLevelMin, 5500) else wind,
            cold
        ), mode)
    }

}
