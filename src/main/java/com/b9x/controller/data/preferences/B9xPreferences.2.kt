package com.b9x.controller.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

class B9xPreferences(
    private val context: Context,
) {
    /**
     * A read IOException is swapped for empty preferences, so collectors get settings mapped as if
     * nothing were stored instead of the flow failing. Any other error is rethrown and ends the
     * flow.
     */
    val settings: Flow<B9xUserSettings> = context.b9xDataStore.data
        .catch { error ->
            if (error is IOException) emit(emptyPreferences()) else throw error
        }
        .map { it.toUserSettings() }

    // Copies the device-scoped settings into the flat legacy preference keys.
    private fun writeScopeToLegacyMirror(prefs: MutablePreferences, scope: B9xDeviceScopedSettings) {
        prefs[Keys.AUTO_RESTORE_MODE] = scope.autoRestoreMode
        prefs[Keys.OVERCLOCK_MEMORY_ENABLED] = scope.overclockMemoryEnabled
        prefs[Keys.REMEMBERED_SMART_PRESET] = scope.rememberedSmartPreset
        prefs[Keys.REMEMBERED_SMART_PRESET_EXPLICIT] = scope.rememberedSmartPresetExplicit
        prefs[Keys.REMEMBERED_MANUAL_PRESET] = scope.rememberedManualPreset
        prefs[Keys.REMEMBERED_CUSTOM_CURVE] = scope.rememberedCustomCurve
        prefs[Keys.REMEMBERED_B8X_EXPERT_TARGET_C] = scope.rememberedB8xExpertTargetC
        prefs[Keys.REMEMBERED_B8X_EXPERT_WIND_RPM] = scope.rememberedB8xExpertWindRpm
        prefs[Keys.AUTOMATION_MASTER] = scope.automationMaster
        prefs[Keys.CHARGING_ENABLED] = scope.chargingAutomationEnabled
        prefs[Keys.CHARGING_MODE] = scope.chargingTargetMode
        prefs[Keys.CHARGING_PRESET] = scope.chargingTargetPreset
        prefs[Keys.CHARGING_RESTORE] = scope.chargingRestoreOnUnplug
        prefs[Keys.CHARGING_SHUTDOWN_ON_UNPLUG_IF_AUTO_STARTED] =
            scope.chargingShutdownOnUnplugIfAutoStarted
        prefs[Keys.CHARGING_FULL_SHUTDOWN_ENABLED] = scope.chargingFullShutdownEnabled
        prefs[Keys.CHARGING_FULL_SHUTDOWN_DELAY_MINUTES] = scope.chargingFullShutdownDelayMinutes
        prefs[Keys.GAME_ENABLED] = scope.gameAutomationEnabled
        prefs[Keys.GAME_PACKAGES] = scope.gamePackages
        prefs[Keys.GAME_MODE] = scope.gameTargetMode
        prefs[Keys.GAME_PRESET] = scope.gameTargetPreset
        prefs[Keys.BATTERY_ENABLED] = scope.batteryAutomationEnabled
        prefs[Keys.BATTERY_HOT] = scope.batteryHotThreshold
        prefs[Keys.BATTERY_RECOVER] = scope.batteryRecoverThreshold
        prefs[Keys.BATTERY_MODE] = scope.batteryTargetMode
        prefs[Keys.BATTERY_PRESET] = scope.batteryTargetPreset
        prefs[Keys.REDMAGIC_SOFTWARE_CURVE] = scope.redMagicSoftwareCurve
        prefs[Keys.BATTERY_CONTROL_TARGET] = scope.batteryControlTargetC
        prefs[Keys.BATTERY_CONTROL_UPPER] = scope.batteryControlUpperC
        prefs[Keys.BATTERY_CONTROL_RESPONSE] = scope.batteryControlResponsePercent
        prefs[Keys.COOLER_CONTROL_TARGET] = scope.coolerControlTargetC
        // Light profiles are normalized before encoding, so the mirror only ever holds normalized
        // strings.
        prefs[Keys.BATTERY_THERMAL_LIGHT_PROFILE] = scope.batteryThermalLight.normalized().encode()
        prefs[Keys.COOLER_THERMAL_LIGHT_PROFILE] = scope.coolerThermalLight.normalized().encode()
        prefs[Keys.SMART_MODE_LIGHT_PROFILE] = scope.smartModeLight.normalized().encode()
        prefs[Keys.MANUAL_MODE_LIGHT_PROFILE] = scope.manualModeLight.normalized().encode()
        prefs[Keys.EXPERT_MODE_LIGHT_PROFILE] = scope.expertModeLight.normalized().encode()
        prefs[Keys.CUSTOM_MODE_LIGHT_PROFILE] = scope.customModeLight.normalized().encode()
        prefs[Keys.OVERCLOCK_MODE_LIGHT_PROFILE] = scope.overclockModeLight.normalized().encode()
        prefs[Keys.SOFTWARE_SAVED_CURVE] = scope.softwareSavedCurve
        prefs[Keys.SOFTWARE_BASE_MODE] = scope.softwareBaseMode
        prefs[Keys.SOFTWARE_BASE_PRESET] = scope.softwareBasePreset
        prefs[Keys.MANUAL_OVERRIDE_SECONDS] = scope.manualOverrideSeconds
    }

    suspend fun setAutoReconnect(enabled: Boolean) {
        context.b9xDataStore.edit { it[Keys.AUTO_RECONNECT] = enabled }
    }

    suspend fun setUserDisconnectLock(value: Boolean) {
        context.b9xDataStore.edit { it[Keys.USER_DISCONNECT_LOCK] = value }
    }

    suspend fun setDarkMode(value: String) {
        context.b9xDataStore.edit { it[Keys.DARK_MODE] = value }
    }

    suspend fun setAccentPreset(value: Int) {
        context.b9xDataStore.edit {
            it[Keys.ACCENT_PRESET] = value
            // Picking a preset drops any custom accent in the same edit, so a stale custom colour
            // can't stay stored next to the newly chosen preset.
            it.remove(Keys.CUSTOM_ACCENT_ARGB)
        }
    }

    /**
     * Null removes the key rather than storing a value, so "no custom accent" is an absent key.
     */
    suspend fun setCustomAccentArgb(value: Int?) {
        context.b9xDataStore.edit {
            if (value == null) {
                it.remove(Keys.CUSTOM_ACCENT_ARGB)
            } else {
                it[Keys.CUSTOM_ACCENT_ARGB] = value
            }
        }
    }

    suspend fun setHomeCardAlpha(value: Float) {
        context.b9xDataStore.edit {
            // The value is clamped into the HomeCardAlpha percent range before storing, so an
            // out-of-range input is saved as the nearest bound. It is stored under
            // MARK_TRANSPARENCY.
            it[Keys.MARK_TRANSPARENCY] = value.coerceIn(
                HomeCardAlpha.MinimumPercent.toFloat(),
                HomeCardAlpha.MaximumPercent.toFloat(),
            )
        }
    }

    suspend fun setLiquidAppearance(
        liquidBottomBar: Boolean,
        glassCards: Boolean,
        liquidGlow: Boolean,
        transparentBottomBar: Boolean,
        hideBottomBarText: Boolean,
        glassCardBlur: Boolean,
        liquidSwitches: Boolean,
    ) {
        // All seven flags go in one edit, so collectors of settings never see a partly applied
        // appearance change.
        context.b9xDataStore.edit {
            it[Keys.LIQUID_BOTTOM_BAR] = liquidBottomBar
            it[Keys.LIQUID_SWITCHES] = liquidSwitches
            it[Keys.GLASS_CARDS] = glassCards
            it[Keys.GLASS_CARD_BLUR] = glassCardBlur
            it[Keys.LIQUID_GLOW] = liquidGlow
            it[Keys.TRANSPARENT_BOTTOM_BAR] = transparentBottomBar
            it[Keys.HIDE_BOTTOM_BAR_TEXT] = hideBottomBarText
        }
    }

    suspend fun setHomeContent(
        metricOrder: String,
        quickFeatures: String,
        sections: String,
    ) {
        // The three home layout strings are written in one edit, so they are always stored as a
        // matching set.
        context.b9xDataStore.edit {
            it[Keys.HOME_METRIC_ORDER] = metricOrder
            it[Keys.HOME_QUICK_FEATURES] = quickFeatures
            it[Keys.HOME_SECTIONS] = sections
        }
    }

}
