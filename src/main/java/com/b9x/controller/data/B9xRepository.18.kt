package com.b9x.controller.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.ble.BleScanner
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.service.B9xConnectionService
import com.b9x.controller.ui.B9xConnectionPopupUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class B9xRepository(
    context: Context,
    private val preferences: B9xPreferences,
) {

    private val handler = Handler(Looper.getMainLooper())
    private val scanner = BleScanner(context)
    private val settings: StateFlow<B9xUserSettings> = preferences.settings
    private var demoGeneration = 0L
    private var demoTelemetryRunnable: Runnable? = null
    private val _connectionState = MutableStateFlow(BleConnectionState.DISCONNECTED)
    private val _connectionPopupState = MutableStateFlow(B9xConnectionPopupUiState())
    private val _deviceState = MutableStateFlow(B9xDeviceState())

    // Switches demo mode on and off, updating the saved settings, the connection state
    // and the device state to match.
    fun setDemoModeEnabled(enabled: Boolean) {
        // Calling again with the current value does nothing, so a repeat enable never queues a
        // second demo session.
        if (settings.value.demoModeEnabled == enabled) return
        if (enabled) {
            scanner.stop()
            disconnectPhysicalBackend()
            // An "auto" channel is pinned to "b9x" for the demo, both in memory and in saved
            // preferences.
            if (settings.value.deviceChannel == "auto") {
                updateSettings { it.copy(deviceChannel = "b9x") }
                persistSetting { preferences.setDeviceChannel("b9x") }
            }
            updateSettings { it.copy(demoModeEnabled = true) }
            persistSetting { preferences.setDemoModeEnabled(true) }
            // Starts the demo on the main looper 220 ms later, after scanning has stopped and the
            // physical backend is disconnected.
            handler.postDelayed({ startDemoSession(showPopup = true, autoConfirm = true) }, 220L)
            return
        }
        // If a saved device is active, its logical mode replaces the thermal mode; otherwise the
        // current one is kept.
        updateSettings { source ->
            val saved = activeSavedDevice(source)
            source.copy(
                demoModeEnabled = false,
                softwareThermalMode = if (saved != null) saved.logicalMode else source.softwareThermalMode,
            )
        }
        persistSetting { preferences.setDemoModeEnabled(false) }
        demoGeneration += 1L
        // Cancels any queued demo telemetry so no demo updates reach the device state after demo
        // mode is off.
        demoTelemetryRunnable?.let(handler::removeCallbacks)
        demoTelemetryRunnable = null
        _connectionPopupState.value = B9xConnectionPopupUiState()
        _connectionState.value = BleConnectionState.DISCONNECTED
        // Clears demo-only details and falls back to the last known device name and address.
        _deviceState.value = _deviceState.value.copy(
            isScanning = false,
            authenticationReady = false,
            parserStatus = settings.value.lastDeviceName,
            deviceAddress = settings.value.lastDeviceAddress,
            resolvedDeviceMac = settings.value.lastDeviceAddress,
            deviceInfo = null,
            lastEventText = null,
            supportedResponseChannels = null,
            thermalLoadEstimate = null,
            lastBurstSnapshot = null,
        )
        B9xConnectionService.requestInProcessRefresh(scanning = false)
    }

}
