/*
 * Holds a snapshot of device connection, LED, cooling, shutdown-timer and screen values for the
 * settings UI as one immutable value.
 */
package com.b9x.controller.ui

/**
 * Nullable fields such as firmwareVersion or ledStateByte allow a value to be absent.
 */
private data class SettingsDeviceUiState(
    val connected: Boolean,
    val ready: Boolean,
    val quickMode: Int,
    val ledSwitchChecked: Boolean,
    val ledMode: Int,
    val redMagicLightWireMode: Int?,
    val coldProtectionEnabled: Boolean,
    val firmwareVersion: String?,
    val timedShutdownRunning: Boolean,
    val timedShutdownTime: Int,
    val runModeRaw: Int,
    val coldLevel: Int,
    val windLevel: Int,
    val macAddress: String?,
    val address: String?,
    val ledEnabled: Boolean,
    val ledStateByte: Int?,
    val ledBrightnessPercent: Int,
    val br62LcdScreenOn: Boolean?,
    val br62LcdWallpaperSid: Int?
)
