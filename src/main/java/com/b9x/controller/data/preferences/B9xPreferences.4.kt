package com.b9x.controller.data.preferences

import android.content.Context

/**
 * Setters store values exactly as given, with no range or null checks here, so callers must pass
 * valid presets, modes and minute counts.
 */
class B9xPreferences(
    private val context: Context
) {

    suspend fun setRememberedManualPreset(value: Int) = edit { it[REMEMBERED_MANUAL_PRESET] = value }
    suspend fun setRememberedCustomCurve(value: String) = edit { it[REMEMBERED_CUSTOM_CURVE] = value }
    suspend fun setRedMagicSoftwareCurve(value: String) = edit { it[RED_MAGIC_SOFTWARE_CURVE] = value }
    /**
     * Both values go in one edit call so the target and wind speed are always set as a pair.
     */
    suspend fun setRememberedB8xExpert(targetC: Int, windRpm: Int) = edit {
        it[REMEMBERED_B8X_EXPERT_TARGET_C] = targetC
        it[REMEMBERED_B8X_EXPERT_WIND_RPM] = windRpm
    }

    suspend fun setAutomationMaster(value: Boolean) = edit { it[AUTOMATION_MASTER] = value }
    suspend fun setChargingAutomationEnabled(value: Boolean) = edit { it[CHARGING_AUTOMATION_ENABLED] = value }
    /**
     * Mode and preset share one edit call so they change together.
     */
    suspend fun setChargingTarget(mode: Int, preset: Int) = edit {
        it[CHARGING_TARGET_MODE] = mode
        it[CHARGING_TARGET_PRESET] = preset
    }
    suspend fun setChargingRestoreOnUnplug(value: Boolean) = edit { it[CHARGING_RESTORE_ON_UNPLUG] = value }
    suspend fun setChargingShutdownOnUnplugIfAutoStarted(value: Boolean) =
        edit { it[CHARGING_SHUTDOWN_ON_UNPLUG_IF_AUTO_STARTED] = value }
    suspend fun setChargingFullShutdownEnabled(value: Boolean) = edit { it[CHARGING_FULL_SHUTDOWN_ENABLED] = value }
    suspend fun setChargingFullShutdownDelayMinutes(value: Int) =
        edit { it[CHARGING_FULL_SHUTDOWN_DELAY_MINUTES] = value }
}
