package com.b9x.controller.data

import android.os.Handler
import android.os.Looper
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.blacksharklegacy.BlackSharkLegacyBleManager
import com.b9x.controller.blacksharklegacy.Br52DemoState
import com.b9x.controller.blacksharklegacy.Br52LightingReadback
import com.b9x.controller.blacksharklegacy.Br52Protocol
import com.b9x.controller.blacksharklegacy.Br52StateParser
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.service.B9xConnectionService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class B9xRepository {

    /**
     * Incremented whenever a mode request starts, is acknowledged, or is dropped because a table
     * was enabled; delayed retry and fallback callbacks receive the value current when they were
     * scheduled.
     */
    private var br52ModeGeneration = 0L
    private var br52ModeWriteConfirmed = false
    private var br52PendingMode: Pair<Int, Int>? = null
    private var br52TableWriteConfirmed = false
    private var readyPopupPresentedForSession = false
    private var reconnectAttempt = 0

    private val handler = Handler(Looper.getMainLooper())
    private val settings: StateFlow<B9xUserSettings>
    private val _connectionState: MutableStateFlow<BleConnectionState>
    private val _deviceState: MutableStateFlow<B9xDeviceState>
    private val _legacy52State: MutableStateFlow<Br52StateParser.State>
    private val br52LightReadback: Br52LightingReadback
    private val _br52LightingReadback: MutableStateFlow<Br52LightingReadback.Snapshot>
    private val legacy52Client: BlackSharkLegacyBleManager

    private fun br52Send(frame: ByteArray, replace: Boolean = false): Boolean {
        // Frames are dropped unless the device is a BR52 and the frame passes validation; in demo
        // mode they never reach the BLE client.
        if (!isBr52Device() || !Br52Protocol.isTransmitFrameValid(frame)) return false
        if (settings.value.demoModeEnabled) return applyBr52DemoFrame(frame)
        return legacy52Client.enqueue(
            frame,
            replace,
            Br52Protocol.expectedReplyType(frame),
            Br52Protocol.repliesStatus(frame),
        )
    }

    private fun applyBr52DemoFrame(frame: ByteArray): Boolean {
        // Demo frames change state only while the connection is READY.
        if (!settings.value.demoModeEnabled || !isBr52Device() || _connectionState.value != BleConnectionState.READY) return false
        val next = Br52DemoState.apply(_legacy52State.value, frame)
        _legacy52State.value = next
        // Command 1 frames change the lighting, so the readback is refreshed.
        if (Br52Protocol.cmd(frame) == 1) {
            _br52LightingReadback.value = br52LightReadback.accept(next)
        }
        val current = _deviceState.value
        // Unknown wire values keep the current run mode.
        val mode = when (next.modeWire) {
            1 -> B9xRunMode.OVERCLOCK
            2, 3 -> B9xRunMode.SMART
            4 -> B9xRunMode.MANUAL
            else -> current.runMode
        }
        _deviceState.value = current.copy(
            tableEnabled = next.tableEnabled,
            br52TableRequested = null,
            runMode = mode,
            pendingRunMode = null,
            desiredRunMode = null,
            smartPresetRequested = when (next.modeWire) { 2 -> 0; 3 -> 1; else -> null },
            manualPresetRequested = if (next.modeWire == 4) (next.gearWire ?: 1) - 1 else null,
            coldLevel = if (next.modeWire == 4) (next.gearWire ?: 1) else 3,
            hotLevel = if (next.modeWire == 4) (next.gearWire ?: 1) else 3,
            ledEnabled = next.lightMode != 3,
            ledRequested = null,
            ledMode = when (next.lightMode) { 1 -> 520; 2 -> 521; else -> next.standardEffect?.plus(500) ?: current.ledMode },
            timedShutdownRunning = (next.timerMinutes ?: 0) > 0,
            coldProtectionEnabled = next.protectionEnabled ?: true,
            coldProtectionRequested = null,
            freezeEnabled = next.modeWire == 1,
            freezeRequested = null,
            timerRemaining = (next.timerMinutes ?: 0) * 60,
            timedShutdownTime = next.timerMinutes ?: 0,
            stateRevision = System.currentTimeMillis(),
            diagnosticNotice = null,
            smartPreset = when (next.modeWire) { 2 -> 0; 3 -> 1; else -> null },
            manualPreset = if (next.modeWire == 4) next.gearWire?.minus(1) else null,
        )
        B9xConnectionService.requestInProcessRefresh(false)
        return true
    }

    private fun requestBr52CoreState() {
        // Does nothing until the client is ready; enqueue results are not checked.
        if (!legacy52Client.isReady()) return
        val requests = listOf(
            Br52Protocol.queryMode(),
            Br52Protocol.queryRealtime(),
            Br52Protocol.queryTable(),
            Br52Protocol.queryFirmware(),
            Br52Protocol.queryLightMode(),
            Br52Protocol.queryLight(),
            Br52Protocol.queryProtection(),
            Br52Protocol.queryProtectionThreshold(),
            Br52Protocol.queryTimer(),
        )
        requests.forEach { br52Send(it, replace = true) }
    }

    private fun handleBr52Packet(frame: ByteArray) {
        if (!isBr52Device() || !legacy52Client.isReady()) return
        val parsed = Br52StateParser.parse(frame) ?: return
        val previous = _legacy52State.value
        val merged = Br52StateParser.merge(previous, parsed)
        _legacy52State.value = merged
        // Checks this frame only, not the merged state, so a table enabled earlier does not cancel
        // later mode requests.
        if (parsed.tableEnabled == true) {
            // An enabled table overrides mode control: drop queued mode writes and the pending mode.
            legacy52Client.cancelQueuedModes()
            br52ModeGeneration += 1L
            br52PendingMode = null
            br52ModeWriteConfirmed = false
        }
        // Fed with this frame's fields only, and skipped while a lighting transfer is busy.
        if (!legacy52Client.isLightingTransferBusy()) _br52LightingReadback.value = br52LightReadback.accept(parsed)
        val current = _deviceState.value
        val pending = br52PendingMode
        // A confirmed pending mode is acknowledged once the device reports it; manual mode must match the gear too.
        val pendingAcknowledged = pending != null &&
            br52ModeWriteConfirmed &&
            parsed.modeWire == pending.first &&
            (pending.first != 4 || parsed.gearWire == pending.second)
        if (pendingAcknowledged) {
            br52PendingMode = null
            br52ModeGeneration += 1L
        }
        val mode = when (merged.modeWire) {
            1 -> B9xRunMode.OVERCLOCK
            2, 3 -> B9xRunMode.SMART
            4 -> B9xRunMode.MANUAL
            0 -> B9xRunMode.UNKNOWN
            else -> current.runMode
        }
        // Ready means a run mode of 1 to 4 was reported, or firmware, cold temperature and rpm are
        // all known; mode 0 alone never counts.
        val connected = (merged.modeWire in 1..4) || (merged.firmware != null && merged.coldC != null && merged.rpm != null)
        // Read after any acknowledgement above, so the packet that acknowledges a mode also
        // releases the pending run mode, desired mode and freeze request.
        val pendingVisible = br52PendingMode != null
        val updatedState = current.copy(
            connected = true,
            ready = connected,
            firmwareVersion = merged.firmware ?: current.firmwareVersion,
            tableEnabled = merged.tableEnabled,
            br52TableRequested = if (parsed.tableEnabled != null && br52TableWriteConfirmed && parsed.tableEnabled == current.br52TableRequested) null else current.br52TableRequested,
            runMode = mode,
            pendingRunMode = if (pendingVisible) current.pendingRunMode else null,
            desiredRunMode = if (pendingVisible) current.desiredRunMode else null,
            smartPresetRequested = if (!pendingVisible) {
                when (merged.modeWire) {
                    2 -> 0
                    3 -> 1
                    else -> current.smartPresetRequested
                }
            } else {
                current.smartPresetRequested
            },
            manualPresetRequested = if (!pendingVisible && merged.modeWire == 4) merged.gearWire?.minus(1) else current.manualPresetRequested,
            coldLevel = if (merged.modeWire == 4 && merged.gearWire != null) merged.gearWire!! else current.coldLevel,
            rpm = merged.rpm ?: current.rpm,
            coldTemperature = merged.coldC?.toFloat() ?: current.coldTemperature,
            hotTemperature = merged.temperatureOtherC ?: current.hotTemperature,
            ledEnabled = merged.lightMode?.let { it != 3 } ?: current.ledEnabled,
            ledRequested = if (parsed.lightMode != null) null else current.ledRequested,
            ledMode = when (merged.lightMode) {
                1 -> 520
                2 -> 521
                else -> merged.standardEffect?.plus(500) ?: current.ledMode
            },
            timedShutdownRunning = merged.timerMinutes?.let { it > 0 } ?: current.timedShutdownRunning,
            coldProtectionEnabled = merged.protectionEnabled ?: current.coldProtectionEnabled,
            coldProtectionRequested = if (parsed.protectionEnabled != null) null else current.coldProtectionRequested,
            freezeEnabled = merged.modeWire == 1,
            freezeRequested = if (pendingVisible) current.freezeRequested else null,
            timerRemaining = merged.timerMinutes?.times(60) ?: current.timerRemaining,
            timedShutdownTime = merged.timerMinutes ?: current.timedShutdownTime,
            rawState = frame.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) },
            stateRevision = System.currentTimeMillis(),
            diagnosticNotice = null,
            smartPreset = when (merged.modeWire) { 2 -> 0; 3 -> 1; else -> null },
            manualPreset = if (merged.modeWire == 4) merged.gearWire?.minus(1) else null,
        )
        _deviceState.value = updatedState
        // Runs once per move to READY: resets the reconnect count, cancels any scheduled reconnect
        // and stores the binding using the address from before this update.
        if (connected && _connectionState.value != BleConnectionState.READY) {
            _connectionState.value = BleConnectionState.READY
            reconnectAttempt = 0
            cancelReconnect()
            current.address?.let { address ->
                rememberActiveDeviceBinding(address, current.deviceName)
            }
        }
        if (connected && !readyPopupPresentedForSession) presentConnectionReadyPopup()
        // The mode light is reapplied only when no mode change is waiting.
        if (connected && br52PendingMode == null) applyIndependentModeLight(activeLogicalLightModeId(), 80L)
        B9xConnectionService.requestInProcessRefresh(false, pendingAcknowledged)
    }

    private fun requestBr52Mode(wire: Int, gear: Int = 0): Boolean {
        if (!isBr52Device() || _connectionState.value != BleConnectionState.READY) return false
        // Outside demo mode, mode changes are refused while a lighting transfer is in progress.
        if (!settings.value.demoModeEnabled && legacy52Client.isLightingTransferBusy()) {
            _deviceState.value = _deviceState.value.copy(diagnosticNotice = "\u706f\u6548\u6b63\u5728\u4f20\u8f93\uff0c\u8bf7\u7a0d\u540e\u5207\u6362\u6a21\u5f0f")
            return false
        }
        val frame = Br52Protocol.setWorkMode(wire, gear)
        val desired = when (wire) { 1 -> B9xRunMode.OVERCLOCK; 2, 3 -> B9xRunMode.SMART; else -> B9xRunMode.MANUAL }
        // Demo mode applies the frame locally and skips the pending-mode bookkeeping.
        if (settings.value.demoModeEnabled) return applyBr52DemoFrame(frame).also { if (it) applyIndependentModeLight(activeLogicalLightModeId(), 80L) }
        val current = _deviceState.value
        br52ModeGeneration += 1L
        val generation = br52ModeGeneration
        val targetAddress = current.address
        br52PendingMode = wire to gear
        br52ModeWriteConfirmed = false
        _deviceState.value = current.copy(
            pendingRunMode = desired,
            desiredRunMode = desired,
            smartPresetRequested = when (wire) { 2 -> 0; 3 -> 1; else -> null },
            manualPresetRequested = if (wire == 4) gear - 1 else null,
            freezeRequested = wire == 1,
            diagnosticNotice = null,
        )
        // The mode write is followed by a mode query so the device reports the result; on failure
        // the state returns to the pre-request snapshot, dropping the pending fields.
        if (!legacy52Client.replaceModeBatch(listOf(frame, Br52Protocol.queryMode()))) {
            br52PendingMode = null
            _deviceState.value = current.copy(diagnosticNotice = "5 Pro \u6a21\u5f0f\u672a\u8fdb\u5165\u53d1\u9001\u961f\u5217\uff0c\u8bf7\u91cd\u8bd5")
            return false
        }
        // Retries at 600 ms and 1500 ms and a fallback at 4000 ms, all on the main looper and all
        // tied to this generation and address.
        listOf(600L, 1500L).forEach { delay ->
            handler.postDelayed({ requestBr52ModeRetry(generation, targetAddress) }, delay)
        }
        handler.postDelayed({ requestBr52ModeFallback(generation, targetAddress) }, 4000L)
        B9xConnectionService.requestInProcessRefresh(true, true)
        return true
    }

}
