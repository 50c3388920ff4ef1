package com.b9x.controller.data

import android.content.Context
import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.b9x.model.FlydigiDeviceProfile
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xUserSettings
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class B9xRepository(context: Context) {
    private val preferences = B9xPreferences(context.applicationContext)
    /**
     * Eager sharing keeps a value available at once; defaults apply until preferences emit.
     */
    private val settings: StateFlow<B9xUserSettings> = preferences.settings.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = B9xUserSettings()
    )

    // Applies a new channel; the active saved device takes it over when it runs on the same base channel.
    private fun withDeviceChannel(
        channel: String,
        baseChannel: String,
        profile: FlydigiDeviceProfile,
        current: B9xUserSettings
    ): B9xUserSettings {
        // The active saved device is retargeted only outside demo mode, for a concrete channel
        // rather than "auto", and when its current base channel matches; otherwise saved devices
        // stay untouched.
        val savedDevices = if (
            !current.demoModeEnabled &&
            channel != "auto" &&
            !current.activeDeviceId.isNullOrBlank() &&
            CoolerDeviceCatalog.baseChannel(activeSavedDevice(current)?.channel) == baseChannel
        ) {
            current.savedDevices.map { device ->
                if (device.id == current.activeDeviceId) {
                    device.copy(channel = channel, lastUsedAt = System.currentTimeMillis())
                } else {
                    device
                }
            }
        } else {
            current.savedDevices
        }
        // Outside demo mode the active device's logical mode wins, falling back to the current
        // software mode when no saved device matches activeDeviceId.
        val thermalMode = if (!current.demoModeEnabled) {
            savedDevices.firstOrNull { it.id == current.activeDeviceId }?.logicalMode
                ?: current.softwareThermalMode
        } else {
            current.softwareThermalMode
        }
        // Automation targets are re-checked against the profile because the new channel may not
        // support the previously stored mode or preset.
        return sanitizeAutomationTargetsForProfile(
            current.copy(
                savedDevices = savedDevices,
                deviceChannel = channel,
                softwareThermalMode = thermalMode
            ),
            profile
        )
    }

    private fun clearDeviceChannelConfirmed(current: B9xUserSettings): B9xUserSettings =
        current.copy(deviceChannelConfirmed = false)

    // Restarts the demo session if demo mode is still on for the given channel.
    private fun restartDemoForChannel(channel: String) {
        // Settings are read at call time, so a later channel switch or disabling demo mode skips
        // the restart.
        if (settings.value.demoModeEnabled && settings.value.deviceChannel == channel) {
            startDemoSession(false, true)
        }
    }

    // Starts an interactive connection when the channel is still selected and no device is known yet.
    private fun connectForChannel(channel: String) {
        // Auto-connect happens only on a first setup, with no saved devices and no last address.
        if (settings.value.deviceChannel == channel &&
            !settings.value.demoModeEnabled &&
            settings.value.savedDevices.isEmpty() &&
            settings.value.lastDeviceAddress == null
        ) {
            beginInteractiveConnection(false)
        }
    }

    fun setAutoRestoreMode(value: Boolean) {
        updateSettings { it.copy(autoRestoreMode = value) }
        persistSetting { preferences.setAutoRestoreMode(value) }
    }

    fun setAutomationMaster(value: Boolean) {
        updateSettings { it.copy(automationMaster = value) }
        persistSetting { preferences.setAutomationMaster(value) }
    }

    fun setChargingAutomationEnabled(value: Boolean) {
        updateSettings { it.copy(chargingAutomationEnabled = value) }
        persistSetting { preferences.setChargingAutomationEnabled(value) }
    }

    fun setChargingTarget(mode: Int, preset: Int) {
        val profile = deviceProfile()
        // The mode is sanitized first because the preset is validated against the resulting safe
        // mode, and memory and storage both get the sanitized pair.
        val safeMode = sanitizeTargetModeForProfile(mode, profile)
        val safePreset = sanitizeTargetPresetForProfile(safeMode, preset, profile)
        updateSettings { it.copy(chargingTargetMode = safeMode, chargingTargetPreset = safePreset) }
        persistSetting { preferences.setChargingTarget(safeMode, safePreset) }
    }

    fun setChargingRestoreOnUnplug(value: Boolean) {
        updateSettings { it.copy(chargingRestoreOnUnplug = value) }
        persistSetting { preferences.setChargingRestoreOnUnplug(value) }
    }

    fun setChargingShutdownOnUnplugIfAutoStarted(value: Boolean) {
        updateSettings { it.copy(chargingShutdownOnUnplugIfAutoStarted = value) }
        persistSetting { preferences.setChargingShutdownOnUnplugIfAutoStarted(value) }
    }

}
