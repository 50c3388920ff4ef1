/*
 * Describes one cooler model's display text, capability flags and limits, and turns them into
 * feature checks the rest of the app can query. Most supports properties read a capability flag
 * directly, but a few widen or narrow it by model. The run-level helpers scale raw readings to
 * percentages when a device maximum is known, and otherwise fall back to the raw number.
 */
package com.b9x.controller.b9x.model

data class FlydigiDeviceProfile(
    val model: FlydigiCoolerModel,
    val title: String,
    val slogan: String,
    val capabilities: FlydigiDeviceCapabilities,
    val cooling: FlydigiCoolingLimits? = null,
    val discreteTargetTemperaturesC: List<Int> = emptyList(),
    val smartPresets: List<FlydigiSmartPreset> = emptyList(),
    val actualColdRunLevelMax: Int? = null,
    val actualWindRunLevelMax: Int? = null
) {
    val supportsHardwareTimedShutdown: Boolean
        get() = capabilities.hardwareTimedShutdown

    val supportsFreeze: Boolean
        get() = capabilities.freezeMode

    val supportsCustomCurve: Boolean
        get() = capabilities.b9xNinePointCurve

    val supportsExpertMode: Boolean
        get() = capabilities.expertRunMode

    val supportsRunModeParameterTuning: Boolean
        get() = capabilities.runModeParameterTuning

    val supportsLedControl: Boolean
        get() = capabilities.ledControl

    val supportsProtection: Boolean
        get() = capabilities.protection

    val supportsQuickMode: Boolean
        get() = capabilities.quickMode

    val supportsSoftwareFreeFrequency: Boolean
        get() = capabilities.softwareFreeFrequency

    /**
     * Nine-point curve support also enables software battery control, even when its own flag is
     * false.
     */
    val supportsSoftwareBatteryControl: Boolean
        get() = capabilities.softwareBatteryControl || supportsCustomCurve

    val supportsSoftwareCoolerTarget: Boolean
        get() = capabilities.softwareCoolerTarget || supportsCustomCurve

    val supportsHardwarePowerSwitch: Boolean
        get() = capabilities.hardwarePowerSwitch

    val supportsManualMode: Boolean
        get() = capabilities.manualRunMode

    /**
     * Decided by model alone; the capability flags play no part here.
     */
    val supportsPowerTelemetry: Boolean
        get() = model == FlydigiCoolerModel.BLACKSHARK_6_PRO || model == FlydigiCoolerModel.REDMAGIC_8_PRO

    /**
     * Realtime telemetry is required, and the three listed models are excluded even when they
     * report it.
     */
    val supportsRpmTelemetry: Boolean
        get() = capabilities.realtimeTelemetry && model !in setOf(
            FlydigiCoolerModel.REDMAGIC_5_PRO,
            FlydigiCoolerModel.REDMAGIC_6_PRO,
            FlydigiCoolerModel.REDMAGIC_6_PRO_PLUS
        )

    val supportsHotTemperatureTelemetry: Boolean
        get() = capabilities.realtimeTelemetry

    val supportedLedModes: Set<B9xLedMode>
        get() = capabilities.ledModes

    /**
     * Always false when protection is unsupported. B6X and B7X allow only SMART mode, while B8X
     * and B9X allow every mode except MANUAL, UNKNOWN and NONE. The when has no else branch, so
     * each model must be listed.
     */
    fun canUserControlColdProtection(runMode: B9xRunMode): Boolean {
        if (!supportsProtection) return false
        return when (model) {
            FlydigiCoolerModel.B6X, FlydigiCoolerModel.B7X -> runMode == B9xRunMode.SMART
            FlydigiCoolerModel.B8X, FlydigiCoolerModel.B9X -> runMode != B9xRunMode.MANUAL &&
                runMode != B9xRunMode.UNKNOWN &&
                runMode != B9xRunMode.NONE
            FlydigiCoolerModel.BLACKSHARK_6_PRO,
            FlydigiCoolerModel.BLACKSHARK_5_PRO,
            FlydigiCoolerModel.REDMAGIC_8_PRO -> true
            FlydigiCoolerModel.REDMAGIC_5_PRO,
            FlydigiCoolerModel.REDMAGIC_6_PRO,
            FlydigiCoolerModel.REDMAGIC_6_PRO_PLUS,
            FlydigiCoolerModel.UNSELECTED -> false
        }
    }

    // Scales the raw level to a rounded percentage of the device maximum.
    fun coldRunLevelPercent(raw: Int): Int? {
        val max = actualColdRunLevelMax ?: return null
        if (max <= 0) return null
        // Adding max / 2 before the integer division rounds half up. For raw 7 and max 12: (700 +
        // 6) / 12 = 58. A negative raw becomes 0, and a raw above max is capped at 100.
        return ((raw.coerceAtLeast(0) * 100 + max / 2) / max).coerceIn(0, 100)
    }

    fun windRunLevelPercent(raw: Int): Int? {
        val max = actualWindRunLevelMax ?: return null
        // A missing or non-positive maximum gives null rather than dividing by zero.
        if (max <= 0) return null
        return ((raw.coerceAtLeast(0) * 100 + max / 2) / max).coerceIn(0, 100)
    }

    fun formatColdRunLevel(raw: Int): String {
        // Without a usable maximum, the raw number is shown with no percent sign.
        coldRunLevelPercent(raw)?.let { return "$it%" }
        return raw.toString()
    }

    fun formatWindRunLevel(raw: Int): String {
        windRunLevelPercent(raw)?.let { return "$it%" }
        return raw.toString()
    }

    fun supportedLedModesFor(runMode: B9xRunMode): Set<B9xLedMode> {
        // Only a B6X outside SMART mode loses SMART_ROTATION; subtracting it is harmless if it is
        // absent.
        return if (model == FlydigiCoolerModel.B6X && runMode != B9xRunMode.SMART) {
            capabilities.ledModes - B9xLedMode.SMART_ROTATION
        } else {
            capabilities.ledModes
        }
    }
}
