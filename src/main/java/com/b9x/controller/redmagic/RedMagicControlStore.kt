/*
 * Persists controller settings in one private SharedPreferences file. Global keys hold the power
 * policy and telemetry pause. Per-device keys, prefixed by the upper-cased address or "unbound",
 * hold the hardware mode, manual preset, boost flags, selected preset, slot names and curves.
 * Curves pass through RedMagicSoftwareControl parse and encode, so stored strings are normalized.
 */
package com.b9x.controller.redmagic

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

class RedMagicControlStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("redmagic_control_v161", Context.MODE_PRIVATE)

    fun performancePolicy(): String = prefs.getString("power_policy", "balanced")!!
    fun setPerformancePolicy(value: String) { require(value in setOf("powersave", "balanced", "performance")); prefs.edit().putString("power_policy", value).apply() }
    fun pauseTelemetryWhenOff(): Boolean = prefs.getBoolean("pause_telemetry_off", true)
    fun setPauseTelemetryWhenOff(value: Boolean) { prefs.edit().putBoolean("pause_telemetry_off", value).apply() }

    // 硬件挡位/定制档按设备隔离保存。
    private fun key(address: String?, suffix: String): String = "${address?.uppercase(Locale.ROOT) ?: "unbound"}:$suffix"

    /**
     * A missing or out-of-range stored mode reads back as 1.
     */
    fun rememberedHardwareMode(address: String?): Int = prefs.getInt(key(address, "last_hardware_mode"), 1).let {
        if (it in 0..2) it else 1
    }

    fun rememberedHardwareManualPreset(address: String?, fallback: Int): Int =
        prefs.getInt(key(address, "last_hardware_manual"), fallback).coerceIn(0, 9)

    /**
     * Writes only for a non-blank address and a mode in 0..2; commit writes synchronously, unlike
     * the apply used elsewhere.
     */
    fun rememberHardwareState(address: String?, modeRaw: Int, manualPreset: Int) {
        if (!address.isNullOrBlank() && modeRaw in 0..2) {
            prefs.edit()
                .putInt(key(address, "last_hardware_mode"), modeRaw)
                .putInt(key(address, "last_hardware_manual"), manualPreset.coerceIn(0, 9))
                .commit()
        }
    }

    /**
     * Boost is stored per device and per mode, and defaults to on.
     */
    fun boostEnabled(address: String?, mode: Int): Boolean = prefs.getBoolean(key(address, "boost:$mode"), true)
    fun setBoostEnabled(address: String?, mode: Int, value: Boolean) { prefs.edit().putBoolean(key(address, "boost:$mode"), value).apply() }

    fun selected(address: String?): Int = prefs.getInt(key(address, "preset"), 0).coerceIn(0, 2)
    /**
     * The default-name list has three entries, so slot must be 0..2 whenever no name is stored.
     */
    fun name(address: String?, slot: Int): String = prefs.getString(key(address, "name:$slot"), listOf("原有曲线", "低温曲线", "日常曲线")[slot])!!
    /**
     * Names are trimmed and cut to 20 characters; a blank name becomes a numbered default such as
     * slot 1 giving 曲线 2.
     */
    fun rename(address: String?, slot: Int, name: String) { prefs.edit().putString(key(address, "name:$slot"), name.trim().take(20).ifBlank { "曲线 ${slot + 1}" }).apply() }

    fun defaultCurve(slot: Int): String = when (slot) {
        // Slot 1 spans -25..25 °C in 5-degree steps; slot 2 below spans -20..30 °C, each with 11
        // levels.
        1 -> RedMagicSoftwareControl.encodeCurve((0..10).map { it * 5f - 25f }, listOf(1f,1f,2f,3f,4f,5f,6f,7f,8f,9f,10f))
        2 -> RedMagicSoftwareControl.encodeCurve((0..10).map { it * 5f - 20f }, listOf(1f,2f,2f,3f,4f,5f,6f,7f,8f,9f,10f))
        else -> RedMagicSoftwareControl.encodeCurve(RedMagicSoftwareControl.DEFAULT_TEMPERATURES.toList(), RedMagicSoftwareControl.DEFAULT_LEVELS.toList())
    }
    /**
     * On the first read of slot 0 for a device, the legacy curve is saved so it becomes that
     * device's stored curve.
     */
    fun curve(address: String?, slot: Int, legacy: String): String {
        val k = key(address, "curve:$slot")
        if (!prefs.contains(k) && slot == 0) save(address, 0, legacy)
        return prefs.getString(k, defaultCurve(slot))!!
    }
    /**
     * Parsing and re-encoding normalizes the string before it is stored.
     */
    fun save(address: String?, slot: Int, encoded: String) {
        val curve = RedMagicSoftwareControl.parseCurve(encoded)
        prefs.edit().putString(key(address, "curve:$slot"), RedMagicSoftwareControl.encodeCurve(curve.temperatures.toList(), curve.levels.toList())).apply()
    }
    fun select(address: String?, slot: Int) { prefs.edit().putInt(key(address, "preset"), slot.coerceIn(0, 2)).apply() }
}
