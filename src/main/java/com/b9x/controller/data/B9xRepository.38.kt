package com.b9x.controller.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.blacksharklegacy.Br52StateParser
import com.b9x.controller.ble.B9xGattClient
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.br62.Br62State
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicBleManager
import com.b9x.controller.redmagic.RedMagicControlStore
import com.b9x.controller.redmagic.RedMagicProtocol
import com.b9x.controller.redmagic.RedMagicState
import com.b9x.controller.redmagic.RedMagicSupplyLimit
import com.b9x.controller.service.B9xConnectionService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class B9xRepository(context: Context) {
    private var afterFreezeAction: (() -> Unit)? = null
    private var afterFreezeLabel: String? = null
    private var afterFreezeUserOwned = false
    private var freezeReassertRunnable: Runnable? = null
    private var freezeRetry = 0
    private var freezeVerifyRunnable: Runnable? = null
    private var modeVerifyRunnable: Runnable? = null
    private var protectionModeSafetyOwned = false
    private var protectionRetry = 0
    private var protectionTransactionGeneration = 0L
    private var protectionVerifyRunnable: Runnable? = null
    private var redMagicSupplyLimit: Int? = null
    internal val handler = Handler(Looper.getMainLooper())
    private val preferences = B9xPreferences(context.applicationContext)
    private val settings: StateFlow<B9xUserSettings> = MutableStateFlow(B9xUserSettings())
    internal val _connectionState = MutableStateFlow(BleConnectionState.DISCONNECTED)
    internal val _deviceState = MutableStateFlow(B9xDeviceState())
    private val _freezeDesired = MutableStateFlow(false)
    private val gattClient = B9xGattClient(context.applicationContext)
    private var br62State = Br62State()
    private var br62PreOverclockMode = 1
    private var br62PreOverclockLevel = 0
    private val _legacy52State = MutableStateFlow(Br52StateParser.State())
    private var br52PreOverclock = 2 to 0
    internal val redMagicClient = RedMagicBleManager(context.applicationContext)
    private val redMagicControls = RedMagicControlStore(context.applicationContext)
    private var redMagicState = RedMagicState()
    private var redMagicPreOverclockManualPreset = 0

    fun setFreezeEnabled(enabled: Boolean) {
        if (isBr52Device()) {
            val current = _legacy52State.value
            // Record the restore point only when the current mode is 2 to 4. Turning on again
            // while already in mode 1 keeps the earlier record, so OFF still returns there.
            if (enabled && current.modeWire in 2..4) {
                br52PreOverclock = current.modeWire!! to (current.gearWire ?: 0)
            }
            val target = if (enabled) (1 to 0) else br52PreOverclock
            // A gear is sent only with mode 4, clamped to 1..5, so a saved (4, 0) restores gear 1.
            // Every other mode is sent with gear 0.
            requestBr52Mode(target.first, if (target.first == 4) target.second.coerceIn(1, 5) else 0)
            return
        }
        val profile = deviceProfile()
        if (activeBackendIsRedMagic()) {
            // RedMagic writes are dropped unless the link is READY. Nothing is queued.
            if (_connectionState.value != BleConnectionState.READY) return
            // The selected channel must support overclock. Outside demo mode, the client must also
            // report "1017".
            if (!RedMagicProtocol.supportsOverclockChannel(selectedRedMagicChannel()) ||
                (!settings.value.demoModeEnabled && !redMagicClient.has("1017"))
            ) {
                _deviceState.value = _deviceState.value.copy(
                    freezeRequested = null,
                    transientTitle = "${selectedRedMagicDisplayName()} 不支持超频"
                )
                return
            }
            // The supply check runs only for the 8 Pro outside demo mode. It is asked as if the
            // system light is requested with light state 0.
            if (enabled && isRedMagic8ProDevice() && !settings.value.demoModeEnabled) {
                val requestedSystemLight = true
                val lightState = 0
                if (!RedMagicSupplyLimit.allows(
                        redMagicSupplyLimit,
                        requestedSystemLight,
                        lightState
                    )
                ) {
                    showRedMagicSupplyWarning()
                    return
                }
            }
            if (enabled) {
                // Preset priority is the pending request, then the parsed device state, then the
                // remembered setting. The result is clamped to 0..9.
                val actualManualPreset = _deviceState.value.manualPresetRequested
                    ?: redMagicState.manualIndex
                redMagicPreOverclockManualPreset =
                    (actualManualPreset ?: settings.value.rememberedManualPreset).coerceIn(0, 9)
                redMagicControls.rememberHardwareState(
                    _deviceState.value.address,
                    B9xRunMode.OVERCLOCK.raw,
                    redMagicPreOverclockManualPreset
                )
            } else {
                // OFF stores MANUAL with the preset saved at ON time, not the current one.
                redMagicControls.rememberHardwareState(
                    _deviceState.value.address,
                    B9xRunMode.MANUAL.raw,
                    redMagicPreOverclockManualPreset
                )
            }
            // ON sends mode 3 with preset 0. OFF sends mode 2 with the saved preset.
            val targetMode = if (enabled) 3 else 2
            val targetPreset = if (enabled) 0 else redMagicPreOverclockManualPreset
            requestRedMagicMode(targetMode, targetPreset)
            return
        }
        if (activeBackendIsBr62()) {
            if (_connectionState.value != BleConnectionState.READY) return
            // Demo mode writes nothing over BLE. It fakes the result locally, with 5900 rpm for ON
            // and 5300 for OFF.
            if (settings.value.demoModeEnabled) {
                _freezeDesired.value = enabled
                _deviceState.value = _deviceState.value.copy(
                    runMode = if (enabled) B9xRunMode.OVERCLOCK else B9xRunMode.SMART,
                    pendingRunExpectedFlags = null,
                    pendingRunMode = null,
                    demoTargetRpm = if (enabled) 5900 else 5300,
                    freezeMode = enabled,
                    freezeRequested = null,
                    updatedAtMs = System.currentTimeMillis(),
                    transientTitle = null
                )
                B9xConnectionService.requestInProcessRefresh(true)
                return
            }
            if (enabled) {
                val currentWorkMode = br62State.workMode
                // workMode 0 即超频；已处于超频时保留此前记录的模式与档位
                if (currentWorkMode == null || currentWorkMode != 0) {
                    br62PreOverclockMode = br62State.workMode ?: 1
                    br62PreOverclockLevel = (br62State.customLevel
                        ?: settings.value.rememberedManualPreset.coerceIn(0, 4))
                }
                _freezeDesired.value = true
                _deviceState.value = _deviceState.value.copy(
                    pendingRunMode = B9xRunMode.OVERCLOCK,
                    freezeRequested = true,
                    transientTitle = null
                )
                requestBr62Mode(workMode = 0, level = 0)
            } else {
                _freezeDesired.value = false
                // Only work modes 1..3 are restored. Anything else falls back to 1.
                val targetWorkMode = br62PreOverclockMode.takeIf {
                    it in 1..3
                } ?: 1
                _deviceState.value = _deviceState.value.copy(
                    freezeRequested = false,
                    transientTitle = null
                )
                requestBr62Mode(
                    workMode = targetWorkMode,
                    level = br62PreOverclockLevel.coerceIn(0, 4)
                )
            }
            // The reassert is scheduled 180 ms later for both ON and OFF.
            handler.postDelayed({ scheduleFreezeReassert() }, 180L)
            return
        }
        cancelFastModeUpdate("用户切换Freeze=${if (enabled) "ON" else "OFF"}")
        var currentDeviceState = _deviceState.value
        // An explicit ON supersedes a pending cold-protection step that this class owns. Its
        // verify is cancelled, the generation is bumped, and queued "cold_protection" writes are
        // dropped.
        if (enabled && protectionModeSafetyOwned && (
                protectionVerifyRunnable != null ||
                    currentDeviceState.coldProtectionRequested != null
                )
        ) {
            protectionVerifyRunnable?.let(handler::removeCallbacks)
            protectionVerifyRunnable = null
            protectionRetry = 0
            protectionTransactionGeneration += 1
            clearProtectionWriteAck()
            val droppedBoundary = gattClient.cancelPendingWrites("cold_protection")
            protectionModeSafetyOwned = false
            _deviceState.value = currentDeviceState.copy(
                coldProtectionRequested = null,
                transientTitle = null
            )
            // Re-read so the checks below see the cleared protection request.
            currentDeviceState = _deviceState.value
            B9xRuntimeLog.append(
                "Freeze事务：最新Freeze目标取消旧高功率保护前置；queuedDropped=$droppedBoundary"
            )
        }
        // While OFF is still being verified, a new ON is rejected outright rather than queued.
        if (enabled && freezeVerifyRunnable != null && currentDeviceState.freezeRequested == false) {
            _deviceState.value = currentDeviceState.copy(
                transientTitle = "正在安全退出超频体验；请等待设备真实确认 OFF 后再开启"
            )
            B9xRuntimeLog.append("Freeze事务：OFF确认期间阻止新的ON请求")
            return
        }
        // If any mode or protection transaction is pending, the ON is stored as the latest queued
        // action and replayed later through this same method.
        if (enabled && (modeVerifyRunnable != null || currentDeviceState.pendingRunMode != null || protectionVerifyRunnable != null || currentDeviceState.coldProtectionRequested != null)) {
            queueLatestModeAction("超频体验") { setFreezeEnabled(true) }
            _deviceState.value = currentDeviceState.copy(
                transientTitle = "正在等待当前模式/保护事务确认；超频请求已暂存"
            )
            return
        }
        // An explicit ON discards any post-freeze follow-up and any queued mode action.
        if (enabled) {
            afterFreezeAction = null
            afterFreezeLabel = null
            afterFreezeUserOwned = false
            clearQueuedModeAction("用户明确进入Freeze")
        }
        if (!profile.supportsFreeze) {
            _freezeDesired.value = false
            _deviceState.value = _deviceState.value.copy(
                freezeRequested = null,
                transientTitle = "${profile.model.displayName} 不支持设备端超频体验"
            )
            return
        }
        // For B8X, overclock memory is always forced off, both here and below.
        val b8xContext = profile.model == FlydigiCoolerModel.B8X
        if (b8xContext && !enabled) {
            val latestState = _deviceState.value
            _freezeDesired.value = false
            updateSettings { it.copy(overclockMemoryEnabled = false) }
            persistSetting { preferences.setOverclockMemoryEnabled(false) }
            // OFF is already requested and the device still reports freeze. Return instead of
            // writing again.
            if (latestState.freezeRequested == false && latestState.freezeMode) {
                return
            }
            // The device is already OFF and no ON is pending. Just clear the request and restore
            // the light, with no write.
            if (!latestState.freezeMode && latestState.freezeRequested != true) {
                _deviceState.value = latestState.copy(
                    freezeRequested = null,
                    transientTitle = null
                )
                restoreIndependentLightAfterFreezeOff("B8X 已处于 Freeze=OFF")
                return
            }
        }
        _freezeDesired.value = enabled
        if (b8xContext) {
            updateSettings { it.copy(overclockMemoryEnabled = false) }
            persistSetting { preferences.setOverclockMemoryEnabled(false) }
        } else {
            updateSettings { it.copy(overclockMemoryEnabled = enabled) }
            persistSetting { preferences.setOverclockMemoryEnabled(enabled) }
        }

        // Cancel any reassert or verify from an earlier transition before starting a new one.
        freezeReassertRunnable?.let(handler::removeCallbacks)
        freezeReassertRunnable = null
        freezeVerifyRunnable?.let(handler::removeCallbacks)
        freezeRetry = 0
        _deviceState.value = _deviceState.value.copy(
            freezeRequested = enabled,
            transientTitle = null
        )

        // When not READY, B8X refuses ON. Other models start a connection. OFF only records the
        // request.
        if (_connectionState.value == BleConnectionState.READY) {
            performFreezeTransition(enabled)
        } else if (enabled) {
            if (b8xContext) {
                _freezeDesired.value = false
                _deviceState.value = _deviceState.value.copy(
                    freezeRequested = null,
                    transientTitle = "B8X 超频体验仅允许在设备 READY 后手动开启"
                )
            } else {
                ensureConnectedForAutomation()
            }
        }
    }

}
