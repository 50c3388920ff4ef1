package com.b9x.controller.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xLedMode
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.br62.Br62BleManager
import com.b9x.controller.br62.Br62EvidenceProtocol
import com.b9x.controller.br62.Br62Protocol
import com.b9x.controller.br62.Br62SelectionPolicy
import com.b9x.controller.br62.Br62State
import com.b9x.controller.br62.Br62StateParser
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.service.B9xConnectionService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class B9xRepository(
    internal val appContext: Context,
) {
    /**
     * All retry, poll and confirmation timers are posted to this main-looper handler, so their
     * checks run one after another on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val settings: StateFlow<B9xUserSettings> = MutableStateFlow(B9xUserSettings())

    private val _connectionState = MutableStateFlow(BleConnectionState.DISCONNECTED)

    private val _deviceState = MutableStateFlow(B9xDeviceState())

    private val br62Client = Br62BleManager(appContext)

    /**
     * Each valid frame is folded into this state by Br62StateParser.apply, so it builds up across
     * frames rather than coming from a single packet.
     */
    private var br62State = Br62State()

    private var readyPopupPresentedForSession = false

    private var reconnectAttempt = 0

    /**
     * Each of these three generations goes up when a new request starts or when the device
     * confirms one. Any callback or retry that captured an older value then stops.
     */
    private var br62ModeGeneration = 0L

    private var br62WallpaperGeneration = 0L

    private var br62SaverGeneration = 0L

    private var br62PendingSid: Int? = null

    private var br62WallpaperConfirmationAfter = 0L

    private var br62PendingMode: Pair<Int, Int>? = null

    private var br62ModeConfirmationAfter = 0L

    private var br62PendingSaver: Triple<Boolean, Boolean, Boolean>? = null

    private var br62SaverConfirmationAfter = 0L

    companion object {
        private fun requestBr62ModeAttempt(
            repository: B9xRepository,
            pendingMode: Pair<Int, Int>,
            startedAt: Long,
            workMode: Int,
            customLevel: Int,
            generation: Long,
            address: String,
            attempt: Int
        ) {
            // The pending mode must still be the one this chain was started for. A newer request
            // replaces it, and a confirmation clears it.
            if (requestBr62ModeValid(generation, repository, address) && repository.br62PendingMode == pendingMode) {
                if (repository.br62Client.isExclusiveTransferBusy()) {
                    // Wait for the running exclusive transfer, giving up after 30 seconds.
                    if (SystemClock.elapsedRealtime() - startedAt < 30000L) repository.handler.postDelayed({ requestBr62ModeAttempt(repository, pendingMode, startedAt, workMode, customLevel, generation, address, attempt) }, 200L)
                    else requestBr62ModeFail(repository, generation, address, "黑鲨灯效传输仍未完成，请重试切换模式")
                    return
                }
                if (!repository.br62Client.replaceControlWrite(
                        value = Br62Protocol.setWorkMode(workMode, customLevel),
                        onSent = {
                            if (requestBr62ModeValid(generation, repository, address)) {
                                // Packets that arrive within 200 ms of the send are not counted as
                                // confirmation. The query posted at 240 ms is answered after this
                                // window has opened.
                                repository.br62ModeConfirmationAfter = System.currentTimeMillis() + 200L
                                repository.handler.postDelayed({
                                    if (requestBr62ModeValid(generation, repository, address)) repository.br62Client.enqueueVerifiedWrite(Br62Protocol.queryCoolerState())
                                }, 240L)
                            }
                        },
                        onFailure = { requestBr62ModeFail(repository, generation, address, "黑鲨档位写入失败，未确认生效") },
                    )
                ) {
                    // A false result means the write was never queued, so the request fails at
                    // once and is not retried.
                    requestBr62ModeFail(repository, generation, address, "黑鲨控制队列忙，请等待当前传输结束")
                    return
                }
                // This allows at most three writes (attempts 0, 1 and 2), 1.5 s apart. A
                // confirmation in between clears the pending mode and ends the chain.
                repository.handler.postDelayed({
                    if (requestBr62ModeValid(generation, repository, address) && repository.br62PendingMode == pendingMode) {
                        if (attempt < 2) requestBr62ModeAttempt(repository, pendingMode, startedAt, workMode, customLevel, generation, address, attempt + 1)
                        else requestBr62ModeFail(repository, generation, address, "黑鲨未确认目标档位，请重试")
                    }
                }, 1500L)
            }
        }

        private fun requestBr62WallpaperValid(generation: Long, repository: B9xRepository, address: String): Boolean =
            generation == repository.br62WallpaperGeneration && repository._deviceState.value.address == address && repository.activeBackendIsBr62() && repository.br62Client.isReady

        private fun requestBr62WallpaperAttempt(repository: B9xRepository, sid: Int, generation: Long, address: String, attempt: Int) {
            if (requestBr62WallpaperValid(generation, repository, address)) {
                val br62PendingSid = repository.br62PendingSid
                if (br62PendingSid != null && br62PendingSid == sid) {
                    if (!repository.br62Client.replaceControlWrite(
                            value = Br62Protocol.setLcdWallpaper(sid),
                            onSent = {
                                if (requestBr62WallpaperValid(generation, repository, address)) {
                                    // Same scheme as the mode write: frames within 250 ms of the
                                    // send do not confirm. The query goes out at 300 ms.
                                    repository.br62WallpaperConfirmationAfter = System.currentTimeMillis() + 250L
                                    repository.handler.postDelayed({
                                        if (requestBr62WallpaperValid(generation, repository, address)) repository.br62Client.enqueueVerifiedWrite(Br62Protocol.queryLcdWallpaper())
                                    }, 300L)
                                }
                            },
                            onFailure = {
                                if (requestBr62WallpaperValid(generation, repository, address)) {
                                    // On a failed write the shown SID goes back to the one the
                                    // device last reported.
                                    repository.br62PendingSid = null
                                    repository._deviceState.value = repository._deviceState.value.copy(
                                        br62LcdWallpaperSid = repository.br62State.lcdWallpaperSid,
                                        errorMessage = "黑鲨屏显切换写入失败，未确认生效"
                                    )
                                }
                            },
                        )
                    ) {
                        // Clearing the pending SID lets the next packet show the device-reported
                        // SID again.
                        repository.br62PendingSid = null
                        repository._deviceState.value = repository._deviceState.value.copy(
                            errorMessage = "屏显传输正在执行，请稍后切换"
                        )
                        return
                    }
                    // This allows at most three wallpaper writes, 1.6 s apart, before the
                    // selection is given up.
                    repository.handler.postDelayed({
                        if (requestBr62WallpaperValid(generation, repository, address) && repository.br62PendingSid == sid) {
                            if (attempt < 2) requestBr62WallpaperAttempt(repository, sid, generation, address, attempt + 1)
                            else {
                                repository.br62PendingSid = null
                                repository._deviceState.value = repository._deviceState.value.copy(
                                    br62LcdWallpaperSid = repository.br62State.lcdWallpaperSid,
                                    errorMessage = "黑鲨未确认所选素材，请重试"
                                )
                            }
                        }
                    }, 1600L)
                }
            }
        }
    }

    private fun requestBr62Wallpaper(sid: Int) {
        // The generation and address are captured now, so the delayed attempt is dropped if the
        // device changes or a newer selection is made within 150 ms.
        val generation = ++br62WallpaperGeneration
        val address = _deviceState.value.address
        br62PendingSid = sid
        // No packet can confirm this SID until onSent sets the real confirmation time after the
        // write goes out.
        br62WallpaperConfirmationAfter = Long.MAX_VALUE
        handler.postDelayed({
            if (requestBr62WallpaperValid(generation, this, address)) {
                requestBr62WallpaperAttempt(repository = this, sid = sid, generation = generation, address = address, attempt = 0)
            }
        }, 150L)
    }

    private fun handleBr62Packet(frame: ByteArray) {
        if (!Br62EvidenceProtocol.valid(frame)) return
        val br62State = Br62StateParser.apply(frame, this.br62State)
        this.br62State = br62State
        // The packet type byte is read as unsigned, for example byte -54 becomes 202.
        val packetType = frame[2].toInt() and 255
        val workMode = br62State.workMode
        if (Br62SelectionPolicy.modeConfirmed(
                responseMode = packetType,
                workMode = workMode,
                customLevel = br62State.customLevel,
                pending = br62PendingMode,
                frameSize = frame.size,
                postDelayElapsed = System.currentTimeMillis() >= br62ModeConfirmationAfter,
            )
        ) {
            // A confirmed mode clears the pending mode and bumps the generation, so its
            // outstanding retry and failure timers do nothing.
            br62PendingMode = null
            br62ModeGeneration++
        }
        if (Br62SelectionPolicy.wallpaperConfirmed(
                responseMode = packetType,
                wallpaperSid = br62State.lcdWallpaperSid,
                pending = br62PendingSid,
                frameSize = frame.size,
                postDelayElapsed = System.currentTimeMillis() >= br62WallpaperConfirmationAfter,
            )
        ) {
            br62PendingSid = null
            br62WallpaperGeneration++
        }
        // The saver counts as confirmed only on a type 202 packet after the confirmation time, and
        // only when all three flags match the request.
        br62PendingSaver?.let { pending ->
            if (packetType == 202 &&
                System.currentTimeMillis() >= br62SaverConfirmationAfter &&
                br62State.saverCold == pending.first &&
                br62State.saverRpm == pending.second &&
                br62State.saverPower == pending.third
            ) {
                br62PendingSaver = null
                br62SaverGeneration++
            }
        }
        val saverPending = br62PendingSaver
        // Work modes 1 and 2 both show as SMART, and are told apart by the smart preset (1 maps to
        // 0, 2 maps to 1). Unknown modes keep the current run mode.
        val mode = when (workMode) {
            0 -> B9xRunMode.OVERCLOCK
            1, 2 -> B9xRunMode.SMART
            3 -> B9xRunMode.MANUAL
            else -> _deviceState.value.runMode
        }
        val led = if (br62State.lightMode == 0) B9xLedMode.ALWAYS_ON.raw else _deviceState.value.ledMode
        val shutdown = br62State.shutdownMinutes
        val wasReady = _deviceState.value.ready
        val beforeRefreshSignal = _deviceState.value.run {
            listOf(
                runMode.raw,
                smartPresetDisplayed,
                manualPresetDisplayed,
                if (freezeSwitchChecked) 1 else 0,
            )
        }
        // The active saved device's channel takes precedence over the settings default.
        val channel = activeSavedDevice()?.channel ?: settings.value.deviceChannel
        // Any valid packet marks the device connected and ready and clears the error message.
        // Pending SID and saver values are shown in place of the device's values until they are
        // confirmed.
        _deviceState.value = _deviceState.value.copy(
            channel = channel,
            connected = true,
            ready = true,
            firmwareVersion = br62State.firmware ?: _deviceState.value.firmwareVersion,
            br62LightParameters = if (packetType in setOf(0x13, 0x14)) br62State.lightParameters.mapValues { (_, v) -> v.map { it.toInt() and 0xff } } else _deviceState.value.br62LightParameters,
            br62MacroFrames = if (packetType in setOf(0x13, 0x14)) br62State.macroFrames.mapValues { (_, v) -> v.map { it.toInt() and 0xff } } else _deviceState.value.br62MacroFrames,
            br62VoltageRaw = br62State.voltageRaw,
            br62TableMode = br62State.tableMode,
            br62LowTempProtectionC = br62State.lowTempProtectionC,
            br62LcdScreenOn = br62State.lcdScreenOn ?: _deviceState.value.br62LcdScreenOn,
            br62LcdSaverOn = br62State.lcdSaverOn ?: _deviceState.value.br62LcdSaverOn,
            br62LcdWallpaperSid = br62PendingSid ?: br62State.lcdWallpaperSid ?: _deviceState.value.br62LcdWallpaperSid,
            br62LcdWallpaperPid = br62State.lcdWallpaperPid ?: _deviceState.value.br62LcdWallpaperPid,
            br62LightMode = br62State.lightMode ?: _deviceState.value.br62LightMode,
            br62SaverCold = saverPending?.first ?: br62State.saverCold ?: _deviceState.value.br62SaverCold,
            br62SaverRpm = saverPending?.second ?: br62State.saverRpm ?: _deviceState.value.br62SaverRpm,
            br62SaverPower = saverPending?.third ?: br62State.saverPower ?: _deviceState.value.br62SaverPower,
            runMode = mode, pendingRunMode = br62PendingMode?.let { _deviceState.value.pendingRunMode },
            desiredRunMode = br62PendingMode?.let { _deviceState.value.desiredRunMode },
            smartPresetRequested = when {
                br62PendingMode != null -> _deviceState.value.smartPresetRequested
                workMode == 1 -> 0
                workMode == 2 -> 1
                else -> _deviceState.value.smartPresetRequested
            },
            manualPresetRequested = when {
                br62PendingMode != null -> _deviceState.value.manualPresetRequested
                workMode == 3 -> br62State.customLevel
                else -> _deviceState.value.manualPresetRequested
            },
            freezeChecked = workMode == 0,
            freezeRequested = br62PendingMode?.let { _deviceState.value.freezeRequested },
            coldTemperature = br62State.coldC?.toFloat() ?: _deviceState.value.coldTemperature,
            hotTemperature = br62State.hotC ?: _deviceState.value.hotTemperature,
            rpm = br62State.rpm ?: _deviceState.value.rpm,
            coldLevel = br62State.powerRaw ?: _deviceState.value.coldLevel,
            coldRunLevel = br62State.powerRaw ?: _deviceState.value.coldRunLevel,
            windLevel = br62State.rpm ?: _deviceState.value.windLevel,
            windRunLevel = br62State.rpm ?: _deviceState.value.windRunLevel,
            ledEnabled = br62State.lightMode?.let { it != 3 } ?: _deviceState.value.ledEnabled,
            ledRequested = null,
            ledMode = led,
            timedShutdownRunning = shutdown?.let { it > 0 } ?: _deviceState.value.timedShutdownRunning,
            timedShutdownTime = shutdown ?: _deviceState.value.timedShutdownTime,
            timerRemaining = shutdown?.let { it * 60 } ?: _deviceState.value.timerRemaining,
            coldProtectionEnabled = br62State.lowTempProtection ?: _deviceState.value.coldProtectionEnabled,
            coldProtectionRequested = null,
            errorMessage = null,
            lastPacketHex = Br62Protocol.hex(frame),
            lastPacketMode = packetType, lastPacketTimestamp = System.currentTimeMillis(),
            coldPresetValue = when (workMode) {
                1 -> 0
                2 -> 1
                else -> null
            },
            windPresetValue = if (workMode == 3) br62State.customLevel else null,
        )
        // The first packet after a disconnect moves the link to READY, resets the reconnect count
        // and stops reconnecting. The ready popup shows at most once per session.
        if (_connectionState.value != BleConnectionState.READY) {
            _connectionState.value = BleConnectionState.READY
            reconnectAttempt = 0
            cancelReconnect()
            if (!readyPopupPresentedForSession) presentConnectionReadyPopup()
        }
        val afterRefreshSignal = _deviceState.value.run {
            listOf(
                runMode.raw,
                smartPresetDisplayed,
                manualPresetDisplayed,
                if (freezeSwitchChecked) 1 else 0,
            )
        }
        // The before and after signals cover only the visible controls. The refresh below reports
        // a configuration change only when one of them moved.
        val visibleControlSignalChanged = beforeRefreshSignal != afterRefreshSignal
        // Re-apply the mode light when the shown mode changed or the device has only just become ready.
        if (visibleControlSignalChanged || !wasReady) {
            applyIndependentModeLight(activeLogicalLightModeId(), 120L, !wasReady)
        }
        B9xConnectionService.requestInProcessRefresh(
            deviceConfigurationChanged = visibleControlSignalChanged,
            sessionChanged = visibleControlSignalChanged,
        )
    }

}
