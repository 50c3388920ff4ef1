/*
 * Decides whether the background service should run, using the settings, the device and connection
 * state, the permission flag and the local shutdown timer. If it should, this asks the view model
 * to start or keep the service. This function never stops the service; when the result is false it
 * does nothing.
 */
package com.b9x.controller

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.data.B9xLocalShutdownTimerState
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.ui.MainViewModel

internal fun EnsureBackgroundServiceIfNeeded(
    vm: MainViewModel,
    settings: State<B9xUserSettings>,
    deviceState: State<B9xDeviceState>,
    connectionState: State<BleConnectionState>,
    permissionsGranted: MutableState<Boolean>,
    localTimer: State<B9xLocalShutdownTimerState>,
) {
    val s = settings.value
    // Automation counts when the master switch and at least one automation kind are on, or
    // whenever the thermal mode is not -1, even with the master switch off.
    val automationEnabled = (s.automationMaster && (s.chargingAutomationEnabled || s.gameAutomationEnabled || s.batteryAutomationEnabled)) || s.softwareThermalMode != -1
    val reconnectEnabled = s.autoReconnect && s.lastDeviceAddress != null
    val surfacesEnabled = s.enhancedNotification || s.superIslandEnabled || s.nativeIslandEnabled
    // The device is live if it reports connected or the link is in any state other than idle,
    // disconnected or error, such as mid-connect.
    val deviceLive = deviceState.value.connected ||
        connectionState.value !in setOf(
            BleConnectionState.IDLE,
            BleConnectionState.DISCONNECTED,
            BleConnectionState.ERROR,
        )
    // With the "keep" behaviour, enabled surfaces hold the service up even when no device is live.
    val serviceSurfaceEnabled = surfacesEnabled && (
        s.disconnectSurfaceBehavior == "keep" ||
            deviceLive
        )
    val popupContinuousScanEnabled =
        s.connectionPopup.enabled &&
            s.connectionPopup.externalEnabled &&
            s.connectionPopup.continuousScan
    // In demo mode only the notification/island surfaces keep the service alive.
    val shouldRun = if (s.demoModeEnabled) {
        serviceSurfaceEnabled
    } else {
        // Outside demo mode, the service does not run without permissions, whatever else is
        // enabled.
        permissionsGranted.value && (
            automationEnabled ||
                reconnectEnabled ||
                localTimer.value.active ||
                serviceSurfaceEnabled ||
                popupContinuousScanEnabled
            )
    }
    // Reconnect is requested only outside demo mode and only when a last device address is saved.
    if (shouldRun) vm.ensureBackgroundService(!s.demoModeEnabled && reconnectEnabled)
}
