/*
 * Mirrors the cooler's connection, device state and automation state onto a Quick Settings tile,
 * and toggles the connection on a click. While the tile is listening, one coroutine combines the
 * three state flows and redraws the tile on every emission. The listener is cancelled when
 * listening stops, and the whole scope is cancelled on destroy. A click disconnects when not idle;
 * otherwise it starts a connection and may start the keep-alive service.
 */
package com.b9x.controller.service

import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.b9x.controller.B9xApplication
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.i18n.UiStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The Quick Settings tile: shows the cooler's connection and mode, and connects or disconnects
 * on a click.
 */
class B9xQuickSettingsTileService : TileService() {
    /**
     * Main.immediate keeps tile updates on the main thread, and SupervisorJob keeps one failed
     * child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var listening: Job? = null
    private val app get() = application as B9xApplication

    override fun onStartListening() {
        super.onStartListening()
        val repository = app.repository
        // Cancelling the old job first means repeated onStartListening calls never leave two
        // collectors running.
        listening?.cancel()
        listening = scope.launch {
            // The values are discarded because only the emission matters; updateTile rereads each
            // value itself.
            combine(repository.deviceState, repository.connectionState, app.automationEngine.state) { _, _, _ -> }
                .collect { updateTile() }
        }
    }

    override fun onStopListening() {
        listening?.cancel()
        listening = null
        super.onStopListening()
    }

    override fun onClick() {
        super.onClick()
        val repository = app.repository
        // Any state outside IDLE_STATES counts as connected here, so the click disconnects.
        if (repository.connectionState.value !in IDLE_STATES) {
            // A disconnect from the tile is a manual action, so automation does not reconnect.
            app.automationEngine.markManualOverride()
            repository.disconnect()
        } else {
            repository.beginSystemSurfaceConnection(preferInAppPresentation = false)
            val settings = repository.settings.value
            // The keep-alive service starts only when at least one of these four settings is on.
            if (settings.enhancedNotification || settings.nativeIslandEnabled || settings.superIslandEnabled || settings.backgroundStablePriority) {
                B9xServiceStartCompat.startForegroundService(
                    this,
                    Intent(this, B9xConnectionService::class.java).setAction("com.magcooler.binghuan.x.action.KEEP_ALIVE"),
                    "quick-settings-tile",
                )
            }
        }
        // Redraws at once, so the tile is refreshed even when no collector is running.
        updateTile()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun updateTile() {
        val tile = qsTile ?: return
        val repository = app.repository
        val state = repository.deviceState.value
        val connection = repository.connectionState.value
        val runtime = app.automationEngine.state.value
        tile.state = if (connection in IDLE_STATES) Tile.STATE_INACTIVE else Tile.STATE_ACTIVE
        tile.label = state.deviceName ?: repository.settings.value.lastDeviceName ?: UiStrings.text("冰环")
        // Tile.subtitle exists only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            tile.subtitle = if (state.ready) {
                B9xPresentationFormatter.value("mode", state, runtime.owner, runtime.batteryTemperature, state.freezeSwitchChecked, compact = true, activeTargetMode = runtime.activeTargetMode, translate = UiStrings::text)
            } else {
                B9xPresentationFormatter.value("connection", state, runtime.owner, runtime.batteryTemperature, state.freezeSwitchChecked, translate = UiStrings::text)
            }
        }
        tile.updateTile()
    }

    private companion object {
        /**
         * ERROR counts as idle, so a click after a failure reconnects instead of disconnecting.
         */
        val IDLE_STATES = setOf(BleConnectionState.IDLE, BleConnectionState.DISCONNECTED, BleConnectionState.ERROR)
    }
}
