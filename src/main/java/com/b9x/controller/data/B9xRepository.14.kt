package com.b9x.controller.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xLedMode
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.ble.ConnectionPopupSession
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicBleManager
import com.b9x.controller.redmagic.RedMagicControlStore
import com.b9x.controller.redmagic.RedMagicDesktopMode
import com.b9x.controller.redmagic.RedMagicFreezeExitPolicy
import com.b9x.controller.redmagic.RedMagicLegacyLight
import com.b9x.controller.redmagic.RedMagicLightingStore
import com.b9x.controller.redmagic.RedMagicPostFlashReconnect
import com.b9x.controller.redmagic.RedMagicPostFlashVerification
import com.b9x.controller.redmagic.RedMagicPowerPolicy
import com.b9x.controller.redmagic.RedMagicProtocol
import com.b9x.controller.redmagic.RedMagicState
import com.b9x.controller.redmagic.RedMagicStateParser
import com.b9x.controller.redmagic.RedMagicSupplyLimit
import com.b9x.controller.service.B9xConnectionService
import com.b9x.controller.ui.B9xConnectionPopupPhase
import com.b9x.controller.ui.B9xConnectionPopupUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the Red Magic power, mode, light and telemetry state that handleRedMagicCharacteristic
 * folds each readback into. Its fields hold no lock and are also touched by callbacks posted to
 * the main-looper handler.
 */
class B9xRepository(
    private val appContext: Context,
    private val settingsStore: B9xSettingsStore,
    private val redMagicClient: RedMagicBleManager,
) {
    private var reconnectAttempt = 0
    private var lastRedMagicAppliedLightConfig: RedMagicLightingStore.Config? = null
    private var redMagicSwitchKey: Pair<Int, Int>? = null
    private var redMagicExtendedPresentationMode: Int? = null
    private var redMagicObservedSmart: Boolean? = null
    private var redMagicObservedBoost: Boolean? = null
    private var redMagicObservedManual: Int? = null
    private var redMagicTemp1014C: Float? = null
    private var redMagicTemp1014AtMs = 0L
    private var redMagicTemp1015RawC: Float? = null
    private var redMagicTemp1015AtMs = 0L
    private var redMagicDesktopObservedLightMode: Int? = null
    private var redMagicDesktopFirmwareRevision: String? = null
    private var redMagicExplicitPowerOffUntilMs = 0L
    private var redMagicSupplyLimit: Int? = null
    private var redMagicState = RedMagicState()
    private var redMagicModeTransitionUntilMs = 0L
    private var redMagicPendingOnRearm = false
    private var redMagicSoftwareOnRearmUntilMs = 0L
    private var redMagicPhysicalPowerProbeGeneration = 0L
    private var redMagicPowerProbeUntilMs = 0L
    private var redMagicAuthoritativeOffLatched = false
    private var redMagicPendingOffRearm = false
    private var redMagicPowerCommandGeneration = 0L
    private var redMagicSoftwareOffRetryGeneration = 0L
    private var readyPopupPresentedForSession = false
    private var redMagicPowerRestoreGeneration = 0L
    private var redMagicModeRestoreTarget: B9xRunMode? = null
    private val handler = Handler(Looper.getMainLooper())
    private val settings: StateFlow<B9xUserSettings> = settingsStore.settings
    private val connectionPopupSession = ConnectionPopupSession()
    private val _connectionState = MutableStateFlow(BleConnectionState.DISCONNECTED)
    private val _connectionPopupState = MutableStateFlow(B9xConnectionPopupUiState())
    private val _deviceState = MutableStateFlow(B9xDeviceState())
    private val _freezeDesired = MutableStateFlow(false)
    private val redMagicPostFlash = RedMagicPostFlashReconnect()
    private val redMagicFlashVerification = RedMagicPostFlashVerification()
    private val redMagicPowerPolicy = RedMagicPowerPolicy()
    private val redMagicDesktopSync = RedMagicDesktopMode.Sync()
    private val redMagicControls = RedMagicControlStore(appContext)

    /**
     * Runs once per characteristic value, read or notified. The order matters: the power edges are
     * computed from redMagicState before it is replaced, and the UI state is published last.
     */
    private fun handleRedMagicCharacteristic(shortUuid: String, value: ByteArray, fromNotification: Boolean) {
        // Desktop-mode command echoes on UUID1013 are dropped before anything else, so they never
        // change light or power state.
        if (shortUuid.equals("1013", ignoreCase = true) && RedMagicDesktopMode.isCommand(value)) return
        // The mask binds before the range check, so this matches a 4-byte frame whose first byte
        // is 0 to 6 unsigned.
        if (shortUuid.equals("1013", ignoreCase = true) && value.size == 4 && value[0].toInt() and 0xFF in 0..6) {
            // A plain light readback does not replace an observed desktop effect mode.
            when (redMagicDesktopObservedLightMode) {
                in 301..308, 400 -> Unit
                else -> redMagicDesktopObservedLightMode = value[0].toInt() and 0xFF
            }
        }
        if (shortUuid.equals("2A28", ignoreCase = true)) redMagicDesktopFirmwareRevision = RedMagicStateParser.apply("2A28", value).firmware
        // Stopped lighting counts as possible on an 8 Pro while the firmware revision is still
        // unknown, or once it is known to support desktop mode.
        redMagicPowerPolicy.setStoppedLightingPossible(
            isRedMagic8ProDevice() && (redMagicDesktopFirmwareRevision == null || redMagicDesktopSupported()),
        )
        // The post-flash firmware check runs only for the device the post-flash session was
        // started for.
        if (shortUuid.equals("2A28", ignoreCase = true) &&
            redMagicPostFlash.active &&
            redMagicPostFlash.matches(
                address = settings.value.lastDeviceAddress,
                productId = settings.value.activeDeviceId,
                channel = settings.value.deviceChannel,
            )
        ) {
            val firmware = RedMagicStateParser.apply("2A28", value).firmware
            redMagicFlashVerification.accept(
                address = _deviceState.value.address,
                firmware = firmware,
                fromNotify = fromNotification,
            )?.let { publishRedMagicFlashNotice(it) }
        }
        val channel = selectedRedMagicChannel()
        val now = System.currentTimeMillis()
        val powerByte1011 = if (shortUuid.equals("1011", ignoreCase = true)) {
            value.firstOrNull()?.toInt()?.and(0xFF)
        } else {
            null
        }
        // UUID1015 frames tagged 0x05 carry the power/run status in their second byte.
        val powerStatus1015 = if (
            shortUuid.equals("1015", ignoreCase = true) &&
            value.size >= 2 &&
            (value[0].toInt() and 0xFF) == 0x05
        ) {
            value[1].toInt() and 0xFF
        } else {
            null
        }
        val supportsNewTelemetryChannel = RedMagicProtocol.supportsNewTelemetryChannel(channel)
        // This applies only to notifications; a polled 5/127 does not cancel the pending off
        // retry.
        if (supportsNewTelemetryChannel &&
            redMagicPendingOffRearm &&
            fromNotification &&
            powerStatus1015 == 127
        ) {
            // The accessory reported 5/127 (off): supersede the pending retry
            // and drop the remaining writes.
            redMagicPowerCommandGeneration += 1
            redMagicSoftwareOffRetryGeneration += 1
            redMagicPendingOffRearm = false
            redMagicClient.cancelWritesAfterPhysicalOff()
            redMagicPowerPolicy.finishSoftwareOff(now)
            B9xRuntimeLog.append("红魔关机重整期间实机已关闭：取消剩余重整写入")
        }
        // These are captured before the power policy observes this frame, so a change made by
        // observe can be detected below.
        val previousAuthoritativeOff = redMagicAuthoritativeOffLatched
        val previousExternalOffGeneration = redMagicPowerPolicy.externalOffGeneration
        // Either UUID1011 byte 3 or UUID1015 status 127 counts as an authoritative off.
        val authoritativeOff = powerByte1011 == 3 || powerStatus1015 == 127
        val starting = supportsNewTelemetryChannel && redMagicPowerPolicy.isStarting(now)
        val modeTransitioning = supportsNewTelemetryChannel && now <= redMagicModeTransitionUntilMs
        val parsed = RedMagicStateParser.apply(
            uuid = shortUuid,
            value = value,
            previous = redMagicState,
        )
        val legacySetModeManualIndex = if (
            shortUuid.equals("1012", ignoreCase = true) &&
            value.size == 1
        ) {
            val raw = value[0].toInt() and 0xFF
            if (
                RedMagicProtocol.is5ProChannel(channel) &&
                raw in 40..80
            ) {
                // On 5 Pro channels a raw value from 40 to 80 is not looked up in MANUAL_FAN_RAW.
                // The parser's index is used, or 0 if it has none.
                parsed.manualIndex ?: 0
            } else {
                // A raw value missing from MANUAL_FAN_RAW gives null, not -1.
                RedMagicProtocol.MANUAL_FAN_RAW.indexOf(raw).takeIf { index -> index >= 0 }
            }
        } else {
            null
        }
        // On the new telemetry channel UUID1012 keeps the previous manual index.
        var observed = if (supportsNewTelemetryChannel && shortUuid.equals("1012", ignoreCase = true)) {
            parsed.copy(manualIndex = redMagicState.manualIndex)
        } else parsed
        // Skipped while a mode switch is pending (redMagicSwitchKey set), so a status notification
        // cannot overwrite a switch in flight.
        if (supportsNewTelemetryChannel &&
            fromNotification &&
            powerStatus1015 in setOf(0, 1, 128, 129) &&
            redMagicSwitchKey == null
        ) {
            // Status 128/129 reports smart mode, which excludes overclock.
            val smartNotification = powerStatus1015 == 128 || powerStatus1015 == 129
            observed = observed.copy(
                smart = smartNotification,
                overclock = if (smartNotification) false else observed.overclock,
            )
        }
        if (fromNotification &&
            powerByte1011 == 2 &&
            (redMagicState.powered == false || _deviceState.value.redMagicPowered == false)
        ) {
            beginRedMagicPhysicalOnProbe("UUID1011=02")
        }
        val supplyLimit = if (supportsNewTelemetryChannel) RedMagicSupplyLimit.parse(shortUuid, value) else null
        // Warns only when the limit changes to a value below 8. The first reading below 8 also
        // warns, because the stored limit starts as null.
        val supplyWarning = supplyLimit != null && supplyLimit != redMagicSupplyLimit && supplyLimit < 8
        if (supplyLimit != null) redMagicSupplyLimit = supplyLimit
        if (supportsNewTelemetryChannel) {
            observed = observed.copy(
                powered = redMagicPowerPolicy.observe(
                    uuid = shortUuid,
                    value = value,
                    previous = observed,
                    now = now,
                    modeTransitionFloor = redMagicModeTransitionUntilMs,
                    fromNotify = fromNotification,
                ),
            )
        }
        // True only if observe moved externalOffGeneration during this call.
        val externalPowerTransition =
            supportsNewTelemetryChannel &&
                redMagicPowerPolicy.externalOffGeneration != previousExternalOffGeneration
        // An external off invalidates every pending power, mode, restore, probe and light action.
        // Bumping the generations makes already-posted callbacks stale.
        if (externalPowerTransition) {
            cancelRedMagicShadowSync()
            invalidateRedMagicOwnedLight()
            redMagicPowerCommandGeneration += 1
            redMagicSoftwareOffRetryGeneration += 1
            redMagicSoftwareOnRearmUntilMs = 0L
            redMagicPendingOnRearm = false
            redMagicPendingOffRearm = false
            redMagicPowerRestoreGeneration += 1
            redMagicModeRestoreTarget = null
            redMagicPhysicalPowerProbeGeneration += 1
            redMagicPowerProbeUntilMs = 0L
            clearRedMagicTransitionGuards()
            redMagicClient.cancelWritesAfterPhysicalOff()
            _freezeDesired.value = false
            observed = observed.copy(
                smart = false,
                overclock = false,
            )
            B9xRuntimeLog.append("红魔外部关机：取消待发开机/模式/灯光，offGeneration=${redMagicPowerPolicy.externalOffGeneration}")
        }
        // An explicit 03/127 OFF is latched unless a start or mode transition
        // is in progress; the next power-on edge clears it.
        if (supportsNewTelemetryChannel &&
            authoritativeOff &&
            observed.powered == false &&
            (externalPowerTransition || (!starting && !modeTransitioning))
        ) {
            redMagicAuthoritativeOffLatched = true
        }
        if (
            supportsNewTelemetryChannel &&
            observed.powered == true &&
            redMagicPowerPolicy.controlRunning(now)
        ) {
            // A powered readback while control is running ends the explicit power-off window.
            redMagicExplicitPowerOffUntilMs = 0L
        }
        if (shortUuid.equals("1014", ignoreCase = true)) {
            // Readings outside -40..80 °C are discarded, and the previous value and timestamp are
            // kept.
            RedMagicStateParser.parseTemperature(value)
                ?.takeIf { it in -40.0f..80.0f }
                ?.let {
                    redMagicTemp1014C = it
                    redMagicTemp1014AtMs = now
                }
        } else if (
            shortUuid.equals("1015", ignoreCase = true) &&
            value.size >= 2 &&
            (value[0].toInt() and 0xFF) == 0x04
        ) {
            RedMagicStateParser.parseTemperature(value)
                ?.takeIf { it in -40.0f..80.0f }
                ?.let {
                    redMagicTemp1015RawC = it
                    redMagicTemp1015AtMs = now
                }
        }
        val effective = if (supportsNewTelemetryChannel && observed.powered == false) {
            observed.copy(
                rpm = 0,
                // Desktop-capable units keep their reported power draw while off.
                powerW = if (redMagicDesktopSupported()) observed.powerW else 0,
                smart = false,
                overclock = false,
            )
        } else observed
        // A canonical cold temperature wins. Otherwise the new telemetry channel keeps the
        // previous state's value rather than this frame's parse.
        val coldTemperature = redMagicCanonicalColdTemperature(channel, now)
            ?: if (RedMagicProtocol.supportsNewTelemetryChannel(channel)) redMagicState.coldC else effective.coldC
        val updated = effective.copy(coldC = coldTemperature)
        // Bytes are signed, so this accepts only a single byte of 0 or 1.
        if (shortUuid.equals("1017", true) && value.size == 1 && value[0] >= 0 && value[0] < 2) {
            redMagicObservedBoost = updated.overclock
        }
        if (shortUuid.equals("1018", true) && value.size == 1 && value[0] >= 0 && value[0] < 2) {
            redMagicObservedSmart = updated.smart
        }
        if (shortUuid.equals("1012", true) && value.size == 1) {
            redMagicObservedManual = if (supportsNewTelemetryChannel) {
                null
            } else {
                legacySetModeManualIndex
            }
        }
        // Off edge: fires when the previous state was on or unknown (null), not when it was
        // already off.
        if (updated.powered == false && redMagicState.powered != false) {
            cancelRedMagicShadowSync()
            invalidateRedMagicOwnedLight()
            rememberRedMagicHardwareState("检测到设备关机")
            redMagicPowerRestoreGeneration += 1
            redMagicModeRestoreTarget = null
            redMagicPhysicalPowerProbeGeneration += 1
            if (!redMagicDesktopSupported() || !redMagicDesktopSync.applied) {
                redMagicExtendedPresentationMode = null
                lastRedMagicAppliedLightConfig = lastRedMagicAppliedLightConfig?.copy(on = false)
            }
            if (redMagicControls.pauseTelemetryWhenOff()) {
                resetRedMagicTemperatureSources()
            }
            // The explicit power-off window is saved and restored around
            // clearRedMagicTransitionGuards, so the guard reset does not end it.
            val preservedOverride = redMagicExplicitPowerOffUntilMs
            clearRedMagicTransitionGuards()
            redMagicExplicitPowerOffUntilMs = preservedOverride
            redMagicClient.clearModeWrites()
            _freezeDesired.value = false
        }
        // Must be computed before redMagicState is replaced below. After that, previous and
        // current would be equal.
        val powerEdgeOn = redMagicState.powered == false && updated.powered == true
        redMagicState = updated
        if (supportsNewTelemetryChannel) syncRedMagicRunningShadow()
        if (powerEdgeOn) {
            redMagicAuthoritativeOffLatched = false
            // Re-read the mode state a few times shortly after a real power-on edge.
            redMagicPhysicalPowerProbeGeneration += 1
            // Probe window of 2200 ms after the on edge, with mode re-reads at 70, 180 and 420 ms.
            redMagicPowerProbeUntilMs = now + 2_200L
            listOf(70L, 180L, 420L).forEach { delayMs ->
                handler.postDelayed({
                    // Readiness is checked when each callback runs, because the link or backend
                    // may have changed since it was posted.
                    if (redMagicClient.isReady && activeBackendIsRedMagic()) {
                        redMagicClient.requestModeState()
                    }
                }, delayMs)
            }
            // The remembered mode is rewritten only if an authoritative off was latched by an
            // earlier frame. An on edge cannot latch in this same call, since latching needs
            // powered == false.
            if (previousAuthoritativeOff) {
                restoreRememberedRedMagicModeAfterPowerOn("物理/软件开机确认")
                B9xRuntimeLog.append("红魔真实开机运行边沿：状态已快速同步并恢复设备独立档位")
            } else {
                B9xRuntimeLog.append("红魔运行证据恢复：无权威OFF边沿，仅刷新状态，不重写档位")
            }
        }
        val ui = _deviceState.value.copy(channel = channel)
        val desiredRunMode = ui.desiredRunMode
        // The policy's starting and stopping windows override the readback, so the UI does not
        // flicker during a commanded power change.
        val powered = when {
            supportsNewTelemetryChannel && redMagicPowerPolicy.isStarting(now) -> true
            supportsNewTelemetryChannel && redMagicPowerPolicy.isStopping(now) -> false
            else -> updated.powered ?: ui.redMagicPowered
        }
        // The first matching branch wins, so the order below is the priority order.
        val runMode = when {
            powered == false -> B9xRunMode.NONE
            supportsNewTelemetryChannel &&
                fromNotification &&
                redMagicSwitchKey == null &&
                powerStatus1015 in setOf(0, 1, 128, 129) -> when {
                updated.smart == true -> B9xRunMode.SMART
                updated.overclock == true -> B9xRunMode.OVERCLOCK
                else -> B9xRunMode.MANUAL
            }
            shortUuid.equals("1017", true) &&
                updated.overclock == true &&
                RedMagicProtocol.supportsOverclockChannel(channel) -> B9xRunMode.OVERCLOCK
            shortUuid.equals("1018", true) && updated.smart == true -> B9xRunMode.SMART
            RedMagicProtocol.is5ProChannel(channel) && desiredRunMode == B9xRunMode.SMART -> B9xRunMode.SMART
            RedMagicProtocol.is5ProChannel(channel) &&
                ui.runMode == B9xRunMode.SMART &&
                desiredRunMode != B9xRunMode.MANUAL -> B9xRunMode.SMART
            shortUuid.equals("1012", true) &&
                redMagicObservedManual != null &&
                updated.overclock != true &&
                updated.smart != true -> B9xRunMode.MANUAL
            desiredRunMode == B9xRunMode.MANUAL &&
                shortUuid.equals("1012", true) &&
                updated.overclock != true &&
                updated.smart != true -> B9xRunMode.MANUAL
            // A remembered overclock falls back to MANUAL on a channel without overclock, and so
            // does any value other than SMART, MANUAL or OVERCLOCK.
            powerEdgeOn && ui.runMode in setOf(B9xRunMode.UNKNOWN, B9xRunMode.NONE) -> {
                // Fresh power-on: fall back to the mode remembered for this device.
                val address = ui.address ?: settings.value.lastDeviceAddress
                val remembered = B9xRunMode.fromRaw(redMagicControls.rememberedHardwareMode(address))
                if (remembered == B9xRunMode.OVERCLOCK && !RedMagicProtocol.supportsOverclockChannel(channel)) {
                    B9xRunMode.MANUAL
                } else if (remembered !in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.OVERCLOCK)) {
                    B9xRunMode.MANUAL
                } else {
                    remembered
                }
            }
            updated.powered == true && ui.runMode in setOf(B9xRunMode.UNKNOWN, B9xRunMode.NONE) ->
                ui.desiredRunMode
                    ?.takeIf { it in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.OVERCLOCK) }
                    ?: B9xRunMode.MANUAL
            else -> ui.runMode
        }
        // The desired mode is settled once the observed mode matches it and no switch is pending.
        val modelTargetSettled = redMagicSwitchKey == null && when (desiredRunMode) {
            B9xRunMode.SMART -> runMode == B9xRunMode.SMART
            B9xRunMode.OVERCLOCK -> runMode == B9xRunMode.OVERCLOCK
            B9xRunMode.MANUAL -> runMode == B9xRunMode.MANUAL
            else -> desiredRunMode == null
        }
        // Only wire modes 1 to 4 map to a UI mode; other values keep the current UI mode.
        val mappedLightMode = when (updated.ledMode) {
            1 -> B9xLedMode.FLOW.raw
            2 -> B9xLedMode.GRADIENT.raw
            3 -> B9xLedMode.BREATH.raw
            4 -> B9xLedMode.ALWAYS_ON.raw
            else -> ui.ledMode
        }
        // An extended presentation mode, when set, takes precedence over the mapped wire mode.
        val presentedLightMode = redMagicExtendedPresentationMode ?: mappedLightMode
        // When power is unknown (null), the current connected flag is used.
        val runtimeConnected = powered ?: ui.connected
        if (powered == false) {
            stopRedMagic5ProSmartLoop()
        }
        val rpm = if (runtimeConnected) updated.rpm ?: ui.rpm else 0
        // Power draw is zeroed while not running, except on desktop-capable units.
        val hardwarePower = if (!runtimeConnected && !redMagicDesktopSupported()) 0 else updated.powerW ?: ui.coldRunLevel
        val reportedFreezeEvidence = RedMagicFreezeExitPolicy.confirmed(ui.freezeRequested, shortUuid, value)
        listOf(
            ui.runMode.raw,
            ui.smartPresetDisplayed,
            ui.manualPresetDisplayed,
            if (ui.freezeSwitchChecked) 1 else 0,
        )
        val clientReady = redMagicClient.isReady
        val reportedManualPreset = if (powered == false) {
            null
        } else if (supportsNewTelemetryChannel) {
            ui.reportedManualPreset
        } else {
            updated.manualIndex
        }
        // The desired mode is kept as pending only while the device is not off and the target has
        // not settled.
        val pendingDesiredRunMode = if (powered != false && !modelTargetSettled) ui.desiredRunMode else null
        // The smart preset request is cleared as soon as SMART is observed.
        val smartPresetRequested = if (runMode == B9xRunMode.SMART) 0 else ui.smartPresetRequested
        val manualPresetRequested = if (supportsNewTelemetryChannel) {
            activeRedMagicManualIntent(now)
                ?: ui.manualPresetRequested
                ?: settings.value.rememberedManualPreset.coerceIn(0, 9)
        } else {
            updated.manualIndex ?: ui.manualPresetRequested
        }
        val overclockActive = updated.overclock == true
        // The freeze request is cleared once the device is off, the target has settled, or a
        // freeze exit is confirmed.
        val freezeRequested = if (powered != false && !modelTargetSettled && !reportedFreezeEvidence) {
            ui.freezeRequested
        } else {
            null
        }
        val overclockAvailable = RedMagicProtocol.supportsOverclockChannel(channel) && redMagicClient.has("1017")
        val shownColdTemperature = if (updated.powered == false && redMagicControls.pauseTelemetryWhenOff()) {
            null
        } else {
            updated.coldC ?: ui.coldTemperature
        }
        // With desktop sync applied, a stored light configuration that is off keeps the LED shown as off.
        val ledEnabled = if (
            redMagicDesktopSupported() &&
            redMagicDesktopSync.applied &&
            redMagicLightingStore().hasConfig() &&
            !redMagicLightingStore().config().on
        ) {
            false
        } else {
            updated.ledEnabled ?: ui.ledEnabled
        }
        // A UUID1013 readback acknowledges any pending LED request. UUID101F does the same for
        // cold protection below.
        val ledRequested = if (shortUuid.equals("1013", true)) null else ui.ledRequested
        val lightWireMode = if (
            RedMagicLegacyLight.isLegacy(selectedRedMagicChannel()) &&
            shortUuid.equals("1013", true)
        ) {
            // Wire mode 6 keeps the previous wire mode instead of replacing it.
            if (updated.ledMode == 6) {
                ui.redMagicLightWireMode
            } else {
                updated.ledMode
            }
        } else {
            ui.redMagicLightWireMode
        }
        val legacyRgb = updated.ledRgb
        val ledColors = if (
            RedMagicLegacyLight.isLegacy(selectedRedMagicChannel()) &&
            shortUuid.equals("1013", true) &&
            updated.ledMode in setOf(0x03, 0x04) &&
            legacyRgb != null
        ) {
            listOf(legacyRgb)
        } else {
            ui.ledColors
        }
        val coldProtectionEnabled = updated.lowTempProtection ?: ui.coldProtectionEnabled
        val coldProtectionRequested = if (shortUuid.equals("101F", true)) null else ui.coldProtectionRequested
        val firmwareVersion = updated.firmware ?: ui.firmwareVersion
        val bluetoothModuleVersion = updated.bluetoothModule ?: ui.bluetoothModuleVersion
        _deviceState.value = ui.copy(
            ready = true,
            authenticated = clientReady,
            firmwareVersion = firmwareVersion,
            bluetoothModuleVersion = bluetoothModuleVersion,
            redMagicPowered = powered,
            runMode = runMode,
            statusMode = null,
            desiredRunMode = pendingDesiredRunMode,
            smartPresetRequested = smartPresetRequested,
            manualPresetRequested = manualPresetRequested,
            overclock = overclockAvailable,
            statusPowerW = hardwarePower,
            coldRunLevel = hardwarePower,
            rpm = rpm,
            statusRpm = rpm,
            displayRpm = rpm,
            coldTemperature = shownColdTemperature,
            redMagicBoost = null,
            ledEnabled = ledEnabled,
            ledRequested = ledRequested,
            ledMode = presentedLightMode,
            redMagicLightWireMode = lightWireMode,
            ledColors = ledColors,
            coldProtectionEnabled = coldProtectionEnabled,
            coldProtectionRequested = coldProtectionRequested,
            overclockEnabled = overclockActive,
            freezeRequested = freezeRequested,
            rawHex = RedMagicBleManager.hex(value),
            pollSlot = shortUuid.toIntOrNull(16),
            updatedAt = System.currentTimeMillis(),
            firstSectionSmartRaw = null,
            reportedManualPreset = reportedManualPreset,
        )
        if (supplyWarning) {
            showRedMagicSupplyWarning()
        }
        // The freeze-exit policy confirmed the freeze switch is off.
        if (reportedFreezeEvidence) {
            finishAfterFreezeOff(confirmed = true, source = "RedMagic UUID1017=00 authoritative readback")
        }
        // The first readback after the client becomes ready promotes the connection to READY and
        // resets the reconnect counter.
        if (redMagicClient.isReady && _connectionState.value != BleConnectionState.READY) {
            _connectionState.value = BleConnectionState.READY
            reconnectAttempt = 0
            cancelReconnect()
        }
        if (
            connectionPopupSession.needsSuccess(
                connected = redMagicClient.isReady,
                presentedForSession = readyPopupPresentedForSession,
                popupCurrentlyConnecting = _connectionPopupState.value.phase == B9xConnectionPopupPhase.CONNECTING,
            )
        ) {
            presentConnectionReadyPopup()
        }
        synchronizeRedMagicDesktopMode()
        B9xConnectionService.requestInProcessRefresh(false)
    }
}
