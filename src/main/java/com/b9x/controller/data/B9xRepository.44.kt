package com.b9x.controller.data

import android.content.Context
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.b9x.protocol.B9xCommand
import com.b9x.controller.blacksharklegacy.Br52StateParser
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicBleManager
import com.b9x.controller.redmagic.RedMagicControlStore
import com.b9x.controller.redmagic.RedMagicProtocol
import com.b9x.controller.redmagic.RedMagicSupplyLimit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class B9xRepository(
    context: Context,
    scope: CoroutineScope,
    private val preferences: B9xPreferences,
    private val redMagicControls: RedMagicControlStore,
    private val settings: StateFlow<B9xUserSettings>,
) {
    private val _connectionState = MutableStateFlow(BleConnectionState.IDLE)
    private val _deviceState = MutableStateFlow(B9xDeviceState())
    private val _legacy52State = MutableStateFlow(Br52StateParser.State())
    private val redMagicClient = RedMagicBleManager(context, scope)
    private var redMagicSupplyLimit: Int? = null

    // Routes a manual preset to the active backend (Br52, RedMagic, Br62 or the generic cooler
    // profile) and, when rememberSelection is set, persists the chosen level.
    fun setManualPreset(preset: Int, rememberSelection: Boolean) {
        if (isBr52Device()) {
            // Out-of-range presets are rejected rather than clamped, and nothing is sent or saved
            // unless the link is READY.
            if (preset !in 0..4 || _connectionState.value != BleConnectionState.READY) return
            val state = _legacy52State.value
            // A selection that is not being remembered is dropped while the mode wire reads 0.
            if (!rememberSelection && state.modeWire == 0) return
            // Mode wire 4 with a 1-based gear selects the manual preset.
            if (!requestBr52Mode(4, preset + 1)) return
            if (rememberSelection) {
                updateSettings { it.copy(manualPreset = preset) }
                persistSetting { preferences.setRememberedManualPreset(preset) }
            }
            return
        }
        val profile = deviceProfile()
        if (activeBackendIsRedMagic()) {
            val ready = _connectionState.value == BleConnectionState.READY &&
                (settings.value.demoModeEnabled || redMagicClient.isReady())
            if (!ready) return
            // This backend accepts presets 0..9; out-of-range values are clamped, e.g. 12 becomes
            // 9.
            val redMagicPreset = preset.coerceIn(0, 9)
            // Demo mode skips the supply check. A refused gear shows the warning and returns
            // before any state or setting changes.
            if (isRedMagic8ProDevice() && !settings.value.demoModeEnabled &&
                !RedMagicSupplyLimit.allows(
                    supplyLimit = redMagicSupplyLimit,
                    recovery = false,
                    manualGear = redMagicPreset,
                )
            ) {
                showRedMagicSupplyWarning()
                return
            }
            val usesModernChannel = RedMagicProtocol.supportsNewTelemetryChannel(selectedRedMagicChannel())
            // Only the modern channel updates local state before the device answers; older
            // channels leave it for the reply.
            if (usesModernChannel) {
                ownRedMagicManualIntent(redMagicPreset)
                _deviceState.value = _deviceState.value.copy(
                    mode = B9xRunMode.MANUAL,
                    pendingMode = B9xRunMode.MANUAL,
                    manualPreset = redMagicPreset,
                    lastCommandError = null,
                )
            }
            if (rememberSelection) {
                updateSettings { it.copy(manualPreset = redMagicPreset) }
                persistSetting { preferences.setRememberedManualPreset(redMagicPreset) }
                // The remembered hardware state is keyed by the current device address.
                redMagicControls.rememberHardwareState(_deviceState.value.address, B9xRunMode.MANUAL.raw, redMagicPreset)
            }
            requestRedMagicMode(workMode = 2, manualPreset = redMagicPreset)
            return
        }
        if (activeBackendIsBr62()) {
            if (_connectionState.value != BleConnectionState.READY) return
            val level = preset.coerceIn(0, 4)
            // In demo mode no command is sent, and the state is settled locally with nothing left
            // pending.
            if (settings.value.demoModeEnabled) {
                if (rememberSelection) {
                    updateSettings { it.copy(manualPreset = level) }
                    persistSetting { preferences.setRememberedManualPreset(level) }
                }
                _deviceState.value = _deviceState.value.copy(
                    mode = B9xRunMode.MANUAL,
                    pendingModeSince = null,
                    pendingMode = null,
                    manualPreset = level,
                    windLevel = level * 250 + 4500,
                    commandPending = false,
                    commandPendingSince = null,
                    lastCommandError = null,
                )
                return
            }
            if (rememberSelection) {
                updateSettings { it.copy(manualPreset = level) }
                persistSetting { preferences.setRememberedManualPreset(level) }
            }
            // The mode is marked pending before the request, so the device's reply settles it.
            _deviceState.value = _deviceState.value.copy(
                pendingMode = B9xRunMode.MANUAL,
                manualPreset = level,
                lastCommandError = null,
            )
            requestBr62Mode(workMode = 3, level = level)
            return
        }
        // Without cooling limits, only the mode changes, the current levels are kept, and the
        // preset is not saved.
        val limits = profile.cooling ?: run {
            setSharedModePreservingCurrentLevels(B9xRunMode.MANUAL)
            return
        }
        // An empty preset list gives index 0, which getOrNull rejects, so nothing is sent.
        val maxIndex = (limits.manualPresets.size - 1).coerceAtLeast(0)
        val normalized = preset.coerceIn(0, maxIndex)
        val scene = limits.manualPresets.getOrNull(normalized) ?: return
        if (rememberSelection) {
            updateSettings { it.copy(manualPreset = normalized) }
            persistSetting { preferences.setRememberedManualPreset(normalized) }
        }
        // An unknown target falls back to the minimum, and any target is clamped into the model's
        // range.
        val target = _deviceState.value.targetTemperature ?: limits.targetTemperatureMinC
        val config = B9xCommand.SetRunModeConfig(
            mode = B9xRunMode.MANUAL.raw,
            targetTemperatureC = target.coerceIn(limits.targetTemperatureMinC, limits.targetTemperatureMaxC),
            windLevel = scene.windLevel,
            coldLevel = scene.coldLevel,
            windLevelOverclock = scene.windLevelOverclock,
            coldLevelOverclock = scene.coldLevelOverclock,
        )
        // Only a B9X with a remembered selection takes the responsive path; other B9X sends keep
        // the pending state.
        if (profile.model == FlydigiCoolerModel.B9X && rememberSelection) {
            sendB9xResponsiveRunModeConfig(config, B9xRunMode.MANUAL, manualPreset = normalized)
        } else {
            sendRunModeConfig(config, B9xRunMode.MANUAL, manualPreset = normalized, preservePending = profile.model == FlydigiCoolerModel.B9X)
        }
    }

}
