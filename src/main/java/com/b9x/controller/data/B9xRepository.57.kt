package com.b9x.controller.data

import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xUserSettings
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

// This file shows part of the class B9xRepository: the setters that store charging-shutdown,
// game-automation, game-package, game-target and battery settings. The class's other members are in other parts.
// Members used here:
//   private fun updateSettings(transform: (B9xUserSettings) -> B9xUserSettings)
//   private fun persistSetting(write: suspend () -> Any?)
//   fun isBr52Device(): Boolean
//   private fun deviceProfile(): FlydigiDeviceProfile
//   private fun sanitizeTargetModeForProfile(mode: Int, profile: FlydigiDeviceProfile): Int
//   private fun sanitizeTargetPresetForProfile(mode: Int, preset: Int, profile: FlydigiDeviceProfile): Int
class B9xRepository(
    private val preferences: B9xPreferences,
) {
    private val settings: StateFlow<B9xUserSettings> = preferences.userSettings.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = B9xUserSettings(),
    )

    fun setChargingFullShutdownEnabled(value: Boolean) {
        updateSettings { it.copy(chargingFullShutdownEnabled = value) }
        persistSetting {
            preferences.setChargingFullShutdownEnabled(value)
        }
    }

    fun setChargingFullShutdownDelayMinutes(value: Int) {
        val maxValue = when {
            isBr52Device() -> 180
            // The BR62 check reads the device channel from the cached settings, which hold
            // defaults until preferences first emit.
            CoolerDeviceCatalog.isBr62(settings.value.deviceChannel) -> 240
            else -> 120
        }
        val minValue = if (isBr52Device()) 30 else 1
        // BR52 only accepts whole half-hour steps, so round up to the next multiple of 30.
        val quantized = if (isBr52Device()) ((value + 29) / 30) * 30 else value
        // Clamping happens after rounding. On BR52, 45 becomes 60, 200 becomes 210 and then 180,
        // and 0 becomes 30.
        val safeValue = quantized.coerceIn(minValue, maxValue)
        // The same clamped value goes to both the in-memory state and persistence.
        updateSettings { it.copy(chargingFullShutdownDelayMinutes = safeValue) }
        persistSetting {
            preferences.setChargingFullShutdownDelayMinutes(safeValue)
        }
    }

    fun setGameAutomationEnabled(value: Boolean) {
        updateSettings { it.copy(gameAutomationEnabled = value) }
        persistSetting {
            preferences.setGameAutomationEnabled(value)
        }
    }

    fun setGamePackages(value: String) {
        // The package string is stored unchanged, with no parsing or validation.
        updateSettings { it.copy(gamePackages = value) }
        persistSetting {
            preferences.setGamePackages(value)
        }
    }

    fun setGameTarget(mode: Int, preset: Int) {
        val profile = deviceProfile()
        val safeMode = sanitizeTargetModeForProfile(mode, profile)
        // The preset is checked against the sanitized mode, not the requested one, so it matches
        // the mode that gets stored.
        val safePreset = sanitizeTargetPresetForProfile(safeMode, preset, profile)
        updateSettings {
            it.copy(
                gameTargetMode = safeMode,
                gameTargetPreset = safePreset,
            )
        }
        persistSetting {
            preferences.setGameTarget(safeMode, safePreset)
        }
    }

    fun setBatteryAutomationEnabled(value: Boolean) {
        updateSettings { it.copy(batteryAutomationEnabled = value) }
        persistSetting {
            preferences.setBatteryAutomationEnabled(value)
        }
    }

    fun setBatteryThresholds(hot: Float, recover: Float) {
        // Because the hot threshold is at least 31, the recover range's upper bound is at least
        // 30, so the range never drops below its 25 minimum. Example: hot 60 and recover 55 become
        // 50 and 49.
        val safeHot = hot.coerceIn(31f, 50f)
        // The recover threshold must stay at least one degree below the hot threshold.
        val safeRecover = recover.coerceIn(25f, safeHot - 1f)
        updateSettings {
            it.copy(
                batteryHotC = safeHot,
                batteryRecoverC = safeRecover,
            )
        }
        persistSetting {
            preferences.setBatteryThresholds(safeHot, safeRecover)
        }
    }

}
