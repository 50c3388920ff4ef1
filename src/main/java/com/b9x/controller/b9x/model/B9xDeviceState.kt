package com.b9x.controller.b9x.model

data class B9xDeviceState(
    val deviceChannel: String = "auto",
    val connected: Boolean = false,
    val ready: Boolean = false,
    val deviceName: String? = null,
    val address: String? = null,
    val macAddress: String? = null,
    val appearanceId: Int? = null,
    val firmwareVersion: String? = null,
    val bluetoothModuleVersion: String? = null,
    val br62LightParameters: Map<Int, List<Int>> = emptyMap(),
    val br62MacroFrames: Map<Int, List<Int>> = emptyMap(),
    val br62VoltageRaw: Int? = null,
    val br62TableMode: Boolean? = null,
    val br52TableMode: Boolean? = null,
    val br52TableRequested: Boolean? = null,
    val br62ProtectionC: Int? = null,
    val br62LcdScreenOn: Boolean? = null,
    val br62LcdSaverOn: Boolean? = null,
    val br62LcdWallpaperSid: Int? = null,
    val br62LcdWallpaperPid: Int? = null,
    val br62LightMode: Int? = null,
    val br62SaverCold: Boolean = true,
    val br62SaverRpm: Boolean = true,
    val br62SaverPower: Boolean = true,
    val br62WallpaperUploadStatus: String? = null,
    val br62WallpaperUploadProgress: Int? = null,
    val br62WallpaperUploading: Boolean = false,
    val redMagicPowered: Boolean? = null,
    val runMode: B9xRunMode = B9xRunMode.UNKNOWN,
    val pendingRunMode: B9xRunMode? = null,
    val desiredRunMode: B9xRunMode? = null,
    val smartPresetRequested: Int? = null,
    val manualPresetRequested: Int? = null,
    val expertWindRequested: Int? = null,
    val modeParameters: Map<Int, List<Int>> = emptyMap(),
    val overclockLevel: Int = 0,
    val coldLevel: Int = 0,
    val coldRunLevel: Int = 0,
    val windLevel: Int = 0,
    val windRunLevel: Int = 0,
    val rpm: Int = 0,
    val targetTemperature: Int? = null,
    val coldTemperature: Float? = null,
    val hotTemperature: Int? = null,
    val ledStateByte: Int? = null,
    val ledEnabled: Boolean = false,
    val ledRequested: Boolean? = null,
    val ledMode: Int = 0,
    val redMagicLightWireMode: Int? = null,
    val ledPeriod: Int? = null,
    val ledBrightness: Int = 100,
    val ledColors: List<Int> = emptyList(),
    val ledColorful: Boolean = false,
    val quickMode: Int = 0,
    val protectionFlagsRaw: Int? = null,
    // Realtime values the packet parser reports that nothing reads yet.
    val poweredOn: Int = 0,
    val manualSpeedPercent: Int = 0,
    val smartMode: Boolean = false,
    val smartSpurTemp: Int = 0,
    val powerSupplyOverheat: Boolean = false,
    val inletTapOverheat: Boolean = false,
    val exhaustTapOverheat: Boolean = false,
    val exhaustTapLoose: Boolean = false,
    val cleanFilterOrDust: Boolean = false,
    val coldProtectionActive: Boolean = false,
    val maxLevelActive: Boolean = false,
    val timedShutdownMode: Boolean = false,
    val timedShutdownRunning: Boolean = false,
    val hotProtectionActive: Boolean = false,
    val coldProtectionEnabled: Boolean = false,
    val protectionBitsActiveLow: Boolean = false,
    val protectionPolarityCalibrated: Boolean = true,
    val coldProtectionRequested: Boolean? = null,
    val timerModeFlag: Boolean = false,
    val freezeMode: Boolean = false,
    val freezeRequested: Boolean? = null,
    val timerRemaining: Int = 0,
    val timedShutdownTime: Int = 0,
    val customModeLevels: List<Int> = emptyList(),
    val lastPacketHex: String = "",
    val lastPacketType: Int? = null,
    val lastUpdatedAt: Long = 0L,
    val lastError: String? = null,
    val redMagicDesktopLighting: Boolean = false,
    val reportedSmartPreset: Int? = null,
    val reportedManualPreset: Int? = null,
) {
    // A non-null redMagicPowered always decides; only when it is null do the run levels count, so
    // any cold or wind run level above 0 means running.
    val coolingRunning: Boolean
        get() = redMagicPowered
            ?: (coldRunLevel > 0 || windRunLevel > 0)

    // A pending request, while non-null, is shown instead of the reported flag, so the switch
    // holds the user's choice until the request is cleared.
    val freezeSwitchChecked: Boolean
        get() = freezeRequested ?: freezeMode

    // Clamped for display only, so a reported 130 shows as 100 and -5 shows as 0.
    val ledBrightnessPercent: Int get() = ledBrightness.coerceIn(0, 100)

    val ledSwitchChecked: Boolean
        get() = ledRequested ?: ledEnabled

    val coldProtectionSwitchChecked: Boolean
        get() = coldProtectionRequested ?: coldProtectionEnabled

    val smartPresetDisplayed: Int
        get() = smartPresetRequested ?: smartPreset

    // Returns -1 outside SMART mode or when nothing matches. Wind must be within 200 of the preset
    // speed, and cold must be one of the listed values or within 5 of them.
    val smartPreset: Int
        get() {
            if (runMode != B9xRunMode.SMART) return -1
            // Match the reported target temperature and fan/cold levels against the known smart presets.
            return when {
                targetTemperature == 10 && Math.abs(windLevel - 4500) <= 200 &&
                    setOf(104, 155).contains(coldLevel) -> 0
                targetTemperature == 6 && Math.abs(windLevel - 5500) <= 200 &&
                    setOf(104, 155).contains(coldLevel) -> 1
                // Several branches can give the same preset, so each preset covers more than one
                // level combination. The first branch that matches wins.
                targetTemperature == 6 && Math.abs(windLevel - 4000) <= 200 &&
                    (Math.abs(coldLevel - 92) <= 5 || Math.abs(coldLevel - 145) <= 5) -> 0
                targetTemperature == 2 &&
                    ((Math.abs(windLevel - 4000) <= 200 && Math.abs(coldLevel - 92) <= 5) ||
                        (Math.abs(windLevel - 4500) <= 200 && Math.abs(coldLevel - 155) <= 5)) -> 2
                targetTemperature == 0 && Math.abs(windLevel - 5500) <= 200 &&
                    Math.abs(coldLevel - 175) <= 5 -> 2
                else -> -1
            }
        }

    val manualPresetDisplayed: Int
        get() = manualPresetRequested ?: manualPreset

    // Wind windows of ±300 overlap here, so order decides. With wind 4300 and cold 150, the
    // 4500/155 check runs first and returns 1, although 4000/145 would also match.
    val manualPreset: Int
        get() {
            if (runMode != B9xRunMode.MANUAL) return -1
            if (Math.abs(windLevel - 5700) <= 300 && Math.abs(coldLevel - 175) <= 5) return 2
            if (Math.abs(windLevel - 4500) <= 300 && Math.abs(coldLevel - 175) <= 5) return 2
            if (Math.abs(windLevel - 4500) <= 300 && Math.abs(coldLevel - 155) <= 5) return 1
            if (Math.abs(windLevel - 4000) <= 300 && Math.abs(coldLevel - 145) <= 5) return 0
            if (Math.abs(windLevel - 4000) <= 300 && Math.abs(coldLevel - 92) <= 5) return 0
            return -1
        }

    val overclockUsable: Boolean
        get() {
            return overclockLevel > 0
        }

    // Null when the mode has no entry or its list does not hold exactly 9 values.
    fun modeParametersFor(mode: B9xRunMode): List<Int>? =
        modeParameters[mode.raw]?.takeIf { it.size == 9 }
}
