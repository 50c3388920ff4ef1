package com.b9x.controller.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.b9x.protocol.B9xPacketParser
import com.b9x.controller.b9x.protocol.B9xProtocol
import com.b9x.controller.ble.B9xFirmwareRevisionParser
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.data.preferences.B9xUserSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Repository for one device's connection and state. Mode, freeze, protection and fast-tier writes
 * each stay pending until a later 0x13 read-back matches them. Retries and follow-ups run as
 * Runnables on the main-looper handler.
 */
class B9xRepository private constructor(context: Context) {
    private val appContext = context.applicationContext
    private val preferencesStore = B9xPreferences(context)
    private val handler = Handler(Looper.getMainLooper())
    private val protocolCalibrationPrefs: SharedPreferences =
        appContext.getSharedPreferences(PROTOCOL_CALIBRATION_PREFS, Context.MODE_PRIVATE)
    private val settings: StateFlow<B9xUserSettings> = preferencesStore.settings
    private val _connectionState = MutableStateFlow(BleConnectionState.DISCONNECTED)
    private val _deviceState = MutableStateFlow(B9xDeviceState())

    private var pendingFastModeUpdate: FastModeUpdate? = null
    private var fastModeVerifyRunnable: Runnable? = null
    private var freezeRetry = 0
    private var freezeVerifyRunnable: Runnable? = null
    private var freezeWriteAckAtElapsedMs = 0L
    private var freezeWriteAckTarget: Boolean? = null
    private var initialSyncGeneration = 0L
    private var modeRetry = 0
    private var modeTransitionSentAtElapsedMs = 0L
    private var modeVerifyRunnable: Runnable? = null
    private var modeWriteAckAtElapsedMs = 0L
    private var modeWriteAckIntentGeneration = 0L
    private var modeWriteAckTarget: B9xRunMode? = null
    private var protectionModeSafetyOwned = false
    private var protectionRetry = 0
    private var protectionTransactionGeneration = 0L
    private var protectionVerifyRunnable: Runnable? = null
    private var protectionWriteAckAtElapsedMs = 0L
    private var protectionWriteAckTarget: Boolean? = null
    private var protectionWriteAckTransactionGeneration = 0L
    private var queuedModeAction: (() -> Unit)? = null
    private var reconnectAttempt = 0
    private var sessionMetadataRequested = false
    private var userModeIntentGeneration = 0L

    /**
     * Order: seed firmware, calibrate polarity, parse, mask by profile capabilities, confirm
     * pending transactions, publish, then run side effects using the published state.
     */
    private fun handlePacket(packet: ByteArray) {
        val previous = _deviceState.value
        val profile = deviceProfile()
        // The firmware version is taken from the startup frame only for B9X and only while none is
        // known. It is seeded into the previous state so the parser sees it, and a known version
        // is never replaced this way.
        val officialFirmware = if (profile.model == FlydigiCoolerModel.B9X &&
            previous.firmwareVersion.isNullOrBlank()) {
            B9xFirmwareRevisionParser.parseOfficialFfe4Startup(packet)
        } else {
            null
        }
        val seededPrevious = if (officialFirmware != null) {
            previous.copy(firmwareVersion = officialFirmware)
                .also {
                    B9xRuntimeLog.append("B9X固件版本：官方FFE4启动帧=$officialFirmware")
                }
        } else {
            previous
        }
        // For any model but B6X, a realtime 0x13 frame of at least 18 bytes sets protection
        // polarity to active-high and marks it calibrated, both saved to prefs. This runs before
        // parsing so the parser reads the corrected polarity. Once the flags already match,
        // neither the prefs nor the state is written again.
        val calibratedPrevious = if (
            deviceProfile().model != FlydigiCoolerModel.B6X &&
            packet.size >= 18 &&
            (packet[0].toInt() and 0xFF) == 0x13 &&
            (seededPrevious.protectionBitsActiveLow || !seededPrevious.protectionPolarityCalibrated)
        ) {
            protocolCalibrationPrefs.edit()
                .putBoolean("protection_bits_active_low", false)
                .putBoolean("protection_polarity_calibrated", true)
                .apply()
            seededPrevious.copy(
                protectionBitsActiveLow = false,
                protectionPolarityCalibrated = true
            )
        } else {
            seededPrevious
        }
        val parsedState = if (profile.model == FlydigiCoolerModel.B6X &&
            packet.firstOrNull()?.toInt()?.and(0xFF) == 0x13
        ) {
            // The seed already marks the frame as 0x13 with its hex and time. So if
            // parseRealtimeB6 returns null, the packet still counts as realtime for confirmation
            // and for the ready flag.
            val realtimeSeed = calibratedPrevious.copy(
                lastPacketHex = B9xProtocol.toHex(packet),
                lastPacketType = 0x13,
                lastPacketAtMillis = System.currentTimeMillis(),
                transactionNotice = null
            )
            B9xPacketParser.parseRealtimeB6(
                packet = packet,
                previous = realtimeSeed
            ) ?: realtimeSeed
        } else {
            B9xPacketParser.parse(packet, calibratedPrevious)
        }
        // Capability masking runs after parsing, so features the profile lacks never reach the
        // published state, whatever the packet carried.
        val sanitizedState = if (profile.supportsFreeze) {
            parsedState
        } else {
            parsedState.copy(
                freezeMode = false,
                freezeReported = false,
                freezeRequested = null
            )
        }
        val hardwareSafeState = if (profile.supportsHardwareTimedShutdown) {
            sanitizedState
        } else {
            // 设备不支持硬件定时关机时，不让界面显示相关状态。
            sanitizedState.copy(
                protectionReported = false,
                coldProtectionEnabled = false,
                timedShutdownEnabled = false,
                timedShutdownMinutes = 0,
                timedShutdownRemainingMinutes = 0
            )
        }
        var state = if (profile.supportsCustomCurve) {
            hardwareSafeState
        } else {
            hardwareSafeState.copy(
                modeParameters = hardwareSafeState.modeParameters - B9xRunMode.CUSTOM.raw,
                customCurve = emptyList()
            )
        }
        var confirmedWriteGeneration = 0L
        var confirmedRunMode: B9xRunMode? = null
        var smartTierToComplete: Int? = null
        var manualTierToComplete: Int? = null
        var confirmedFreeze: Boolean? = null
        var confirmedProtection: Boolean? = null
        var confirmedFastModeLabel: String? = null
        // Every confirmation below compares the parsed state with the pending request in previous,
        // not in state. Only a realtime 0x13 frame can close a transaction.
        if (state.lastPacketType == 0x13) {
            val now = SystemClock.elapsedRealtime()
            val pendingModeForRealtime = previous.pendingRunMode
            // B8X需等本次意图的模式写入应答稳定后，才用0x13确认。
            val b8xCommandReadyForConfirmation = if (profile.model == FlydigiCoolerModel.B8X) {
                pendingModeForRealtime != null &&
                    modeWriteAckTarget == pendingModeForRealtime &&
                    modeWriteAckAtElapsedMs > 0L &&
                    modeWriteAckIntentGeneration == userModeIntentGeneration &&
                    now - modeWriteAckAtElapsedMs >= 40L
            } else {
                true
            }
            // Frames within 40 ms of the transition being sent are ignored for confirmation. With
            // no verify runnable armed, there is no transaction to close.
            if (
                pendingModeForRealtime != null &&
                modeVerifyRunnable != null &&
                modeTransitionSentAtElapsedMs > 0L &&
                now - modeTransitionSentAtElapsedMs >= 40L &&
                b8xCommandReadyForConfirmation
            ) {
                val smartConfirmed = previous.smartPresetRequested?.let { requested ->
                    smartPresetMatches(state, requested)
                } ?: true
                val manualConfirmed = previous.manualPresetRequested?.let { requested ->
                    manualPresetMatches(state, requested)
                } ?: true
                // B8X的0x13只确认主模式；未确认的副档稍后补发。
                val b8xRunModeConfirmed = profile.model == FlydigiCoolerModel.B8X &&
                    state.runMode == pendingModeForRealtime
                // Other models need the run mode and any requested smart/manual tier to match. B8X
                // needs only the run mode, and unmatched tiers are re-sent later.
                val modeConfirmed = state.runMode == pendingModeForRealtime &&
                    (b8xRunModeConfirmed || (smartConfirmed && manualConfirmed))
                if (modeConfirmed) {
                    modeVerifyRunnable?.let(handler::removeCallbacks)
                    modeVerifyRunnable = null
                    modeRetry = 0
                    modeTransitionSentAtElapsedMs = 0L
                    smartTierToComplete = if (b8xRunModeConfirmed) {
                        previous.smartPresetRequested?.takeIf { !smartConfirmed }
                    } else {
                        null
                    }
                    manualTierToComplete = if (b8xRunModeConfirmed) {
                        previous.manualPresetRequested?.takeIf { !manualConfirmed }
                    } else {
                        null
                    }
                    // An unconfirmed smart tier 2 on B8X is dropped from the pending request and
                    // reported through transactionNotice. It is still scheduled through
                    // smartTierToComplete.
                    val extremeUnconfirmed = b8xRunModeConfirmed &&
                        previous.smartPresetRequested == 2 &&
                        !smartConfirmed
                    state = state.copy(
                        pendingRunMode = null,
                        smartPresetRequested = if (
                            b8xRunModeConfirmed && !smartConfirmed && !extremeUnconfirmed
                        ) previous.smartPresetRequested else null,
                        manualPresetRequested = if (
                            b8xRunModeConfirmed && !manualConfirmed
                        ) previous.manualPresetRequested else null,
                        transactionNotice = if (extremeUnconfirmed) b8xExtremeUnconfirmedMessage(state) else null
                    )
                    // B8X ties the confirmation to the generation carried by the write ack. Other
                    // models use the current user intent generation.
                    confirmedWriteGeneration = if (profile.model == FlydigiCoolerModel.B8X) {
                        modeWriteAckIntentGeneration
                    } else {
                        userModeIntentGeneration
                    }
                    if (profile.model == FlydigiCoolerModel.B8X) {
                        clearModeWriteAck()
                    }
                    confirmedRunMode = pendingModeForRealtime
                }
            }
            // 写入应答之后仍需0x13读回一致才结束事务。
            val pendingFreezeForConfirmation = previous.freezeRequested
            // Freeze closes only when the ack target equals the request, the ack is at least 60 ms
            // old, and the read-back matches.
            val freezeWriteAcked = freezeWriteAckTarget == pendingFreezeForConfirmation &&
                freezeWriteAckAtElapsedMs > 0L
            if (
                pendingFreezeForConfirmation != null &&
                freezeVerifyRunnable != null &&
                freezeWriteAcked &&
                now - freezeWriteAckAtElapsedMs >= 60L &&
                state.freezeMode == pendingFreezeForConfirmation
            ) {
                freezeVerifyRunnable?.let(handler::removeCallbacks)
                freezeVerifyRunnable = null
                freezeRetry = 0
                clearFreezeWriteAck()
                state = state.copy(
                    freezeRequested = null,
                    transactionNotice = null
                )
                confirmedFreeze = pendingFreezeForConfirmation
            }
            val pendingProtectionForConfirmation = previous.coldProtectionRequested
            // Protection also requires the ack to belong to the current transaction generation. A
            // late ack from an earlier toggle cannot confirm a newer one.
            val protectionConfirmed = pendingProtectionForConfirmation != null &&
                protectionVerifyRunnable != null &&
                protectionWriteAckTarget == pendingProtectionForConfirmation &&
                protectionWriteAckAtElapsedMs > 0L &&
                protectionWriteAckTransactionGeneration == protectionTransactionGeneration &&
                now - protectionWriteAckAtElapsedMs >= 60L &&
                state.coldProtectionEnabled == pendingProtectionForConfirmation
            if (protectionConfirmed) {
                protectionVerifyRunnable?.let(handler::removeCallbacks)
                protectionVerifyRunnable = null
                protectionRetry = 0
                clearProtectionWriteAck()
                protectionModeSafetyOwned = false
                state = state.copy(
                    coldProtectionRequested = null,
                    transactionNotice = null
                )
                confirmedProtection = pendingProtectionForConfirmation
            }
            // A fast tier change waits 80 ms after sending before a matching frame can confirm it.
            pendingFastModeUpdate?.let { expected ->
                if (
                    expected.sentAtElapsedMs > 0L &&
                    now - expected.sentAtElapsedMs >= 80L &&
                    fastModeMatches(state, expected)
                ) {
                    fastModeVerifyRunnable?.let(handler::removeCallbacks)
                    fastModeVerifyRunnable = null
                    pendingFastModeUpdate = null
                    state = state.copy(
                        smartPresetRequested = null,
                        manualPresetRequested = null,
                        transactionNotice = null
                    )
                    confirmedFastModeLabel = expected.label
                }
            }
            previous.ledRequested?.let { requestedLed ->
                if (state.ledEnabled == requestedLed) {
                    state = state.copy(ledRequested = null)
                }
            }
        }

        // canSendCommands becomes true on any packet. Once any 0x13 has been seen, ready stays
        // true.
        _deviceState.value = state.copy(
            canSendCommands = true,
            ready = state.lastPacketType == 0x13 ||
                previous.ready
        )

        confirmedRunMode?.let { target ->
            B9xRuntimeLog.append("模式事务：0x13 实时确认 ${target.displayName}，立即释放安全门")
            clearDesiredRunModeIfCurrent(target, confirmedWriteGeneration)
            if (target in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.EXPERIMENTAL_SMART)) {
                applyIndependentModeLight(target.raw, 80L)
            }

            // 主模式确认后，在没有新的排队动作时补发尚未确认的副档。
            if (queuedModeAction == null) {
                smartTierToComplete?.let { tier ->
                    B9xRuntimeLog.append("B8X模式事务：主模式已确认，后台补齐Smart二级档#$tier")
                    val expectedMode = target
                    handler.postDelayed({
                        if (
                            confirmedWriteGeneration == userModeIntentGeneration &&
                            queuedModeAction == null &&
                            modeVerifyRunnable == null &&
                            _deviceState.value.runMode == expectedMode
                        ) {
                            // verifyB8xGlobalSlotRestore is off because the main mode was already
                            // confirmed.
                            setSmartPreset(tier, verifyB8xGlobalSlotRestore = false)
                        }
                    }, 45L)
                }
                manualTierToComplete?.let { tier ->
                    B9xRuntimeLog.append("B8X模式事务：主模式已确认，后台补齐Manual二级档#$tier")
                    val expectedMode = target
                    handler.postDelayed({
                        if (
                            confirmedWriteGeneration == userModeIntentGeneration &&
                            queuedModeAction == null &&
                            modeVerifyRunnable == null &&
                            _deviceState.value.runMode == expectedMode
                        ) {
                            setManualPreset(tier, verifyB8xGlobalSlotRestore = false)
                        }
                    }, 45L)
                }
            }
            // The queue is drained after the tier follow-ups are scheduled. Any action it starts
            // then makes those delayed checks fail.
            drainQueuedModeAction("${target.displayName}实时确认")
        }

        confirmedProtection?.let { target ->
            B9xRuntimeLog.append("过冷保护事务：0x13 实时确认=${if (target) "ON" else "OFF"}")
            drainQueuedModeAction("过冷保护实时确认")
        }

        confirmedFreeze?.let { target ->
            B9xRuntimeLog.append("Freeze事务：0x13 实时确认=${if (target) "ON" else "OFF"}")
            if (target) {
                applyIndependentModeLight(B9xRunMode.OVERCLOCK.raw, 80L)
            } else {
                // Freeze OFF has its own completion path; Freeze ON only reapplies the overclock
                // light.
                finishAfterFreezeOff(true, "0x13 realtime Freeze=OFF")
            }
        }

        confirmedFastModeLabel?.let { target ->
            B9xRuntimeLog.append("快速调档：0x13 已确认 $target")
        }
        val packetMac = state.macAddress
        // A MAC reported in a 0x24 frame rebinds the device only when it differs,
        // case-insensitively, from the one already known. When the state has no address, the last
        // saved one is used.
        if (
            state.lastPacketType == 0x24 &&
            !packetMac.isNullOrBlank() &&
            !packetMac.equals(previous.macAddress, ignoreCase = true)
        ) {
            val address = state.address ?: settings.value.lastDeviceAddress
            if (!address.isNullOrBlank()) {
                rememberActiveDeviceBinding(
                    address = address,
                    name = state.deviceName ?: settings.value.lastDeviceName,
                    macAddress = state.macAddress,
                    savedProfileId = settings.value.activeDeviceId
                )
            }
        }
        if (state.lastPacketType == 0x13) {
            // initialSyncGeneration advances on every 0x13, not only the first.
            initialSyncGeneration += 1L
            _connectionState.value = BleConnectionState.READY
            // The ready popup appears only on the first 0x13 after ready was false.
            if (!previous.ready) {
                presentConnectionReadyPopup()
            }
            reconnectAttempt = 0
            cancelReconnect()
            // Device details are requested once while sessionMetadataRequested stays set. B9X also
            // asks for extended info 1200 ms later.
            if (!sessionMetadataRequested) {
                sessionMetadataRequested = true
                requestDeviceDetails()
                if (profile.model == FlydigiCoolerModel.B9X) {
                    handler.postDelayed({
                        maybeRequestExtendedDeviceInfo()
                    }, 1200L)
                }
            }
            // The freeze intent is checked again on every realtime frame.
            maybeReassertFreezeIntent()
        }
    }

}
