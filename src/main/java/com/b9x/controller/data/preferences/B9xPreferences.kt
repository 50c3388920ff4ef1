package com.b9x.controller.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** DataStore обёртка. Значения читаются через Flow. */
class B9xPreferences(
    private val context: Context,
) {
    /**
     * This is recomputed on every DataStore emission, so a change to any key decodes the device
     * list and the scope map again.
     */
    private val settings: Flow<B9xUserSettings> =
        context.b9xDataStore.data.map { prefs ->
            val activeDeviceId = activeDeviceIdFromPrefs(prefs)
            // No active device, or a blank id, yields a default B9xDeviceScopedSettings.
            val scoped = deviceScopeFor(prefs, activeDeviceId) ?: B9xDeviceScopedSettings()
            // This mapping mirrors scopeFromUserSettings field for field.
            B9xUserSettings(
                autoRestoreMode = scoped.autoRestoreMode,
                overclockMemoryEnabled = scoped.overclockMemoryEnabled,
                rememberedSmartPreset = scoped.rememberedSmartPreset,
                rememberedSmartPresetExplicit = scoped.rememberedSmartPresetExplicit,
                rememberedManualPreset = scoped.rememberedManualPreset,
                rememberedCustomCurve = scoped.rememberedCustomCurve,
                rememberedB8xExpertTargetC = scoped.rememberedB8xExpertTargetC,
                rememberedB8xExpertWindRpm = scoped.rememberedB8xExpertWindRpm,

                automationMaster = scoped.automationMaster,
                chargingAutomationEnabled = scoped.chargingAutomationEnabled,
                chargingTargetMode = scoped.chargingTargetMode,
                chargingTargetPreset = scoped.chargingTargetPreset,
                chargingRestoreOnUnplug = scoped.chargingRestoreOnUnplug,
                chargingShutdownOnUnplugIfAutoStarted = scoped.chargingShutdownOnUnplugIfAutoStarted,
                chargingFullShutdownEnabled = scoped.chargingFullShutdownEnabled,
                chargingFullShutdownDelayMinutes = scoped.chargingFullShutdownDelayMinutes,

                gameAutomationEnabled = scoped.gameAutomationEnabled,
                gamePackages = scoped.gamePackages,
                gameTargetMode = scoped.gameTargetMode,
                gameTargetPreset = scoped.gameTargetPreset,

                batteryAutomationEnabled = scoped.batteryAutomationEnabled,
                batteryHotThreshold = scoped.batteryHotThreshold,
                batteryRecoverThreshold = scoped.batteryRecoverThreshold,
                batteryTargetMode = scoped.batteryTargetMode,
                batteryTargetPreset = scoped.batteryTargetPreset,
                redMagicSoftwareCurve = scoped.redMagicSoftwareCurve,
                batteryControlTargetC = scoped.batteryControlTargetC,
                batteryControlUpperC = scoped.batteryControlUpperC,
                batteryControlResponsePercent = scoped.batteryControlResponsePercent,
                coolerControlTargetC = scoped.coolerControlTargetC,
                batteryThermalLight = scoped.batteryThermalLight,
                coolerThermalLight = scoped.coolerThermalLight,
                smartModeLight = scoped.smartModeLight,
                manualModeLight = scoped.manualModeLight,
                expertModeLight = scoped.expertModeLight,
                customModeLight = scoped.customModeLight,
                overclockModeLight = scoped.overclockModeLight,
                softwareSavedCurve = scoped.softwareSavedCurve,
                softwareBaseMode = scoped.softwareBaseMode,
                softwareBasePreset = scoped.softwareBasePreset,
                manualOverrideSeconds = scoped.manualOverrideSeconds,
            )
        }

    /**
     * Resolves the active device: the stored active id if it is still saved, then the device
     * matching the last BLE address, then the default device, then the first saved one.
     */
    private fun activeDeviceIdFromPrefs(prefs: Preferences): String? {
        val devices = decodeSavedDevices(prefs[Keys.SAVED_DEVICES])
        // No saved devices means no active device. Readers then get all defaults, and updates are
        // ignored.
        if (devices.isEmpty()) return null
        val lastAddress = prefs[Keys.LAST_DEVICE_ADDRESS]
        // A stored active id whose device has since been removed is skipped rather than returned.
        prefs[Keys.ACTIVE_DEVICE_ID]
            ?.takeIf { id -> devices.any { it.id == id } }
            ?.let { return it }
        // The comparison ignores case, so upper and lower case forms of the same address match.
        // When no last address is stored, no device matches.
        devices.firstOrNull { it.bleAddress.equals(lastAddress, ignoreCase = true) }
            ?.let { return it.id }
        // The default id is also checked against the saved list. If it is stale, the first saved
        // device is used.
        return prefs[Keys.DEFAULT_DEVICE_ID]?.takeIf { id -> devices.any { it.id == id } }
            ?: devices.firstOrNull()?.id
    }

    /** Builds device settings from the old, non device scoped keys. */
    private fun legacyDeviceScope(prefs: Preferences): B9xDeviceScopedSettings {
        val batteryControlTarget = (prefs[Keys.BATTERY_CONTROL_TARGET] ?: 32f).coerceIn(20f, 49.5f)
        // The target is clamped first because the upper bound depends on it. A target of 32 gives
        // a default upper of 33, and a stored upper of 32.2 is raised to 32.5. Capping the target
        // at 49.5 keeps the lower bound target+0.5 at or below 50, so coerceIn always gets a valid
        // range.
        val batteryControlUpper = (prefs[Keys.BATTERY_CONTROL_UPPER] ?: (batteryControlTarget + 1f))
            .coerceIn(batteryControlTarget + 0.5f, 50f)
        // Mode values outside the allowed set fall back to 0 instead of being clamped. The
        // response step uses integer division, so 50 becomes 60, 70 becomes 80, and 20 and 100
        // stay unchanged.
        return B9xDeviceScopedSettings(
            autoRestoreMode = prefs[Keys.AUTO_RESTORE_MODE] ?: true,
            overclockMemoryEnabled = prefs[Keys.OVERCLOCK_MEMORY_ENABLED] ?: false,
            rememberedSmartPreset = (prefs[Keys.REMEMBERED_SMART_PRESET] ?: 0).coerceIn(0, 2),
            rememberedSmartPresetExplicit = prefs[Keys.REMEMBERED_SMART_PRESET_EXPLICIT] ?: false,
            rememberedManualPreset = (prefs[Keys.REMEMBERED_MANUAL_PRESET] ?: 1).coerceIn(0, 9),
            rememberedCustomCurve = prefs[Keys.REMEMBERED_CUSTOM_CURVE] ?: "",
            rememberedB8xExpertTargetC = (prefs[Keys.REMEMBERED_B8X_EXPERT_TARGET_C] ?: 6).coerceIn(0, 16),
            rememberedB8xExpertWindRpm = (prefs[Keys.REMEMBERED_B8X_EXPERT_WIND_RPM] ?: 4000).coerceIn(4000, 5500),
            automationMaster = prefs[Keys.AUTOMATION_MASTER] ?: true,
            chargingAutomationEnabled = prefs[Keys.CHARGING_ENABLED] ?: false,
            chargingTargetMode = (prefs[Keys.CHARGING_MODE] ?: 0)
                .takeIf { it in setOf(0, 1, 2, 4, 100, 101) } ?: 0,
            chargingTargetPreset = (prefs[Keys.CHARGING_PRESET] ?: 0).coerceIn(0, 9),
            chargingRestoreOnUnplug = prefs[Keys.CHARGING_RESTORE] ?: true,
            chargingShutdownOnUnplugIfAutoStarted = prefs[Keys.CHARGING_SHUTDOWN_ON_UNPLUG_IF_AUTO_STARTED] ?: true,
            chargingFullShutdownEnabled = prefs[Keys.CHARGING_FULL_SHUTDOWN_ENABLED] ?: false,
            chargingFullShutdownDelayMinutes = (prefs[Keys.CHARGING_FULL_SHUTDOWN_DELAY_MINUTES] ?: 10).coerceIn(1, 240),
            gameAutomationEnabled = prefs[Keys.GAME_ENABLED] ?: false,
            gamePackages = prefs[Keys.GAME_PACKAGES] ?: "",
            gameTargetMode = (prefs[Keys.GAME_MODE] ?: 0)
                .takeIf { it in setOf(0, 1, 2, 4, 100, 101) } ?: 0,
            gameTargetPreset = (prefs[Keys.GAME_PRESET] ?: 2).coerceIn(0, 9),
            batteryAutomationEnabled = prefs[Keys.BATTERY_ENABLED] ?: false,
            batteryHotThreshold = (prefs[Keys.BATTERY_HOT] ?: 40f).coerceIn(31f, 50f),
            batteryRecoverThreshold = (prefs[Keys.BATTERY_RECOVER] ?: 37f).coerceIn(25f, 49f),
            batteryTargetMode = (prefs[Keys.BATTERY_MODE] ?: 0)
                .takeIf { it in setOf(0, 1, 2, 4, 100, 101) } ?: 0,
            batteryTargetPreset = (prefs[Keys.BATTERY_PRESET] ?: 2).coerceIn(0, 9),
            redMagicSoftwareCurve = prefs[Keys.REDMAGIC_SOFTWARE_CURVE] ?: "",
            batteryControlTargetC = batteryControlTarget,
            batteryControlUpperC = batteryControlUpper,
            // Rounded to the nearest step of 20, between 20 and 100.
            batteryControlResponsePercent =
                (((prefs[Keys.BATTERY_CONTROL_RESPONSE] ?: 60).coerceIn(20, 100) + 10) / 20).coerceIn(1, 5) * 20,
            coolerControlTargetC = (prefs[Keys.COOLER_CONTROL_TARGET] ?: 18f).coerceIn(-20f, 30f),
            batteryThermalLight = decodeThermalLightProfile(prefs[Keys.BATTERY_THERMAL_LIGHT_PROFILE]),
            coolerThermalLight = decodeThermalLightProfile(prefs[Keys.COOLER_THERMAL_LIGHT_PROFILE]),
            smartModeLight = decodeThermalLightProfile(prefs[Keys.SMART_MODE_LIGHT_PROFILE]),
            manualModeLight = decodeThermalLightProfile(prefs[Keys.MANUAL_MODE_LIGHT_PROFILE]),
            expertModeLight = decodeThermalLightProfile(prefs[Keys.EXPERT_MODE_LIGHT_PROFILE]),
            customModeLight = decodeThermalLightProfile(prefs[Keys.CUSTOM_MODE_LIGHT_PROFILE]),
            overclockModeLight = decodeThermalLightProfile(prefs[Keys.OVERCLOCK_MODE_LIGHT_PROFILE]),
            softwareSavedCurve = prefs[Keys.SOFTWARE_SAVED_CURVE] ?: "",
            softwareBaseMode = prefs[Keys.SOFTWARE_BASE_MODE] ?: -1,
            softwareBasePreset = prefs[Keys.SOFTWARE_BASE_PRESET] ?: -1,
            manualOverrideSeconds = (prefs[Keys.MANUAL_OVERRIDE_SECONDS] ?: 60).coerceIn(10, 600),
        )
    }

    /**
     * Settings of the given device. Falls back to the legacy keys only while no device
     * has its own settings yet; otherwise an unknown device gets the defaults.
     */
    private fun deviceScopeFor(prefs: Preferences, deviceId: String?): B9xDeviceScopedSettings? {
        // A blank id is treated the same as having no device.
        if (deviceId.isNullOrBlank()) return null
        val scopes = decodeDeviceScopedSettingsMap(prefs[Keys.DEVICE_SCOPED_SETTINGS])
        // The legacy keys are used only while the scope map is empty. Once any device has its own
        // entry, another device without one gets plain defaults rather than the legacy values.
        return scopes[deviceId]
            ?: if (scopes.isEmpty()) legacyDeviceScope(prefs) else B9xDeviceScopedSettings()
    }

    private fun updateActiveDeviceScope(
        prefs: MutablePreferences,
        transform: (B9xDeviceScopedSettings) -> B9xDeviceScopedSettings,
    ) {
        // With no saved devices there is no active id, so the update is dropped without any error.
        val deviceId = activeDeviceIdFromPrefs(prefs) ?: return
        val scopes = decodeDeviceScopedSettingsMap(prefs[Keys.DEVICE_SCOPED_SETTINGS])
        // This must resolve the same way as deviceScopeFor, so the transform starts from the
        // values readers see. The first write for any device copies the legacy values into that
        // device's entry. From then on the map is no longer empty, and other devices stop falling
        // back to legacy keys.
        val current = scopes[deviceId]
            ?: if (scopes.isEmpty()) legacyDeviceScope(prefs) else B9xDeviceScopedSettings()
        // The whole map is encoded again and written back, so entries for other devices are kept
        // unchanged.
        scopes[deviceId] = transform(current)
        prefs[Keys.DEVICE_SCOPED_SETTINGS] = encodeDeviceScopedSettingsMap(scopes)
    }

    /**
     * Every field is copied explicitly. A field added to both classes must also be added here and
     * in the settings mapping, or it is lost on the round trip.
     */
    private fun scopeFromUserSettings(s: B9xUserSettings): B9xDeviceScopedSettings =
        B9xDeviceScopedSettings(
            autoRestoreMode = s.autoRestoreMode,
            overclockMemoryEnabled = s.overclockMemoryEnabled,
            rememberedSmartPreset = s.rememberedSmartPreset,
            rememberedSmartPresetExplicit = s.rememberedSmartPresetExplicit,
            rememberedManualPreset = s.rememberedManualPreset,
            rememberedCustomCurve = s.rememberedCustomCurve,
            rememberedB8xExpertTargetC = s.rememberedB8xExpertTargetC,
            rememberedB8xExpertWindRpm = s.rememberedB8xExpertWindRpm,
            automationMaster = s.automationMaster,
            chargingAutomationEnabled = s.chargingAutomationEnabled,
            chargingTargetMode = s.chargingTargetMode,
            chargingTargetPreset = s.chargingTargetPreset,
            chargingRestoreOnUnplug = s.chargingRestoreOnUnplug,
            chargingShutdownOnUnplugIfAutoStarted = s.chargingShutdownOnUnplugIfAutoStarted,
            chargingFullShutdownEnabled = s.chargingFullShutdownEnabled,
            chargingFullShutdownDelayMinutes = s.chargingFullShutdownDelayMinutes,
            gameAutomationEnabled = s.gameAutomationEnabled,
            gamePackages = s.gamePackages,
            gameTargetMode = s.gameTargetMode,
            gameTargetPreset = s.gameTargetPreset,
            batteryAutomationEnabled = s.batteryAutomationEnabled,
            batteryHotThreshold = s.batteryHotThreshold,
            batteryRecoverThreshold = s.batteryRecoverThreshold,
            batteryTargetMode = s.batteryTargetMode,
            batteryTargetPreset = s.batteryTargetPreset,
            redMagicSoftwareCurve = s.redMagicSoftwareCurve,
            batteryControlTargetC = s.batteryControlTargetC,
            batteryControlUpperC = s.batteryControlUpperC,
            batteryControlResponsePercent = s.batteryControlResponsePercent,
            coolerControlTargetC = s.coolerControlTargetC,
            batteryThermalLight = s.batteryThermalLight,
            coolerThermalLight = s.coolerThermalLight,
            smartModeLight = s.smartModeLight,
            manualModeLight = s.manualModeLight,
            expertModeLight = s.expertModeLight,
            customModeLight = s.customModeLight,
            overclockModeLight = s.overclockModeLight,
            softwareSavedCurve = s.softwareSavedCurve,
            softwareBaseMode = s.softwareBaseMode,
            softwareBasePreset = s.softwareBasePreset,
            manualOverrideSeconds = s.manualOverrideSeconds,
        )
}
