package com.b9x.controller.data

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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class B9xRepository {
    internal lateinit var _connectionState: MutableStateFlow<BleConnectionState>

    private lateinit var preferences: B9xPreferences

    private lateinit var settings: StateFlow<B9xUserSettings>

    internal lateinit var _deviceState: MutableStateFlow<B9xDeviceState>

    private lateinit var _legacy52State: MutableStateFlow<Br52StateParser.State>

    internal lateinit var redMagicClient: RedMagicBleManager

    private lateinit var redMagicControls: RedMagicControlStore

    /**
     * Backends are checked in a fixed order: BR52, RedMagic, BR62, then the generic profile. Each
     * branch returns, so only one handles the call.
     */
    fun setSmartPreset(preset: Int, rememberSelection: Boolean) {
        if (isBr52Device()) {
            if (preset !in 0..1) return
            if (_connectionState.value != BleConnectionState.READY) return
            // A call that does not remember the selection is dropped while the legacy state
            // reports modeWire 0.
            if (!rememberSelection && _legacy52State.value.modeWire == 0) return
            // Preset 1 maps to wire mode 0x03, and preset 0 to 0x02.
            val modeWire = if (preset == 1) 0x03 else 0x02
            // The preference is saved only after the mode request succeeds, so a rejected request
            // leaves the remembered preset unchanged.
            if (!requestBr52Mode(modeWire)) return
            if (rememberSelection) {
                updateSettings { it.copy(rememberedSmartPreset = preset, hasRememberedSmartPreset = true) }
                persistSetting { preferences.setRememberedSmartPreset(preset) }
            }
            return
        }
        val model = deviceProfile()
        if (activeBackendIsRedMagic()) {
            if (_connectionState.value == BleConnectionState.READY &&
                (settings.value.demoModeEnabled || redMagicClient.isReady) &&
                RedMagicProtocol.supportsSmartChannel(selectedRedMagicChannel())
            ) {
                // This backend ignores the preset argument and always remembers smart preset 0.
                if (rememberSelection) {
                    updateSettings { it.copy(rememberedSmartPreset = 0, hasRememberedSmartPreset = true) }
                    persistSetting { preferences.setRememberedSmartPreset(0) }
                    redMagicControls.rememberHardwareState(
                        deviceId = _deviceState.value.address,
                        modeRaw = B9xRunMode.SMART.raw,
                        manualPreset = settings.value.rememberedManualPreset
                    )
                }
                requestRedMagicMode(1)
            }
            return
        }
        if (activeBackendIsBr62()) {
            if (_connectionState.value != BleConnectionState.READY) return
            // Every preset other than 1 collapses to 0; for example, 2 becomes 0.
            val b8xPreset = if (preset == 1) 1 else 0
            // In demo mode no command is sent. The state is marked applied at once and every
            // pending field is cleared.
            if (settings.value.demoModeEnabled) {
                if (rememberSelection) {
                    updateSettings { it.copy(rememberedSmartPreset = b8xPreset, hasRememberedSmartPreset = true) }
                    persistSetting { preferences.setRememberedSmartPreset(b8xPreset) }
                }
                _deviceState.value = _deviceState.value.copy(
                    appliedMode = B9xRunMode.SMART,
                    pendingManualPreset = null,
                    pendingMode = null,
                    pendingSmartPreset = b8xPreset,
                    modeChangePending = false,
                    pendingModeSince = null,
                    lastCommandError = null,
                    appliedPreset = b8xPreset
                )
                return
            }
            if (rememberSelection) {
                updateSettings { it.copy(rememberedSmartPreset = b8xPreset, hasRememberedSmartPreset = true) }
                persistSetting { preferences.setRememberedSmartPreset(b8xPreset) }
            }
            _deviceState.value = _deviceState.value.copy(
                pendingMode = B9xRunMode.SMART,
                pendingSmartPreset = b8xPreset,
                lastCommandError = null
            )
            // Preset 1 requests mode 2, and preset 0 requests mode 1.
            requestBr62Mode(if (b8xPreset == 1) 2 else 1, 0)
            return
        }
        val presetDef = model.smartPresets.firstOrNull { it.id == preset }
        // An unknown id is neither remembered nor sent, and the mode returns to SMART with the
        // current levels kept.
        if (presetDef == null) {
            B9xRuntimeLog.append("Smart二级档：未知/不兼容preset=$preset，保持设备当前参数，仅恢复SMART主模式")
            setSharedModePreservingCurrentLevels(B9xRunMode.SMART)
            return
        }
        if (model.model == FlydigiCoolerModel.B8X) {
            B9xRuntimeLog.append("B8X智能二级档：用户目标=${presetDef.label}(id=${presetDef.id})")
        }
        if (rememberSelection) {
            updateSettings { it.copy(rememberedSmartPreset = presetDef.id, hasRememberedSmartPreset = true) }
            persistSetting { preferences.setRememberedSmartPreset(presetDef.id) }
        }
        val configCommand = B9xCommand.SetRunModeConfig(
            mode = B9xRunMode.SMART.raw,
            targetTemperatureC = presetDef.targetTemperatureC,
            windLevelNormal = presetDef.windLevel,
            coldLevelNormal = presetDef.coldLevel,
            windLevelOverclock = presetDef.windLevelOverclock,
            coldLevelOverclock = presetDef.coldLevelOverclock
        )
        // B9X with a remembered selection takes its own send path. B9X without one still goes
        // through sendRunModeConfig as responsive.
        if (model.model == FlydigiCoolerModel.B9X && rememberSelection) {
            sendB9xResponsiveRunModeConfig(configCommand, B9xRunMode.SMART, presetDef.id)
            return
        }
        sendRunModeConfig(
            config = configCommand,
            mode = B9xRunMode.SMART,
            presetId = presetDef.id,
            responsive = model.model == FlydigiCoolerModel.B9X
        )
    }
}
