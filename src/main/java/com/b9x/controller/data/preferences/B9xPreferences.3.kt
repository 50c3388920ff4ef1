package com.b9x.controller.data.preferences

import android.content.Context

/**
 * Every setter is a suspend function, so callers need a coroutine; each one makes exactly one edit
 * call.
 */
class B9xPreferences(private val context: Context) {
    suspend fun setNativeIslandEnabled(value: Boolean) { edit { it[NATIVE_ISLAND_ENABLED] = value } }
    suspend fun setSuperIslandEnabled(value: Boolean) { edit { it[SUPER_ISLAND_ENABLED] = value } }
    suspend fun setDisconnectSurfaceBehavior(value: String) { edit { it[DISCONNECT_SURFACE_BEHAVIOR] = value } }
    suspend fun setBackgroundStablePriority(value: Boolean) { edit { it[BACKGROUND_STABLE_PRIORITY] = value } }
    /**
     * The whole settings object is written inside that one edit call, not by a separate call per
     * field.
     */
    suspend fun setSurfaceDisplay(value: B9xSurfaceDisplaySettings) { edit { it.writeSurfaceDisplay(value) } }
    suspend fun setConnectionPopup(value: B9xConnectionPopupSettings) { edit { it.writeConnectionPopup(value) } }
    suspend fun setDeviceChannel(value: String) { edit { it[DEVICE_CHANNEL] = value } }
    suspend fun setDemoModeEnabled(value: Boolean) { edit { it[DEMO_MODE_ENABLED] = value } }
    suspend fun setAutoRestoreMode(value: Boolean) { edit { writeAutoRestoreMode(it, value) } }
    suspend fun setOverclockMemoryEnabled(value: Boolean) { edit { writeOverclockMemoryEnabled(it, value) } }
    suspend fun setRememberedSmartPreset(value: Int) { edit { writeRememberedSmartPreset(it, value) } }
}
