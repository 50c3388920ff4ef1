package com.b9x.controller.data

import com.b9x.controller.automation.B9xBatteryBandController
import com.b9x.controller.automation.B9xSoftwareThermalMode
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xThermalLightProfile
import com.b9x.controller.data.preferences.normalized
import com.b9x.controller.redmagic.RedMagicBleManager
import com.b9x.controller.redmagic.RedMagicControlStore
import com.b9x.controller.redmagic.RedMagicSoftwareControl
import com.b9x.controller.service.B9xConnectionService

class B9xRepository(
    private val preferences: B9xPreferences,
    redMagicControlStore: RedMagicControlStore? = null,
) {
    /**
     * Without an injected store, one is built from the preferences' context, scope and user id.
     */
    private val redMagicControls = redMagicControlStore ?: RedMagicControlStore(
        context = preferences.context,
        applicationScope = preferences.applicationScope,
        userIdProvider = { preferences.userId.value },
    )
    private val redMagicClient = RedMagicBleManager(preferences.context, preferences.applicationScope)

    fun setBatteryTarget(mode: Int, preset: Int) {
        val profile = deviceProfile()
        val safeMode = sanitizeTargetModeForProfile(mode, profile)
        // The preset is checked against the already sanitized mode, not the raw one.
        val safePreset = sanitizeTargetPresetForProfile(safeMode, preset, profile)
        updateSettings { it.copy(batteryTargetMode = safeMode, batteryTargetPreset = safePreset) }
        persistSetting { preferences.setBatteryTarget(safeMode, safePreset) }
    }

    fun setSoftwareThermalMode(mode: Int) {
        val selected = B9xSoftwareThermalMode.fromTargetId(mode)
        val requested = if (selected == B9xSoftwareThermalMode.NONE) -1 else selected.targetId
        val profile = deviceProfile()
        // An unsupported mode falls back to -1 (no software mode); the mismatch with requested
        // triggers the message below.
        val requestedMode = if (requested == -1 || supportsSoftwareMode(profile, selected)) requested else -1
        // 切换到新的软件模式前，先锚定 RedMagic 风扇功率。
        val transitionSetting = settings.value.softwareThermalMode
        if (requestedMode != -1 && requestedMode != transitionSetting && isRedMagicDevice() &&
            _connectionState.value == BleConnectionState.READY && redMagicClient.isReady()
        ) {
            anchorRedMagicPowerForModeTransition("${selected.displayName}软件温控")
        }
        // 设备不支持所选软件模式时提示用户。
        if (requested != requestedMode) {
            _deviceState.value = _deviceState.value.copy(
                lastMessage = "${profile.model.displayName} 不支持 ${selected.displayName}"
            )
        }
        if (requestedMode != -1 && _deviceState.value.desiredRunMode != null) {
            // 进入软件模式时清除硬件运行模式意图。
            _deviceState.value = _deviceState.value.copy(desiredRunMode = null)
        }
        updateSettings { current ->
            val activeDeviceId = current.activeDeviceId
            // In demo mode or with no active device, saved devices keep their stored thermal mode.
            val updatedSaved = if (current.demoModeEnabled || activeDeviceId.isNullOrBlank()) current.savedDevices
            else current.savedDevices.map {
                if (it.id == activeDeviceId) it.copy(thermalMode = requestedMode) else it
            }
            current.copy(softwareThermalMode = requestedMode, savedDevices = updatedSaved)
        }
        // Demo mode changes stay in memory only.
        if (!settings.value.demoModeEnabled) persistSetting { preferences.setSoftwareThermalMode(requestedMode) }
        if (_connectionState.value == BleConnectionState.READY) {
            applyIndependentModeLight(
                if (requestedMode == -1) activeLogicalLightModeId() else requestedMode,
                80L,
                true,
            )
        }
        B9xConnectionService.requestInProcessRefresh(true, true)
    }

    fun setRedMagicSoftwareCurve(encoded: String) {
        if (!deviceProfile().supportsSoftwareFreeFrequency) return
        val curve = RedMagicSoftwareControl.parseCurve(encoded)
        // Parsing and re-encoding stores the curve in one canonical form in both places.
        val normalized = RedMagicSoftwareControl.encodeCurve(
            curve.temperatures.toList(),
            curve.levels.toList(),
        )
        // Saved per device address together with its current selection.
        redMagicControls.save(
            _deviceState.value.address,
            redMagicControls.selected(_deviceState.value.address),
            normalized,
        )
        updateSettings { it.copy(redMagicSoftwareCurve = normalized) }
        persistSetting { preferences.setRedMagicSoftwareCurve(normalized) }
    }

    fun setSoftwareThermalTargets(
        batteryLowerC: Float,
        coolerTargetC: Float,
        batteryUpperC: Float,
        responsePercent: Int,
    ) {
        // Lower bound is capped at 49.5 so that safeLower + 0.5 never exceeds 50.0; otherwise the
        // upper coerceIn range would be empty and throw.
        val safeLower = batteryLowerC.coerceIn(20.0f, 49.5f)
        // Upper always sits at least 0.5 above lower, e.g. lower 45, upper 40 gives upper 45.5.
        val safeUpper = batteryUpperC.coerceIn(safeLower + 0.5f, 50.0f)
        val safeCooler = coolerTargetC.coerceIn(-20.0f, 30.0f)
        val safeResponse = B9xBatteryBandController.normalizeResponse(responsePercent)
        updateSettings {
            it.copy(
                batteryLowerC = safeLower,
                batteryUpperC = safeUpper,
                coolerTargetC = safeCooler,
                responsePercent = safeResponse,
            )
        }
        persistSetting {
            preferences.setSoftwareThermalTargets(
                safeLower,
                safeCooler,
                safeUpper,
                safeResponse,
            )
        }
    }

    fun setSoftwareThermalLightProfile(mode: Int, profile: B9xThermalLightProfile) {
        val normalized = profile.normalized()
        // CUSTOM and FREE_FREQUENCY share one profile; an unknown mode returns early, so nothing
        // is persisted.
        when (mode) {
            B9xRunMode.SMART.raw -> updateSettings { it.copy(smartLightProfile = normalized) }
            B9xRunMode.MANUAL.raw -> updateSettings { it.copy(manualLightProfile = normalized) }
            B9xRunMode.EXPERIMENTAL_SMART.raw -> updateSettings { it.copy(experimentalSmartLightProfile = normalized) }
            B9xRunMode.CUSTOM.raw, B9xSoftwareThermalMode.FREE_FREQUENCY.targetId -> updateSettings { it.copy(freeFrequencyLightProfile = normalized) }
            B9xRunMode.OVERCLOCK.raw -> updateSettings { it.copy(overclockLightProfile = normalized) }
            B9xSoftwareThermalMode.BATTERY_TARGET.targetId -> updateSettings { it.copy(batteryTargetLightProfile = normalized) }
            B9xSoftwareThermalMode.COOLER_TARGET.targetId -> updateSettings { it.copy(coolerTargetLightProfile = normalized) }
            else -> return
        }
        persistSetting { preferences.setSoftwareThermalLightProfile(mode, normalized) }
        // The light is reapplied only when the edited profile is the one currently shown.
        if (activeLogicalLightModeId() == mode && _connectionState.value == BleConnectionState.READY) {
            applyIndependentModeLight(mode, 120L)
        }
    }
}
