/*
 * Bridges the UI to the repository and automation engine held by B9xApplication. Repository device
 * state is split into two views: a control view with live telemetry zeroed, and a telemetry view
 * throttled to 500 ms, so controls are not re-emitted on every sensor change. A CPU temperature
 * flow and an automation badge flow are derived beside them. User actions mostly forward to the
 * repository, while hardware changes go through the automation engine as manual actions. Actions
 * that need background work call ensureBackgroundService, and actions that may leave nothing
 * needing it stop B9xConnectionService when no automation, persistent surface or shutdown timer
 * remains.
 */
package com.b9x.controller.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.b9x.controller.B9xApplication
import com.b9x.controller.automation.AutomationRuntimeState
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.service.B9xPhoneThermalReader
import java.io.File
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.protocol.B9xCommand
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.data.preferences.B9xConnectionPopupSettings
import com.b9x.controller.data.preferences.B9xSurfaceDisplaySettings
import com.b9x.controller.data.preferences.B9xThermalLightProfile
import com.b9x.controller.service.B9xConnectionService
import com.b9x.controller.service.B9xKeepAliveAccessibilityService
import com.b9x.controller.service.B9xServiceStartCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import org.json.JSONException

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException unless the application object is a B9xApplication;
     * repository and automation engine are read from it once, at construction.
     */
    internal val app = application as B9xApplication
    internal val repository = app.repository
    internal val automation = app.automationEngine

    val connectionState = repository.connectionState
    internal val connectionPopupState = repository.connectionPopupState
    /**
     * Telemetry fields are zeroed by toControlUiState, so distinctUntilChanged only passes a value
     * when a non-telemetry field changes; an rpm change from 3000 to 3200 alone maps to an equal
     * state and is dropped. WhileSubscribed(5_000) keeps the upstream collected for 5 seconds
     * after the last subscriber leaves, and the initial value is mapped from the current
     * repository state rather than a placeholder.
     */
    val deviceState = repository.deviceState
        .map { state ->
            toControlUiState(state)
        }
        .distinctUntilChanged()
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            toControlUiState(repository.deviceState.value),
        )
    /**
     * sample(500) emits the latest value at each 500 ms tick and skips ticks with nothing new, so
     * a burst of device updates inside one window reaches the UI as one value.
     */
    val telemetryState = repository.deviceState
        .map { state -> toTelemetryUiState(state) }
        .distinctUntilChanged()
        // Throttle telemetry updates to at most one every 500 ms.
        .sample(500)
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            toTelemetryUiState(repository.deviceState.value),
        )
    val settings = repository.settings
    val discoveredDevices = repository.discoveredDevices
    val deviceDiscoveryActive = repository.deviceDiscoveryActive
    val automationState = automation.state
    val localShutdownTimerState = repository.localShutdownTimerState
    /**
     * Starts as null until the first read emits; the device-reported value drives restarts of the
     * reading loop below.
     */
    val cpuTemperature = repository.deviceState
        .map { it.cpuTemperatureC }
        .distinctUntilChanged()
        .transformLatest { rawMilliDegrees ->
            val path = cpuThermalPath()
            // Each time the device-reported value changes, transformLatest cancels the running
            // loop and starts again here with three local reads 5 seconds apart, which ignore the
            // device value.
            repeat(3) {
                emit(readCpuTemperatureC(path))
                delay(5_000)
            }
            // Then every 15 seconds it emits the device value divided by 1000 when present, so
            // 52000 becomes 52.0, or a local read when it is null. The loop ends only when
            // transformLatest cancels it or collection stops.
            while (true) {
                emit(rawMilliDegrees?.div(1000f) ?: readCpuTemperatureC(path))
                delay(15_000)
            }
        }
        // Temperature reads run on the IO dispatcher.
        .flowOn(Dispatchers.IO)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    val automationBadgeState = automation.state
        .map { state ->
            toBadgeUiState(state)
        }
        .distinctUntilChanged()
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            toBadgeUiState(automation.state.value),
        )

    init {
        // Keep the automation engine's demo presentation in step with the saved settings.
        viewModelScope.launch {
            // distinctUntilChanged keeps unrelated settings changes from re-applying the same
            // flag, and collectLatest cancels a still-running call when a newer value arrives.
            repository.settings
                .map { it.demoModeEnabled }
                .distinctUntilChanged()
                .collectLatest { enabled -> automation.setDemoPresentationEnabled(enabled) }
        }
    }

    /**
     * Starts an interactive connection with autoConfirm = true, then makes sure the background
     * service is running.
     */
    fun connect() {
        repository.beginInteractiveConnection(autoConfirm = true)
        ensureBackgroundService()
    }

    /**
     * The service is started only if, after confirmation, the connection state is one of the
     * listed in-progress or ready states; in any other state, such as IDLE, nothing is started.
     */
    fun confirmConnectionPopup() {
        repository.confirmInteractiveConnection()
        if (connectionState.value in setOf(
                BleConnectionState.CONNECTING,
                BleConnectionState.LINK_CONNECTED,
                BleConnectionState.DISCOVERING_SERVICES,
                BleConnectionState.ENABLING_NOTIFY,
                BleConnectionState.SYNCING,
                BleConnectionState.READY,
            )
        ) ensureBackgroundService()
    }

    fun dismissConnectionPopup() = repository.dismissInteractiveConnection()
    fun disconnect() {
        // Treat the disconnect as a manual action so automation does not override it.
        automation.markManualOverride()
        repository.disconnect()
        // With behavior "hide" and any of the three app-controlled surfaces on, the service is
        // kept and asked for an in-process refresh. Otherwise it is stopped unless automation, a
        // persistent surface or an active shutdown timer still needs it; "hide" with no surface
        // takes this second branch.
        val snapshot = repository.settings.value
        val appControlledSurfaceEnabled = snapshot.enhancedNotification || snapshot.nativeIslandEnabled || snapshot.superIslandEnabled
        if (snapshot.disconnectSurfaceBehavior == "hide" && appControlledSurfaceEnabled) ensureBackgroundService().also { B9xConnectionService.requestInProcessRefresh() } else if (!hasAnyAutomationEnabled() && !hasPersistentSurfaceEnabled() && !repository.hasActiveLocalShutdownTimer()) {
            app.stopService(Intent(app, B9xConnectionService::class.java))
        }
    }

    /**
     * Applies the same stop check as disconnect after the saved device is forgotten.
     */
    fun forgetDevice() {
        repository.forgetSavedDevice()
        if (!hasAnyAutomationEnabled() && !hasPersistentSurfaceEnabled() && !repository.hasActiveLocalShutdownTimer()) {
            app.stopService(Intent(app, B9xConnectionService::class.java))
        }
    }

    fun startDeviceDiscovery() = repository.startDeviceDiscovery()

    fun stopDeviceDiscovery() = repository.stopDeviceDiscovery()

    /**
     * Connecting to a discovered or saved device also ensures the service, as connect does.
     */
    fun connectDiscoveredDevice(address: String) {
        repository.connectDiscoveredDevice(address)
        ensureBackgroundService()
    }

    fun selectSavedDevice(deviceId: String) {
        repository.selectSavedDevice(deviceId, connectNow = true)
        ensureBackgroundService()
    }

    fun setDefaultSavedDevice(deviceId: String) = repository.setDefaultSavedDevice(deviceId)

    fun renameSavedDevice(deviceId: String, nickname: String?) =
        repository.renameSavedDevice(deviceId, nickname)

    fun forgetSavedDeviceById(deviceId: String) {
        repository.forgetSavedDevice(deviceId)
        if (!hasAnyAutomationEnabled() && !hasPersistentSurfaceEnabled() && !repository.hasActiveLocalShutdownTimer()) {
            app.stopService(Intent(app, B9xConnectionService::class.java))
        }
    }

    fun ensureBackgroundService(resumeSavedConnection: Boolean = false) {
        // The RESUME action is used only when resumeSavedConnection is true; every other call
        // sends KEEP_ALIVE. The method ends in one of three ways: the service is stopped, given a
        // plain start, or given a foreground start.
        val intent = Intent(app, B9xConnectionService::class.java).apply {
            action = if (resumeSavedConnection) {
                "com.magcooler.binghuan.x.action.RESUME"
            } else {
                "com.magcooler.binghuan.x.action.KEEP_ALIVE"
            }
        }
        val snapshot = repository.settings.value
        val appControlledSurfaceEnabled =
            snapshot.enhancedNotification || snapshot.nativeIslandEnabled || snapshot.superIslandEnabled
        if (snapshot.demoModeEnabled && !appControlledSurfaceEnabled) {
            // Demo mode without an app-controlled surface needs no background service.
            app.stopService(Intent(app, B9xConnectionService::class.java))
            return
        }
        // The accessibility keep-alive counts only outside demo mode.
        val persistentAccessibilityEnabled =
            !snapshot.demoModeEnabled && B9xKeepAliveAccessibilityService.isEnabled(app)
        // A plain start happens when no surface is on, demo is on or stable priority is off, and
        // the accessibility keep-alive does not apply. Example: demo off, no surfaces,
        // backgroundStablePriority true skips this and reaches the foreground start.
        if (!appControlledSurfaceEnabled &&
            (snapshot.demoModeEnabled || !snapshot.backgroundStablePriority) &&
            !persistentAccessibilityEnabled) {
            // No foreground service is needed here; a plain start is used and failures are ignored.
            runCatching { app.startService(intent) }
            return
        }
        // Reached when a surface is on, or outside demo mode when stable priority or the
        // accessibility service is on; the string is passed as a caller tag.
        B9xServiceStartCompat.startForegroundService(app, intent, "viewmodel-background-service")
    }

    fun refresh() = repository.requestRealtimeState()
    fun refreshDetails() = repository.requestDeviceDetails()
    /**
     * Levels are clamped to 0..255 before sending, so 300 becomes 255 and -5 becomes 0.
     */
    fun setFan(level: Int) = repository.send(
        B9xCommand.SetFanLevel(level.coerceIn(0, 255)),
    )
    fun setCold(level: Int) = repository.setColdLevel(level)
    /**
     * Runs as a manual hardware action for MANUAL with preserveSecondaryPreset = true, as
     * setSmartPreset does for SMART; rememberSelection = true is passed to the repository.
     */
    fun setManualPreset(preset: Int) {
        automation.runManualHardwareAction(B9xRunMode.MANUAL, preserveSecondaryPreset = true) {
            repository.setManualPreset(preset, rememberSelection = true)
        }
    }
    fun setRedMagicPower(enabled: Boolean) = automation.runManualRedMagicPowerAction(enabled)
    fun setRunMode(mode: Int) {
        // submittedMode is null unless the raw value maps to one of the four listed modes; the raw
        // mode is sent to the repository either way.
        val submittedMode = B9xRunMode.fromRaw(mode).takeIf {
            it in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.CUSTOM, B9xRunMode.EXPERIMENTAL_SMART)
        }
        automation.runManualHardwareAction(submittedMode) { repository.setRunMode(mode) }
    }
    fun setModeParameters(targetTemperature: Int, windLevel: Int, coldLevel: Int) {
        val device = repository.deviceState.value
        // Takes the first non-null of desiredRunMode, pendingRunMode and runMode as the mode
        // handed to automation.
        val mode = device.desiredRunMode ?: device.pendingRunMode ?: device.runMode
        automation.runManualHardwareAction(mode) {
            repository.setModeParameters(targetTemperature, windLevel, coldLevel)
        }
    }
    fun setSmartPreset(preset: Int) =
        automation.runManualHardwareAction(B9xRunMode.SMART, preserveSecondaryPreset = true) { repository.setSmartPreset(preset, rememberSelection = true) }
    fun setCustomCurve(levels: List<Int>) = automation.runManualHardwareAction(B9xRunMode.CUSTOM) { repository.setCustomCurve(levels) }
    fun setSoftwareThermalMode(mode: Int) {
        // The service is ensured first unless demo mode is on, then the raw id is converted with
        // fromTargetId.
        if (!settings.value.demoModeEnabled) ensureBackgroundService()
        automation.setUserSoftwareMode(
            com.b9x.controller.automation.B9xSoftwareThermalMode.fromTargetId(mode),
        )
    }
    fun setSoftwareThermalTargets(
        batteryLowerC: Float,
        coolerTargetC: Float,
        batteryUpperC: Float,
        responsePercent: Int,
    ) = automation.setSoftwareTargets(batteryLowerC, coolerTargetC, batteryUpperC, responsePercent)
    fun setSoftwareThermalLightProfile(mode: Int, profile: B9xThermalLightProfile) =
        repository.setSoftwareThermalLightProfile(mode, profile)
    fun setBr62LcdState(screenOn: Boolean, saverOn: Boolean) = repository.setBr62LcdState(screenOn, saverOn)
    fun setBr62LcdWallpaper(sid: Int) = repository.setBr62LcdWallpaper(sid)
    fun setBr62LcdSaverParams(cold: Boolean, rpm: Boolean, power: Boolean) =
        repository.setBr62LcdSaverParams(cold, rpm, power)
    fun uploadBr62StaticWallpaper(uri: Uri) = repository.importBr62StaticWallpaper(uri)
    fun setLight(enabled: Boolean) = repository.setLightEnabled(enabled)
    fun setLedConfig(mode: Int, speed: Int, colors: List<Int>, brightnessPercent: Int, colorful: Boolean) =
        repository.setLedConfig(mode, speed, colors, brightnessPercent, colorful)
    fun setQuickMode(mode: Int) = repository.setQuickMode(mode)
    fun setAutoReconnect(enabled: Boolean) = repository.setAutoReconnect(enabled)
    fun setColdProtection(enabled: Boolean) = repository.setColdProtectionEnabled(enabled)
    /**
     * Freeze goes through the automation engine, unlike the light, LED and quick-mode setters
     * above, which call the repository directly.
     */
    fun setFreezeMode(enabled: Boolean) = automation.runManualFreezeAction(enabled)
    /**
     * Only enabling ensures the service, and it does so before the timer is written; disabling
     * does not touch the service here.
     */
    fun setTimedShutdown(enabled: Boolean, repeat: Boolean, totalSeconds: Int) {
        if (enabled) ensureBackgroundService()
        repository.setTimedShutdown(enabled, repeat, totalSeconds)
    }
    fun setDarkMode(value: String) = repository.setDarkMode(value)
    fun setAccentPreset(value: Int) = repository.setAccentPreset(value)
    fun setCustomAccentArgb(value: Int?) = repository.setCustomAccentArgb(value)
    fun setHomeCardAlpha(value: Float) = repository.setHomeCardAlpha(value)
    fun setLiquidAppearance(
        liquidBottomBar: Boolean,
        glassCards: Boolean,
        liquidGlow: Boolean,
        transparentBottomBar: Boolean,
        hideBottomBarText: Boolean,
        glassCardBlur: Boolean,
        liquidSwitches: Boolean,
    ) = repository.setLiquidAppearance(
        liquidBottomBar,
        glassCards,
        liquidGlow,
        transparentBottomBar,
        hideBottomBarText,
        glassCardBlur,
        liquidSwitches,
    )
    fun setHomeContent(metricOrder: String, quickFeatures: String, sections: String) =
        repository.setHomeContent(metricOrder, quickFeatures, sections)
    fun setBackgroundPreset(value: Int) = repository.setBackgroundPreset(value)
    fun setReduceMotion(value: Boolean) = repository.setReduceMotion(value)
    fun setStartupAnimationDurationMs(value: Int) = repository.setStartupAnimationDurationMs(value)
    fun setMotionSettings(
        animationEnabled: Boolean,
        listAnimationEnabled: Boolean,
        predictiveBackEnabled: Boolean,
        popEnterFromRight: Boolean,
        transitionAnimType: String,
        popTransitionAnimType: String,
        predictivePopAnimType: String,
        transitionAnimDuration: Int,
        popTransitionAnimDuration: Int,
        predictivePopAnimDuration: Int,
    ) = repository.setMotionSettings(
        animationEnabled,
        listAnimationEnabled,
        predictiveBackEnabled,
        popEnterFromRight,
        transitionAnimType,
        popTransitionAnimType,
        predictivePopAnimType,
        transitionAnimDuration,
        popTransitionAnimDuration,
        predictivePopAnimDuration,
    )
    fun setCustomBackground(value: String?, mediaType: String = "image") =
        repository.setCustomBackground(value, mediaType)
    /**
     * Same as setCustomBackground with the media type fixed to "image".
     */
    fun setCustomBackgroundUri(value: String?) = repository.setCustomBackground(value, "image")
    fun setCustomDeviceImageUri(value: String?) = repository.setCustomDeviceImageUri(value)
    fun setOrientationMode(value: String) = repository.setOrientationMode(value)
    fun setOverclockWarningAcknowledged(value: Boolean) = repository.setOverclockWarningAcknowledged(value)
    /**
     * Serialization errors surface as JSONException, as declared, so callers must handle it.
     */
    @Throws(JSONException::class)
    suspend fun exportPortableSettings(): String = repository.exportPortableSettings()
    /**
     * Returns the repository's result at once; the service restart runs afterwards in
     * viewModelScope and is cancelled if the ViewModel is cleared first.
     */
    suspend fun importPortableSettings(json: String): Boolean = repository.importPortableSettings(json).also { imported ->
        if (imported) {
            // Restart the background service once the imported settings are hydrated.
            viewModelScope.launch {
                // Waits for hydrated settings plus 120 ms before reading the snapshot.
                // Auto-reconnect with a saved address resumes the connection; otherwise the
                // service starts only if something still needs it, and it is never stopped here.
                repository.awaitSettingsHydrated()
                delay(120)
                val snapshot = repository.settings.value
                if (snapshot.autoReconnect && snapshot.lastDeviceAddress != null) {
                    ensureBackgroundService(resumeSavedConnection = true)
                } else if (hasAnyAutomationEnabled() || hasPersistentSurfaceEnabled() || repository.hasActiveLocalShutdownTimer()) {
                    ensureBackgroundService()
                }
            }
        }
    }
    /**
     * Each of the three surface setters writes the setting, ensures the service, then schedules a
     * surface refresh. The write comes first because ensureBackgroundService reads the settings
     * snapshot to choose how to start.
     */
    fun setEnhancedNotification(value: Boolean) {
        repository.setEnhancedNotification(value)
        ensureBackgroundService()
        refreshControlSurfacesLater()
    }
    fun setNativeIslandEnabled(value: Boolean) {
        repository.setNativeIslandEnabled(value)
        ensureBackgroundService()
        refreshControlSurfacesLater()
    }
    fun setSuperIslandEnabled(value: Boolean) {
        repository.setSuperIslandEnabled(value)
        ensureBackgroundService()
        refreshControlSurfacesLater()
    }
    fun setDisconnectSurfaceBehavior(value: String) {
        repository.setDisconnectSurfaceBehavior(value)
        // The service is ensured when the behavior is "keep", the device is connected, or stable
        // priority is on; "hide" while disconnected without stable priority only gets the refresh.
        if (value == "keep" || repository.deviceState.value.connected || repository.settings.value.backgroundStablePriority) ensureBackgroundService()
        refreshControlSurfacesLater()
    }
    fun setBackgroundStablePriority(value: Boolean) {
        repository.setBackgroundStablePriority(value)
        // Turning stable priority off does not stop the service; it only requests an in-process
        // refresh.
        if (value) ensureBackgroundService() else B9xConnectionService.requestInProcessRefresh()
        refreshControlSurfacesLater()
    }
    fun setSurfaceDisplay(value: B9xSurfaceDisplaySettings) = repository.setSurfaceDisplay(value)
    fun setConnectionPopup(value: B9xConnectionPopupSettings) {
        repository.setConnectionPopup(value)
        // External continuous scanning needs the service; otherwise the service is stopped only
        // when the device is disconnected and nothing else needs it.
        if (value.enabled && value.externalEnabled && value.continuousScan) ensureBackgroundService()
        else if (
            !repository.deviceState.value.connected && !hasAnyAutomationEnabled() &&
            !hasPersistentSurfaceEnabled() && !repository.hasActiveLocalShutdownTimer()
        ) {
            app.stopService(Intent(app, B9xConnectionService::class.java))
        }
    }
    fun setDeviceChannel(value: String) = repository.setDeviceChannel(value)
    fun setDemoModeEnabled(value: Boolean) {
        repository.setDemoModeEnabled(value)
        // The engine is updated directly as well as through the settings collector in init, so the
        // presentation does not wait for the settings flow. Only enabling ensures the service.
        automation.setDemoPresentationEnabled(value)
        if (value) ensureBackgroundService()
        refreshControlSurfacesLater()
    }
    fun setAutoRestoreMode(value: Boolean) = repository.setAutoRestoreMode(value)
    fun setAutomationMaster(value: Boolean) {
        repository.setAutomationMaster(value)
        ensureBackgroundService()
    }
    fun setChargingAutomationEnabled(value: Boolean) {
        repository.setChargingAutomationEnabled(value)
        ensureBackgroundService()
    }
    fun setChargingTarget(mode: Int, preset: Int) = repository.setChargingTarget(mode, preset)
    fun setChargingRestoreOnUnplug(value: Boolean) = repository.setChargingRestoreOnUnplug(value)
    fun setChargingShutdownOnUnplugIfAutoStarted(value: Boolean) = repository.setChargingShutdownOnUnplugIfAutoStarted(value)
    fun setChargingFullShutdownEnabled(value: Boolean) {
        repository.setChargingFullShutdownEnabled(value)
        ensureBackgroundService()
    }
    fun setChargingFullShutdownDelayMinutes(value: Int) = repository.setChargingFullShutdownDelayMinutes(value)
    fun setGameAutomationEnabled(value: Boolean) {
        // Enabling without usage-stats access returns silently and saves nothing; disabling always
        // goes through.
        if (value && !automation.hasUsageStatsAccess()) return
        repository.setGameAutomationEnabled(value)
        ensureBackgroundService()
    }
    fun setGamePackages(value: String) = repository.setGamePackages(value)
    fun setGameTarget(mode: Int, preset: Int) = repository.setGameTarget(mode, preset)
    fun setBatteryAutomationEnabled(value: Boolean) {
        repository.setBatteryAutomationEnabled(value)
        ensureBackgroundService()
    }
    fun setBatteryThresholds(hot: Float, recover: Float) = repository.setBatteryThresholds(hot, recover)
    fun setBatteryTarget(mode: Int, preset: Int) = repository.setBatteryTarget(mode, preset)
    fun setManualOverrideSeconds(value: Int) = repository.setManualOverrideSeconds(value)
    fun clearManualOverride() = automation.clearManualOverride()

    private fun refreshControlSurfacesLater() {
        // Fire-and-forget in viewModelScope; callers do not wait for the refresh to finish.
        viewModelScope.launch { refreshControlSurfaces() }
    }

    private fun hasAnyAutomationEnabled(): Boolean {
        val settings = repository.settings.value
        // The master switch gates only charging, game and battery automation; any software thermal
        // mode other than NONE counts on its own. Example: master off with game automation on
        // gives false, but a software mode set gives true.
        return (settings.automationMaster &&
            (settings.chargingAutomationEnabled || settings.gameAutomationEnabled || settings.batteryAutomationEnabled)) ||
            settings.softwareThermalMode != com.b9x.controller.automation.B9xSoftwareThermalMode.NONE.targetId
    }

    private fun hasPersistentSurfaceEnabled(): Boolean {
        val settings = repository.settings.value
        val popupForegroundCandidate = settings.connectionPopup.let {
            it.enabled && it.externalEnabled && it.continuousScan
        }
        val enhancedActive = settings.enhancedNotification ||
            settings.superIslandEnabled || settings.nativeIslandEnabled
        // A surface counts only if disconnect behavior is "keep", the device is connected, or the
        // BLE state is outside IDLE, DISCONNECTED and ERROR. The continuous-scan popup, stable
        // priority and the accessibility service count regardless of connection.
        return (enhancedActive && (
            settings.disconnectSurfaceBehavior == "keep" ||
                repository.deviceState.value.connected ||
                repository.connectionState.value !in setOf(
                    BleConnectionState.IDLE,
                    BleConnectionState.DISCONNECTED,
                    BleConnectionState.ERROR,
                )
            )) || popupForegroundCandidate || settings.backgroundStablePriority ||
            B9xKeepAliveAccessibilityService.isEnabled(app)
    }

    /**
     * Builds a new ControlSurfaceRefresh and invokes it as a function.
     */
    private suspend fun refreshControlSurfaces() = ControlSurfaceRefresh()()

    /** The device state without its live telemetry, which telemetryState carries. */
    private fun toControlUiState(state: B9xDeviceState): B9xDeviceState = state.copy(
        rpm = 0, coldTemperature = null, hotTemperature = null, coldRunLevel = 0, windRunLevel = 0,
    )

    /**
     * lastUpdatedAt is stamped at mapping time, and timerRemaining is read from the timer flow at
     * that moment, so this value only changes when the device state emits.
     */
    private fun toTelemetryUiState(state: B9xDeviceState) = B9xTelemetryUiState(
        rpm = state.rpm,
        coldTemperature = state.coldTemperature,
        hotTemperature = state.hotTemperature,
        coldRunLevel = state.coldRunLevel,
        windRunLevel = state.windRunLevel,
        timerRemaining = repository.localShutdownTimerState.value.remainingSeconds,
        lastUpdatedAt = System.currentTimeMillis(),
    )

    /**
     * Keeps three fields, so automationBadgeState emits only when one of them changes.
     */
    private fun toBadgeUiState(state: AutomationRuntimeState) = AutomationBadgeUiState(
        owner = state.owner,
        lastAction = state.lastAction,
        batteryTemperature = state.batteryTemperature,
    )

    /** The first thermal zone whose type names the CPU, or null when none is readable. */
    private fun cpuThermalPath(): File? = File("/sys/class/thermal").listFiles { file -> file.name.startsWith("thermal_zone") }
        ?.firstOrNull { zone -> runCatching { File(zone, "type").readText() }.getOrNull()?.contains("cpu", ignoreCase = true) == true }
        ?.let { File(it, "temp") }

    /** Reads the zone (milli-degrees or degrees); without one, the phone thermal reader decides. */
    private fun readCpuTemperatureC(path: File?): Float? =
        path?.let { runCatching { it.readText().trim().toFloat() }.getOrNull() }?.let { if (it > 1000f) it / 1000f else it }
            ?: B9xPhoneThermalReader.readLocalCpuTemperature(app, repository.deviceState.value)?.celsius

    /**
     * Only stopScan is called here; the background service is not stopped when the ViewModel is
     * cleared.
     */
    override fun onCleared() {
        repository.stopScan()
        super.onCleared()
    }
}
