package com.b9x.controller.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xLedMode
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.blacksharklegacy.Br52DemoState
import com.b9x.controller.blacksharklegacy.Br52LightingReadback
import com.b9x.controller.blacksharklegacy.Br52StateParser
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.ble.BleScanner
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.service.B9xConnectionService
import com.b9x.controller.ui.B9xConnectionPopupPhase
import com.b9x.controller.ui.B9xConnectionPopupUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the connection, popup, device and BR52 lighting state as flows; all delayed demo steps are
 * posted to the main looper.
 */
class B9xRepository private constructor(context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    val settings: StateFlow<B9xUserSettings> = B9xSettingsRepository(context).settings
    private val scanner = BleScanner(context)

    private val _connectionState = MutableStateFlow<BleConnectionState>(BleConnectionState.DISCONNECTED)
    private val _connectionPopupState = MutableStateFlow(B9xConnectionPopupUiState())
    private val _deviceState = MutableStateFlow<B9xDeviceState>(B9xDeviceState())
    private val _legacy52State = MutableStateFlow<Br52StateParser.State?>(null)
    private val br52LightReadback = Br52LightingReadback()
    private val _br52LightingReadback = MutableStateFlow(Br52LightingReadback.Snapshot())

    private var demoTick = 0
    /**
     * Kept so the pending telemetry callback can be removed before another loop is scheduled.
     */
    private var demoTelemetryRunnable: Runnable? = null
    // Bumped for every demo session step; delayed callbacks holding an older value do nothing.
    private var demoGeneration: Long = 0L
    private var userRequestedDisconnect = false

    /**
     * Picks a fixed demo address per model; any channel not listed falls to the last entry.
     */
    private fun demoAddress(): String = when (FlydigiCoolerModel.fromChannel(settings.value.deviceChannel)) {
        FlydigiCoolerModel.REDMAGIC_5_PRO -> "A5:50:20:26:08:52"
        FlydigiCoolerModel.REDMAGIC_6_PRO -> "A6:60:20:26:08:52"
        FlydigiCoolerModel.REDMAGIC_6_PRO_PLUS -> "A6:6F:20:26:08:52"
        FlydigiCoolerModel.REDMAGIC_8_PRO -> "A8:80:20:26:08:52"
        FlydigiCoolerModel.BLACKSHARK_5_PRO -> "B5:52:20:26:08:52"
        FlydigiCoolerModel.BLACKSHARK_6_PRO -> "B6:62:20:26:08:52"
        FlydigiCoolerModel.B6X -> "D6:6A:20:26:08:52"
        FlydigiCoolerModel.B7X -> "D7:7A:20:26:08:52"
        FlydigiCoolerModel.B8X -> "D8:8A:20:26:08:52"
        else -> "D9:9A:20:26:08:52"
    }

    private fun demoFirmware(): String = when (FlydigiCoolerModel.fromChannel(settings.value.deviceChannel)) {
        FlydigiCoolerModel.REDMAGIC_5_PRO -> "JACKET5"
        FlydigiCoolerModel.REDMAGIC_6_PRO -> "JACKET6"
        FlydigiCoolerModel.REDMAGIC_6_PRO_PLUS -> "JACKET6Pro"
        FlydigiCoolerModel.REDMAGIC_8_PRO -> "8.5.1"
        FlydigiCoolerModel.BLACKSHARK_5_PRO -> "1.0.0"
        FlydigiCoolerModel.BLACKSHARK_6_PRO -> "1.5.0"
        FlydigiCoolerModel.B6X -> "1.6.5"
        FlydigiCoolerModel.B7X -> "1.8.4"
        FlydigiCoolerModel.B8X -> "2.4.8"
        else -> "3.1.6"
    }

    private fun demoBaseState(): B9xDeviceState {
        val profile = deviceProfile()
        val model = FlydigiCoolerModel.fromChannel(settings.value.deviceChannel)
        // Uses the first LED mode the profile supports in SMART, or FLOW when that list is empty.
        val mode = profile.supportedLedModesFor(B9xRunMode.SMART).firstOrNull() ?: B9xLedMode.FLOW
        // Destructured as cold, wind and max; max becomes the initial exactTargetSpeed, wind fills
        // both the smart floor and windLevel.
        val (cold, wind, max) = when (model) {
            FlydigiCoolerModel.REDMAGIC_5_PRO -> Triple(0, 4600, 4600)
            FlydigiCoolerModel.REDMAGIC_6_PRO,
            FlydigiCoolerModel.REDMAGIC_6_PRO_PLUS -> Triple(0, 5000, 5000)
            FlydigiCoolerModel.REDMAGIC_8_PRO -> Triple(28, 5800, 5800)
            FlydigiCoolerModel.BLACKSHARK_5_PRO -> Triple(3, 3, 4800)
            FlydigiCoolerModel.BLACKSHARK_6_PRO -> Triple(3, 3, 5300)
            FlydigiCoolerModel.B6X -> Triple(132, 4200, 4360)
            FlydigiCoolerModel.B7X -> Triple(149, 4500, 4820)
            FlydigiCoolerModel.B8X -> Triple(145, 4200, 4480)
            else -> Triple(145, 4000, 4520)
        }
        val redMagic = model in setOf(
            FlydigiCoolerModel.REDMAGIC_5_PRO,
            FlydigiCoolerModel.REDMAGIC_6_PRO,
            FlydigiCoolerModel.REDMAGIC_6_PRO_PLUS,
            FlydigiCoolerModel.REDMAGIC_8_PRO,
        )
        return B9xDeviceState(
            deviceChannel = settings.value.deviceChannel,
            connected = true,
            linkConnected = true,
            deviceName = fallbackDeviceName(),
            mac = demoAddress(),
            retroUpgradeAddress = demoAddress(),
            firmwareVersion = demoFirmware(),
            ledChecked = if (redMagic) true else null,
            coldLineFanLevel = cold,
            coldLevel = cold,
            smartPerformanceFanFloor = wind,
            windLevel = wind,
            exactTargetSpeed = max,
            supportedFanLevelCount = if (FlydigiCoolerModel.fromChannel(settings.value.deviceChannel) == FlydigiCoolerModel.B6X) 12 else 6,
            coldTemperature = 12.6f,
            humidity = 39,
            supportsLedControl = profile.supportsLedControl,
            peripheralLineUsed = 45,
            peripheralLineLimit = 82,
            packetTypes = listOf(0x004AA8FF, 0x0078E6FF),
            modeReadbackReliable = true,
            runMode = B9xRunMode.SMART,
            smartPresetRequested = if (model == FlydigiCoolerModel.BLACKSHARK_5_PRO) 0 else null,
            manualLedMode = if (model == FlydigiCoolerModel.BLACKSHARK_5_PRO) 502 else mode.raw,
            supportsProtection = profile.supportsProtection,
            lastStateUpdateMillis = System.currentTimeMillis(),
            lastError = null,
        )
    }

    private fun scheduleDemoTelemetry() {
        // Removes any pending loop first so only one telemetry callback is ever queued.
        demoTelemetryRunnable?.let { handler.removeCallbacks(it) }
        val generation = demoGeneration
        val runnable = object : Runnable {
            override fun run() {
                // Returning here without re-posting ends the loop, so leaving demo mode, starting
                // a new session or dropping out of READY stops telemetry for good.
                if (!settings.value.demoModeEnabled || generation != demoGeneration || _connectionState.value != BleConnectionState.READY) return
                // 24 is a multiple of both 8 and 4, so the noise table and humidity cycles stay
                // aligned across the wrap.
                demoTick = (demoTick + 1) % 24
                val noise = listOf(-42, -18, 5, 24, 39, 17, -7, -31)[demoTick % 8]
                val current = _deviceState.value
                val off = current.runMode == B9xRunMode.NONE
                val redMagicPoweredOff = activeBackendIsRedMagic() && current.redMagicPowered == false
                val target = when {
                    off || redMagicPoweredOff -> 0
                    isBr52Device() && current.freezeSwitchChecked -> 6200
                    // Manual BR52 speed grows 650 per preset from 2600; preset 2 gives 3900, and
                    // no preset counts as 0.
                    isBr52Device() && current.runMode == B9xRunMode.MANUAL -> 2600 + ((current.manualPresetRequested ?: 0) * 650)
                    isBr52Device() && current.smartPresetRequested == 1 -> 3000
                    isBr52Device() -> 4800
                    current.freezeSwitchChecked -> 5760
                    current.runMode == B9xRunMode.MANUAL -> 4760
                    else -> 4520
                }
                val coldTarget = when {
                    off || redMagicPoweredOff -> 12.6f
                    current.freezeSwitchChecked -> 7.8f
                    current.runMode == B9xRunMode.MANUAL -> 9.7f
                    else -> 10.8f
                }
                val start = current.coldTemperature ?: 12.6f
                // Moves 12% of the way to the target each tick plus a small wobble, kept within
                // 6.5..15.5; from 12.6 toward 7.8 one step gives 12.024 before the wobble.
                val cold = (start + (coldTarget - start) * 0.12f + listOf(0f, -0.1f, -0.2f, -0.1f, 0f, 0.1f, 0f, -0.1f)[demoTick % 8]).coerceIn(6.5f, 15.5f)
                _deviceState.value = current.copy(
                    linkConnected = true,
                    connected = true,
                    coldTemperature = cold,
                    exactTargetSpeed = (target + noise).coerceAtLeast(0),
                    humidity = 38 + demoTick % 4,
                    coldLevel = current.coldLevel.takeIf { it > 0 } ?: 145,
                    windLevel = current.windLevel.takeIf { it > 0 } ?: 4000,
                    lastStateUpdateMillis = System.currentTimeMillis(),
                    lastError = null,
                )
                B9xConnectionService.requestInProcessRefresh(false)
                // Re-posts itself every 1.1 s; the first run is 700 ms after scheduling.
                handler.postDelayed(this, 1_100L)
            }
        }
        demoTelemetryRunnable = runnable
        handler.postDelayed(runnable, 700L)
    }

    private fun finishDemoConnection(showPopup: Boolean) {
        if (!settings.value.demoModeEnabled) return
        val title = CoolerDeviceCatalog.displayTitle(settings.value.deviceChannel) ?: fallbackDeviceName()
        val address = demoAddress()
        // Pre-increment invalidates callbacks posted by earlier sessions before new ones capture
        // this value.
        val generation = ++demoGeneration
        _connectionState.value = BleConnectionState.CONNECTING
        if (showPopup && settings.value.connectionPopup.enabled) {
            _connectionPopupState.value = B9xConnectionPopupUiState(
                visible = true,
                phase = B9xConnectionPopupPhase.CONNECTING,
                deviceTitle = title,
                deviceMac = address,
                signalGood = true,
                detail = "正在建立蓝牙连接…",
            )
        }
        // First step at 520 ms: link up but connected stays false until READY.
        handler.postDelayed({
            if (!settings.value.demoModeEnabled || generation != demoGeneration) return@postDelayed
            _connectionState.value = BleConnectionState.LINK_CONNECTED
            _deviceState.value = demoBaseState().copy(linkConnected = true, connected = false)
            if (showPopup && settings.value.connectionPopup.enabled) {
                _connectionPopupState.value = _connectionPopupState.value.copy(
                    visible = true,
                    phase = B9xConnectionPopupPhase.SUCCESS,
                    detail = "$title 已连接",
                )
            }
            B9xConnectionService.requestInProcessRefresh(false)
        }, 520L)
        // Second step at 980 ms sets READY; telemetry is scheduled only here because the loop
        // bails out in any other state.
        handler.postDelayed({
            if (!settings.value.demoModeEnabled || generation != demoGeneration) return@postDelayed
            _connectionState.value = BleConnectionState.READY
            _deviceState.value = demoBaseState()
            if (isBr52Device()) {
                val snapshotState = Br52DemoState.initial()
                _legacy52State.value = snapshotState
                // Reset before accepting the initial demo state so the snapshot reflects only this
                // session.
                br52LightReadback.reset()
                _br52LightingReadback.value = br52LightReadback.accept(snapshotState)
                _deviceState.value = _deviceState.value.copy(
                    legacy52Config = false,
                    legacy52Packet = null,
                )
            }
            if (showPopup && settings.value.connectionPopup.enabled) {
                handler.postDelayed({
                    // Hides the popup 850 ms after READY unless a newer session has started.
                    if (generation == demoGeneration) _connectionPopupState.value = B9xConnectionPopupUiState()
                }, 850L)
            }
            scheduleDemoTelemetry()
            B9xConnectionService.requestInProcessRefresh(false)
        }, 980L)
    }

    private fun startDemoSession(showPopup: Boolean, autoConfirm: Boolean) {
        if (!settings.value.demoModeEnabled) return
        resetRedMagicDesktopSession()
        cancelReconnect()
        cancelDeferredRefreshes()
        scanner.stop()
        // Drops the queued telemetry so an earlier loop cannot write into the new session.
        demoTelemetryRunnable?.let { handler.removeCallbacks(it) }
        // Bumped before any callback is posted so every delayed step from older sessions is
        // ignored.
        demoGeneration += 1
        val generation = demoGeneration
        _connectionPopupState.value = B9xConnectionPopupUiState()
        userRequestedDisconnect = false
        val title = CoolerDeviceCatalog.displayTitle(settings.value.deviceChannel) ?: fallbackDeviceName()
        val address = demoAddress()
        _connectionState.value = BleConnectionState.SCANNING
        _deviceState.value = _deviceState.value.copy(
            deviceChannel = settings.value.deviceChannel,
            connected = false,
            linkConnected = false,
            deviceName = fallbackDeviceName(),
            mac = address,
            retroUpgradeAddress = address,
            lastError = null,
        )
        if (showPopup && settings.value.connectionPopup.enabled) {
            _connectionPopupState.value = B9xConnectionPopupUiState(
                visible = true,
                phase = B9xConnectionPopupPhase.FOUND,
                deviceTitle = title,
                deviceMac = address,
                signalGood = true,
                detail = "已发现 $title · 信号良好",
            )
        }
        // With a visible popup and no auto-confirm, connection does not proceed here; otherwise it
        // continues after 320 ms if no newer session began.
        if (autoConfirm || !showPopup || !settings.value.connectionPopup.enabled) {
            handler.postDelayed({ if (generation == demoGeneration) finishDemoConnection(showPopup = showPopup) }, 320L)
        }
        B9xConnectionService.requestInProcessRefresh(false)
    }

}
