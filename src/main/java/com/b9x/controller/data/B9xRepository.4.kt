package com.b9x.controller.data

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.blacksharklegacy.Br52BondRecovery
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicFlashResultNotification
import com.b9x.controller.redmagic.RedMagicPostFlashVerification
import com.b9x.controller.service.B9xConnectionOverlayController
import com.b9x.controller.service.B9xConnectionService
import com.b9x.controller.ui.B9xConnectionPopupPhase
import com.b9x.controller.ui.B9xConnectionPopupUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

class B9xRepository(
    val appContext: Context
) {
    private val handler = Handler(Looper.getMainLooper())

    private val preferences = B9xPreferences(appContext)
    private val _settings = MutableStateFlow(B9xUserSettings())
    val settings: StateFlow<B9xUserSettings> = _settings
    /**
     * The callbacks read state declared further down only when they are invoked. In demo mode,
     * physical BLE state, packets and errors are all dropped so they cannot overwrite simulated
     * state.
     */
    private val gattClient = FlydigiBleClient(
        appContext,
        handler,
        stateChanged@{ state: BleConnectionState ->
            if (_settings.value.demoModeEnabled) {
                B9xRuntimeLog.append("Demo ignores physical BLE state=$state")
                return@stateChanged
            }
            B9xRuntimeLog.append("BLE state=$state")
            _connectionState.value = state
            // isConnected covers every state from LINK_CONNECTED through READY. isReady holds only
            // at READY, so a device that is syncing counts as connected but not ready.
            _deviceState.value = _deviceState.value.copy(
                isConnected = state in setOf(
                    BleConnectionState.LINK_CONNECTED,
                    BleConnectionState.DISCOVERING_SERVICES,
                    BleConnectionState.ENABLING_NOTIFY,
                    BleConnectionState.SYNCING,
                    BleConnectionState.READY,
                ),
                isReady = state == BleConnectionState.READY,
            )
            B9xConnectionService.requestInProcessRefresh()
            when (state) {
                BleConnectionState.CONNECTING -> {
                    // A new attempt resets the per-session flags, so the next READY can present
                    // the ready popup again and session metadata is requested afresh.
                    _deviceState.value = _deviceState.value.copy(isReady = false)
                    sessionMetadataRequested = false
                    readyPopupPresentedForSession = false
                    val address = _deviceState.value.address ?: settings.value.lastDeviceAddress
                    // At CONNECTING the popup opens only once presence has been confirmed for this
                    // address. LINK_CONNECTED confirms presence and always tries to present.
                    if (hasPopupPresenceConfirmation(address)) {
                        presentDirectConnectionPopupIfEnabled(
                            deviceName = _deviceState.value.deviceName,
                            address = address,
                            reason = "BLE CONNECTING / presence confirmed",
                        )
                    }
                    // The overlay is only advanced when it is already active or showing, never
                    // opened here. Overlay calls are posted to the main looper.
                    if (externalPopupActive || connectionOverlay.isShowing) {
                        handler.post { connectionOverlay.showConnecting(_deviceState.value.deviceName ?: fallbackDeviceName()) }
                    }
                    val popupState = _connectionPopupState.value
                    if (popupState.visible) {
                        // Name and address already on the popup win. Otherwise they fall back to
                        // the live device state, then to the saved last device.
                        _connectionPopupState.value = popupState.copy(
                            phase = B9xConnectionPopupPhase.CONNECTING,
                            deviceName = popupState.deviceName ?: _deviceState.value.deviceName ?: settings.value.lastDeviceName,
                            address = popupState.address ?: _deviceState.value.address ?: settings.value.lastDeviceAddress,
                            message = "正在建立蓝牙连接…",
                        )
                    }
                }
                BleConnectionState.LINK_CONNECTED -> {
                    cancelFastSavedConnectFallback()
                    val address = _deviceState.value.address ?: settings.value.lastDeviceAddress
                    markPopupPresenceConfirmed(address)
                    presentDirectConnectionPopupIfEnabled(
                        deviceName = _deviceState.value.deviceName,
                        address = address,
                        reason = "BLE LINK_CONNECTED",
                    )
                    if (externalPopupActive || connectionOverlay.isShowing) {
                        handler.post { connectionOverlay.showLinked(_deviceState.value.deviceName ?: fallbackDeviceName()) }
                    }
                    val popupState = _connectionPopupState.value
                    // A popup already showing FAILED is not pulled back to CONNECTING by a late
                    // link event.
                    if (popupState.visible && popupState.phase != B9xConnectionPopupPhase.FAILED) {
                        _connectionPopupState.value = popupState.copy(
                            phase = B9xConnectionPopupPhase.CONNECTING,
                            deviceName = popupState.deviceName ?: _deviceState.value.deviceName ?: settings.value.lastDeviceName,
                            address = popupState.address ?: _deviceState.value.address ?: settings.value.lastDeviceAddress,
                            message = "蓝牙已连接，正在同步设备状态…",
                        )
                    }
                }
                BleConnectionState.SYNCING -> scheduleInitialRealtimeSync()
                BleConnectionState.READY -> {
                    cancelFastSavedConnectFallback()
                    // READY and DISCONNECTED/ERROR each bump the generation, so every session
                    // boundary yields a new value.
                    initialSyncGeneration += 1
                    presentConnectionReadyPopup()
                }
                BleConnectionState.DISCONNECTED, BleConnectionState.ERROR -> {
                    // The freeze request is dropped on link loss only for B8X. Other models keep
                    // it across reconnects.
                    if (deviceProfile().model == FlydigiCoolerModel.B8X) {
                        _freezeDesired.value = false
                    }
                    initialSyncGeneration += 1
                    readyPopupPresentedForSession = false
                    clearPopupPresenceConfirmation()
                    cancelDeferredRefreshes()
                    if (externalPopupActive || connectionOverlay.isShowing) {
                        handler.post { connectionOverlay.showFailure(_deviceState.value.lastError ?: "连接失败，请重试") }
                    }
                    // Both flags are forced off for DISCONNECTED and ERROR alike, whatever the
                    // earlier copy set.
                    _deviceState.value = _deviceState.value.copy(isConnected = false, isReady = false)
                    val popupState = _connectionPopupState.value
                    // Only a popup still in CONNECTING turns into FAILED. A blank lastError falls
                    // back to the generic message.
                    if (popupState.visible && popupState.phase == B9xConnectionPopupPhase.CONNECTING) {
                        _connectionPopupState.value = popupState.copy(
                            phase = B9xConnectionPopupPhase.FAILED,
                            message = _deviceState.value.lastError ?: "连接失败，请重试",
                        )
                    }
                    // While a fast saved-device connect is pending, its own fallback handles
                    // retrying, so no reconnect is scheduled here.
                    if (fastSavedConnectAddress == null) scheduleReconnectIfNeeded()
                }
                else -> {}
            }
        },
        packetReceived@{ packet: ByteArray ->
            if (_settings.value.demoModeEnabled) return@packetReceived
            handlePacket(packet)
        },
        errorReceived@{ error: String ->
            if (_settings.value.demoModeEnabled) {
                B9xRuntimeLog.append("Demo ignores physical BLE error: $error")
                return@errorReceived
            }
            B9xRuntimeLog.append("BLE error: $error")
            if (externalPopupActive || connectionOverlay.isShowing) {
                handler.post { connectionOverlay.showFailure(error.ifBlank { "连接失败，请重试" }) }
            }
            // Every physical error is stored as lastError, including blank ones. Only the
            // displayed text falls back to the generic message.
            _deviceState.value = _deviceState.value.copy(lastError = error)
            val popupState = _connectionPopupState.value
            if (popupState.visible && popupState.phase in setOf(
                    B9xConnectionPopupPhase.CONNECTING,
                    B9xConnectionPopupPhase.FAILED,
                )
            ) {
                _connectionPopupState.value = popupState.copy(
                    phase = B9xConnectionPopupPhase.FAILED,
                    message = error.ifBlank { "连接失败，请重试" },
                )
            }
        },
        // Only a physical B9X whose firmware version is still unknown needs it read.
        {
            !_settings.value.demoModeEnabled &&
                deviceProfile().model == FlydigiCoolerModel.B9X &&
                _deviceState.value.firmwareVersion.isNullOrBlank()
        },
    )
    private val adapter: BluetoothAdapter = (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
        .adapter
    private val connectionOverlay = B9xConnectionOverlayController(appContext, settings.map { it.floatingPopupEnabled == true }, scope)

    private val _connectionState = MutableStateFlow(BleConnectionState.DISCONNECTED)
    val connectionState: StateFlow<BleConnectionState> = _connectionState

    private val _connectionPopupState = MutableStateFlow(B9xConnectionPopupUiState())
    val connectionPopupState: StateFlow<B9xConnectionPopupUiState> = _connectionPopupState
    private val discoveryController = B9xDiscoveryController(gattClient, gattClient::address, scope)
    val discoveredDevices: StateFlow<List<B9xDiscoveredDevice>> = discoveryController.devices
    val deviceDiscoveryActive: StateFlow<Boolean> = discoveryController.active
    private val _deviceState = MutableStateFlow(B9xDeviceState())
    val deviceState: StateFlow<B9xDeviceState> = _deviceState

    private val _freezeDesired = MutableStateFlow(false)
    val freezeDesired: StateFlow<Boolean> = _freezeDesired
    val freezeDesiredActive: Boolean
        get() = _freezeDesired.value == true
    private val localShutdownController = B9xLocalShutdownController(
        scope,
        { if (isBluetoothEnabledSafe()) gattClient.connectionState else BleConnectionState.DISCONNECTED },
        { deviceProfile().model == FlydigiCoolerModel.B8X },
        { deviceProfile().native_readback_enabled },
        { B9xRuntimeLog.append(it) }
    )
    val localShutdownTimerState: StateFlow<B9xLocalShutdownTimerState> = localShutdownController.state
    private val _redMagicFlashNotice = MutableStateFlow<RedMagicPostFlashVerification.Notice?>(null)
    val redMagicFlashNotice: StateFlow<RedMagicPostFlashVerification.Notice?> = _redMagicFlashNotice
    private val br52BondRecovery = Br52BondRecovery(
        handler = handler,
        context = appContext,
        canRetrySavedDevice = { !userRequestedDisconnect && settings.value.demoModeEnabled != true },
        reconnectPresentation = { showPopup ->
            setUserDisconnectLock(false, "经典蓝牙配对确认，自动重试")
            securityReconnectInProgress = true
            activeConnectionRequest = null
            fastSavedConnectAddress = null
            scheduleReconnectIfNeeded(delayMillis = 1_000L, showPopup = showPopup)
        },
    )
    private var fastSavedConnectAddress: String? = null
    private var userRequestedDisconnect = false
    private var sessionMetadataRequested = false
    private var initialSyncGeneration = 0L
    private var readyPopupPresentedForSession = false
    private var externalPopupActive = false

    /**
     * Permission can be revoked while the app runs. That case is surfaced to the user through
     * lastError, while an adapter mid-toggle just reads as disabled.
     */
    private fun isBluetoothEnabledSafe(): Boolean = try {
        adapter.isEnabled
    } catch (security: SecurityException) {
        B9xRuntimeLog.append("BLE权限在运行中失效：isEnabled ${security.message.orEmpty()}")
        _deviceState.value = _deviceState.value.copy(
            lastError = "蓝牙权限已失效，请重新允许附近设备权限"
        )
        false
    } catch (state: IllegalStateException) {
        B9xRuntimeLog.append("蓝牙状态切换异常：isEnabled ${state.message.orEmpty()}")
        false
    }

    private fun setUserDisconnectLock(value: Boolean, reason: String) {
        // An unchanged value is a no-op: nothing is logged and no preference write is made.
        if (settings.value.userDisconnectLock == value) return
        B9xRuntimeLog.append("连接意图：userDisconnectLock=$value；$reason")
        updateSettings { it.copy(userDisconnectLock = value) }
        persistSetting { preferences.setUserDisconnectLock(value) }
    }

    private fun clearUserDisconnectLockForExplicitConnect(reason: String) {
        cancelRedMagicPostFlashReconnect()
        // The live address and the saved one can differ, so the bond-recovery retry is released
        // for both.
        br52BondRecovery.explicitRetry(_deviceState.value.address)
        br52BondRecovery.explicitRetry(settings.value.lastDeviceAddress)
        userRequestedDisconnect = false
        setUserDisconnectLock(false, reason)
    }

    /** Refreshes the locale of the connection overlay and of the flash result notification. */
    fun onPresentationLanguageChanged() {
        // Overlay and notification are refreshed together on the main looper, so both switch to
        // the new locale at once.
        handler.post {
            connectionOverlay.refreshLocale()
            RedMagicFlashResultNotification.refreshLocale(appContext, _redMagicFlashNotice.value)
        }
    }

    fun dismissRedMagicFlashNotice() {
        // The in-memory notice and the posted notification are cleared together, so a later locale
        // refresh has nothing to redraw.
        _redMagicFlashNotice.value = null
        RedMagicFlashResultNotification.clear(appContext)
    }
}
