package com.b9x.controller.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.b9x.controller.automation.B9xSoftwareThermalMode
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.b9x.model.FlydigiDeviceProfile
import com.b9x.controller.b9x.model.FlydigiDeviceProfiles
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xUserSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import java.util.Locale

class B9xRepository(private val appContext: Context) {
    /**
     * Delayed connect and demo callbacks run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val preferences = B9xPreferences(appContext)
    private val settings = preferences.settings.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = B9xUserSettings()
    )
    private val _deviceState = MutableStateFlow(B9xDeviceState())
    private val _freezeDesired = MutableStateFlow(false)

    private fun supportsSoftwareMode(
        profile: FlydigiDeviceProfile,
        mode: B9xSoftwareThermalMode
    ): Boolean =
        when (mode) {
            B9xSoftwareThermalMode.NONE -> true
            B9xSoftwareThermalMode.FREE_FREQUENCY -> profile.supportsSoftwareFreeFrequency
            B9xSoftwareThermalMode.BATTERY_TARGET -> profile.supportsSoftwareBatteryControl
            B9xSoftwareThermalMode.COOLER_TARGET -> profile.supportsSoftwareCoolerTarget
        }

    // Target modes hold either a run mode or a software thermal mode target id;
    // anything the profile cannot run falls back to smart mode.
    private fun sanitizeTargetModeForProfile(mode: Int, profile: FlydigiDeviceProfile): Int {
        val supported = when (mode) {
            B9xRunMode.SMART.raw,
            B9xRunMode.MANUAL.raw -> true
            B9xRunMode.CUSTOM.raw -> profile.supportsCustomCurve
            // Overclock needs freeze support and is never allowed on B8X.
            B9xRunMode.OVERCLOCK.raw ->
                profile.supportsFreeze && profile.model != FlydigiCoolerModel.B8X
            B9xRunMode.EXPERIMENTAL_SMART.raw -> profile.supportsExpertMode
            B9xSoftwareThermalMode.FREE_FREQUENCY.targetId,
            B9xSoftwareThermalMode.BATTERY_TARGET.targetId,
            B9xSoftwareThermalMode.COOLER_TARGET.targetId ->
                supportsSoftwareMode(profile, B9xSoftwareThermalMode.fromTargetId(mode))
            else -> false
        }
        return if (supported) mode else B9xRunMode.SMART.raw
    }

    private fun sanitizeTargetPresetForProfile(mode: Int, preset: Int, profile: FlydigiDeviceProfile): Int =
        when (mode) {
            // Keeps the preset if this profile has that smart preset id, otherwise takes the first
            // one, and uses 0 when the list is empty.
            B9xRunMode.SMART.raw -> profile.smartPresets.firstOrNull { it.id == preset }?.id
                ?: profile.smartPresets.firstOrNull()?.id
                ?: 0
            // Clamps to the profile's manual preset indices, e.g. 9 becomes 4 with five presets. A
            // null or empty list gives lastIndex -1, lifted to 0 because coerceIn throws when max
            // is below min.
            B9xRunMode.MANUAL.raw ->
                preset.coerceIn(0, (profile.cooling?.manualPresets?.lastIndex ?: 0).coerceAtLeast(0))
            else -> 0
        }

    private fun sanitizeAutomationTargetsForProfile(
        source: B9xUserSettings,
        profile: FlydigiDeviceProfile = FlydigiDeviceProfiles.fromChannel(source.deviceChannel)
    ): B9xUserSettings {
        fun target(mode: Int, preset: Int): Pair<Int, Int> {
            val safeMode = sanitizeTargetModeForProfile(mode, profile)
            // The preset is checked against the mode after fallback, so a mode that dropped to
            // SMART gets a valid smart preset.
            return safeMode to sanitizeTargetPresetForProfile(safeMode, preset, profile)
        }

        val charging = target(
            source.chargingTargetMode,
            source.chargingTargetPreset
        )
        val game = target(
            source.gameTargetMode,
            source.gameTargetPreset
        )
        val battery = target(
            source.batteryTargetMode,
            source.batteryTargetPreset
        )
        // B8X never keeps the overclock memory flag, whatever was stored.
        val overclockMemoryEnabled =
            if (profile.model == FlydigiCoolerModel.B8X) false else source.overclockMemoryEnabled
        // With no model selected, any non-NONE mode is kept because no profile can be checked;
        // NONE and unsupported modes are stored as -1.
        val softwareMode = B9xSoftwareThermalMode.fromTargetId(source.softwareThermalMode)
            .takeIf {
                it != B9xSoftwareThermalMode.NONE &&
                    (profile.model == FlydigiCoolerModel.UNSELECTED || supportsSoftwareMode(profile, it))
            }
        return source.copy(
            chargingTargetMode = charging.first,
            chargingTargetPreset = charging.second,
            gameTargetMode = game.first,
            gameTargetPreset = game.second,
            batteryTargetMode = battery.first,
            batteryTargetPreset = battery.second,
            overclockMemoryEnabled = overclockMemoryEnabled,
            softwareThermalMode = softwareMode?.targetId ?: -1
        )
    }

    /**
     * For a profile without freeze, this clears the desired freeze, the live freeze fields and the
     * stored memory flag together, so none of them can re-enable freeze.
     */
    private fun persistDeviceProfileSafety(profile: FlydigiDeviceProfile) {
        if (!profile.supportsFreeze) {
            _freezeDesired.value = false
            _deviceState.value = _deviceState.value.copy(overclockFreeze = false, overclockFreezeTarget = null)
            persistSetting { preferences.setOverclockMemoryEnabled(false) }
        }
    }

    fun setDeviceChannel(value: String) {
        val requested = value.lowercase(Locale.ROOT)
        // Locale.ROOT keeps the lowercased key independent of the device locale; unknown channels
        // become "auto".
        val normalizedChannel = if (FlydigiDeviceProfiles.isSupportedChannel(requested)) requested else "auto"
        val previousChannel = settings.value.deviceChannel
        // Setting the channel it already has does nothing, so no disconnect, target reset or
        // reconnect happens.
        if (normalizedChannel == previousChannel) return

        val previousVendor = CoolerDeviceCatalog.baseChannel(previousChannel)
        val nextVendor = CoolerDeviceCatalog.baseChannel(normalizedChannel)
        // Only a change of base vendor channel drops a live connection attempt; switching between
        // models of the same vendor keeps it. Demo mode never disconnects.
        if (!settings.value.demoModeEnabled && connectionAttemptActive() && previousVendor != nextVendor) {
            disconnect()
        }

        val profileAfterChange = FlydigiDeviceProfiles.fromChannel(normalizedChannel)
        // Saved device address, name and bond state survive only within the same base vendor
        // channel; otherwise they are cleared and the bond state is reset to 10.
        updateSettings { current ->
            current.copy(
                deviceChannel = normalizedChannel,
                lastDeviceAddress = if (
                    CoolerDeviceCatalog.baseChannel(current.deviceChannel) == nextVendor
                ) current.lastDeviceAddress else null,
                lastDeviceName = if (
                    CoolerDeviceCatalog.baseChannel(current.deviceChannel) == nextVendor
                ) current.lastDeviceName else null,
                lastDeviceBondState = if (
                    CoolerDeviceCatalog.baseChannel(current.deviceChannel) == nextVendor
                ) current.lastDeviceBondState else 10,
                chargingTargetMode = sanitizeTargetModeForProfile(current.chargingTargetMode, profileAfterChange),
                chargingTargetPreset = if (
                    profileAfterChange.model == FlydigiCoolerModel.UNSELECTED
                ) 0 else sanitizeTargetPresetForProfile(
                    current.chargingTargetMode,
                    current.chargingTargetPreset,
                    profileAfterChange
                ),
                gameTargetMode = sanitizeTargetModeForProfile(current.gameTargetMode, profileAfterChange),
                gameTargetPreset = if (
                    profileAfterChange.model == FlydigiCoolerModel.UNSELECTED
                ) 0 else sanitizeTargetPresetForProfile(
                    current.gameTargetMode,
                    current.gameTargetPreset,
                    profileAfterChange
                ),
                batteryTargetMode = sanitizeTargetModeForProfile(current.batteryTargetMode, profileAfterChange),
                batteryTargetPreset = if (
                    profileAfterChange.model == FlydigiCoolerModel.UNSELECTED
                ) 0 else sanitizeTargetPresetForProfile(
                    current.batteryTargetMode,
                    current.batteryTargetPreset,
                    profileAfterChange
                ),
                overclockMemoryEnabled = if (
                    !profileAfterChange.supportsFreeze || profileAfterChange.model == FlydigiCoolerModel.B8X
                ) false else current.overclockMemoryEnabled,
                softwareThermalMode = if (
                    profileAfterChange.model != FlydigiCoolerModel.UNSELECTED &&
                    !supportsSoftwareMode(
                        profileAfterChange,
                        B9xSoftwareThermalMode.fromTargetId(current.softwareThermalMode)
                    )
                ) -1 else current.softwareThermalMode
            )
        }
        // Besides the settings copy, this also clears the desired freeze, the live freeze state
        // and the stored memory flag for profiles that cannot freeze and for B8X.
        if (!profileAfterChange.supportsFreeze || profileAfterChange.model == FlydigiCoolerModel.B8X) {
            _freezeDesired.value = false
            updateSettings { it.copy(overclockMemoryEnabled = false) }
            persistSetting { preferences.setOverclockMemoryEnabled(false) }
            _deviceState.value = _deviceState.value.copy(overclockFreeze = false, overclockFreezeTarget = null)
        }
        persistSetting { preferences.setDeviceChannel(normalizedChannel) }
        // Targets are read from settings after the update above and then written to preferences.
        val current = settings.value
        persistSetting {
            preferences.setChargingTarget(
                current.chargingTargetMode,
                current.chargingTargetPreset
            )
        }
        persistSetting {
            preferences.setGameTarget(
                current.gameTargetMode,
                current.gameTargetPreset
            )
        }
        persistSetting {
            preferences.setBatteryTarget(
                current.batteryTargetMode,
                current.batteryTargetPreset
            )
        }
        // The demo state appears after a short delay. It is applied only if demo mode is still on
        // and the channel was not changed again in the meantime.
        if (settings.value.demoModeEnabled && normalizedChannel != "auto") {
            handler.postDelayed({
                if (settings.value.demoModeEnabled && settings.value.deviceChannel == normalizedChannel) {
                    _deviceState.update { state -> demoConnectedState(normalizedChannel, state) }
                }
            }, 120L)
        } else if (
            previousChannel == "auto" &&
            normalizedChannel != "auto" &&
            settings.value.savedDevices.isEmpty() &&
            settings.value.lastDeviceAddress == null
        ) {
            // Auto-connects only on the first move away from "auto" when there is no saved or last
            // device. The delayed check drops the connect if the channel changed or demo mode was
            // turned on.
            handler.postDelayed({
                if (!settings.value.demoModeEnabled && settings.value.deviceChannel == normalizedChannel) {
                    beginConnect()
                }
            }, 350L)
        }
    }

}
