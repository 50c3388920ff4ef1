package com.b9x.controller.data.preferences

/**
 * Every property has a default, so B9xDeviceScopedSettings() builds a complete record, and copy()
 * can change single fields while keeping the rest. Being internal, the class is visible only inside
 * this module. The defaults keep batteryHotThreshold (40.0) above batteryRecoverThreshold (37.0), a
 * gap of 3.0, and batteryControlUpperC (33.0) above batteryControlTargetC (32.0), a gap of 1.0.
 */
internal data class B9xDeviceScopedSettings(
    val autoRestoreMode: Boolean = true,
    val overclockMemoryEnabled: Boolean = false,
    val rememberedSmartPreset: Int = 0,
    val rememberedSmartPresetExplicit: Boolean = false,
    val rememberedManualPreset: Int = 1,
    val rememberedCustomCurve: String = "",
    val rememberedB8xExpertTargetC: Int = 6,
    val rememberedB8xExpertWindRpm: Int = 4000,
    val automationMaster: Boolean = true,
    val chargingAutomationEnabled: Boolean = false,
    val chargingTargetMode: Int = 0,
    val chargingTargetPreset: Int = 0,
    val chargingRestoreOnUnplug: Boolean = true,
    val chargingShutdownOnUnplugIfAutoStarted: Boolean = true,
    val chargingFullShutdownEnabled: Boolean = false,
    val chargingFullShutdownDelayMinutes: Int = 10,
    val gameAutomationEnabled: Boolean = false,
    val gamePackages: String = "",
    val gameTargetMode: Int = 0,
    val gameTargetPreset: Int = 2,
    val batteryAutomationEnabled: Boolean = false,
    val batteryHotThreshold: Float = 40.0f,
    val batteryRecoverThreshold: Float = 37.0f,
    val batteryTargetMode: Int = 0,
    val batteryTargetPreset: Int = 2,
    val redMagicSoftwareCurve: String = "",
    val batteryControlTargetC: Float = 32.0f,
    val batteryControlUpperC: Float = 33.0f,
    val batteryControlResponsePercent: Int = 60,
    val coolerControlTargetC: Float = 18.0f,
    val batteryThermalLight: B9xThermalLightProfile = B9xThermalLightProfile(),
    val coolerThermalLight: B9xThermalLightProfile = B9xThermalLightProfile(),
    val smartModeLight: B9xThermalLightProfile = B9xThermalLightProfile(),
    val manualModeLight: B9xThermalLightProfile = B9xThermalLightProfile(),
    val expertModeLight: B9xThermalLightProfile = B9xThermalLightProfile(),
    val customModeLight: B9xThermalLightProfile = B9xThermalLightProfile(),
    val overclockModeLight: B9xThermalLightProfile = B9xThermalLightProfile(),
    val softwareSavedCurve: String = "",
    val softwareBaseMode: Int = -1,
    val softwareBasePreset: Int = -1,
    val manualOverrideSeconds: Int = 60
)
