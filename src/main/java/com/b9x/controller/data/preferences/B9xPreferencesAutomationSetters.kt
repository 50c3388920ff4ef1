/*
 * Persists controller settings by running one DataStore edit per call, so all keys written by a
 * single setter land together or not at all. Target setters for game and battery pair mode and
 * preset with a reset of that target's software thermal mode to off. The software thermal target
 * setter also overwrites the battery hot and recover thresholds, so whichever of it and
 * setBatteryThresholds runs last decides them. The session setter reads resolved state inside its
 * own edit and may rewrite the game target based on it.
 */
package com.b9x.controller.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.edit

// Suspending setters that write individual values into the app's DataStore for
// game, battery, thermal and manual-override settings.
class B9xPreferences(
    private val context: Context,
) {
    suspend fun setGameAutomationEnabled(value: Boolean) {
        context.b9xDataStore.edit { it[Keys.GAME_AUTOMATION_ENABLED] = value }
    }
    suspend fun setGamePackages(value: String) {
        context.b9xDataStore.edit { it[Keys.GAME_PACKAGES] = value }
    }
    /**
     * Choosing a game target always switches its software thermal mode off; the battery target
     * setter below follows the same rule.
     */
    suspend fun setGameTarget(mode: Int, preset: Int) {
        context.b9xDataStore.edit {
            it[Keys.GAME_MODE] = mode
            it[Keys.GAME_PRESET] = preset
            it[Keys.GAME_SOFTWARE_THERMAL_MODE] = B9xModes.GAME_THERMAL_OFF
        }
    }

    suspend fun setBatteryAutomationEnabled(value: Boolean) {
        context.b9xDataStore.edit { it[Keys.BATTERY_AUTOMATION_ENABLED] = value }
    }
    suspend fun setBatteryThresholds(hot: Float, recover: Float) {
        context.b9xDataStore.edit {
            it[Keys.BATTERY_HOT_THRESHOLD] = hot
            it[Keys.BATTERY_RECOVER_THRESHOLD] = recover
        }
    }
    suspend fun setBatteryTarget(mode: Int, preset: Int) {
        context.b9xDataStore.edit {
            it[Keys.BATTERY_SAVE_MODE] = mode
            it[Keys.BATTERY_SAVE_PRESET] = preset
            it[Keys.BATTERY_SOFTWARE_THERMAL_MODE] = B9xModes.BATTERY_THERMAL_OFF
        }
    }

    suspend fun setSoftwareThermalMode(mode: Int) {
        context.b9xDataStore.edit { it[Keys.SOFTWARE_THERMAL_MODE] = mode }
    }

    suspend fun setSoftwareThermalTargets(
        batteryLowerC: Float,
        coolerTargetC: Float,
        batteryUpperC: Float,
        responsePercent: Int,
    ) {
        // coolerTargetC has no key of its own: it is stored only as the battery recover threshold,
        // while batteryLowerC is not mirrored anywhere.
        context.b9xDataStore.edit {
            it[Keys.SOFTWARE_BATTERY_LOWER_C] = batteryLowerC
            it[Keys.SOFTWARE_BATTERY_UPPER_C] = batteryUpperC
            it[Keys.SOFTWARE_RESPONSE_PERCENT] = responsePercent
            // Mirror the targets into the battery thresholds as well.
            it[Keys.BATTERY_HOT_THRESHOLD] = batteryUpperC
            it[Keys.BATTERY_RECOVER_THRESHOLD] = coolerTargetC
        }
    }

    suspend fun setSoftwareThermalLightProfile(
        mode: Int,
        profile: B9xThermalLightProfile,
    ) {
        context.b9xDataStore.edit {
            // Any mode other than these two leaves the edit empty, so nothing is written. The
            // stored start and full values match the first two numbers passed to sanitize.
            when (mode) {
                B9xModes.GAME_THERMAL_COOLER -> {
                    val sanitized = profile.sanitize(0.48f, 1.00f, 1.00f)
                    it[Keys.SOFTWARE_COOLER_MAX] = sanitized.maxBrightness
                    it[Keys.SOFTWARE_COOLER_MIN] = sanitized.minBrightness
                    // Start and full thresholds are stored as a fixed range.
                    it[Keys.SOFTWARE_COOLER_START] = 0.48f
                    it[Keys.SOFTWARE_COOLER_FULL] = 1.00f
                }
                B9xModes.BATTERY_THERMAL_SAVER -> {
                    val sanitized = profile.sanitize(0.45f, 1.00f, 1.00f)
                    it[Keys.SOFTWARE_SAVER_MAX] = sanitized.maxBrightness
                    it[Keys.SOFTWARE_SAVER_MIN] = sanitized.minBrightness
                    it[Keys.SOFTWARE_SAVER_START] = 0.45f
                    it[Keys.SOFTWARE_SAVER_FULL] = 1.00f
                }
            }
        }
    }

    /**
     * Saves the given curve and, when it differs from the resolved current
     * curve, stores the given mode and preset as the game target.
     */
    suspend fun setSoftwareThermalSession(
        savedCurve: String,
        baseMode: Int,
        basePreset: Int,
    ) {
        context.b9xDataStore.edit { preferences ->
            preferences[Keys.LAST_SOFTWARE_THERMAL_CURVE] = savedCurve
            preferences[Keys.HAS_SOFTWARE_THERMAL_SESSION] = true
            // resolve sees the curve and session flag just written. If it yields a different
            // current curve, the game target is replaced by baseMode and basePreset with its
            // thermal mode off, in the same transaction; equal curves leave the game target alone.
            val target = preferences.resolve()
            if (savedCurve != target.softwareCurrentCurve) {
                preferences[Keys.GAME_MODE] = baseMode
                preferences[Keys.GAME_PRESET] = basePreset
                preferences[Keys.GAME_SOFTWARE_THERMAL_MODE] = B9xModes.GAME_THERMAL_OFF
            }
        }
    }

    suspend fun setManualOverrideSeconds(value: Int) {
        // The value is stored as given, with no range check.
        context.b9xDataStore.edit { it[Keys.MANUAL_OVERRIDE_SECONDS] = value }
    }

}
