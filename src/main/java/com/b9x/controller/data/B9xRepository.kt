package com.b9x.controller.data

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import com.b9x.controller.B9xApplication
import com.b9x.controller.B9xBranding
import com.b9x.controller.BuildConfig
import com.b9x.controller.automation.B9xBatteryBandController
import com.b9x.controller.automation.B9xSoftwareThermalMode
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xLedMode
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.b9x.model.FlydigiCoolingLimits
import com.b9x.controller.b9x.model.FlydigiDeviceProfile
import com.b9x.controller.b9x.model.FlydigiDeviceProfiles
import com.b9x.controller.b9x.model.FlydigiDeviceVariants
import com.b9x.controller.b9x.protocol.B9xCommand
import com.b9x.controller.b9x.protocol.B9xPacketParser
import com.b9x.controller.b9x.protocol.B9xProtocol
import com.b9x.controller.b9x.protocol.B9xUuids
import com.b9x.controller.blacksharklegacy.BlackSharkLegacyBleManager
import com.b9x.controller.blacksharklegacy.Br52BondRecovery
import com.b9x.controller.blacksharklegacy.Br52DemoState
import com.b9x.controller.blacksharklegacy.Br52LightingReadback
import com.b9x.controller.blacksharklegacy.Br52LightingStore
import com.b9x.controller.blacksharklegacy.Br52ModeLighting
import com.b9x.controller.blacksharklegacy.Br52Protocol
import com.b9x.controller.blacksharklegacy.Br52StateParser
import com.b9x.controller.ble.B9xFirmwareRevisionParser
import com.b9x.controller.ble.B9xGattClient
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.ble.BleDeviceIdentity
import com.b9x.controller.ble.BleScanner
import com.b9x.controller.ble.ConnectionPopupSession
import com.b9x.controller.ble.FirmwareRevisionReadResult
import com.b9x.controller.ble.FirmwareRevisionReadStatus
import com.b9x.controller.br62.Br62BleManager
import com.b9x.controller.br62.Br62EvidenceProtocol
import com.b9x.controller.br62.Br62ImageCodec
import com.b9x.controller.br62.Br62MacroStore
import com.b9x.controller.br62.Br62MediaStore
import com.b9x.controller.br62.Br62ModeLighting
import com.b9x.controller.br62.Br62ModeLightingStore
import com.b9x.controller.br62.Br62Protocol
import com.b9x.controller.br62.Br62SelectionPolicy
import com.b9x.controller.br62.Br62State
import com.b9x.controller.br62.Br62StateParser
import com.b9x.controller.br62.Br62TimerPolicy
import com.b9x.controller.data.preferences.B9xConnectionPopupSettings
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xSavedDevice
import com.b9x.controller.data.preferences.B9xStartupAnimation
import com.b9x.controller.data.preferences.B9xSurfaceDisplaySettings
import com.b9x.controller.data.preferences.B9xThermalLightProfile
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.data.preferences.normalized
import com.b9x.controller.data.preferences.parsePortableBackup
import com.b9x.controller.data.preferences.parsePortableRuntimeLogEnabled
import com.b9x.controller.data.preferences.toPortableBackupJson
import com.b9x.controller.i18n.UiStrings
import com.b9x.controller.media.B9xDeviceMediaFormat
import com.b9x.controller.redmagic.RedMagicBleManager
import com.b9x.controller.redmagic.RedMagicControlStore
import com.b9x.controller.redmagic.RedMagicDesktopMode
import com.b9x.controller.redmagic.RedMagicFirmwareLight
import com.b9x.controller.redmagic.RedMagicFlashResultNotification
import com.b9x.controller.redmagic.RedMagicFreezeExitPolicy
import com.b9x.controller.redmagic.RedMagicLegacyLight
import com.b9x.controller.redmagic.RedMagicLightingPriority
import com.b9x.controller.redmagic.RedMagicLightingStore
import com.b9x.controller.redmagic.RedMagicModeMemoryPolicy
import com.b9x.controller.redmagic.RedMagicModeSwitch
import com.b9x.controller.redmagic.RedMagicOtaGate
import com.b9x.controller.redmagic.RedMagicPostFlashReconnect
import com.b9x.controller.redmagic.RedMagicPostFlashVerification
import com.b9x.controller.redmagic.RedMagicPowerPolicy
import com.b9x.controller.redmagic.RedMagicPowerWritePolicy
import com.b9x.controller.redmagic.RedMagicProtocol
import com.b9x.controller.redmagic.RedMagicSoftwareControl
import com.b9x.controller.redmagic.RedMagicState
import com.b9x.controller.redmagic.RedMagicStateParser
import com.b9x.controller.redmagic.RedMagicStatusLight
import com.b9x.controller.redmagic.RedMagicSupplyLimit
import com.b9x.controller.service.B9xConnectionOverlayController
import com.b9x.controller.service.B9xConnectionService
import com.b9x.controller.ui.B9xConnectionPopupPhase
import com.b9x.controller.ui.B9xConnectionPopupUiState
import com.b9x.controller.ui.B9xPopupVideoPoster
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import java.util.UUID
import kotlin.Pair
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the connection, device and per-controller state behind read-only StateFlows. Properties
 * initialize top to bottom, so any field built from another field must stay declared below it.
 */
class B9xRepository(context: Context) {
    internal val appContext = context.applicationContext

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope's other coroutines; blocking
     * storage and Bluetooth work runs on IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Posts from background callbacks land here, so all delayed re-checks below run on the main
     * thread.
     */
    internal val handler = Handler(Looper.getMainLooper())

    private val preferences = B9xPreferences(appContext)
    private val localTimerPrefs = appContext.getSharedPreferences("b9x_local_shutdown_timer", Context.MODE_PRIVATE)

    private val protocolCalibrationPrefs =
        appContext.getSharedPreferences("b9x_protocol_calibration", Context.MODE_PRIVATE)

    private val _settings = MutableStateFlow(B9xUserSettings())
    val settings: StateFlow<B9xUserSettings> = _settings.asStateFlow()

    /**
     * Guards preHydrationTransforms and the hand-off to hydrated settings, so no transform is lost
     * or applied twice.
     */
    private val settingsHydrationLock = Any()

    /**
     * Set only inside settingsHydrationLock, together with the first real settings value.
     */
    private var settingsHydrated = false

    /**
     * Completed exactly once, after hydrated settings have been published.
     */
    private val settingsHydratedSignal = CompletableDeferred<Unit>()

    /**
     * Edits made before hydration queue here and are replayed in insertion order over the stored
     * settings.
     */
    private val preHydrationTransforms = ArrayList<(B9xUserSettings) -> B9xUserSettings>()

    private val settingsWriteMutex = Mutex()
    private val bluetoothManager = appContext.getSystemService(BluetoothManager::class.java)
    private val adapter = bluetoothManager.adapter
    private val scanner = BleScanner(adapter)
    private val connectionOverlay = B9xConnectionOverlayController(appContext)
    private val connectionPopupSession = ConnectionPopupSession()
    private var externalPopupActive = false
    private var readyPopupPresentedForSession = false
    private var popupPresenceConfirmedAddress: String? = null
    private var popupPresenceConfirmedAtElapsedMs = 0L
    private var popupPresentationSuppressedAddress: String? = null
    private var popupPresentationSuppressedUntilElapsedMs = 0L
    private var sessionMetadataRequested = false
    private var userRequestedDisconnect = false
    private var bleRecoveryGeneration = 0L
    private var initialSyncGeneration = 0L
    private var savedSelectionGeneration = 0L
    private var fastSavedConnectAddress: String? = null
    private var fastSavedConnectFallbackRunnable: Runnable? = null
    internal val _connectionState = MutableStateFlow(BleConnectionState.IDLE)
    val connectionState: StateFlow<BleConnectionState> = _connectionState.asStateFlow()
    private val _connectionPopupState = MutableStateFlow(B9xConnectionPopupUiState())
    internal val connectionPopupState: StateFlow<B9xConnectionPopupUiState> = _connectionPopupState.asStateFlow()
    private val _discoveredDevices = MutableStateFlow<List<B9xDiscoveredDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<B9xDiscoveredDevice>> = _discoveredDevices.asStateFlow()
    private val _deviceDiscoveryActive = MutableStateFlow(false)
    val deviceDiscoveryActive: StateFlow<Boolean> = _deviceDiscoveryActive.asStateFlow()

    /**
     * The calibration flag is read synchronously at construction; every other field starts from
     * its default until a backend reports.
     */
    internal val _deviceState = MutableStateFlow(
        B9xDeviceState(
            coldProtectionActive = false,
            protectionPolarityCalibrated = safeBooleanPref(
                protocolCalibrationPrefs,
                "protection_polarity_calibrated",
                false
            )
        )
    )

    val deviceState: StateFlow<B9xDeviceState> = _deviceState.asStateFlow()
    private var pendingFastModeUpdate: FastModeUpdate? = null
    private var fastModeDispatchRunnable: Runnable? = null
    private var fastModeGeneration = 0L
    private var fastModeVerifyRunnable: Runnable? = null
    private val _freezeDesired = MutableStateFlow<Boolean?>(null)
    val freezeDesired: StateFlow<Boolean?> = _freezeDesired.asStateFlow()
    private var freezeRetry = 0
    private var freezeAutomationOverride = false
    private var freezeTransitionSentAtElapsedMs = 0L
    private var freezeWriteAckAtElapsedMs = 0L
    private var freezeWriteAckTarget: Boolean? = null
    private var freezeWriteAttemptGeneration = 0L
    private var freezeVerifyRunnable: Runnable? = null
    private var freezeReassertRunnable: Runnable? = null
    private var lastFreezeReassertAt = 0L
    private var afterFreezeAction: (() -> Unit)? = null
    private var afterFreezeLabel: String? = null
    private var afterFreezeUserOwned = false
    private var queuedModeAction: (() -> Unit)? = null
    private var queuedModeLabel: String? = null
    private var modeRetry = 0
    private var modeTransitionSentAtElapsedMs = 0L
    private var modeVerifyRunnable: Runnable? = null
    private var modeWriteAckAtElapsedMs = 0L
    private var modeWriteAckIntentGeneration = 0L
    private var modeWriteAckTarget: B9xRunMode? = null
    private var modeWriteAttemptGeneration = 0L
    private var userModeIntentGeneration = 0L
    private var protectionModeSafetyOwned = false
    private var protectionRetry = 0
    private var protectionTransactionGeneration = 0L
    private var protectionTransitionSentAtElapsedMs = 0L
    private var protectionVerifyRunnable: Runnable? = null
    private var protectionWriteAckAtElapsedMs = 0L
    private var protectionWriteAckTarget: Boolean? = null
    private var protectionWriteAckTransactionGeneration = 0L
    private var protectionWriteAttemptGeneration = 0L
    private var lightRetry = 0
    private var lightVerifyRunnable: Runnable? = null
    private var realtimeRefreshRunnable: Runnable? = null
    private var timerRefreshRunnable: Runnable? = null
    private var demoGeneration = 0L
    private var demoTelemetryRunnable: Runnable? = null
    private var demoTick = 0
    private var reconnectRunnable: Runnable? = null
    private var reconnectAttempt = 0
    private val _localShutdownTimerState = MutableStateFlow(restoreLocalShutdownTimer())
    val localShutdownTimerState: StateFlow<B9xLocalShutdownTimerState> = _localShutdownTimerState.asStateFlow()
    private var localTimerRunnable: Runnable? = null
    private var localTimerShutdownRetry = 0
    private val redMagicPostFlash = RedMagicPostFlashReconnect()
    private var redMagicPostFlashRunnable: Runnable? = null
    private val redMagicFlashVerification = RedMagicPostFlashVerification()
    private val _redMagicFlashNotice = MutableStateFlow<RedMagicPostFlashVerification.Notice?>(null)
    val redMagicFlashNotice: StateFlow<RedMagicPostFlashVerification.Notice?> = _redMagicFlashNotice.asStateFlow()

    init {
        B9xRuntimeLog.init(appContext)
        B9xRuntimeLog.append("B9X repository start")
        // Hydrate settings from storage once, persisting any automation targets the profile had to sanitize.
        scope.launch {
            // A failed migration is swallowed so hydration still proceeds with whatever can be
            // read.
            runCatching { preferences.migrateIfNeeded(BuildConfig.VERSION_CODE) }
            // If storage can't be read, hydration falls back to default settings.
            val stored = runCatching { preferences.settings.first() }.getOrElse { B9xUserSettings() }
            val sanitized = sanitizeAutomationTargetsForProfile(stored)
            // Storage is written back only when sanitizing changed something. Each write has its
            // own runCatching, so one failure doesn't skip the rest.
            if (sanitized != stored) {
                runCatching {
                    preferences.setChargingTarget(sanitized.chargingTargetMode, sanitized.chargingTargetPreset)
                }
                runCatching {
                    preferences.setGameTarget(sanitized.gameTargetMode, sanitized.gameTargetPreset)
                }
                runCatching {
                    preferences.setBatteryTarget(sanitized.batteryTargetMode, sanitized.batteryTargetPreset)
                }
                // The sanitized thermal mode is persisted only while no device id is active.
                if (sanitized.activeDeviceId == null &&
                    sanitized.softwareThermalMode != stored.softwareThermalMode
                ) {
                    runCatching { preferences.setSoftwareThermalMode(sanitized.softwareThermalMode) }
                }
                if (sanitized.overclockMemoryEnabled != stored.overclockMemoryEnabled) {
                    runCatching { preferences.setOverclockMemoryEnabled(sanitized.overclockMemoryEnabled) }
                }
            }
            var hydrated = sanitized
            // Applying the transforms, publishing the value and setting settingsHydrated all
            // happen under one lock. A caller holding the same lock therefore either queues a
            // transform or sees hydrated settings, never neither.
            synchronized(settingsHydrationLock) {
                for (transform in preHydrationTransforms) {
                    hydrated = transform(hydrated)
                }
                preHydrationTransforms.clear()
                _settings.value = hydrated
                val profile = FlydigiDeviceProfiles.fromChannel(hydrated.deviceChannel)
                // True only for memory overclock on a freeze-capable profile that isn't B8X;
                // otherwise null, meaning no desire at all, not false.
                _freezeDesired.value = if (
                    hydrated.overclockMemoryEnabled &&
                    profile.supportsFreeze &&
                    profile.model != FlydigiCoolerModel.B8X
                ) {
                    true
                } else {
                    null
                }
                settingsHydrated = true
                if (!settingsHydratedSignal.isCompleted) {
                    settingsHydratedSignal.complete(Unit)
                }
            }
            // While disconnected, the last known name and address are shown, falling back to a
            // generic name if only the address was stored.
            if (!_deviceState.value.connected && _settings.value.lastDeviceAddress != null) {
                _deviceState.value = _deviceState.value.copy(
                    deviceName = _settings.value.lastDeviceName ?: fallbackDeviceName(),
                    address = _settings.value.lastDeviceAddress
                )
            }
            val connectionPopup = _settings.value.connectionPopup
            // A video background needs a poster frame; it is re-extracted only when missing, and
            // extraction failures are ignored.
            if (connectionPopup.backgroundMediaType == "video" &&
                B9xPopupVideoPoster.posterUri(appContext) == null
            ) {
                val backgroundUri = connectionPopup.backgroundUri
                if (backgroundUri != null) {
                    runCatching { B9xPopupVideoPoster.extract(appContext, Uri.parse(backgroundUri)) }
                }
            }
            // These follow-ups touch UI-facing state and timers, so they run on the main thread
            // after hydration. An active timer resumes ticking with no delay.
            handler.post {
                reconcileActiveConnectionPopupAfterHydration()
                migrateLegacyShutdownTimerAfterHydration()
                migrateRedMagicDesktopHomeEntry()
                if (_localShutdownTimerState.value.active) {
                    scheduleLocalTimerTick(0L)
                }
            }
            // Demo mode is started only after hydration, because the flag comes from stored
            // settings.
            if (_settings.value.demoModeEnabled) {
                handler.post { startDemoSession(false, true) }
            }
        }
    }

    /**
     * The callbacks read state declared further down only when they are invoked. In demo mode,
     * physical BLE state, packets and errors are all dropped so they cannot overwrite simulated
     * state.
     */
    private val gattClient = B9xGattClient(
        appContext,
        stateChanged@{ state: BleConnectionState ->
            if (_settings.value.demoModeEnabled) {
                B9xRuntimeLog.append("Demo ignores physical BLE state=$state")
                return@stateChanged
            }
            B9xRuntimeLog.append("BLE state=$state")
            _connectionState.value = state
            // connected covers every state from LINK_CONNECTED through READY. ready holds only
            // at READY, so a device that is syncing counts as connected but not ready.
            _deviceState.value = _deviceState.value.copy(
                connected = state in setOf(
                    BleConnectionState.LINK_CONNECTED,
                    BleConnectionState.DISCOVERING_SERVICES,
                    BleConnectionState.ENABLING_NOTIFY,
                    BleConnectionState.SYNCING,
                    BleConnectionState.READY,
                ),
                ready = state == BleConnectionState.READY,
            )
            B9xConnectionService.requestInProcessRefresh()
            when (state) {
                BleConnectionState.CONNECTING -> {
                    // A new attempt resets the per-session flags, so the next READY can present
                    // the ready popup again and session metadata is requested afresh.
                    _deviceState.value = _deviceState.value.copy(ready = false)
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
                    if (externalPopupActive || connectionOverlay.isShowing()) {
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
                            detail = "正在建立蓝牙连接…",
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
                    if (externalPopupActive || connectionOverlay.isShowing()) {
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
                            detail = "蓝牙已连接，正在同步设备状态…",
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
                    if (externalPopupActive || connectionOverlay.isShowing()) {
                        handler.post { connectionOverlay.showFailure(_deviceState.value.lastError ?: "连接失败，请重试") }
                    }
                    // Both flags are forced off for DISCONNECTED and ERROR alike, whatever the
                    // earlier copy set.
                    _deviceState.value = _deviceState.value.copy(connected = false, ready = false)
                    val popupState = _connectionPopupState.value
                    // Only a popup still in CONNECTING turns into FAILED. A blank lastError falls
                    // back to the generic message.
                    if (popupState.visible && popupState.phase == B9xConnectionPopupPhase.CONNECTING) {
                        _connectionPopupState.value = popupState.copy(
                            phase = B9xConnectionPopupPhase.FAILED,
                            detail = _deviceState.value.lastError ?: "连接失败，请重试",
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
            if (externalPopupActive || connectionOverlay.isShowing()) {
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
                    detail = error.ifBlank { "连接失败，请重试" },
                )
            }
        },
        // Only a physical B9X whose firmware version is still unknown needs it read.
        {
            !_settings.value.demoModeEnabled &&
                deviceProfile().model == FlydigiCoolerModel.B9X &&
                _deviceState.value.firmwareVersion.isNullOrBlank()
        },
        { result -> onFirmwareRevisionRead(result) },
    )

    private val br62Client = Br62BleManager(appContext)
    private var br62State = Br62State()
    private var br62PreOverclockMode = 1
    private var br62PreOverclockLevel = 2

    private val br62Listener = object : Br62BleManager.Listener {
        // Status text is matched by Chinese substrings, and the first matching branch wins. A
        // state carrying both a failure word and a disconnect word takes the ERROR branch. Every
        // callback is ignored in demo mode.
        override fun onConnection(state: String, device: BluetoothDevice?) {
            if (_settings.value.demoModeEnabled) return
            B9xRuntimeLog.append("BR62 BLE state=$state")
            // Reading a device name can throw without the Bluetooth connect permission, so it
            // falls back to the current name and then a fixed display name.
            val name = runCatching { device?.name }.getOrNull()
                ?: _deviceState.value.deviceName
                ?: "黑鲨 MagCooler 6 Pro"
            val address = runCatching { device?.address }.getOrNull() ?: _deviceState.value.address
            _deviceState.value = _deviceState.value.copy(deviceName = name, address = address)
            when {
                state.contains("连接中") -> {
                    _connectionState.value = BleConnectionState.CONNECTING
                }
                state.contains("发现服务") -> {
                    markPopupPresenceConfirmed(address)
                    _connectionState.value = BleConnectionState.DISCOVERING_SERVICES
                    presentDirectConnectionPopupIfEnabled(name, address, "BR62 GATT connected")
                }
                state.contains("启用通知") -> {
                    _connectionState.value = BleConnectionState.ENABLING_NOTIFY
                }
                // Ready moves the state to SYNCING rather than a finished state; the core-state
                // request and the initial sync fill in readings afterwards.
                state.contains("就绪") -> {
                    _connectionState.value = BleConnectionState.SYNCING
                    _deviceState.value = _deviceState.value.copy(
                        connected = true,
                        lastError = null
                    )
                    requestBr62CoreState()
                    scheduleBr62InitialSync()
                }
                state.contains("非 BR62") || state.contains("不完整") || state.contains("失败") -> {
                    _connectionState.value = BleConnectionState.ERROR
                    _deviceState.value = _deviceState.value.copy(
                        connected = false,
                        lastError = state
                    )
                    connectionOverlay.showFailure(state)
                }
                // Disconnect wipes protocol state and every reading so stale values are never
                // shown. It also re-arms the one-time ready popup, drops deferred refreshes, and
                // only then asks for a reconnect.
                state.contains("断开") || state.contains("未连接") -> {
                    br62State = Br62State()
                    _connectionState.value = BleConnectionState.DISCONNECTED
                    _deviceState.value = _deviceState.value.copy(
                        connected = false,
                        runMode = B9xRunMode.UNKNOWN,
                        br62LcdWallpaperSid = null,
                        br62LcdSaverOn = null,
                        cpuTemperatureC = null,
                        redMagicPowered = null,
                        coldTemperature = null,
                    )
                    readyPopupPresentedForSession = false
                    clearPopupPresenceConfirmation()
                    cancelDeferredRefreshes()
                    scheduleReconnectIfNeeded()
                }
            }
            // Runs for every status, including ones that match no branch.
            B9xConnectionService.requestInProcessRefresh(true)
        }

        override fun onNotify(payload: ByteArray?) {
            if (payload == null) return
            handleBr62Packet(payload)
        }

        override fun onLog(line: String?) {
            if (line != null) {
                B9xRuntimeLog.append("BR62 $line")
            }
        }

        // Scan hits are not used by this listener.
        override fun onScanDevice(device: BluetoothDevice?, rssi: Int, likelyBr62: Boolean) {}
    }

    init {
        br62Client.addListener(br62Listener)
    }

    private val _legacy52State = MutableStateFlow(Br52StateParser.State())
    val legacy52State: StateFlow<Br52StateParser.State> = _legacy52State.asStateFlow()
    private val br52LightReadback = Br52LightingReadback()
    private val _br52LightingReadback = MutableStateFlow(Br52LightingReadback.Snapshot())

    internal val br52LightingReadback: StateFlow<Br52LightingReadback.Snapshot> =
        _br52LightingReadback.asStateFlow()

    /**
     * The mode and table generations are bumped whenever the BR52 link closes, which makes a
     * completion tied to an earlier generation stale.
     */
    private var br52ModeGeneration = 0L

    private var br52ModeWriteConfirmed = false
    private var br52PendingMode: Pair<Int, Int>? = null
    private var br62ModeGeneration = 0L
    private var br62SaverGeneration = 0L
    private var br62WallpaperGeneration = 0L
    private var br52TableGeneration = 0L
    private var br52TableWriteConfirmed = false
    private var br52PreOverclock = 2 to 0
    private var br62PendingMode: Pair<Int, Int>? = null
    private var br62PendingSid: Int? = null
    private var br62PendingSaver: Triple<Boolean, Boolean, Boolean>? = null
    private var br52LastPoll = 0L
    private var br52LastTablePoll = 0L
    private var br52LastLight: List<ByteArray> = emptyList()
    private var br52SendingLight: List<ByteArray> = emptyList()
    private var br52SendingOwnedSignature: String? = null
    private val br52FailedLightSignatures = LinkedHashSet<String>()
    private var br62SceneLightOwner: Pair<String?, Int>? = null
    private var br52ManualLightOwner: Pair<String?, Int>? = null
    private var lastBr62LightOwner: Pair<String?, Int>? = null
    private var br62ModeConfirmationAfter = Long.MAX_VALUE
    private var br62WallpaperConfirmationAfter = Long.MAX_VALUE
    private var br62SaverConfirmationAfter = Long.MAX_VALUE
    private val _br52LightMessage = MutableStateFlow("")
    val br52LightMessage: StateFlow<String> = _br52LightMessage.asStateFlow()

    /**
     * 23 is the default BLE ATT MTU, used until the link reports a negotiated value.
     */
    private val _br52Mtu = MutableStateFlow(23)

    val br52Mtu: StateFlow<Int> = _br52Mtu.asStateFlow()
    private val br52BondRecovery = Br52BondRecovery()

    private val br52BondErrorText =
        "散热器配对信息已失效，已暂停自动重连。请在系统蓝牙中处理配对后，点击连接重试。"

    private val legacy52Client: BlackSharkLegacyBleManager = BlackSharkLegacyBleManager(appContext, object : BlackSharkLegacyBleManager.Listener {
            override fun onConnection(state: String, device: BluetoothDevice?) {
                if (_settings.value.demoModeEnabled) return
                val name = observedDeviceName(device) ?: "Black Shark MagCooler 5pro"
                val address = runCatching { device?.address }.getOrNull() ?: _deviceState.value.address
                B9xRuntimeLog.append("BR52 BLE state=$state")
                _deviceState.value = _deviceState.value.copy(deviceName = name, address = address)
                // Any status other than the four progress words falls into the teardown branch.
                // Only "失败" or "不完整" makes it an error rather than a plain disconnect.
                when {
                    state.contains("连接中") -> {
                        _connectionState.value = BleConnectionState.CONNECTING
                    }
                    state.contains("发现服务") -> {
                        markPopupPresenceConfirmed(address)
                        _connectionState.value = BleConnectionState.DISCOVERING_SERVICES
                        presentDirectConnectionPopupIfEnabled(
                            name,
                            address,
                            "BR52 GATT connected"
                        )
                    }
                    state.contains("启用通知") -> {
                        _connectionState.value = BleConnectionState.ENABLING_NOTIFY
                    }
                    state.contains("就绪") -> {
                        _connectionState.value = BleConnectionState.SYNCING
                        _deviceState.value = _deviceState.value.copy(
                            connected = true,
                            lastError = null
                        )
                        requestBr52CoreState()
                    }
                    else -> {
                        // Invalidate pending mode and table completions and release
                        // the one-shot popup presentation for the closed link.
                        br52ModeGeneration += 1
                        br52PendingMode = null
                        br52ModeWriteConfirmed = false
                        br52TableGeneration += 1
                        br52TableWriteConfirmed = false
                        val failed = state.contains("失败") || state.contains("不完整")
                        _connectionState.value = if (failed) {
                            BleConnectionState.ERROR
                        } else {
                            BleConnectionState.DISCONNECTED
                        }
                        _deviceState.value = _deviceState.value.copy(
                            connected = false,
                            cpuTemperatureC = null,
                            lastError = if (failed) {
                                state
                            } else {
                                null
                            },
                            coldTemperature = null,
                        )
                        readyPopupPresentedForSession = false
                        clearPopupPresenceConfirmation()
                        cancelDeferredRefreshes()
                        // The popup changes to FAILED only if it is already showing; the overlay
                        // failure is shown either way.
                        if (failed) {
                            if (_connectionPopupState.value.visible) {
                                _connectionPopupState.value =
                                    _connectionPopupState.value.copy(
                                        phase = B9xConnectionPopupPhase.FAILED,
                                        detail = state
                                    )
                            }
                            connectionOverlay.showFailure(state)
                        }
                        scheduleReconnectIfNeeded()
                    }
                }
                B9xConnectionService.requestInProcessRefresh(true)
            }

            override fun onReply(request: ByteArray, response: ByteArray) {
                // A five-byte cmd 7 write confirms the table only if its flag byte matches the
                // requested state. For example, with br52TableRequested true, byte 4 must be 0x01;
                // with false, any other value confirms.
                if (Br52Protocol.cmd(request) == 7 && Br52Protocol.headerType(request) == 0x00 && request.size == 5) {
                    val acknowledged = _deviceState.value.br52TableRequested == ((request[4].toInt() and 0xff) == 1)
                    if (acknowledged) br52TableWriteConfirmed = true
                }
                if (Br52Protocol.cmd(request) == 5 &&
                    Br52Protocol.headerType(request) == 0x00 &&
                    request.size == 6
                ) {
                    // A six-byte cmd 5 write is accepted only if bytes 4 and 5 equal the pending
                    // mode pair. For example, pending (2, 0) needs bytes 0x02 0x00. A null pending
                    // mode never matches.
                    val accepted = br52PendingMode ==
                        (request[4].toInt() and 0xff) to (request[5].toInt() and 0xff)
                    if (accepted) br52ModeWriteConfirmed = true
                }
            }

            override fun onNotify(payload: ByteArray) {
                handleBr52Packet(payload)
            }

            override fun onLightingFinished(success: Boolean, detail: String) {
                _br52LightMessage.value = detail
                if (success) {
                    // The remembered light changes only when a sent frame is longer than 5 bytes;
                    // otherwise the previous one is kept.
                    if (br52SendingLight.any { it.size > 5 }) br52LastLight = br52SendingLight
                } else {
                    // A failed write's signature is remembered in insertion order; only the owned
                    // signature is recorded.
                    br52SendingOwnedSignature?.let { br52FailedLightSignatures.add(it) }
                    _deviceState.value = _deviceState.value.copy(lastError = detail)
                }
                // The in-flight frames and signature are cleared whatever the outcome, so the next
                // write starts clean.
                br52SendingLight = emptyList()
                br52SendingOwnedSignature = null
                // Read the lighting state back once the write has settled.
                handler.postDelayed({
                    // Readiness is checked again when the 150 ms delay fires, because the link may
                    // have dropped in between.
                    if (isBr52Device() && legacy52Client.isReady) {
                        br52Send(Br52Protocol.queryLightMode(), true)
                        br52Send(Br52Protocol.queryLight(), true)
                    }
                }, 150L)
            }

            override fun onMtu(value: Int) {
                _br52Mtu.value = value
            }

            override fun onLog(line: String) {
                B9xRuntimeLog.append("BR52 $line")
            }

            override fun onDisconnectEvidence(
                status: Int,
                ageMs: Long,
                rxAgeMs: Long,
                evidence: String
            ) {
                // This diagnostic path runs only with the runtime log enabled on API 36 or newer.
                // It also requires status 22 with a link age between 28 and 32 seconds.
                if (!B9xRuntimeLog.enabled.value || Build.VERSION.SDK_INT < 36) return
                if (status != 22 || ageMs !in 28_000L..32_000L) return
                scope.launch { captureLegacy52DisconnectEvidence(status, ageMs, rxAgeMs, evidence) }
            }
        })

    private val br52SecurityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The broadcast intent is copied before crossing to the handler; a null intent is
            // dropped.
            val event = intent?.let { Intent(it) } ?: return
            handler.post { handleBr52SecurityEvent(event) }
        }
    }

    init {
        // The key-missing and encryption-change actions exist only from API 36, so the receiver is
        // registered only there. A registration failure is logged instead of failing construction.
        if (Build.VERSION.SDK_INT >= 36) {
            try {
                val filter = IntentFilter(BluetoothDevice.ACTION_KEY_MISSING).apply {
                    addAction(BluetoothDevice.ACTION_ENCRYPTION_CHANGE)
                    addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                }
                appContext.registerReceiver(
                    br52SecurityReceiver,
                    filter,
                    Context.RECEIVER_EXPORTED
                )
            } catch (error: Throwable) {
                B9xRuntimeLog.append("BR52 配对事件监听不可用：${error.javaClass.simpleName}")
            }
        }
    }

    internal val redMagicClient = RedMagicBleManager(appContext)
    private val redMagicPowerPolicy = RedMagicPowerPolicy()
    private val redMagicDesktopStore = RedMagicDesktopMode.Store(appContext)
    private val redMagicDesktopSync = RedMagicDesktopMode.Sync()
    private val _redMagicDesktopState = MutableStateFlow(RedMagicDesktopMode.UiState())
    val redMagicDesktopState: StateFlow<RedMagicDesktopMode.UiState> = _redMagicDesktopState.asStateFlow()
    private var redMagicDesktopFirmwareRevision: String? = null
    private var redMagicDesktopMasterOffSent = false
    private var redMagicDesktopObservedLightMode: Int? = null
    private var redMagicDesktopRetry: Runnable? = null
    private var redMagicDesktopSession = 0L
    val redMagicControls = RedMagicControlStore(appContext)
    private var redMagicState = RedMagicState()
    private var redMagicPreOverclockManualPreset = 4
    internal var redMagic5ProSmartGeneration = 0
    private var redMagicLastTelemetryRead = 0L
    private var redMagicLastDetailRead = 0L
    private var redMagicManualConfirmedElapsedMs = 0L
    private var redMagicManualIntentGeneration = 0L
    private var redMagicManualIntentLevel: Int? = null
    private var redMagicManualIntentUntilMs = 0L
    private var redMagicObservedBoost: Boolean? = null
    private var redMagicObservedManual: Int? = null
    private var redMagicObservedSmart: Boolean? = null
    private var redMagicExtendedPresentationMode: Int? = null
    private var redMagicSupplyLimit: Int? = null
    private var redMagicSupplyWarnedAt = 0L
    private var redMagicSwitchAutomatic = false
    private var redMagicSwitchGeneration = 0L
    private var redMagicSwitchKey: Pair<Int, Int>? = null
    private var redMagicSwitchStartedElapsedMs = 0L
    private var redMagicAutomaticRetry: RedMagicAutomaticRetry? = null
    private var redMagicSoftwareRefresh: RedMagicSoftwareRefresh? = null
    private var redMagicSoftwareRefreshToken = 0L
    private var redMagicModePowerAnchorGeneration = 0L
    private var redMagicModeRestoreTarget: B9xRunMode? = null
    private var redMagicModeTransitionUntilMs = 0L
    private var redMagicTemp1014C: Float? = null
    private var redMagicTemp1015RawC: Float? = null
    private var redMagicTemp1014AtMs = 0L
    private var redMagicTemp1015AtMs = 0L
    private var redMagicPendingOnRearm = false
    private var redMagicPendingOffRearm = false
    private var redMagicPowerProbeUntilMs = 0L
    private var redMagicSoftwareOnRearmUntilMs = 0L
    private var redMagicPowerTransportTransaction = 0L
    private var redMagicExplicitPowerOffUntilMs = 0L
    private var redMagicRunningShadowTransaction: Long? = null
    private var redMagicAuthoritativeOffLatched = false
    private var redMagicPowerCommandGeneration = 0L
    private var redMagicPowerRestoreGeneration = 0L
    private var redMagicPhysicalPowerProbeGeneration = 0L
    private var redMagicSoftwareOffRetryGeneration = 0L

    private val redMagicListener = object : RedMagicBleManager.Listener {
        override fun onConnection(state: String?, device: BluetoothDevice?) {
            if (_settings.value.demoModeEnabled) return
            // A null state becomes empty and matches no branch: only the name and address update
            // before the refresh.
            val normalized = state.orEmpty()
            B9xRuntimeLog.append("RedMagic BLE state=$normalized")
            val name = observedDeviceName(device) ?: _deviceState.value.deviceName ?: fallbackDeviceName()
            val address = runCatching { device?.address }.getOrNull() ?: _deviceState.value.address
            _deviceState.value = _deviceState.value.copy(deviceName = name, address = address)
            when {
                // A new connection attempt drops any in-flight software refresh, the desktop
                // session, the manual-confirmation time and the charge readings from the previous
                // link.
                normalized.contains("连接中") -> {
                    cancelRedMagicSoftwareRefresh()
                    resetRedMagicDesktopSession()
                    redMagicManualConfirmedElapsedMs = 0
                    _connectionState.value = BleConnectionState.CONNECTING
                    readyPopupPresentedForSession = false
                }
                normalized.contains("发现服务") -> {
                    markPopupPresenceConfirmed(address)
                    _connectionState.value = BleConnectionState.DISCOVERING_SERVICES
                    presentDirectConnectionPopupIfEnabled(name, address, "REDMAGIC GATT connected")
                }
                normalized.contains("启用通知") -> _connectionState.value = BleConnectionState.ENABLING_NOTIFY
                normalized.contains("就绪") -> {
                    _connectionState.value = BleConnectionState.SYNCING
                    _deviceState.value = _deviceState.value.copy(
                        connected = true,
                        lastError = null
                    )
                    redMagicClient.requestCoreState()
                }
                // Unlike BR52, this error path sets the popup to FAILED even when it isn't
                // visible.
                normalized.contains("不完整") || normalized.contains("失败") || normalized.contains("非支持") -> {
                    resetRedMagicDesktopSession(true)
                    stopRedMagic5ProSmartLoop()
                    _connectionState.value = BleConnectionState.ERROR
                    _deviceState.value = _deviceState.value.copy(
                        connected = false,
                        lastError = normalized,
                        redMagicPowered = null,
                    )
                    _connectionPopupState.value =
                        _connectionPopupState.value.copy(
                            phase = B9xConnectionPopupPhase.FAILED,
                            detail = normalized
                        )
                    connectionOverlay.showFailure(normalized)
                }
                // Bumping the power restore generation makes any restore callback queued for the
                // old link stale.
                normalized.contains("断开") || normalized.contains("未连接") -> {
                    resetRedMagicDesktopSession(true)
                    stopRedMagic5ProSmartLoop()
                    redMagicState = RedMagicState()
                    cancelRedMagicShadowSync()
                    invalidateRedMagicOwnedLight()
                    redMagicSupplyLimit = null
                    redMagicSupplyWarnedAt = 0
                    redMagicPowerPolicy.reset()
                    redMagicPowerRestoreGeneration += 1
                    redMagicModeRestoreTarget = null
                    resetRedMagicTemperatureSources()
                    clearRedMagicTransitionGuards()
                    _connectionState.value = BleConnectionState.DISCONNECTED
                    _deviceState.value = _deviceState.value.copy(
                        connected = false,
                        ready = false,
                        runMode = B9xRunMode.UNKNOWN,
                        cpuTemperatureC = null,
                        coldTemperature = null,
                    )
                    readyPopupPresentedForSession = false
                    clearPopupPresenceConfirmation()
                    cancelDeferredRefreshes()
                    scheduleReconnectIfNeeded()
                }
            }
            B9xConnectionService.requestInProcessRefresh(true)
        }

        override fun onCharacteristic(shortUuid: String?, value: ByteArray?, notification: Boolean) {
            // A null UUID is dropped; a null value is passed on as an empty array.
            val key = shortUuid ?: return
            handleRedMagicCharacteristic(key, value ?: ByteArray(0), notification)
        }

        override fun onCharacteristic(shortUuid: String?, value: ByteArray?) {
            val key = shortUuid ?: return
            handleRedMagicCharacteristic(key, value ?: ByteArray(0))
        }

        override fun onWriteAcknowledged(shortUuid: String?, value: ByteArray?, transaction: Long) {
            // Power acks count only for the 8 Pro and only for the current transport transaction;
            // acks from earlier transactions are ignored.
            if (!isRedMagic8ProDevice() || transaction != redMagicPowerTransportTransaction) return
            // Only a one-byte write to 1011 counts; 0x02 is treated as running and any other byte
            // as stopped.
            if (shortUuid.equals("1011", ignoreCase = true) && value != null && value.size == 1) {
                val now = System.currentTimeMillis()
                val running = (value[0].toInt() and 0xff) == 0x02
                if (running) redMagicPowerPolicy.runningShadowAcknowledged(now)
                // The shadow path re-checks everything after 180 ms, then polls up to 11 times,
                // 200 ms apart. In the worst case it ends about 180 + 10 × 200 = 2180 ms after the
                // ack, giving up silently if the control never reports running.
                if (
                    running &&
                    redMagicRunningShadowTransaction == transaction
                ) {
                    handler.postDelayed(
                        {
                            // Waits for the control to report running, then restores the pending mode and light.
                            fun resumeOwner(attemptsLeft: Int) {
                                if (
                                    redMagicPowerTransportTransaction == transaction &&
                                    redMagicClient.isReady() &&
                                    activeBackendIsRedMagic() &&
                                    redMagicState.powered == true
                                ) {
                                    if (!redMagicPowerPolicy.controlRunning(System.currentTimeMillis())) {
                                        redMagicClient.requestPowerEvidence()
                                        if (attemptsLeft > 0) {
                                            handler.postDelayed({ resumeOwner(attemptsLeft - 1) }, 200L)
                                        }
                                    } else {
                                        val switchKey = redMagicSwitchKey
                                        if (switchKey != null) {
                                            // The generation is bumped before the pending switch
                                            // is cleared and replayed, so completions for the
                                            // earlier switch no longer match.
                                            redMagicSwitchGeneration += 1
                                            redMagicSwitchKey = null
                                            requestRedMagicMode(switchKey.first, switchKey.second, false)
                                        }
                                        applyIndependentModeLight(activeLogicalLightModeId(), 360L)
                                        B9xRuntimeLog.append("红魔物理开机Hall同步完成：恢复当前模式灯效")
                                    }
                                }
                            }
                            if (
                                redMagicRunningShadowTransaction == transaction &&
                                redMagicPowerTransportTransaction == transaction &&
                                redMagicClient.isReady() &&
                                activeBackendIsRedMagic()
                            ) {
                                cancelRedMagicShadowSync()
                                redMagicClient.requestPowerEvidence()
                                resumeOwner(10)
                            }
                        },
                        180L
                    )
                    return
                }
                // A running ack while a stop is in progress triggers OFF 260 ms later. The pending
                // flag is cleared only when OFF is actually sent, so a callback dropped by a
                // failed re-check leaves it armed.
                if (running && redMagicPendingOffRearm && redMagicPowerPolicy.isStopping(now)) {
                    val generation = redMagicPowerCommandGeneration
                    handler.postDelayed(
                        {
                            if (
                                redMagicPowerCommandGeneration == generation &&
                                redMagicPowerTransportTransaction == transaction &&
                                redMagicPendingOffRearm &&
                                activeBackendIsRedMagic() &&
                                redMagicClient.isReady() &&
                                redMagicPowerPolicy.isStopping(System.currentTimeMillis())
                            ) {
                                redMagicPendingOffRearm = false
                                redMagicClient.enqueuePowerWrite(RedMagicProtocol.powerOff())
                                B9xRuntimeLog.append("红魔8 Pro 关机重整：实机运行且Hall=03，ON写入确认后260ms发送OFF")
                            }
                        },
                        260L
                    )
                    return
                }
                // Unlike the OFF path, the ON re-arm flag is cleared before the delay, so a
                // dropped callback does not retry.
                if (!running && redMagicPendingOnRearm && redMagicPowerPolicy.isStarting(now)) {
                    redMagicPendingOnRearm = false
                    val generation = redMagicPowerCommandGeneration
                    handler.postDelayed(
                        {
                            if (
                                redMagicPowerCommandGeneration == generation &&
                                redMagicPowerTransportTransaction == transaction &&
                                activeBackendIsRedMagic() &&
                                redMagicClient.isReady() &&
                                redMagicPowerPolicy.isStarting(System.currentTimeMillis())
                            ) {
                                redMagicClient.enqueuePowerWrite(RedMagicProtocol.powerOn())
                                B9xRuntimeLog.append("红魔8 Pro 用户开机重整：OFF写入确认后260ms发送ON")
                            }
                        },
                        260L
                    )
                    return
                }
                // Reached only when neither re-arm path returned; it records the ack and asks for
                // fresh power evidence.
                redMagicPowerPolicy.powerWriteAcknowledged(running, now)
                redMagicClient.requestPowerEvidence()
                B9xRuntimeLog.append("红魔8 Pro 电源写入确认：${if (running) "ON" else "OFF"} transaction=$transaction")
            }
        }

        override fun onTransportError(shortUuid: String?, reason: String?) {
            // Transport errors are handled per characteristic. 1012 fails the software refresh;
            // 1012, 1017 and 1018 fail the current mode switch; 1011 cancels a shadow sync.
            if (shortUuid.equals("1012", ignoreCase = true)) {
                redMagicSoftwareRefresh?.let { failRedMagicSoftwareRefresh(it.token) }
            }
            if (shortUuid?.uppercase(Locale.ROOT) in setOf("1012", "1017", "1018")) {
                failRedMagicMode(redMagicSwitchGeneration)
            }
            if (shortUuid.equals("1011", ignoreCase = true) && redMagicRunningShadowTransaction != null) {
                cancelRedMagicShadowSync()
            }
            // After any transport error the remembered brand light signature is reset.
            lastBrandLightSignature = ""
            // A 1013 failure also forgets the independent light signature and the observed desktop
            // light, then republishes the desktop state.
            if (shortUuid.equals("1013", ignoreCase = true)) {
                lastIndependentLightSignature = null
                redMagicDesktopObservedLightMode = null
                publishRedMagicDesktopState()
            }
            _deviceState.value = _deviceState.value.copy(lastError = "红魔 ${shortUuid.orEmpty()}：${reason.orEmpty()}")
        }

        override fun onDesktopWriteAcknowledged(enabled: Boolean, token: Long) {
            finishRedMagicDesktopWrite(enabled, token, true, false)
        }

        override fun onDesktopWriteFailed(enabled: Boolean, token: Long, ambiguous: Boolean, reason: String?) {
            B9xRuntimeLog.append("RedMagic desktop write failed token=$token ambiguous=$ambiguous ${reason.orEmpty()}")
            finishRedMagicDesktopWrite(enabled, token, false, ambiguous)
        }

        override fun onManualRefreshAcknowledged(token: Long, value: ByteArray?, transaction: Long) {
            // An ack for any token other than the current refresh's is ignored.
            val refresh = redMagicSoftwareRefresh?.takeIf { it.token == token } ?: return
            if (!redMagicRefreshContextCurrent(refresh)) {
                clearRedMagicSoftwareRefresh()
                return
            }
            // The confirmation must echo the zero-based wire level. For example, logical level 3
            // must come back as manualLevel(2), and it must arrive on the refresh's own power
            // transaction.
            if (
                transaction == refresh.powerTransaction &&
                value != null &&
                value.contentEquals(RedMagicProtocol.manualLevel(refresh.logicalLevel - 1))
            ) {
                // Even a matching ack fails the refresh if the level is no longer allowed.
                if (!redMagicManualRefreshSafe(refresh.logicalLevel)) {
                    failRedMagicSoftwareRefresh(token)
                    return
                }
                clearRedMagicSoftwareRefresh()
                redMagicManualConfirmedElapsedMs = SystemClock.elapsedRealtime()
                redMagicAutomaticRetry = null
            }
        }

        override fun onManualRefreshFailed(token: Long, ambiguous: Boolean, reason: String?) {
            failRedMagicSoftwareRefresh(token)
        }

        override fun onLog(line: String?) {
            if (line != null) {
                B9xRuntimeLog.append("RedMagic $line")
            }
        }
    }

    init {
        redMagicClient.addListener(redMagicListener)
    }

    /**
     * Names are matched literally, so spaced and unspaced spellings are listed separately.
     */
    private val redMagic5ProNames = setOf(
        "RM Magcooler 5pro",
        "RM Magcooler 5 Pro",
        "红魔散热器5pro",
        "红魔散热器 5 Pro"
    )

    private val redMagic6ProNames = BleDeviceIdentity.redMagic6Names
    private val redMagic6ProPlusNames = BleDeviceIdentity.redMagic6PlusNames

    private val redMagic8ProNames = setOf(
        "RM Magcooler 8pro",
        "RM Magcooler 8 Pro",
        "红魔散热器8pro",
        "红魔散热器 8 Pro"
    )

    private val redMagicKnownNames =
        redMagic5ProNames + redMagic6ProNames + redMagic6ProPlusNames + redMagic8ProNames

    private val br62KnownNames: Set<String> = Br62Protocol.SCAN_NAMES
    private var brandLightApplying = false
    private var lastBrandLightSignature = ""
    private var lastRedMagicLightSelectionKey = ""
    private var redMagicLightScene: Pair<String?, String>? = null
    private var lastRedMagicAppliedLightConfig: RedMagicLightingStore.Config? = null
    private var pendingLedConfigCommand: B9xCommand.SetLedConfig? = null
    private var ledConfigDispatchRunnable: Runnable? = null
    private var independentLightGeneration = 0L
    private var independentLightRunnable: Runnable? = null
    private var lastIndependentLightAppliedAtElapsedMs = 0L
    private var lastIndependentLightSignature: String? = null

    private val portableAuxPrefs = listOf(
        "redmagic_control_v161",
        "redmagic_light_v08160",
        "redmagic_desktop_mode",
        "binghuan_x_branding_v13",
        "br62_album_v08160",
        "br62_macro_v08160",
        "br62_preview_calibration_v13",
        "b9x_protocol_calibration"
    )

    val freezeDesiredActive: Boolean
        get() = _freezeDesired.value == true

    val isLegacyBlackSharkDevice: Boolean get() = isBr52Device()
    fun isRedMagicDevice(): Boolean = activeBackendIsRedMagic()
    fun isBr62Device(): Boolean = activeBackendIsBr62()

    fun isRedMagic8ProDevice(): Boolean =
        activeBackendIsRedMagic() &&
            CoolerDeviceCatalog.baseChannel(selectedRedMagicChannel()) == "redmagic_8_pro"

    private val otaPrepTimeoutMs = 12000L
    private var scanTimeoutRunnable: Runnable? = null
    private var pendingNotificationRequests = 0
    private var otaOriginalChannel: String? = null
    private var otaPrepTimeoutRunnable: Runnable? = null
    private var otaFlashInProgress = false
    private var otaWatchActive = false
    private var otaForcedResetAddress: String? = null
    private var otaFastFlashRequested = false
    private var otaBackgroundFlashRequested = false
    private var otaVerifyAfterFlash = true
    private var otaPrepareTargetHint: String? = null
    private var otaBeforeTargetId: String? = null
    private var otaBeforeTargetName: String? = null
    private var otaBeforeTargetFingerprint: String? = null
    private var otaBeforeTargetChannel: String? = null
    private var activeOtaTarget: ActiveOtaTarget? = null
    private var otaTargetWaitAddress: String? = null
    private var otaTargetWaitStartedAt = 0L
    private var otaTargetRescanAttempt = 0
    private var otaTargetWaitStage = "等待用户重新开关机"
    private var otaTargetWaitDebug: String? = null
    private var postFlashRecoveryActive = false
    private var postFlashRecoveryStartedAt = 0L
    private var postFlashRecoveryMaxAttempts = 0
    private var postFlashRecoveryAttempt = 0
    private var postFlashRecoveryWithinFlashDryRun = false
    private var postFlashRecoveryRunnable: Runnable? = null
    private var connectionPopupStartedByPower = false
    private var connectionPopupPowerWasOn = false
    private var customizerUiPermissionGrantedForSession = false
    private var readyUiPresentedForSession = false
    private var postFlashFastDownloadFallbackUsed = false
    private var preBootReadyRef: () -> Boolean = { true }
    private var pendingRgbAfterPostFlashConfirmation: Boolean? = null
    private var restoreChannelAfterRedMagicBoot: String? = null
    private var redMagicBootScreenVerified = false
    private var redMagicBootScreenRingOff = false
    private var redMagicAppChannelAppliedInSession = false
    private var redMagicProbePriorityPending = false
    private var redMagicRgbSuppressedForProbe = false
    private var redMagicRgbDeferredColor: Int? = null
    private var redMagicRgbDeferredBrightness: Int? = null
    private var redMagicRgbDeferredStatus = ""
    private var redMagicSavedChannelProbeRefs: (() -> String?)? = null
    private var activeChannelOverride: String? = null

    val savedDevicesSnapshot: List<B9xSavedDevice>
        get() = settings.value.savedDevices

    val connectionPopupAddress: String?
        get() = _connectionPopupState.value.address

    val activeDeviceModelSnapshot: FlydigiCoolerModel
        get() = deviceProfile().model

    private fun safeBooleanPref(prefs: android.content.SharedPreferences, key: String, default: Boolean): Boolean {
        // 读取失败时删除损坏的键并返回默认值。
        return runCatching { prefs.getBoolean(key, default) }.getOrElse {
            // The removal is wrapped too, so a failing edit cannot escape. The caller always gets
            // the default.
            runCatching { prefs.edit().remove(key).apply() }
            default
        }
    }

    /**
     * Suspends until the hydration signal completes. After that it returns immediately.
     */
    suspend fun awaitSettingsHydrated() {
        settingsHydratedSignal.await()
    }

    private fun updateSettings(transform: (B9xUserSettings) -> B9xUserSettings) {
        // The lock makes the hydration check, the read, the transform and the write one step.
        // Without it, two concurrent updates could each read the same value and one change would
        // be lost.
        synchronized(settingsHydrationLock) {
            // 水合前的变换另行记录。
            if (!settingsHydrated) preHydrationTransforms.add(transform)
            // The transform still takes effect on the current value right away, even when it is
            // also recorded.
            val updated = transform(_settings.value)
            _settings.value = updated
        }
    }

    private fun persistSetting(write: suspend () -> Unit) {
        scope.launch {
            // A failed write is dropped silently. The in-memory value set earlier is not rolled
            // back.
            runCatching {
                // Only one write touches the preferences at a time, so two writes never
                // interleave.
                settingsWriteMutex.withLock {
                    write()
                }
            }
        }
    }

    /**
     * The field list must match mergeDeviceScopedFields. A field missing from one list would be
     * reset but not restored, or restored but not reset.
     */
    private fun resetDeviceScopedFields(source: B9xUserSettings): B9xUserSettings {
        val defaults = B9xUserSettings()
        return source.copy(
            autoRestoreMode = defaults.autoRestoreMode,
            overclockMemoryEnabled = defaults.overclockMemoryEnabled,
            rememberedSmartPreset = defaults.rememberedSmartPreset,
            rememberedSmartPresetExplicit = defaults.rememberedSmartPresetExplicit,
            rememberedManualPreset = defaults.rememberedManualPreset,
            rememberedCustomCurve = defaults.rememberedCustomCurve,
            rememberedB8xExpertTargetC = defaults.rememberedB8xExpertTargetC,
            rememberedB8xExpertWindRpm = defaults.rememberedB8xExpertWindRpm,
            automationMaster = defaults.automationMaster,
            chargingAutomationEnabled = defaults.chargingAutomationEnabled,
            chargingTargetMode = defaults.chargingTargetMode,
            chargingTargetPreset = defaults.chargingTargetPreset,
            chargingRestoreOnUnplug = defaults.chargingRestoreOnUnplug,
            chargingShutdownOnUnplugIfAutoStarted = defaults.chargingShutdownOnUnplugIfAutoStarted,
            chargingFullShutdownEnabled = defaults.chargingFullShutdownEnabled,
            chargingFullShutdownDelayMinutes = defaults.chargingFullShutdownDelayMinutes,
            gameAutomationEnabled = defaults.gameAutomationEnabled,
            gamePackages = defaults.gamePackages,
            gameTargetMode = defaults.gameTargetMode,
            gameTargetPreset = defaults.gameTargetPreset,
            batteryAutomationEnabled = defaults.batteryAutomationEnabled,
            batteryHotThreshold = defaults.batteryHotThreshold,
            batteryRecoverThreshold = defaults.batteryRecoverThreshold,
            batteryTargetMode = defaults.batteryTargetMode,
            batteryTargetPreset = defaults.batteryTargetPreset,
            batteryControlTargetC = defaults.batteryControlTargetC,
            batteryControlUpperC = defaults.batteryControlUpperC,
            batteryControlResponsePercent = defaults.batteryControlResponsePercent,
            coolerControlTargetC = defaults.coolerControlTargetC,
            redMagicSoftwareCurve = defaults.redMagicSoftwareCurve,
            batteryThermalLight = defaults.batteryThermalLight,
            coolerThermalLight = defaults.coolerThermalLight,
            smartModeLight = defaults.smartModeLight,
            manualModeLight = defaults.manualModeLight,
            expertModeLight = defaults.expertModeLight,
            customModeLight = defaults.customModeLight,
            overclockModeLight = defaults.overclockModeLight,
            softwareSavedCurve = defaults.softwareSavedCurve,
            softwareBaseMode = defaults.softwareBaseMode,
            softwareBasePreset = defaults.softwareBasePreset,
            manualOverrideSeconds = defaults.manualOverrideSeconds,
        )
    }

    /**
     * Takes only the device-scoped fields from scoped; every other field keeps its value from
     * base.
     */
    private fun mergeDeviceScopedFields(base: B9xUserSettings, scoped: B9xUserSettings): B9xUserSettings {
        return base.copy(
            autoRestoreMode = scoped.autoRestoreMode,
            overclockMemoryEnabled = scoped.overclockMemoryEnabled,
            rememberedSmartPreset = scoped.rememberedSmartPreset,
            rememberedSmartPresetExplicit = scoped.rememberedSmartPresetExplicit,
            rememberedManualPreset = scoped.rememberedManualPreset,
            rememberedCustomCurve = scoped.rememberedCustomCurve,
            rememberedB8xExpertTargetC = scoped.rememberedB8xExpertTargetC,
            rememberedB8xExpertWindRpm = scoped.rememberedB8xExpertWindRpm,
            automationMaster = scoped.automationMaster,
            chargingAutomationEnabled = scoped.chargingAutomationEnabled,
            chargingTargetMode = scoped.chargingTargetMode,
            chargingTargetPreset = scoped.chargingTargetPreset,
            chargingRestoreOnUnplug = scoped.chargingRestoreOnUnplug,
            chargingShutdownOnUnplugIfAutoStarted = scoped.chargingShutdownOnUnplugIfAutoStarted,
            chargingFullShutdownEnabled = scoped.chargingFullShutdownEnabled,
            chargingFullShutdownDelayMinutes = scoped.chargingFullShutdownDelayMinutes,
            gameAutomationEnabled = scoped.gameAutomationEnabled,
            gamePackages = scoped.gamePackages,
            gameTargetMode = scoped.gameTargetMode,
            gameTargetPreset = scoped.gameTargetPreset,
            batteryAutomationEnabled = scoped.batteryAutomationEnabled,
            batteryHotThreshold = scoped.batteryHotThreshold,
            batteryRecoverThreshold = scoped.batteryRecoverThreshold,
            batteryTargetMode = scoped.batteryTargetMode,
            batteryTargetPreset = scoped.batteryTargetPreset,
            batteryControlTargetC = scoped.batteryControlTargetC,
            batteryControlUpperC = scoped.batteryControlUpperC,
            batteryControlResponsePercent = scoped.batteryControlResponsePercent,
            coolerControlTargetC = scoped.coolerControlTargetC,
            redMagicSoftwareCurve = scoped.redMagicSoftwareCurve,
            batteryThermalLight = scoped.batteryThermalLight,
            coolerThermalLight = scoped.coolerThermalLight,
            smartModeLight = scoped.smartModeLight,
            manualModeLight = scoped.manualModeLight,
            expertModeLight = scoped.expertModeLight,
            customModeLight = scoped.customModeLight,
            overclockModeLight = scoped.overclockModeLight,
            softwareSavedCurve = scoped.softwareSavedCurve,
            softwareBaseMode = scoped.softwareBaseMode,
            softwareBasePreset = scoped.softwareBasePreset,
            manualOverrideSeconds = scoped.manualOverrideSeconds,
        )
    }

    private fun persistAndReloadDeviceScope(
        expectedDeviceId: String,
        write: suspend () -> Unit,
        onApplied: (() -> Unit)? = null
    ) {
        scope.launch {
            val result = runCatching {
                // The reload stays inside the lock, so it sees this write and no other write can
                // land between them.
                settingsWriteMutex.withLock {
                    write()
                    // 写盘后重读持久化的设置
                    preferences.settings.first()
                }
            }
            // If the write or the reload throws, nothing is merged and onApplied is never called.
            result.getOrNull()?.let { reloaded ->
                // 当前设备已切换时，不回注旧设备的配置
                if (settings.value.activeDeviceId != expectedDeviceId) return@launch
                // Merging onto the live value, not the reloaded one, keeps changes made to
                // non-device fields while the write was running.
                updateSettings {
                    sanitizeAutomationTargetsForProfile(mergeDeviceScopedFields(it, reloaded))
                }
                // Logs only the last 8 characters of the id, or the whole id when it is shorter.
                B9xRuntimeLog.append("设备独立配置：已恢复 ${expectedDeviceId.takeLast(8)}")
                // Posting queues the callback on the main looper, so it runs after this update has
                // been published.
                onApplied?.let { handler.post(it) }
            }
        }
    }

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

    // Falls back to the standard BLE device information service only while no FFE4 version is known.
    private fun onFirmwareRevisionRead(result: FirmwareRevisionReadResult) {
        if (_settings.value.demoModeEnabled || deviceProfile().model != FlydigiCoolerModel.B9X) return
        when (result.status) {
            FirmwareRevisionReadStatus.SUCCESS -> {
                // A success without a version returns early, and no refresh is requested.
                val version = result.version ?: return
                // A version from FFE4 always wins. The DIS value only fills in an empty version.
                if (!_deviceState.value.firmwareVersion.isNullOrBlank()) {
                    B9xRuntimeLog.append(
                        "B9X固件版本：忽略较晚DIS回退=$version；已采用官方FFE4=${_deviceState.value.firmwareVersion}"
                    )
                } else {
                    _deviceState.value = _deviceState.value.copy(firmwareVersion = version)
                    B9xRuntimeLog.append("B9X固件版本：标准BLE DIS回退=$version")
                }
            }

            FirmwareRevisionReadStatus.UNSUPPORTED ->
                B9xRuntimeLog.append("B9X固件版本：设备未暴露标准BLE 0x180A/0x2A26；保留FFE4识别结果")

            FirmwareRevisionReadStatus.FAILED ->
                B9xRuntimeLog.append("B9X固件版本：标准BLE DIS回退无效；保留FFE4识别结果；${result.detail ?: ""}")
        }
        // A refresh is requested for every other outcome, including UNSUPPORTED and FAILED.
        B9xConnectionService.requestInProcessRefresh(false)
    }

    fun prepareBr52MacroTransfer() {
        if (!isBr52Device() || settings.value.demoModeEnabled) return
        legacy52Client.ensureMacroCapacity()
    }

    fun br52ModeLightingStore(mode: Int? = null): Br52LightingStore {
        return Br52LightingStore(appContext, _deviceState.value.address, mode)
    }

    fun saveBr52ModeLighting(mode: Int, config: Br52LightingStore.Config?): Boolean {
        if (!isBr52Device() || _deviceState.value.address == null) return false
        // Only modes listed in Br52ModeLighting.modes are accepted. A null config clears the
        // stored one.
        if (Br52ModeLighting.modes.none { it.first == mode }) return false
        val store = br52ModeLightingStore(mode)
        if (config == null) store.clear() else store.save(config)
        // Saving resets manual ownership, the duplicate check and the failed set, so the new
        // config is applied even if an earlier one failed.
        br52ManualLightOwner = null
        lastIndependentLightSignature = null
        br52FailedLightSignatures.clear()
        // Reapplies at once only when the saved mode is the active one. Otherwise the config waits
        // until that mode becomes active.
        if (activeLogicalLightModeId() == mode) {
            applyIndependentModeLight(mode = mode, delayMs = 80L, force = true)
        }
        return true
    }

    private fun activeBackendIsBr62(): Boolean = if (settings.value.demoModeEnabled) {
        CoolerDeviceCatalog.isBr62(settings.value.deviceChannel)
    } else if (activeBackendIsRedMagic()) {
        false
    } else {
        // An explicit saved channel decides. "auto" or no saved device falls back to the settings
        // channel or the name check, which uses lastDeviceName when no name is known.
        val channel = activeSavedDevice()?.channel?.takeIf { it != "auto" }
        if (channel != null) CoolerDeviceCatalog.isBr62(channel)
        else CoolerDeviceCatalog.isBr62(settings.value.deviceChannel) || Br62Protocol.looksLikeBr62Name(
            _deviceState.value.deviceName ?: settings.value.lastDeviceName
        )
    }

    /**
     * Bond blocking only applies on API 36 and above, outside demo mode, for BR52 devices.
     */
    private fun br52BondReconnectBlocked(address: String? = settings.value.lastDeviceAddress): Boolean =
        Build.VERSION.SDK_INT >= 36 && !settings.value.demoModeEnabled && isBr52Device() &&
            br52BondRecovery.blocked(address)

    private fun showBr52BondError() {
        _connectionState.value = BleConnectionState.ERROR
        _deviceState.value = _deviceState.value.copy(
            lastError = br52BondErrorText
        )
    }

    // Tracks bond loss and recovery of the active BR52 device over the LE transport.
    private fun handleBr52SecurityEvent(intent: Intent) {
        if (Build.VERSION.SDK_INT < 36 || settings.value.demoModeEnabled || !isBr52Device()) return
        val device = intent.getParcelableExtra(
            BluetoothDevice.EXTRA_DEVICE,
            BluetoothDevice::class.java
        ) ?: return
        val address = runCatching { device.address }.getOrNull() ?: return
        if (!address.equals(_deviceState.value.address, ignoreCase = true)) return
        // A missing transport extra defaults to LE, so such events are still handled. Any other
        // transport is ignored.
        val transport = intent.getIntExtra(
            "android.bluetooth.device.extra.TRANSPORT",
            BluetoothDevice.TRANSPORT_LE
        )
        if (transport != BluetoothDevice.TRANSPORT_LE) return
        val action = intent.action
        B9xRuntimeLog.append("BR52 配对事件：$action address=$address transport=$transport")
        when (action) {
            BluetoothDevice.ACTION_BOND_STATE_CHANGED, "android.bluetooth.device.action.ENCRYPTION_CHANGE" -> {
                // bonded comes only from BOND_STATE_CHANGED. The encryption fields come only from
                // ENCRYPTION_CHANGE and stay -1/false for the other action.
                val bonded = action == BluetoothDevice.ACTION_BOND_STATE_CHANGED &&
                    intent.getIntExtra(
                        BluetoothDevice.EXTRA_BOND_STATE,
                        -1
                    ) == BluetoothDevice.BOND_BONDED
                val encryptionStatus = if (action == "android.bluetooth.device.action.ENCRYPTION_CHANGE") {
                    intent.getIntExtra("android.bluetooth.device.extra.ENCRYPTION_STATUS", -1)
                } else {
                    -1
                }
                val encrypted = action == "android.bluetooth.device.action.ENCRYPTION_CHANGE" &&
                    intent.getBooleanExtra(
                        "android.bluetooth.device.extra.ENCRYPTION_ENABLED",
                        false
                    )
                B9xRuntimeLog.append("BR52 配对恢复检查：bonded=$bonded encryptionStatus=$encryptionStatus enabled=$encrypted")
                if (br52BondRecovery.recovered(
                        address = address,
                        bonded = bonded,
                        encryptionStatus = encryptionStatus,
                        encryptionEnabled = encrypted
                    )
                ) {
                    _deviceState.value = _deviceState.value.copy(lastError = null)
                    // ERROR is lowered to DISCONNECTED only while not connected. A reconnect is
                    // scheduled only when no attempt is already running.
                    if (!_deviceState.value.connected && _connectionState.value == BleConnectionState.ERROR) {
                        _connectionState.value = BleConnectionState.DISCONNECTED
                    }
                    if (!_deviceState.value.connected && !connectionAttemptActive()) scheduleReconnectIfNeeded()
                }
            }

            "android.bluetooth.device.action.KEY_MISSING" -> {
                // Stops every path that could reconnect or keep the link: the reconnect timer, the
                // saved-device fallback, scanning and the BR52 connection. The bond error is shown
                // after that.
                br52BondRecovery.keyMissing(address)
                cancelReconnect()
                cancelFastSavedConnectFallback()
                scanner.stop()
                legacy52Client.disconnect()
                showBr52BondError()
                // The popup is only updated if it is already showing. The overlay failure is shown
                // either way.
                if (_connectionPopupState.value.visible) {
                    _connectionPopupState.value = _connectionPopupState.value.copy(
                        phase = B9xConnectionPopupPhase.FAILED,
                        detail = br52BondErrorText
                    )
                }
                connectionOverlay.showFailure(br52BondErrorText)
            }
        }
    }

    fun isBr52Device(): Boolean {
        val deviceChannel = if (settings.value.demoModeEnabled) {
            settings.value.deviceChannel
        } else {
            // A saved channel of "auto" defers to the settings channel. The advertised name is
            // only consulted when the resulting channel is "auto".
            activeSavedDevice()?.channel?.takeIf { it != "auto" } ?: settings.value.deviceChannel
        }
        // baseChannel lets channel variants of br52 count as BR52.
        return CoolerDeviceCatalog.baseChannel(deviceChannel) == "br52" ||
            deviceChannel == "auto" &&
            FlydigiDeviceProfiles.channelForAdvertisedName(_deviceState.value.deviceName) == "br52"
    }

    private fun isIndependentLightStillCurrent(
        generation: Long,
        address: String?,
        mode: Int,
        owner: Pair<String?, Int>,
        store: Br52LightingStore,
        config: Br52LightingStore.Config,
    ): Boolean {
        // A delayed run may fire after the device, mode or stored config changed. A newer request
        // bumps the generation, and a manual owner for this address and mode blocks it, so any
        // mismatch drops the send.
        if (generation != independentLightGeneration ||
            !isBr52Device() ||
            _deviceState.value.address != address ||
            _connectionState.value != BleConnectionState.READY ||
            activeLogicalLightModeId() != mode ||
            br52ManualLightOwner == owner ||
            !store.hasConfig() ||
            store.load() != config
        ) return false
        // Repeats the nonzero modeWire gate that applyBr52IndependentModeLight checks before it
        // schedules the send.
        return _legacy52State.value.modeWire != 0
    }

    // Waits up to 20 s for macro capacity or a free lighting transfer before sending the frames.
    private fun applyIndependentLightWhenReady(
        config: Br52LightingStore.Config,
        startedAt: Long,
        signature: String,
        generation: Long,
        address: String?,
        mode: Int,
        owner: Pair<String?, Int>,
        store: Br52LightingStore,
    ) {
        if (!isIndependentLightStillCurrent(generation, address, mode, owner, store, config)) return
        // Section 2 frames need macro capacity. The code polls every 200 ms for up to 20 s from
        // startedAt. If capacity is reported unavailable or the wait runs out, the signature is
        // marked failed and is not retried until saveBr52ModeLighting clears the set.
        if (config.section == 2 && !settings.value.demoModeEnabled && !legacy52Client.macroReady) {
            legacy52Client.ensureMacroCapacity()
            val waited = SystemClock.elapsedRealtime() - startedAt
            if (!legacy52Client.macroCapacityUnavailable && waited < 20_000L) {
                handler.postDelayed({
                    applyIndependentLightWhenReady(
                        config, startedAt, signature, generation, address, mode, owner, store
                    )
                }, 200L)
            } else {
                br52FailedLightSignatures.add(signature)
                _br52LightMessage.value = "魔方灯效暂未获得长帧传输能力，普通控制可继续使用"
            }
            return
        }
        // Waits out a pending mode switch or a busy lighting transfer under the same 20 s limit. A
        // timeout here gives up silently without marking the signature failed, so a later request
        // can try again.
        if (br52PendingMode != null || legacy52Client.isLightingTransferBusy) {
            val waited = SystemClock.elapsedRealtime() - startedAt
            if (waited < 20_000L) {
                handler.postDelayed({
                    applyIndependentLightWhenReady(
                        config, startedAt, signature, generation, address, mode, owner, store
                    )
                }, 200L)
            }
            return
        }
        // Set before sending and cleared if nothing was queued. lastIndependentLightSignature is
        // only recorded on success, so a failed queue does not block a retry.
        br52SendingOwnedSignature = signature
        val queued = sendLegacyLightingFrames(Br52LightingStore.packets(config), true)
        if (queued) lastIndependentLightSignature = signature else br52SendingOwnedSignature = null
    }

    private fun applyBr52IndependentModeLight(mode: Int, delayMs: Long, force: Boolean) {
        if (_connectionState.value != BleConnectionState.READY ||
            activeLogicalLightModeId() != mode ||
            _legacy52State.value.modeWire == 0
        ) return
        val address = _deviceState.value.address
        val owner = address to mode
        // A manual owner left over from another address or mode no longer applies. One matching
        // this address and mode keeps automatic lighting off.
        if (br52ManualLightOwner != null && br52ManualLightOwner != owner) {
            br52ManualLightOwner = null
        }
        if (br52ManualLightOwner == owner) return
        val store = br52ModeLightingStore(mode)
        if (!store.hasConfig()) return
        val config = store.load()
        // The key combines address, mode and the full config, so editing any of them counts as a
        // new request.
        val signature = "BR52|$owner|$config"
        if (signature in br52FailedLightSignatures) return
        // force skips only the duplicate check. A signature already marked failed still returns
        // above.
        if (!force && signature == lastIndependentLightSignature) return
        // Cancels the pending start. Bumping the generation also ends any 200 ms polling chain
        // from an older request at its next check.
        independentLightRunnable?.let(handler::removeCallbacks)
        val generation = ++independentLightGeneration
        val startedAt = SystemClock.elapsedRealtime()
        lateinit var runnable: Runnable
        runnable = Runnable {
            independentLightRunnable = null
            applyIndependentLightWhenReady(
                config, startedAt, signature, generation, address, mode, owner, store
            )
        }
        independentLightRunnable = runnable
        handler.postDelayed(runnable, delayMs)
    }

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
            br52TableMode = next.tableEnabled,
            br52TableRequested = null,
            runMode = mode,
            pendingRunMode = null,
            desiredRunMode = null,
            smartPresetRequested = when (next.modeWire) { 2 -> 0; 3 -> 1; else -> null },
            manualPresetRequested = if (next.modeWire == 4) (next.gearWire ?: 1) - 1 else null,
            coldLevel = if (next.modeWire == 4) (next.gearWire ?: 1) else 3,
            ledEnabled = next.lightMode != 3,
            ledRequested = null,
            ledMode = when (next.lightMode) { 1 -> 520; 2 -> 521; else -> next.standardEffect?.plus(500) ?: current.ledMode },
            timedShutdownRunning = (next.timerMinutes ?: 0) > 0,
            coldProtectionEnabled = next.protectionEnabled ?: true,
            coldProtectionRequested = null,
            freezeMode = next.modeWire == 1,
            freezeRequested = null,
            timerRemaining = (next.timerMinutes ?: 0) * 60,
            timedShutdownTime = next.timerMinutes ?: 0,
            lastUpdatedAt = System.currentTimeMillis(),
            lastError = null,
            reportedSmartPreset = when (next.modeWire) { 2 -> 0; 3 -> 1; else -> null },
            reportedManualPreset = if (next.modeWire == 4) next.gearWire?.minus(1) else null,
        )
        B9xConnectionService.requestInProcessRefresh(false)
        return true
    }

    private fun requestBr52CoreState() {
        // Does nothing until the client is ready; enqueue results are not checked.
        if (!legacy52Client.isReady) return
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
        if (!isBr52Device() || !legacy52Client.isReady) return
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
        if (!legacy52Client.isLightingTransferBusy) _br52LightingReadback.value = br52LightReadback.accept(parsed)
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
            br52TableMode = merged.tableEnabled,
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
            freezeMode = merged.modeWire == 1,
            freezeRequested = if (pendingVisible) current.freezeRequested else null,
            timerRemaining = merged.timerMinutes?.times(60) ?: current.timerRemaining,
            timedShutdownTime = merged.timerMinutes ?: current.timedShutdownTime,
            lastPacketHex = frame.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) },
            lastUpdatedAt = System.currentTimeMillis(),
            lastError = null,
            reportedSmartPreset = when (merged.modeWire) { 2 -> 0; 3 -> 1; else -> null },
            reportedManualPreset = if (merged.modeWire == 4) merged.gearWire?.minus(1) else null,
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
        if (!settings.value.demoModeEnabled && legacy52Client.isLightingTransferBusy) {
            _deviceState.value = _deviceState.value.copy(lastError = "\u706f\u6548\u6b63\u5728\u4f20\u8f93\uff0c\u8bf7\u7a0d\u540e\u5207\u6362\u6a21\u5f0f")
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
            lastError = null,
        )
        // The mode write is followed by a mode query so the device reports the result; on failure
        // the state returns to the pre-request snapshot, dropping the pending fields.
        if (!legacy52Client.replaceModeBatch(listOf(frame, Br52Protocol.queryMode()))) {
            br52PendingMode = null
            _deviceState.value = current.copy(lastError = "5 Pro \u6a21\u5f0f\u672a\u8fdb\u5165\u53d1\u9001\u961f\u5217\uff0c\u8bf7\u91cd\u8bd5")
            return false
        }
        // Retries at 600 ms and 1500 ms and a fallback at 4000 ms, all on the main looper and all
        // tied to this generation and address.
        listOf(600L, 1500L).forEach { delay ->
            handler.postDelayed({ queryPendingBr52Mode(generation, targetAddress) }, delay)
        }
        handler.postDelayed({ expireBr52PendingMode(generation, targetAddress) }, 4000L)
        B9xConnectionService.requestInProcessRefresh(true, true)
        return true
    }

    // Queries the mode again while a mode write of this generation on this device is still pending.
    private fun queryPendingBr52Mode(generation: Long, address: String?) {
        // The generation and address checks make a delayed callback from an older mode write, or
        // from a device since replaced, do nothing.
        if (generation == br52ModeGeneration && address == _deviceState.value.address && isBr52Device() &&
            br52PendingMode != null
        ) {
            br52Send(Br52Protocol.queryMode(), true)
        }
    }

    // Drops an unconfirmed mode write and shows the mode and gear the device last reported.
    private fun expireBr52PendingMode(generation: Long, address: String?) {
        if (generation == br52ModeGeneration && address == _deviceState.value.address && isBr52Device() &&
            br52PendingMode != null
        ) {
            br52PendingMode = null
            // Only mode wires 2 and 3 map to a mode index (0 and 1). The gear index exists only
            // when modeWire is 4 and is zero-based, e.g. gearWire 3 gives index 2.
            val modeIndex = when (_legacy52State.value.modeWire) {
                2 -> 0
                3 -> 1
                else -> null
            }
            val gearIndex = _legacy52State.value.gearWire
                ?.takeIf { _legacy52State.value.modeWire == 4 }
                ?.let { it - 1 }
            _deviceState.value = _deviceState.value.copy(
                lastError = "5 Pro 未确认所选模式，请重试")
        }
    }

    fun br52SoftwareLevelSatisfied(level: Int): Boolean {
        if (!isBr52Device() || br52ThermalPauseReason() != null) return false
        if (level !in 1..5) return false
        val pending = br52PendingMode
        // While a write is pending, the level counts as satisfied as soon as it was requested as
        // (4, level), before the device reports it.
        return if (pending != null) pending == (4 to level) else _legacy52State.value.modeWire == 4 && _legacy52State.value.gearWire == level
    }

    fun applyBr52SoftwareLevel(level: Int): Boolean =
        if (level in 1..5 && _legacy52State.value.modeWire != 0 && br52ThermalPauseReason() == null) requestBr52Mode(4, level)
        else false

    fun sendLegacyLightingFrames(frames: List<ByteArray>, owned: Boolean = false): Boolean {
        if (!isBr52Device() || _connectionState.value != BleConnectionState.READY || frames.isEmpty()) return false
        // A single frame with a command other than 1, or one failing transmit validation, rejects
        // the whole batch before anything is sent.
        if (frames.any { Br52Protocol.cmd(it) != 1 || !Br52Protocol.isTransmitFrameValid(it) }) return false
        // Demo mode applies frames locally with no BLE traffic; only batches holding a frame
        // longer than 5 bytes replace the last light.
        if (settings.value.demoModeEnabled) {
            frames.forEach(::applyBr52DemoFrame)
            if (!owned) br52ManualLightOwner = _deviceState.value.address to activeLogicalLightModeId()
            if (frames.any { it.size > 5 }) br52LastLight = frames.map { it.copyOf() }
            return true
        }
        if (legacy52Client.isLightingTransferBusy) {
            _br52LightMessage.value = "灯效正在发送，请等待完成后重试"
            return false
        }
        // Returns false after starting macro preparation, so the caller has to resend once
        // macroReady is true.
        if (frames.any { Br52Protocol.isMacroFrame(it) } && !legacy52Client.macroReady) {
            legacy52Client.ensureMacroCapacity()
            _br52LightMessage.value = "正在准备魔方灯效传输，请稍后重试"
            return false
        }
        // A manual (non-owned) send discards the owned signature and the failed-signature set, so
        // earlier failures stop blocking.
        if (!owned) {
            br52SendingOwnedSignature = null
            br52FailedLightSignatures.clear()
        }
        // Copies keep the stored batch unaffected if the caller later changes its arrays.
        br52SendingLight = frames.map { it.copyOf() }
        if (!legacy52Client.enqueueBatch(frames)) {
            _deviceState.value = _deviceState.value.copy(lastError = "灯效队列忙或蓝牙 MTU 不足，请重新连接后重试")
            return false
        }
        // Readback is reset only after the batch was accepted, so a rejected send keeps the
        // previous snapshot.
        _br52LightingReadback.value = br52LightReadback.reset()
        if (!owned) br52ManualLightOwner = _deviceState.value.address to activeLogicalLightModeId()
        _br52LightMessage.value = "正在发送灯效，等待设备确认"
        return true
    }

    fun br52ThermalPauseReason(): String? =
        if (!isBr52Device()) null
        else when {
            // Order matters: a pending or confirmed table request pauses thermal control first; an
            // unknown table state (null) also pauses it.
            _deviceState.value.br52TableRequested == true || _legacy52State.value.tableEnabled == true -> "桌面模式已开启，温控已暂停"
            _legacy52State.value.tableEnabled == null -> "等待桌面模式状态，温控暂未启动"
            else -> null
        }

    fun refreshBr52Lighting(): Boolean {
        // && binds tighter than ||, so a busy lighting transfer blocks the refresh only outside
        // demo mode.
        if (!isBr52Device() || !_deviceState.value.ready || !settings.value.demoModeEnabled && legacy52Client.isLightingTransferBusy) return false
        if (settings.value.demoModeEnabled) {
            br52LightReadback.reset()
            _br52LightingReadback.value = br52LightReadback.accept(_legacy52State.value)
            return true
        }
        _br52LightingReadback.value = br52LightReadback.reset()
        return br52Send(Br52Protocol.queryLight(), true)
    }

    fun setLegacyTable(enabled: Boolean) {
        if (!isBr52Device() || !_deviceState.value.ready) return
        // Enabling the table drops queued mode writes and bumps the mode generation, so pending
        // mode query and expiry callbacks become no-ops.
        if (enabled) {
            legacy52Client.cancelQueuedModes()
            br52ModeGeneration++
            br52PendingMode = null
            br52ModeWriteConfirmed = false
        }
        // A new generation invalidates the timeout posted by any earlier table request.
        val generation = (++br52TableGeneration)
        br52TableWriteConfirmed = false
        // If the write is not sent, no request is recorded and no query follows.
        if (!br52Send(Br52Protocol.setTable(enabled), true)) return
        if (!settings.value.demoModeEnabled) {
            _deviceState.value = _deviceState.value.copy(br52TableRequested = enabled)
            val address = _deviceState.value.address
            // Clears the request with an error if it is still set 10 s later for the same device
            // and generation.
            handler.postDelayed({
                if (generation == br52TableGeneration && address == _deviceState.value.address && isBr52Device() &&
                    _deviceState.value.br52TableRequested != null
                ) _deviceState.value = _deviceState.value.copy(
                    br52TableRequested = null,
                    lastError = "桌面模式未确认，请重新读取设备状态")
            }, 10_000L)
        }
        br52Send(Br52Protocol.queryTable(), true)
    }

    fun setLegacyProtectionThreshold(celsius: Int) {
        // Accepts -20..0 inclusive; anything else sends nothing. The readback query is sent only
        // after the write was.
        if (celsius !in -20..0 || !br52Send(Br52Protocol.setProtectionThreshold(celsius), true)) return
        br52Send(Br52Protocol.queryProtectionThreshold(), true)
    }

    private fun resetRedMagicDesktopSession(preserveUnknown: Boolean = false) {
        // Must be read before release() below, which would change the phase.
        val preserveAuthorization = preserveUnknown && redMagicDesktopSync.phase == RedMagicDesktopMode.Phase.UNKNOWN
        redMagicDesktopSession++
        redMagicDesktopFirmwareRevision = null
        redMagicDesktopObservedLightMode = null
        redMagicDesktopMasterOffSent = false
        lastRedMagicAppliedLightConfig = null
        redMagicExtendedPresentationMode = null
        redMagicDesktopRetry?.let(handler::removeCallbacks)
        redMagicDesktopRetry = null
        if (!preserveAuthorization) redMagicDesktopSync.release()
        // Desktop lighting is disallowed on every reset, even when authorization is kept.
        redMagicClient.setDesktopLightingAllowed(false)
        _redMagicDesktopState.value =
            RedMagicDesktopMode.UiState(redMagicDesktopStore.desired(_deviceState.value.address), redMagicDesktopSync.phase)
        _deviceState.value = _deviceState.value.copy(redMagicDesktopLighting = false)
    }

    private fun redMagicDesktopSupported(): Boolean =
        isRedMagic8ProDevice() && RedMagicDesktopMode.isSupported(
            selectedRedMagicChannel(),
            if (settings.value.demoModeEnabled) _deviceState.value.firmwareVersion
                else redMagicDesktopFirmwareRevision)

    /**
     * powered must be exactly false; an unknown (null) power state fails, as does a power
     * transition in progress.
     */
    private fun redMagicDesktopLightWriteSafe(): Boolean =
        redMagicDesktopSupported() && redMagicDesktopSync.applied &&
            (if (settings.value.demoModeEnabled) _deviceState.value.redMagicPowered else redMagicState.powered) == false &&
            !redMagicPowerPolicy.isStarting(System.currentTimeMillis()) &&
            !redMagicPowerPolicy.isStopping(System.currentTimeMillis())

    private fun redMagicLightingWriteSafe(): Boolean = redMagicLightWriteSafe() || redMagicDesktopLightWriteSafe()

    /**
     * Desktop-only permission is narrower: every packet must pass the desktop-safe check.
     */
    private fun redMagicLightingPacketsAllowed(packets: List<ByteArray>): Boolean {
        if (redMagicLightWriteSafe()) return true
        return redMagicDesktopLightWriteSafe() && packets.all {
            RedMagicPowerWritePolicy.isDesktopSafeLight("1013", it)
        }
    }

    fun redMagicDesktopEffectSupported(): Boolean? {
        // A mode observed from the device wins. Outside demo mode, with nothing observed, support
        // is unknown (null).
        val mode = redMagicDesktopObservedLightMode ?: if (!settings.value.demoModeEnabled) null else when (val mode = _deviceState.value.ledMode) {
            B9xLedMode.FLOW.raw -> 1
            B9xLedMode.BREATH.raw -> 3
            B9xLedMode.ALWAYS_ON.raw -> 4
            B9xLedMode.GRADIENT.raw -> 2
            in RED_MAGIC_DESKTOP_STATIC_MIN..RED_MAGIC_DESKTOP_STATIC_MAX -> mode
            RED_MAGIC_AUDIO_VISUALIZATION -> RED_MAGIC_AUDIO_VISUALIZATION
            else -> null
        } ?: return null
        // GRADIENT maps to 2, which is not in the set, so it reports false rather than null.
        return mode in setOf(1, 3, 4) ||
            mode in RED_MAGIC_DESKTOP_STATIC_MIN..RED_MAGIC_DESKTOP_STATIC_MAX ||
            mode == RED_MAGIC_AUDIO_VISUALIZATION
    }

    private fun publishRedMagicDesktopState() {
        val value = _deviceState.value
        val redMagicDesktopSupported = redMagicDesktopSupported()
        // This needs redMagicPowered to be exactly false. An unknown (null) power state never
        // shows desktop lighting.
        val desktopLighting = value.connected && value.ready && redMagicDesktopSupported && redMagicDesktopSync.applied &&
            value.redMagicPowered == false &&
            value.ledSwitchChecked &&
            redMagicDesktopEffectSupported() == true &&
            (!redMagicLightingStore().hasConfig() || redMagicLightingStore().config().on)
        // An unknown power state leaves the cooling observation as it was.
        redMagicState.powered?.let { redMagicClient.observeCoolingStopped(!it) }
        redMagicClient.setDesktopLightingAllowed(value.ready && redMagicDesktopSupported && redMagicDesktopSync.applied)
        _redMagicDesktopState.value = RedMagicDesktopMode.UiState(
            redMagicDesktopStore.desired(value.address),
            redMagicDesktopSync.phase,
            redMagicDesktopSupported,
            desktopLighting,
        )
        // The state is rewritten and a refresh requested only when the flag actually changes.
        if (value.redMagicDesktopLighting != desktopLighting) {
            _deviceState.value = value.copy(redMagicDesktopLighting = desktopLighting)
            B9xConnectionService.requestInProcessRefresh(true)
        }
    }

    private fun enforceRedMagicDesktopMasterOff() {
        if (settings.value.demoModeEnabled) return
        // While redMagicDesktopMasterOffSent stays set, the light-off packet is not sent again.
        if (redMagicDesktopMasterOffSent || !redMagicDesktopLightWriteSafe()) return
        // This only acts when a stored lighting config says off but the device still reports its
        // LEDs enabled.
        if (!redMagicLightingStore().hasConfig() || redMagicLightingStore().config().on || redMagicState.ledEnabled != true) return
        val off = RedMagicProtocol.lightOff()
        if (!redMagicLightingPacketsAllowed(listOf(off))) return
        if (!redMagicClient.enqueueLightingBatch(listOf(off))) return
        // State changes only after the batch is accepted, so a rejected enqueue is attempted again
        // on the next call.
        redMagicDesktopMasterOffSent = true
        redMagicDesktopObservedLightMode = 6
        _deviceState.value = _deviceState.value.copy(ledEnabled = false)
        publishRedMagicDesktopState()
    }

    private fun synchronizeRedMagicDesktopMode() {
        if (!isRedMagic8ProDevice()) {
            // On other devices the session is reset only while stale desktop state is still
            // visible.
            if (_redMagicDesktopState.value.supported || _deviceState.value.redMagicDesktopLighting) {
                resetRedMagicDesktopSession()
            }
            return
        }
        val value = _deviceState.value
        val address = value.address
        // While disconnected or not ready, state is still published so desktop lighting drops out
        // of the UI.
        if (!value.connected || !value.ready) {
            publishRedMagicDesktopState()
            return
        }
        redMagicDesktopSync.enter(address, redMagicDesktopSession, redMagicDesktopStore.desired(address))
        publishRedMagicDesktopState()
        enforceRedMagicDesktopMasterOff()
        if (value.connected && value.ready && redMagicDesktopSupported() &&
            !RedMagicOtaGate.isReserved() &&
            (settings.value.demoModeEnabled || redMagicClient.isReady())
        ) {
            // take returns null when there is nothing to send, which ends this pass. Publishing
            // right after a ticket is taken lets the UI show the in-flight phase.
            val ticket = redMagicDesktopSync.take(SystemClock.elapsedRealtime()) ?: return
            publishRedMagicDesktopState()
            if (settings.value.demoModeEnabled) {
                // Demo mode has no hardware, so the write counts as applied at once.
                redMagicDesktopSync.finish(ticket.token, ticket.enabled, true, SystemClock.elapsedRealtime())
                publishRedMagicDesktopState()
                return
            }
            // A refused enqueue counts as a non-ambiguous failure, so it takes the delayed-retry
            // path.
            if (!redMagicClient.enqueueDesktopMode(ticket.enabled, ticket.token)) {
                finishRedMagicDesktopWrite(ticket.enabled, ticket.token, false, false)
            }
        }
    }

    private fun finishRedMagicDesktopWrite(
        enabled: Boolean,
        token: Long,
        success: Boolean,
        ambiguous: Boolean,
    ) {
        // If the sync rejects this result, nothing below runs, so no retry is scheduled and the
        // master-off is not re-checked.
        if (!redMagicDesktopSync.finish(token, enabled, success, SystemClock.elapsedRealtime(), ambiguous)) return
        publishRedMagicDesktopState()
        if (success) {
            enforceRedMagicDesktopMasterOff()
        }
        // Any pending retry is cancelled first, so at most one retry is ever queued.
        redMagicDesktopRetry?.let(handler::removeCallbacks)
        // An ambiguous result is not retried automatically. Success and plain failure both resync
        // after 360 ms.
        if (ambiguous) {
            redMagicDesktopRetry = null
            return
        }
        redMagicDesktopRetry = Runnable {
            synchronizeRedMagicDesktopMode()
        }.also { handler.postDelayed(it, 360L) }
    }

    fun setRedMagicDesktopEnabled(enabled: Boolean): Boolean {
        // Returns false without touching any state when the device is unsupported, has no address,
        // or the store refuses the request.
        if (!isRedMagic8ProDevice() || !_deviceState.value.ready || !redMagicDesktopSupported()) return false
        val address = _deviceState.value.address ?: return false
        if (!redMagicDesktopStore.request(address, enabled)) return false
        redMagicDesktopSync.enter(address, redMagicDesktopSession, redMagicDesktopStore.desired(address))
        redMagicDesktopSync.request(enabled)
        synchronizeRedMagicDesktopMode()
        return true
    }

    fun retryRedMagicDesktopSync() {
        // An UNKNOWN phase triggers a BLE reconnect instead of resending the desired state.
        if (redMagicDesktopSync.phase == RedMagicDesktopMode.Phase.UNKNOWN) {
            recoverBleConnection()
            return
        }
        redMagicDesktopStore.desired(_deviceState.value.address)?.let(redMagicDesktopSync::request)
        synchronizeRedMagicDesktopMode()
    }

    private fun migrateRedMagicDesktopHomeEntry() {
        if (!settingsHydrated || !isRedMagic8ProDevice()) return
        val preferences = appContext.getSharedPreferences("redmagic_desktop_mode", Context.MODE_PRIVATE)
        if (preferences.getBoolean("home_entry_migrated", false)) return
        // The flag is committed before the settings change, so this runs at most once even if
        // setHomeContent fails. A failed commit leaves the migration for a later call.
        if (!preferences.edit().putBoolean("home_entry_migrated", true).commit()) return
        val current = settings.value
        // The desktop entry is only appended when the list is exactly this default. Customised
        // lists are left unchanged.
        if (current.homeQuickFeatures != "light,protection,timer") return
        setHomeContent(
            current.homeMetricOrder,
            current.homeQuickFeatures + ",desktop",
            current.homeSections,
        )
    }

    fun redMagicBoostEnabled(mode: Int): Boolean {
        return deviceProfile().supportsFreeze && redMagicControls.boostEnabled(_deviceState.value.address, mode)
    }

    fun setRedMagicBoostEnabled(mode: Int, enabled: Boolean) {
        redMagicControls.setBoostEnabled(_deviceState.value.address, mode, enabled && deviceProfile().supportsFreeze)
    }

    private fun showRedMagicSupplyWarning(toast: Boolean = true) {
        _deviceState.value = _deviceState.value.copy(lastError = "功率不足，请重新插拔散热器或更换充电头。")
        val now = System.currentTimeMillis()
        // powerWarning is set on every call, but the toast is throttled to one per 5 s by
        // wall-clock time.
        if (!toast || now - redMagicSupplyWarnedAt < 5_000L) return
        redMagicSupplyWarnedAt = now
        handler.post {
            Toast.makeText(appContext, UiStrings.text("功率不足，请重新插拔散热器或更换充电头。"), Toast.LENGTH_LONG).show()
        }
    }

    private fun activeRedMagicManualIntent(now: Long = System.currentTimeMillis()): Int? {
        val intended = redMagicManualIntentLevel ?: return null
        // The intent stays valid up to and including redMagicManualIntentUntilMs. After that it
        // reads as null, but the level itself is not cleared.
        if (now > redMagicManualIntentUntilMs) return null
        return intended
    }

    private fun ownRedMagicManualIntent(level: Int, holdMs: Long = 8_000L) {
        redMagicManualIntentLevel = level.coerceIn(0, 9)
        redMagicManualIntentUntilMs = System.currentTimeMillis() + holdMs
        // The generation rises on every call, even when the level is unchanged, so a newer intent
        // is always distinguishable from an older one.
        redMagicManualIntentGeneration += 1L
    }

    /**
     * On 8 Pro devices this reads the latched flag. Elsewhere an unknown power state never counts
     * as off.
     */
    fun isRedMagicAuthoritativelyPoweredOff(): Boolean =
        activeBackendIsRedMagic() && if (isRedMagic8ProDevice()) redMagicAuthoritativeOffLatched else redMagicState.powered == false

    fun isRedMagicHardwarePowerKnown(): Boolean =
        activeBackendIsRedMagic() && if (isRedMagic8ProDevice()) redMagicPowerPolicy.displayOn != null else redMagicState.powered != null

    fun redMagicExternalOffGeneration(): Long = redMagicPowerPolicy.externalOffGeneration

    fun isRedMagicPowerTransitionPending(): Boolean {
        return activeBackendIsRedMagic() &&
            (redMagicPowerPolicy.isStarting(System.currentTimeMillis()) || redMagicPowerPolicy.isStopping(System.currentTimeMillis()))
    }

    /**
     * Demo mode always counts as running.
     */
    fun isRedMagicRunningForAutomaticControl(): Boolean =
        activeBackendIsRedMagic() && (
            settings.value.demoModeEnabled ||
                if (isRedMagic8ProDevice()) redMagicPowerPolicy.controlRunning(System.currentTimeMillis())
                else redMagicState.powered == true
            )

    private fun armRedMagicModeTransitionGuard(durationMs: Long = 6_000L) {
        if (!isRedMagic8ProDevice()) return
        redMagicExplicitPowerOffUntilMs = 0L
        // maxOf only ever extends the guard, so a shorter call never cuts an active window. Any
        // explicit power-off window is dropped in favour of the mode change.
        redMagicModeTransitionUntilMs = maxOf(redMagicModeTransitionUntilMs, System.currentTimeMillis() + durationMs)
    }

    private fun clearRedMagicTransitionGuards() {
        cancelRedMagicSoftwareRefresh()
        lastBrandLightSignature = ""
        // These generations are incremented rather than reset, so a previously captured value
        // never matches again.
        redMagicSwitchGeneration += 1L
        redMagicSwitchKey = null
        redMagicModeTransitionUntilMs = 0L
        redMagicExplicitPowerOffUntilMs = 0L
        redMagicModePowerAnchorGeneration += 1L
    }

    private fun rememberRedMagicHardwareState(reason: String, state: B9xDeviceState = _deviceState.value) {
        // Nothing is remembered while a software thermal mode is active.
        if (!activeBackendIsRedMagic() || settings.value.softwareThermalMode != B9xSoftwareThermalMode.NONE.targetId) return
        val address = state.address ?: settings.value.lastDeviceAddress ?: return
        val raw = RedMagicModeMemoryPolicy.choose(
            state.desiredRunMode?.raw,
            redMagicModeRestoreTarget?.raw,
            state.runMode.raw,
            redMagicState.overclock,
            redMagicState.smart,
            redMagicState.powered ?: state.redMagicPowered,
        ) ?: return
        val mode = B9xRunMode.fromRaw(raw) ?: return
        // On the new telemetry channel the preset comes from the app's recent intent. Otherwise it
        // comes from the device-reported manualIndex. Either way it is clamped to 0..9.
        val manual = if (RedMagicProtocol.supportsNewTelemetryChannel(selectedRedMagicChannel())) {
            (activeRedMagicManualIntent() ?: state.manualPresetRequested ?: settings.value.rememberedManualPreset).coerceIn(0, 9)
        } else {
            (redMagicState.manualIndex ?: state.manualPresetRequested ?: settings.value.rememberedManualPreset).coerceIn(0, 9)
        }
        redMagicControls.rememberHardwareState(address, mode.raw, manual)
        if (mode == B9xRunMode.MANUAL && settings.value.rememberedManualPreset != manual) {
            updateSettings { it.copy(rememberedManualPreset = manual) }
            persistSetting { preferences.setRememberedManualPreset(manual) }
        }
        // The preset is logged 1-based, so index 2 appears as level 3.
        B9xRuntimeLog.append("红魔档位记忆：$reason -> ${mode.displayName}${if (mode == B9xRunMode.MANUAL) " ${manual + 1}档" else ""}")
    }

    // Red Magic power probes, the software off and software on confirmation loops,
    // and restoring the remembered run mode after power-on.

    /**
     * Does nothing unless the Red Magic backend is active and its client is ready. Outside an
     * explicit start, a probe window that is still open suppresses a new burst.
     */
    private fun beginRedMagicPhysicalOnProbe(reason: String, explicitStart: Boolean = false) {
        if (!activeBackendIsRedMagic() || !redMagicClient.isReady()) return
        val now = System.currentTimeMillis()
        if (
            redMagicPowerPolicy.isStopping(now) ||
            (!explicitStart && now < redMagicPowerProbeUntilMs)
        ) return
        // A new generation makes any probes still queued from an earlier burst return without
        // sending.
        val generation = ++redMagicPhysicalPowerProbeGeneration
        // max keeps a longer window that is already open. A call at now=1000 with a window until
        // 5000 leaves 5000, not 4200.
        redMagicPowerProbeUntilMs = max(
            redMagicPowerProbeUntilMs,
            now + 3_200L
        )
        // Six probes are packed into the first 820 ms, with gaps that widen so early replies are
        // caught quickly.
        listOf(
            0L,
            70L,
            160L,
            320L,
            520L,
            820L
        ).forEach { delayMs ->
            handler.postDelayed({
                // Stale bursts stop here, so only the newest burst sends requests.
                if (generation != redMagicPhysicalPowerProbeGeneration) return@postDelayed
                if (!activeBackendIsRedMagic() || !redMagicClient.isReady()) return@postDelayed
                // Only probe while either side has not yet confirmed the cooler is powered.
                if (redMagicState.powered == true && _deviceState.value.redMagicPowered == true) return@postDelayed
                redMagicClient.requestPowerEvidence()
            }, delayMs)
        }
        B9xRuntimeLog.append("红魔物理开机快速复核：$reason")
    }

    private fun enqueueRedMagicSoftwareOffBundle(generation: Long, label: String): Boolean {
        if (
            generation != redMagicPowerCommandGeneration ||
            !activeBackendIsRedMagic() ||
            !redMagicClient.isReady() ||
            !redMagicPowerPolicy.isStopping(System.currentTimeMillis())
        ) return false
        // The power-off write goes through channel 1011, so without that channel no part of the
        // bundle is sent.
        if (!redMagicClient.has("1011")) return false
        if (redMagicPendingOffRearm) return false

        // Smart and overclock are switched off before the power-off write is queued. The return
        // value only reflects the power-off write.
        if (redMagicClient.has("1018")) {
            redMagicClient.enqueueWrite("1018", RedMagicProtocol.smart(false))
        }
        if (redMagicClient.has("1017")) {
            redMagicClient.enqueueWrite("1017", RedMagicProtocol.overclock(false))
        }
        val queued = redMagicClient.enqueueWrite("1011", RedMagicProtocol.powerOff())
        if (queued) {
            B9xRuntimeLog.append("红魔8 Pro 软件关机：$label 1011=03")
        }
        return queued
    }

    private fun scheduleRedMagicSoftwareOffConvergence(generation: Long) {
        // A fresh retry generation cancels the retries and the final check from any earlier
        // convergence schedule for the same command.
        val retryGeneration = ++redMagicSoftwareOffRetryGeneration
        // There are two retries, at 850 ms and 2500 ms. They are labelled as rounds 2 and 3
        // because the first round is the initial send.
        listOf(850L, 2_500L).forEachIndexed { index, delayMs ->
            handler.postDelayed({
                if (
                    generation != redMagicPowerCommandGeneration ||
                    retryGeneration != redMagicSoftwareOffRetryGeneration ||
                    !activeBackendIsRedMagic() ||
                    !redMagicClient.isReady()
                ) return@postDelayed
                val now = System.currentTimeMillis()
                if (!redMagicPowerPolicy.isStopping(now)) return@postDelayed
                // Once the stop is confirmed, state is cleared right away and the remaining
                // retries and the final check become no-ops because isStopping turns false.
                if (redMagicPowerPolicy.softwareOffConfirmed(now)) {
                    redMagicPowerPolicy.finishSoftwareOff(now)
                    redMagicState = redMagicState.copy(
                        powered = false,
                        rpm = 0,
                        manualIndex = 0,
                        smart = false,
                        overclock = false
                    )
                    _deviceState.value = _deviceState.value.copy(
                        redMagicPowered = false,
                        runMode = B9xRunMode.NONE,
                        windRunLevel = 0,
                        coldRunLevel = 0,
                        rpm = 0,
                        lastError = null
                    )
                    B9xRuntimeLog.append("红魔8 Pro 软件关机已确认：停止后续OFF重试")
                    B9xConnectionService.requestInProcessRefresh(true)
                    return@postDelayed
                }
                enqueueRedMagicSoftwareOffBundle(generation, "确认重试第${index + 2}轮")
                redMagicClient.requestPowerEvidence()
            }, delayMs)
        }
        // The final decision comes at 5300 ms, after both retries have had time to get a reply.
        handler.postDelayed({
            if (
                generation != redMagicPowerCommandGeneration ||
                retryGeneration != redMagicSoftwareOffRetryGeneration ||
                !activeBackendIsRedMagic() ||
                !redMagicClient.isReady()
            ) return@postDelayed
            val now = System.currentTimeMillis()
            if (!redMagicPowerPolicy.isStopping(now)) return@postDelayed
            // Bumping the command generation drops every callback tied to the old command. Queued
            // writes are cancelled so nothing stale reaches the device.
            if (redMagicPendingOffRearm) {
                redMagicPowerCommandGeneration += 1L
                redMagicPendingOffRearm = false
                redMagicClient.cancelWritesAfterPhysicalOff()
            }
            // A rollback happens only when the stop is unconfirmed and the hardware has fresh
            // running evidence. Without that evidence, the off intent is kept.
            if (
                !redMagicPowerPolicy.softwareOffConfirmed(now) &&
                redMagicPowerPolicy.hasFreshRunningEvidence(now)
            ) {
                // The hardware still reports running: roll the switch back to on.
                redMagicPowerPolicy.rollbackSoftwareOff(now)
                redMagicAuthoritativeOffLatched = false
                redMagicState = redMagicState.copy(powered = true)
                val address = _deviceState.value.address ?: settings.value.lastDeviceAddress
                // The remembered mode falls back to MANUAL if overclock is unsupported on the
                // channel or the stored value is not one of the three run modes.
                var mode = B9xRunMode.fromRaw(redMagicControls.rememberedHardwareMode(address))
                if (
                    mode == B9xRunMode.OVERCLOCK &&
                    !RedMagicProtocol.supportsOverclockChannel(selectedRedMagicChannel())
                ) {
                    mode = B9xRunMode.MANUAL
                } else if (mode !in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.OVERCLOCK)) {
                    mode = B9xRunMode.MANUAL
                }
                _deviceState.value = _deviceState.value.copy(
                    redMagicPowered = true,
                    runMode = mode,
                    lastError = "散热器未确认关闭，请重试"
                )
                redMagicClient.requestModeState()
                redMagicClient.requestPowerEvidence()
                B9xRuntimeLog.append("红魔8 Pro 软件关机未确认且硬件仍运行：回滚开关为开启")
            } else {
                redMagicPowerPolicy.finishSoftwareOff(now)
                redMagicState = redMagicState.copy(
                    powered = false,
                    rpm = 0,
                    manualIndex = 0,
                    smart = false,
                    overclock = false
                )
                _deviceState.value = _deviceState.value.copy(
                    redMagicPowered = false,
                    runMode = B9xRunMode.NONE,
                    windRunLevel = 0,
                    coldRunLevel = 0,
                    rpm = 0,
                    lastError = null
                )
                // The state stays off either way. An unconfirmed stop only adds a warning so the
                // UI does not claim the cooler really stopped.
                if (!redMagicPowerPolicy.softwareOffConfirmed(now)) {
                    _deviceState.value = _deviceState.value.copy(
                        lastError = "关机未收到停止状态确认，请检查散热器"
                    )
                    B9xRuntimeLog.append("红魔8 Pro 软件关机：缺少停止回报，保持关闭意图但不宣称实机已确认")
                } else {
                    B9xRuntimeLog.append("红魔8 Pro 软件关机收敛完成：保持关闭")
                }
            }
            B9xConnectionService.requestInProcessRefresh(true)
        }, 5_300L)
    }

    /**
     * Defaults to 6.6 s. If the policy still reports time left, this re-posts itself with exactly
     * that remainder instead of failing early.
     */
    private fun scheduleRedMagicSoftwareOnConfirmation(
        generation: Long,
        confirmationDelayMs: Long = 6_600L
    ) {
        handler.postDelayed({
            if (
                generation != redMagicPowerCommandGeneration ||
                !activeBackendIsRedMagic() ||
                !redMagicClient.isReady()
            ) return@postDelayed
            val now = System.currentTimeMillis()
            if (!redMagicPowerPolicy.isStarting(now)) return@postDelayed
            val remaining = redMagicPowerPolicy.softwareOnConfirmationRemainingMs(now)
            if (remaining > 0L) {
                scheduleRedMagicSoftwareOnConfirmation(generation, remaining)
                return@postDelayed
            }
            redMagicClient.requestPowerEvidence()
            if (redMagicPowerPolicy.failSoftwareOnIfUnconfirmed(now)) {
                // On timeout the generation bump and write cancel drop any pending on-sequence.
                // The off latch is then set.
                redMagicPowerCommandGeneration += 1L
                redMagicPendingOnRearm = false
                redMagicClient.cancelWritesAfterPhysicalOff()
                redMagicAuthoritativeOffLatched = true
                redMagicState = redMagicState.copy(
                    powered = false,
                    rpm = 0,
                    manualIndex = 0
                )
                _deviceState.value = _deviceState.value.copy(
                    redMagicPowered = false,
                    runMode = B9xRunMode.NONE,
                    windRunLevel = 0,
                    coldRunLevel = 0,
                    rpm = 0,
                    lastError = "开机未收到运行状态确认，请重试"
                )
                B9xRuntimeLog.append("红魔8 Pro 软件开机确认超时：回到关闭，保留下一次03→02重整资格")
                B9xConnectionService.requestInProcessRefresh(true)
            }
        }, confirmationDelayMs)
    }

    private fun restoreRememberedRedMagicModeAfterPowerOn(reason: String) {
        // Restore is skipped while a software thermal mode is active or a switch is in progress.
        if (
            !activeBackendIsRedMagic() ||
            settings.value.softwareThermalMode != B9xSoftwareThermalMode.NONE.targetId ||
            redMagicSwitchKey != null
        ) return
        val address = _deviceState.value.address
            ?: settings.value.lastDeviceAddress
            ?: return
        val generation = ++redMagicPowerRestoreGeneration
        val desired = _deviceState.value.desiredRunMode
            ?.takeIf { it in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.OVERCLOCK) }
        val desiredMode = if (desired != null) {
            desired.raw
        } else {
            redMagicControls.rememberedHardwareMode(address)
        }
        val desiredPreset = redMagicControls.rememberedHardwareManualPreset(
            address,
            settings.value.rememberedManualPreset
        )
        // Intent generations are captured now so the delayed step, 140 ms later, can tell whether
        // the user changed mode or preset in the meantime.
        val manualIntentGeneration = redMagicManualIntentGeneration
        val modeIntentGeneration = userModeIntentGeneration
        var targetMode = B9xRunMode.fromRaw(desiredMode)
        if (
            targetMode == B9xRunMode.OVERCLOCK &&
            !RedMagicProtocol.supportsOverclockChannel(selectedRedMagicChannel())
        ) {
            targetMode = B9xRunMode.MANUAL
        }
        redMagicModeRestoreTarget = targetMode
        _deviceState.value = _deviceState.value.copy(
            desiredRunMode = targetMode,
            manualPresetRequested = if (targetMode == B9xRunMode.MANUAL) {
                desiredPreset
            } else {
                _deviceState.value.manualPresetRequested
            },
        )
        val restoreMode = targetMode
        handler.postDelayed({
            // The raw desiredMode is passed along with restoreMode, so the value from before the
            // overclock fallback is still available.
            restoreRememberedRedMagicModeIfCurrent(
                generation,
                modeIntentGeneration,
                manualIntentGeneration,
                restoreMode,
                desiredPreset,
                reason,
                desiredMode
            )
        }, 140L)
    }

    fun shouldPauseRedMagicTemperatureSampling(): Boolean =
        activeBackendIsRedMagic() && redMagicControls.pauseTelemetryWhenOff() &&
            (_deviceState.value.redMagicPowered == false || redMagicState.powered == false)

    fun setPauseRedMagicTemperatureWhenOff(enabled: Boolean) {
        redMagicControls.setPauseTelemetryWhenOff(enabled)
        // The temperature reading is cleared only when pausing actually applies right now.
        if (!enabled || !activeBackendIsRedMagic() ||
            (_deviceState.value.redMagicPowered != false && redMagicState.powered != false)
        ) {
            requestRealtimeState()
            return
        }
        resetRedMagicTemperatureSources()
        _deviceState.value = _deviceState.value.copy(cpuTemperatureC = null)
        requestRealtimeState()
    }

    // Re-applies the remembered run mode once the cooler reports power-on, unless a newer intent superseded it.
    private fun restoreRememberedRedMagicModeIfCurrent(
        restoreGeneration: Long,
        modeIntentGeneration: Long,
        manualIntentGeneration: Long,
        mode: B9xRunMode,
        manualLevel: Int,
        source: String,
        modeCode: Int,
    ) {
        // Every check must still hold after power-on. The manual-intent generation matters only
        // while a manual intent is active.
        if (restoreGeneration == redMagicPowerRestoreGeneration && activeBackendIsRedMagic() &&
            redMagicClient.isReady &&
            _connectionState.value == BleConnectionState.READY &&
            redMagicState.powered == true &&
            settings.value.softwareThermalMode == B9xSoftwareThermalMode.NONE.targetId &&
            redMagicSwitchKey == null && userModeIntentGeneration == modeIntentGeneration &&
            (activeRedMagicManualIntent() == null || redMagicManualIntentGeneration == manualIntentGeneration)
        ) {
            val requested = when (mode) {
                // && short-circuits, so an unsupported channel sends no mode write and logs
                // nothing.
                B9xRunMode.SMART ->
                    RedMagicProtocol.supportsSmartChannel(selectedRedMagicChannel()) &&
                        requestRedMagicMode(1, anchorPower = false)
                B9xRunMode.OVERCLOCK ->
                    RedMagicProtocol.supportsOverclockChannel(selectedRedMagicChannel()) &&
                        requestRedMagicMode(3, anchorPower = false)
                else -> requestRedMagicMode(2, manualLevel, false)
            }
            if (requested) {
                // The manual level is logged 1-based: manualLevel 0 is shown as manual=1.
                B9xRuntimeLog.append("红魔开机恢复档位：$source -> mode=$modeCode manual=${1 + manualLevel}")
            }
        }
    }

    private fun anchorRedMagicPowerForModeTransition(reason: String): Boolean {
        if (!activeBackendIsRedMagic() || _connectionState.value != BleConnectionState.READY ||
            !redMagicClient.isReady || !redMagicClient.has("1011")
        ) return false
        // On the 8 Pro no ON anchor is written; the result is just whether the policy already
        // reports control running.
        if (isRedMagic8ProDevice()) return redMagicPowerPolicy.controlRunning(System.currentTimeMillis())
        armRedMagicModeTransitionGuard()
        // The captured generation lets a newer anchor cancel this one's delayed second ON.
        val generation = ++redMagicModePowerAnchorGeneration
        if (!redMagicClient.enqueueWrite("1011", RedMagicProtocol.powerOn())) {
            _deviceState.value = _deviceState.value.copy(lastError = "$reason：散热器 ON 锚点发送失败")
            return false
        }
        redMagicPowerPolicy.intent(true, System.currentTimeMillis())
        _deviceState.value = _deviceState.value.copy(redMagicPowered = true, lastError = null)
        // Second ON as a fallback in case the first anchor was swallowed during the mode switch.
        handler.postDelayed({
            if (generation == redMagicModePowerAnchorGeneration && activeBackendIsRedMagic() &&
                redMagicClient.isReady &&
                System.currentTimeMillis() > redMagicExplicitPowerOffUntilMs
            ) {
                val state = _deviceState.value
                val thermalActive =
                    settings.value.softwareThermalMode != B9xSoftwareThermalMode.NONE.targetId
                val modeActive = state.desiredRunMode !in setOf(null, B9xRunMode.NONE) ||
                    state.runMode !in setOf(B9xRunMode.NONE, B9xRunMode.UNKNOWN)
                if (thermalActive || modeActive || state.freezeRequested == true) {
                    redMagicClient.enqueueWrite("1011", RedMagicProtocol.powerOn())
                    B9xRuntimeLog.append("红魔模式切换电源锚点：$reason 二次ON兜底")
                }
            }
        }, 320L)
        return true
    }

    internal fun selectedRedMagicChannel(): String {
        // Demo mode uses the configured channel without checking that it is a known Red Magic
        // channel.
        if (settings.value.demoModeEnabled) return CoolerDeviceCatalog.baseChannel(settings.value.deviceChannel)
        for (channel in listOf(activeSavedDevice()?.channel, settings.value.deviceChannel)) {
            val base = CoolerDeviceCatalog.baseChannel(channel)
            if (CoolerDeviceCatalog.isRedMagic(base) && RedMagicProtocol.isKnownChannel(base)) {
                return base
            }
        }
        // With no known Red Magic channel saved, the channel is inferred from the device name.
        return RedMagicProtocol.channelFromName(
            _deviceState.value.deviceName ?: settings.value.lastDeviceName,
        )
    }

    private fun selectedRedMagicDisplayName(): String =
        CoolerDeviceCatalog.displayTitle(selectedRedMagicChannel()).takeIf {
            // A display title equal to the channel itself is treated as having no catalog title.
            it != selectedRedMagicChannel()
        } ?: RedMagicProtocol.displayNameFromChannel(selectedRedMagicChannel())

    internal fun activeBackendIsRedMagic(): Boolean {
        if (settings.value.demoModeEnabled) return CoolerDeviceCatalog.isRedMagic(settings.value.deviceChannel)
        // A saved channel of "auto" decides nothing and falls through to the settings and name
        // checks.
        activeSavedDevice()?.channel?.takeIf { it != "auto" }?.let {
            return CoolerDeviceCatalog.isRedMagic(it)
        }
        if (CoolerDeviceCatalog.isRedMagic(settings.value.deviceChannel)) return true
        val displayName = _deviceState.value.deviceName ?: settings.value.lastDeviceName
        if (RedMagicProtocol.looksLikeRedMagicName(displayName)) return true
        return false
    }

    private fun redMagicLightWriteSafe(): Boolean {
        // Light writes need an explicit powered == true; null blocks them too.
        if (redMagicState.powered != true) return false
        // Channels without the new telemetry skip the running-shadow checks.
        if (!RedMagicProtocol.supportsNewTelemetryChannel(selectedRedMagicChannel())) return true
        val now = System.currentTimeMillis()
        return redMagicRunningShadowTransaction == null &&
            redMagicPowerPolicy.controlRunning(now) && redMagicPowerPolicy.runningShadowAligned()
    }

    private fun invalidateRedMagicOwnedLight() {
        // Bumping the generation makes already-posted light callbacks stale. Clearing both
        // signatures stops the next light request from being treated as a duplicate.
        independentLightGeneration++
        independentLightRunnable?.let(handler::removeCallbacks)
        independentLightRunnable = null
        ledConfigDispatchRunnable?.let(handler::removeCallbacks)
        ledConfigDispatchRunnable = null
        pendingLedConfigCommand = null
        lastIndependentLightSignature = null
        lastBrandLightSignature = ""
    }

    private fun cancelRedMagicShadowSync() { redMagicRunningShadowTransaction = null }

    private fun syncRedMagicRunningShadow(): Boolean {
        // An in-flight transaction counts as synced, so a second power transaction is never
        // started on top of it.
        if (redMagicRunningShadowTransaction != null) return true
        if (!isRedMagic8ProDevice() || !redMagicClient.isReady ||
            !redMagicPowerPolicy.needsRunningShadowSync(System.currentTimeMillis())
        ) return false
        // Pending light work is dropped before the power write so that stale light commands are
        // not sent during the sync.
        invalidateRedMagicOwnedLight()
        redMagicPowerTransportTransaction = redMagicClient.beginPowerTransaction()
        redMagicRunningShadowTransaction = redMagicPowerTransportTransaction
        if (!redMagicClient.enqueuePowerWrite(RedMagicProtocol.powerOn())) {
            // If the ON write cannot be queued, the transaction marker is cleared, so a later call
            // can retry.
            cancelRedMagicShadowSync()
            return false
        }
        B9xRuntimeLog.append("红魔实机已运行：先同步旧Hall=03到02，确认前暂停模式与灯光恢复")
        return true
    }

    private fun stopRedMagic5ProSmartLoop() { redMagic5ProSmartGeneration++ }

    /**
     * The battery broadcast is sticky, so registering with a null receiver only returns the last
     * intent. The temperature extra is in tenths of a degree, so 315 becomes 31.5f. A missing
     * extra (Int.MIN_VALUE) or any thrown error gives null.
     */
    internal fun phoneBatteryTemperatureC(): Float? = runCatching {
        appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            ?.takeIf { it != Int.MIN_VALUE }
            ?.let { it / 10f }
    }.getOrNull()

    private fun startRedMagic5ProSmartLoop() {
        // Bumping the generation before capturing it makes any loop posted earlier see a mismatch
        // on its next run and stop.
        stopRedMagic5ProSmartLoop()
        handler.post(SmartLoopTask(redMagic5ProSmartGeneration, this))
    }

    private fun enqueueRedMagicBundle(vararg writes: Pair<String, ByteArray>): Boolean {
        // While an 8 Pro running-shadow sync is pending or needed, no bundle is sent, so mode or
        // light writes cannot interleave with it.
        if (isRedMagic8ProDevice() && (redMagicRunningShadowTransaction != null ||
                redMagicPowerPolicy.needsRunningShadowSync(System.currentTimeMillis()))
        ) return false
        // Every characteristic is checked before anything is queued, so one unknown UUID writes
        // nothing. An empty bundle counts as failure.
        if (!redMagicClient.isReady || writes.isEmpty() ||
            writes.any { !redMagicClient.has(it.first) }
        ) return false
        writes.forEach { (uuid, value) ->
            if (!redMagicClient.enqueueWrite(uuid, value)) return false
        }
        return true
    }

    // RedMagic power switching, software refresh and retry handling.

    /**
     * Returns false without changing anything when the backend is not RedMagic, the link is not
     * READY, or the client is not ready. It also returns false when the power write cannot be
     * queued. In demo mode only local state changes and nothing is written.
     */
    fun setRedMagicPower(enabled: Boolean): Boolean {
        if (!activeBackendIsRedMagic()) return false
        if (_connectionState.value != com.b9x.controller.ble.BleConnectionState.READY) return false
        if (settings.value.demoModeEnabled) {
            val address = _deviceState.value.address ?: demoAddress()
            val preset = redMagicControls.rememberedHardwareManualPreset(
                address,
                settings.value.rememberedManualPreset
            ).coerceIn(0, 9)
            val requestedMode = B9xRunMode.fromRaw(
                redMagicControls.rememberedHardwareMode(address)
            ).let {
                // A remembered overclock falls back to MANUAL when the selected channel has no
                // overclock support. Any mode other than SMART, MANUAL or OVERCLOCK also becomes
                // MANUAL.
                when {
                    it == B9xRunMode.OVERCLOCK &&
                        !RedMagicProtocol.supportsOverclockChannel(selectedRedMagicChannel()) ->
                        B9xRunMode.MANUAL
                    it in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.OVERCLOCK) -> it
                    else -> B9xRunMode.MANUAL
                }
            }
            val mode = if (enabled) requestedMode else B9xRunMode.NONE
            redMagicState = redMagicState.copy(
                powered = enabled,
                smart = enabled && mode == B9xRunMode.SMART,
                overclock = enabled && mode == B9xRunMode.OVERCLOCK,
                manualIndex = if (enabled && mode == B9xRunMode.MANUAL) preset else redMagicState.manualIndex,
                rpm = if (enabled) redMagicState.rpm else 0,
                powerW = if (enabled) redMagicState.powerW else 0
            )
            _freezeDesired.value = enabled && mode == B9xRunMode.OVERCLOCK
            _deviceState.value = _deviceState.value.copy(
                redMagicPowered = enabled,
                runMode = mode,
                manualPresetRequested = if (enabled && mode == B9xRunMode.MANUAL) preset else _deviceState.value.manualPresetRequested,
                coldRunLevel = if (enabled) _deviceState.value.coldLevel.coerceAtLeast(28) else 0,
                windRunLevel = if (enabled) _deviceState.value.windLevel.coerceAtLeast(4200) else 0,
                rpm = if (enabled) _deviceState.value.rpm.coerceAtLeast(4200) else 0,
                lastUpdatedAt = System.currentTimeMillis(),
                lastError = null
            )
            B9xConnectionService.requestInProcessRefresh(deviceConfigurationChanged = true)
            return true
        }
        if (!redMagicClient.isReady) return false

        // Bumping these generations makes callbacks, mode switches and software-off retries that
        // captured the old values treat themselves as stale.
        redMagicModePowerAnchorGeneration += 1
        redMagicSwitchGeneration += 1
        redMagicSwitchKey = null
        redMagicSoftwareOffRetryGeneration += 1
        // Captured by the delayed evidence requests and the confirmation scheduling, so a newer
        // power command silences them.
        val commandGeneration = ++redMagicPowerCommandGeneration
        cancelRedMagicShadowSync()
        invalidateRedMagicOwnedLight()
        // A pending software refresh stores this transaction and is dropped once it changes.
        redMagicPowerTransportTransaction = redMagicClient.beginPowerTransaction()
        redMagicPendingOnRearm = false
        redMagicPendingOffRearm = false
        stopRedMagic5ProSmartLoop()
        var sent = false
        val now = System.currentTimeMillis()
        if (enabled) {
            redMagicExplicitPowerOffUntilMs = 0L
            armRedMagicModeTransitionGuard()
            // This window ends together with the last evidence request, scheduled at 5_200 ms.
            redMagicPowerProbeUntilMs = now + 5_200L
        } else {
            // Records the hardware state before the fields below are zeroed.
            rememberRedMagicHardwareState("软件关机前")
            redMagicModeTransitionUntilMs = 0L
            redMagicExplicitPowerOffUntilMs = now + 8_000L
            redMagicPowerProbeUntilMs = 0L
            redMagicSoftwareOnRearmUntilMs = 0L
        }
        // Either source reporting off is enough to treat the device as off.
        val reportedOff = redMagicState.powered == false ||
            _deviceState.value.redMagicPowered == false
        // Re-arming applies only to the 8 Pro. A latched authoritative off from an earlier
        // software stop always forces a re-arm on the next start.
        val rearmSoftwareOn = enabled &&
            isRedMagic8ProDevice() &&
            (
                redMagicAuthoritativeOffLatched ||
                    reportedOff ||
                    redMagicPowerPolicy.shouldRearmSoftwareStart(now)
            )
        val rearmSoftwareOff = !enabled &&
            isRedMagic8ProDevice() &&
            redMagicPowerPolicy.shouldRearmSoftwareStop(now)
        // A re-armed switch first sends the opposite power command; the pending flag completes it later.
        if (enabled && rearmSoftwareOn) {
            redMagicPendingOnRearm = true
            sent = redMagicClient.enqueuePowerWrite(RedMagicProtocol.powerOff())
            // If the opposite command was not queued, the pending flag is cleared so nothing waits
            // to complete it.
            if (sent) redMagicSoftwareOnRearmUntilMs = now + 4_000L else redMagicPendingOnRearm = false
        } else if (enabled) {
            redMagicSoftwareOnRearmUntilMs = 0L
            sent = redMagicClient.enqueuePowerWrite(RedMagicProtocol.powerOn())
        } else if (rearmSoftwareOff) {
            redMagicPendingOffRearm = true
            sent = redMagicClient.enqueuePowerWrite(RedMagicProtocol.powerOn())
            if (!sent) redMagicPendingOffRearm = false
        } else {
            // The smart and overclock off writes are best effort on the characteristics that
            // exist. Only the power-off write decides success.
            if (redMagicClient.has("1018")) redMagicClient.enqueueWrite("1018", RedMagicProtocol.smart(false))
            if (redMagicClient.has("1017")) redMagicClient.enqueueWrite("1017", RedMagicProtocol.overclock(false))
            sent = redMagicClient.enqueueWrite("1011", RedMagicProtocol.powerOff())
        }
        // The generations stay bumped on failure, so earlier delayed work remains cancelled even
        // though no command went out.
        if (!sent) {
            clearRedMagicTransitionGuards()
            return false
        }
        redMagicPowerPolicy.intent(
            enabled = enabled,
            now = now,
            startEvidenceDelayMs = if (enabled && rearmSoftwareOn) 260L else 0L,
        )
        if (enabled) {
            beginRedMagicPhysicalOnProbe("软件开机命令", explicitStart = true)
        } else {
            // Set on every software stop and read by the next start to decide on re-arming.
            redMagicAuthoritativeOffLatched = true
            // Invalidates any physical on-probe still running.
            redMagicPhysicalPowerProbeGeneration += 1L
            redMagicState = redMagicState.copy(
                powered = false,
                smart = false,
                overclock = false,
                rpm = 0,
                powerW = 0
            )
            if (redMagicControls.pauseTelemetryWhenOff()) {
                resetRedMagicTemperatureSources()
            }
        }
        // Unlike demo mode, the freeze request is always dropped here, even for an overclock
        // start.
        _freezeDesired.value = false
        val requestedMode = if (enabled) {
            B9xRunMode.fromRaw(
                redMagicControls.rememberedHardwareMode(_deviceState.value.address ?: settings.value.lastDeviceAddress)
            ).let {
                when {
                    it == B9xRunMode.OVERCLOCK &&
                        !RedMagicProtocol.supportsOverclockChannel(selectedRedMagicChannel()) ->
                        B9xRunMode.MANUAL
                    it in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.OVERCLOCK) -> it
                    else -> B9xRunMode.MANUAL
                }
            }
        } else {
            B9xRunMode.NONE
        }
        _deviceState.value = _deviceState.value.copy(
            redMagicPowered = enabled,
            runMode = if (enabled && _deviceState.value.runMode == B9xRunMode.NONE) requestedMode else if (!enabled) B9xRunMode.NONE else _deviceState.value.runMode,
            coldTemperature = if (!enabled && redMagicControls.pauseTelemetryWhenOff()) {
                null
            } else {
                _deviceState.value.coldTemperature
            },
            rpm = if (enabled) _deviceState.value.rpm else 0,
            coldLevel = if (enabled) _deviceState.value.coldLevel else 0,
            coldRunLevel = if (enabled) _deviceState.value.coldRunLevel else 0,
            windLevel = if (enabled) _deviceState.value.windLevel else 0,
            windRunLevel = if (enabled) _deviceState.value.windRunLevel else 0,
            lastError = null
        )
        // Ask for power evidence at growing delays while this command is still the latest one.
        listOf(80L, 240L, 520L, 900L, 1_450L, 2_300L, 3_600L, 5_200L).forEach { delay ->
            handler.postDelayed({
                // Work scheduled by an older power command does nothing once a newer one has been
                // issued.
                if (commandGeneration == redMagicPowerCommandGeneration &&
                    redMagicClient.isReady &&
                    activeBackendIsRedMagic()
                ) {
                    redMagicClient.requestPowerEvidence()
                }
            }, delay)
        }
        if (enabled) scheduleRedMagicSoftwareOnConfirmation(commandGeneration) else scheduleRedMagicSoftwareOffConvergence(commandGeneration)
        B9xConnectionService.requestInProcessRefresh(deviceConfigurationChanged = true)
        return true
    }

    private fun clearRedMagicSoftwareRefresh() {
        // Does nothing when no refresh is pending.
        val pending = redMagicSoftwareRefresh ?: return
        redMagicSoftwareRefresh = null
        redMagicClient.cancelManualRefresh(pending.token)
    }

    fun cancelRedMagicSoftwareRefresh() {
        clearRedMagicSoftwareRefresh()
        // Cancelling also forgets the retry backoff, so the next automatic attempt is allowed at
        // once.
        redMagicAutomaticRetry = null
    }

    /**
     * Allowed when there is no failure record, the target differs, or the backoff on the monotonic
     * clock has passed.
     */
    private fun redMagicAutomaticRetryAllowed(target: Pair<Int, Int>): Boolean {
        val retry = redMagicAutomaticRetry ?: return true
        return retry.target != target || SystemClock.elapsedRealtime() >= retry.notBefore
    }

    private fun noteRedMagicAutomaticFailure(target: Pair<Int, Int>) {
        val previous = redMagicAutomaticRetry?.takeIf { it.target == target }
        // Failures count up only for the same target and are capped at 5. A new target restarts at
        // 1. For example, a third failure on one target sets notBefore to now + retryDelayMs(3).
        val failures = ((previous?.failures ?: 0) + 1).coerceAtMost(5)
        redMagicAutomaticRetry = RedMagicAutomaticRetry(
            target = target,
            failures = failures,
            notBefore = SystemClock.elapsedRealtime() + RedMagicModeSwitch.retryDelayMs(failures)
        )
    }

    /**
     * Any change of address, channel, mode switch, user intent, power command or power transaction
     * makes a pending refresh stale.
     */
    private fun redMagicRefreshContextCurrent(pending: RedMagicSoftwareRefresh): Boolean =
        pending.address == _deviceState.value.address &&
            pending.channel == selectedRedMagicChannel() &&
            pending.modeGeneration == redMagicSwitchGeneration &&
            pending.userGeneration == userModeIntentGeneration &&
            pending.powerGeneration == redMagicPowerCommandGeneration &&
            pending.powerTransaction == redMagicPowerTransportTransaction &&
            activeBackendIsRedMagic() &&
            redMagicClient.isReady

    /**
     * level is 1-based and the reported preset is 0-based. Level 3 therefore requires
     * reportedManualPreset == 2.
     */
    private fun redMagicManualRefreshSafe(level: Int): Boolean {
        if (!isRedMagic8ProDevice()) return false
        if (!RedMagicSupplyLimit.allows(
                limit = redMagicSupplyLimit,
                boost = false,
                manualIndex = level - 1
            )
        ) {
            return false
        }
        // No refresh while a mode switch is in flight.
        if (redMagicSwitchKey != null) return false
        if (!redMagicLightWriteSafe()) return false
        val device = _deviceState.value
        return device.runMode == B9xRunMode.MANUAL &&
            device.reportedManualPreset == level - 1 &&
            redMagicState.smart == false &&
            redMagicState.overclock == false
    }

    private fun failRedMagicSoftwareRefresh(token: Long) {
        // A mismatched token makes this a no-op. A timeout firing after the refresh was cleared or
        // replaced therefore has no effect.
        val pending = redMagicSoftwareRefresh?.takeIf { it.token == token } ?: return
        val stillCurrent = redMagicRefreshContextCurrent(pending)
        clearRedMagicSoftwareRefresh()
        // Only a failure in an unchanged context counts toward the backoff. Stale failures never
        // delay later retries.
        if (stillCurrent) {
            redMagicManualConfirmedElapsedMs = 0L
            noteRedMagicAutomaticFailure(2 to (pending.logicalLevel - 1))
        }
    }

    private fun requestRedMagicSoftwareRefresh(level: Int): Boolean {
        // A refresh for the same level is reused while it is still current, safe and younger than
        // 3.5 s. Otherwise it is cancelled before a new one is built.
        redMagicSoftwareRefresh?.let { current ->
            if (
                current.logicalLevel == level &&
                redMagicRefreshContextCurrent(current) &&
                redMagicManualRefreshSafe(level) &&
                SystemClock.elapsedRealtime() - current.startedElapsedMs < 3_500L
            ) {
                return true
            }
            clearRedMagicSoftwareRefresh()
        }
        if (!redMagicManualRefreshSafe(level) || !redMagicClient.supportsManualRefresh()) return false
        val pending = RedMagicSoftwareRefresh(
            token = ++redMagicSoftwareRefreshToken,
            address = _deviceState.value.address,
            channel = selectedRedMagicChannel(),
            logicalLevel = level,
            modeGeneration = redMagicSwitchGeneration,
            userGeneration = userModeIntentGeneration,
            powerGeneration = redMagicPowerCommandGeneration,
            powerTransaction = redMagicPowerTransportTransaction,
            startedElapsedMs = SystemClock.elapsedRealtime()
        )
        // Stored before enqueueing, so the immediate failure path can find it by token.
        redMagicSoftwareRefresh = pending
        if (!redMagicClient.enqueueManualRefresh(RedMagicProtocol.manualLevel(level - 1), pending.token)) {
            failRedMagicSoftwareRefresh(pending.token)
            return false
        }
        // The timeout matches the 3.5 s reuse window.
        handler.postDelayed({ failRedMagicSoftwareRefresh(pending.token) }, 3_500L)
        return true
    }

    /**
     * Only the switch that owns the current generation can release itself. Bumping the generation
     * also makes refreshes tied to the old mode generation stale.
     */
    private fun releaseInterruptedRedMagicMode(generation: Long) {
        if (generation != redMagicSwitchGeneration || redMagicSwitchKey == null) return
        redMagicSwitchGeneration += 1L
        redMagicSwitchKey = null
        redMagicSwitchStartedElapsedMs = 0L
        redMagicClient.clearModeWrites()
        val current = _deviceState.value
        // The freeze request returns to whatever the device state currently reports.
        _freezeDesired.value = current.freezeMode
        _deviceState.value = current
        B9xRuntimeLog.append("红魔模式事务：中断请求已释放，等待当前控制器重试")
    }

    private fun failRedMagicMode(generation: Long) {
        if (generation != redMagicSwitchGeneration) return
        val switchKey = redMagicSwitchKey ?: return
        if (redMagicSwitchAutomatic) {
            noteRedMagicAutomaticFailure(switchKey)
        }
        releaseInterruptedRedMagicMode(generation)
    }

    private fun requestRedMagicMode(target: Int, level: Int = 0, anchorPower: Boolean = true): Boolean {
        if (_connectionState.value != BleConnectionState.READY) {
            return false
        }
        val channel = selectedRedMagicChannel()
        // Overclock is refused on channels that cannot carry it, before any state is touched.
        if (target == 3 && !RedMagicProtocol.supportsOverclockChannel(channel)) {
            return false
        }
        // Demo mode only updates the local shadow state, nothing is written to the device.
        if (settings.value.demoModeEnabled && activeBackendIsRedMagic()) {
            val mode = when (target) {
                1 -> B9xRunMode.SMART
                3 -> B9xRunMode.OVERCLOCK
                else -> B9xRunMode.MANUAL
            }
            val clampedLevel = level.coerceIn(0, 9)
            redMagicState = redMagicState.copy(
                powered = true,
                manualIndex = if (target == 2) clampedLevel else redMagicState.manualIndex,
                smart = target == 1,
                overclock = target == 3,
            )
            _freezeDesired.value = target == 3
            val current = _deviceState.value
            _deviceState.value = current.copy(
                runMode = mode,
                pendingRunMode = null,
                manualPresetRequested = if (mode == B9xRunMode.MANUAL) {
                    clampedLevel
                } else {
                    _deviceState.value.manualPresetRequested
                },
                rpm = when (mode) {
                    B9xRunMode.OVERCLOCK -> 5800
                    // Demo fan speed rises 150 rpm per manual level, for example level 5 gives 5 ×
                    // 150 + 4200 = 4950. Levels 0..9 cover 4200..5550.
                    B9xRunMode.MANUAL -> clampedLevel * 150 + 4200
                    else -> 4600
                },
                freezeMode = mode == B9xRunMode.OVERCLOCK,
                freezeRequested = null,
                lastUpdatedAt = System.currentTimeMillis(),
                lastError = null,
            )
            B9xConnectionService.requestInProcessRefresh(deviceConfigurationChanged = true)
            return true
        }
        if (!redMagicClient.isReady()) {
            return false
        }
        // Automatic requests (anchorPower false) are limited by the retry allowance. Only these
        // count as automatic failures in failRedMagicMode.
        if (!anchorPower && !redMagicAutomaticRetryAllowed(target to level)) {
            return false
        }
        if (isRedMagic8ProDevice() && !redMagicPowerPolicy.controlRunning(System.currentTimeMillis())) {
            return false
        }
        // While the running shadow syncs, this reports success and retries after 250 ms. The retry
        // is dropped if user intent, the power command generation or the device address changed,
        // or control stopped running.
        if (isRedMagic8ProDevice() && syncRedMagicRunningShadow()) {
            // Retry shortly once the running shadow has been synced, unless anything changed meanwhile.
            val intentGeneration = userModeIntentGeneration
            val powerGeneration = redMagicPowerCommandGeneration
            val address = _deviceState.value.address
            handler.postDelayed(
                {
                    if (
                        intentGeneration == userModeIntentGeneration &&
                        powerGeneration == redMagicPowerCommandGeneration &&
                        _deviceState.value.address == address &&
                        redMagicPowerPolicy.controlRunning(System.currentTimeMillis())
                    ) {
                        requestRedMagicMode(target, level, anchorPower)
                    }
                },
                250L,
            )
            return true
        }
        if (
            isRedMagic8ProDevice() &&
            target != 1 &&
            !RedMagicSupplyLimit.allows(redMagicSupplyLimit, target == 3, level)
        ) {
            // Smart mode (target 1) is exempt from the supply limit. Manual and overclock are
            // refused with a warning.
            showRedMagicSupplyWarning(anchorPower)
            return false
        }
        if (isRedMagic8ProDevice() && !redMagicLightWriteSafe()) {
            // The switch is refused for now and power evidence is requested so a later call can
            // succeed.
            redMagicClient.requestPowerEvidence()
            return false
        }
        // If the same target and level are already pending and still live, this returns true
        // without writing again. A stale pending switch is released first and then restarted.
        if (redMagicSwitchKey == (target to level)) {
            if (RedMagicModeSwitch.pendingIsLive(redMagicSwitchStartedElapsedMs, SystemClock.elapsedRealtime())) {
                return true
            }
            releaseInterruptedRedMagicMode(redMagicSwitchGeneration)
        }
        // Bumping the generation invalidates every callback queued by an earlier switch, because
        // valid() and failRedMagicMode both compare against it.
        val generation = ++redMagicSwitchGeneration
        clearRedMagicSoftwareRefresh()
        redMagicSwitchAutomatic = !anchorPower
        val address = _deviceState.value.address
        val intentGeneration = userModeIntentGeneration
        redMagicSwitchStartedElapsedMs = SystemClock.elapsedRealtime()
        redMagicSwitchKey = target to level
        if (target == 2 && RedMagicProtocol.supportsNewTelemetryChannel(channel)) {
            // On new-telemetry channels, manualIndex is updated ahead of confirmation.
            redMagicState = redMagicState.copy(manualIndex = level.coerceIn(0, 9))
        }
        stopRedMagic5ProSmartLoop()
        // Mode writes still queued from a previous switch are dropped so they cannot land after
        // this one.
        redMagicClient.clearModeWrites()
        _freezeDesired.value = target == 3
        val mode = when (target) {
            1 -> B9xRunMode.SMART
            3 -> B9xRunMode.OVERCLOCK
            else -> B9xRunMode.MANUAL
        }
        val current = _deviceState.value
        _deviceState.value = current.copy(
            pendingRunMode = mode,
            manualPresetRequested = if (target == 2) level else _deviceState.value.manualPresetRequested,
            freezeRequested = target == 3,
            lastError = null,
        )
        // This is a watchdog for the whole switch. It does nothing once a newer switch has bumped
        // the generation, so it only fires for a switch still pending after 12 s.
        handler.postDelayed({ failRedMagicMode(generation) }, 12000L)
        // The transition guard is armed for user-initiated switches, for switches into overclock,
        // and when leaving overclock or smart.
        if (
            anchorPower ||
            target == 3 ||
            redMagicState.overclock == true ||
            redMagicState.smart == true
        ) {
            armRedMagicModeTransitionGuard()
        }

        // A pending switch stays valid only while nothing about the device, channel or user intent changed.
        fun valid(): Boolean {
            if (generation != redMagicSwitchGeneration) {
                return false
            }
            val live = redMagicClient.isReady() &&
                activeBackendIsRedMagic() &&
                RedMagicModeSwitch.pendingIsLive(redMagicSwitchStartedElapsedMs, SystemClock.elapsedRealtime()) &&
                _deviceState.value.address == address &&
                selectedRedMagicChannel() == channel &&
                userModeIntentGeneration == intentGeneration &&
                System.currentTimeMillis() > redMagicExplicitPowerOffUntilMs &&
                (if (isRedMagic8ProDevice()) {
                    redMagicLightWriteSafe()
                } else {
                    // On non-8 Pro devices, an automatic switch is abandoned once power is
                    // reported off. An unknown state (null) still passes.
                    anchorPower || redMagicState.powered != false
                })
            if (!live) {
                releaseInterruptedRedMagicMode(generation)
            }
            return live
        }

        fun attempt(round: Int) {
            if (!valid()) {
                return
            }
            // The observations are cleared so confirmation only uses reports that arrive after
            // this round's writes.
            redMagicObservedBoost = null
            redMagicObservedSmart = null
            redMagicObservedManual = null
            redMagicClient.clearModeWrites()
            // Smart is always written off, and overclock is written off unless it is the target,
            // before the target mode is issued.
            if (redMagicClient.has("1018")) {
                redMagicClient.enqueueWrite("1018", RedMagicProtocol.smart(false))
            }
            if (target != 3 && redMagicClient.has("1017")) {
                redMagicClient.enqueueWrite("1017", RedMagicProtocol.overclock(false))
            }
            // This start time bounds how long waitExit keeps polling for overclock to turn off.
            val exitStartedAt = System.currentTimeMillis()

            fun issueTarget() {
                if (!valid()) {
                    return
                }
                // If anchoring power fails, the switch stays pending without writes and ends at
                // the 12 s watchdog.
                if (
                    anchorPower &&
                    !anchorRedMagicPowerForModeTransition(CoolerDeviceCatalog.overclockTitle(channel) + "模式接管")
                ) {
                    return
                }
                // On new-telemetry channels, confirmation only requires overclock and smart to
                // read off, not the reported manual level. The level is rewritten after 700 ms.
                val refreshManual = target == 2 && RedMagicProtocol.supportsNewTelemetryChannel(channel)
                when (target) {
                    // On 5 Pro channels, smart mode is run by a local loop instead of a device
                    // write, so the mode is set locally right away.
                    1 -> if (RedMagicProtocol.is5ProChannel(channel)) {
                        _deviceState.value = _deviceState.value.copy(runMode = B9xRunMode.SMART)
                        startRedMagic5ProSmartLoop()
                    } else {
                        redMagicClient.enqueueWrite("1018", RedMagicProtocol.smart(true))
                    }
                    3 -> redMagicClient.enqueueWrite("1017", RedMagicProtocol.overclock(true))
                    else -> redMagicClient.enqueueWrite("1012", RedMagicProtocol.manualLevel(level))
                }
                if (refreshManual) {
                    handler.postDelayed(
                        {
                            if (valid()) {
                                redMagicClient.enqueueWrite("1012", RedMagicProtocol.manualLevel(level))
                            }
                        },
                        700L,
                    )
                }
                handler.postDelayed(
                    {
                        if (valid()) {
                            redMagicClient.requestModeState()
                        }
                    },
                    220L,
                )
                handler.postDelayed(
                    {
                        if (!valid()) {
                            return@postDelayed
                        }
                        // The check runs 1600 ms after the target write, once the state request
                        // sent at 220 ms has had time to return.
                        val confirmed = if (refreshManual) {
                            (!redMagicClient.has("1017") || redMagicObservedBoost == false) &&
                                (!redMagicClient.has("1018") || redMagicObservedSmart == false)
                        } else {
                            RedMagicModeSwitch.confirmed(
                                target,
                                level,
                                redMagicObservedBoost,
                                redMagicObservedSmart,
                                redMagicObservedManual,
                                redMagicClient.has("1017"),
                                redMagicClient.has("1018"),
                                RedMagicProtocol.is5ProChannel(channel),
                            )
                        }
                        if (confirmed) {
                            redMagicAutomaticRetry = null
                            if (target == 2) {
                                redMagicManualConfirmedElapsedMs = SystemClock.elapsedRealtime()
                            }
                            redMagicSwitchKey = null
                            redMagicSwitchStartedElapsedMs = 0L
                            redMagicModeRestoreTarget = null
                            _deviceState.value = _deviceState.value.copy(
                                pendingRunMode = null,
                                freezeRequested = null,
                                lastError = null,
                                reportedManualPreset = if (target == 2) {
                                    level
                                } else {
                                    _deviceState.value.reportedManualPreset
                                },
                            )
                            applyIndependentModeLight(activeLogicalLightModeId())
                            return@postDelayed
                        }
                        // Unconfirmed: run the whole switch again, up to three rounds.
                        val nextRound = round + 1
                        if (nextRound < 3) {
                            attempt(nextRound)
                            return@postDelayed
                        }
                        // failRedMagicMode only releases the switch if this generation is still
                        // current. The error and a fresh state read are applied regardless.
                        failRedMagicMode(generation)
                        redMagicModeRestoreTarget = null
                        _deviceState.value = _deviceState.value.copy(
                            pendingRunMode = null,
                            freezeRequested = null,
                            lastError = "红魔模式切换超时：未收到目标状态确认，请重试",
                        )
                        redMagicClient.requestModeState()
                    },
                    1600L,
                )
            }

            // Waits until the device reports overclock off before the target mode is written.
            fun waitExit() {
                if (!valid()) {
                    return
                }
                if (
                    target != 3 &&
                    redMagicClient.has("1017") &&
                    !RedMagicModeSwitch.releaseTarget(
                        System.currentTimeMillis(),
                        exitStartedAt,
                        redMagicObservedBoost == false,
                    )
                ) {
                    // The device is polled every 150 ms until releaseTarget allows moving on,
                    // either because overclock was observed off or because the wait measured from
                    // exitStartedAt has run out.
                    redMagicClient.read("1017")
                    handler.postDelayed({ waitExit() }, 150L)
                    return
                }
                issueTarget()
            }

            // The exit writes get 300 ms to go through before polling starts.
            handler.postDelayed({ waitExit() }, 300L)
        }

        attempt(0)
        return true
    }

    fun applyRedMagicSoftwareLevel(level: Int): Boolean {
        if (
            isRedMagicDevice() &&
            _connectionState.value == BleConnectionState.READY &&
            (settings.value.demoModeEnabled || redMagicClient.isReady()) &&
            redMagicState.powered != false
        ) {
            // Level 11 exists only when freeze is supported. Otherwise 11 clamps to 10. Level 7
            // maps to manual preset 6, and level 10 maps to preset 9.
            val softwareLevel = level.coerceIn(1, if (deviceProfile().supportsFreeze) 11 else 10)
            if (redMagicSoftwareLevelSatisfied(softwareLevel)) {
                return true
            }
            // Level 11 maps to overclock, the others to manual presets 0..9.
            val switchTarget = if (softwareLevel == 11) 3 to 0 else 2 to softwareLevel - 1
            if (!redMagicAutomaticRetryAllowed(switchTarget)) {
                return false
            }
            // Once a manual level has been confirmed, a supported and safe manual change uses the
            // lighter refresh path instead of a full mode switch.
            if (
                softwareLevel <= 10 &&
                redMagicManualConfirmedElapsedMs > 0L &&
                redMagicManualRefreshSafe(softwareLevel) &&
                redMagicClient.supportsManualRefresh()
            ) {
                return requestRedMagicSoftwareRefresh(softwareLevel)
            }
            return requestRedMagicMode(
                if (softwareLevel != 11) 2 else 3,
                if (softwareLevel == 11) 0 else softwareLevel - 1,
                false,
            )
        }
        return false
    }

    fun redMagicSoftwareLevelSatisfied(level: Int): Boolean {
        // A pending switch key, an unready device or an unsafe light write always reports the
        // level as unmet.
        if (!isRedMagicDevice() || !_deviceState.value.ready || redMagicSwitchKey != null || !redMagicLightWriteSafe()) return false
        // Levels are clamped to 1..11. Level 11 means overclock or freeze; levels 1..10 match
        // zero-based presets, so level 3 needs preset 2.
        val target = level.coerceIn(1, 11)
        if (target == 11) return _deviceState.value.freezeMode || redMagicState.overclock == true
        val reportedPreset = if (RedMagicProtocol.supportsNewTelemetryChannel(selectedRedMagicChannel())) {
            if (settings.value.demoModeEnabled) {
                // In demo mode the requested preset counts without confirmation.
                _deviceState.value.manualPresetRequested
            } else {
                // A reported preset only counts within 30 s of its confirmation.
                val reported = _deviceState.value.reportedManualPreset
                val reportedAt = redMagicManualConfirmedElapsedMs
                // A zero timestamp means no confirmation yet, so the age becomes Long.MAX_VALUE
                // and the check fails.
                val age = if (reportedAt > 0L) SystemClock.elapsedRealtime() - reportedAt else Long.MAX_VALUE
                reported?.takeIf { age in 0L until 30_000L }
            }
        } else {
            redMagicState.manualIndex
        }
        // If overclock or smart mode is on, the manual preset does not match.
        return redMagicState.overclock != true &&
            redMagicState.smart != true &&
            reportedPreset == target - 1
    }

    private fun resetRedMagicTemperatureSources() {
        redMagicTemp1014C = null
        redMagicTemp1014AtMs = 0L
        redMagicTemp1015RawC = null
        redMagicTemp1015AtMs = 0L
    }

    private fun redMagicCanonicalColdTemperature(channel: String, now: Long = System.currentTimeMillis()): Float? {
        // Readings older than 12 s are ignored.
        val fresh1014C = redMagicTemp1014C?.takeIf {
            redMagicTemp1014AtMs > 0L && now - redMagicTemp1014AtMs <= 12_000L
        }
        val raw = redMagicTemp1015RawC?.takeIf {
            redMagicTemp1015AtMs > 0L && now - redMagicTemp1015AtMs <= 12_000L
        }
        return if (RedMagicProtocol.supportsNewTelemetryChannel(channel)) {
            // Raw reading minus a fixed 6 °C offset, accepted only within -40..80 °C.
            redMagicTemp1015RawC?.minus(6.0f)
                ?.takeIf { it in -40.0f..80.0f }
                ?: fresh1014C
        } else {
            // Older channels prefer the 1014 reading and fall back to the 1015 value without the
            // offset.
            fresh1014C ?: raw
        }
    }

    /**
     * Runs once per characteristic value, read or notified. The order matters: the power edges are
     * computed from redMagicState before it is replaced, and the UI state is published last.
     */
    private fun handleRedMagicCharacteristic(shortUuid: String, value: ByteArray, fromNotification: Boolean = false) {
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
        redMagicPowerPolicy.stoppedLightingPossible =
            isRedMagic8ProDevice() && (redMagicDesktopFirmwareRevision == null || redMagicDesktopSupported())
        // The post-flash firmware check runs only for the device the post-flash session was
        // started for.
        if (shortUuid.equals("2A28", ignoreCase = true) &&
            redMagicPostFlash.active &&
            redMagicPostFlash.matches(
                target = settings.value.lastDeviceAddress,
                selectedId = settings.value.activeDeviceId,
                channel = settings.value.deviceChannel,
            )
        ) {
            val firmware = RedMagicStateParser.apply("2A28", value).firmware
            redMagicFlashVerification.accept(
                address = _deviceState.value.address,
                revision = firmware,
                fromNotification = fromNotification,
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
            shortUuid = shortUuid,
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
                    parsed = observed,
                    now = now,
                    modeGraceUntil = redMagicModeTransitionUntilMs,
                    fromNotification = fromNotification,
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
        val ui = _deviceState.value.copy(deviceChannel = channel)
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
            firmwareVersion = firmwareVersion,
            bluetoothModuleVersion = bluetoothModuleVersion,
            redMagicPowered = powered,
            runMode = runMode,
            desiredRunMode = pendingDesiredRunMode,
            smartPresetRequested = smartPresetRequested,
            manualPresetRequested = manualPresetRequested,
            coldRunLevel = hardwarePower,
            rpm = rpm,
            coldTemperature = shownColdTemperature,
            ledEnabled = ledEnabled,
            ledRequested = ledRequested,
            ledMode = presentedLightMode,
            redMagicLightWireMode = lightWireMode,
            ledColors = ledColors,
            coldProtectionEnabled = coldProtectionEnabled,
            coldProtectionRequested = coldProtectionRequested,
            freezeRequested = freezeRequested,
            reportedManualPreset = reportedManualPreset,
        )
        if (supplyWarning) {
            showRedMagicSupplyWarning()
        }
        // The freeze-exit policy confirmed the freeze switch is off.
        if (reportedFreezeEvidence) {
            finishAfterFreezeOff(success = true, reason = "RedMagic UUID1017=00 authoritative readback")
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
                transportReady = redMagicClient.isReady,
                alreadyPresented = readyPopupPresentedForSession,
                connecting = _connectionPopupState.value.phase == B9xConnectionPopupPhase.CONNECTING,
            )
        ) {
            presentConnectionReadyPopup()
        }
        synchronizeRedMagicDesktopMode()
        B9xConnectionService.requestInProcessRefresh(false)
    }

    /**
     * Reading a device name can throw, for example without Bluetooth connect permission, so each
     * failure becomes null instead.
     */
    private fun observedDeviceName(device: BluetoothDevice?) =
        BleDeviceIdentity.observedName(
            runCatching { device?.address?.let { scanner.latestAdvertisementName(it) } }.getOrNull(),
            runCatching { device?.name }.getOrNull()
        )

    private fun connectPhysicalDevice(device: BluetoothDevice) {
        // While an OTA holds the reservation, no connection is started at all.
        if (RedMagicOtaGate.isReserved()) return
        connectionPopupSession.begin()
        readyPopupPresentedForSession = false
        val advertised = scanner.latestAdvertisementName(device.address)
        val cached = runCatching { device.name }.getOrNull()
        val saved = settings.value.savedDevices.firstOrNull {
            it.bleAddress.equals(device.address, ignoreCase = true)
        }
        val channel = BleDeviceIdentity.connectionChannel(
            saved?.channel,
            settings.value.deviceChannel,
            advertised,
            cached
        )
        B9xRuntimeLog.append("连接身份：广播=$advertised 缓存=$cached 型号=$channel")
        val redMagic = CoolerDeviceCatalog.isRedMagic(channel)
        val br62 = CoolerDeviceCatalog.isBr62(channel)
        // BR52 is matched on the base channel and checked before RedMagic and BR62, so it takes
        // precedence.
        if (CoolerDeviceCatalog.baseChannel(channel) == "br52") {
            // A blocked bond shows the error and never opens a connection.
            if (br52BondRecovery.blocked(device.address)) {
                showBr52BondError()
                return
            }
            // Start the BR52 session from a clean parser, readback and lighting state.
            _legacy52State.value = Br52StateParser.State()
            _br52LightingReadback.value = br52LightReadback.reset()
            _deviceState.value = _deviceState.value.copy(
                firmwareVersion = null
            )
            br52LastLight = emptyList()
            br52SendingLight = emptyList()
            br52SendingOwnedSignature = null
            // 23 is the default BLE ATT MTU, in force until a larger one is negotiated.
            _br52Mtu.value = 23
            br52LastPoll = 0L
            br52ManualLightOwner = null
            lastIndependentLightSignature = null
            br52PendingMode = null
            // Bumping the generation invalidates BR52 mode work left from the previous session.
            br52ModeGeneration += 1
            B9xRuntimeLog.append("设备后端：BR52 / A0A0 -> ${device.address}")
            legacy52Client.connect(device)
            return
        }
        if (redMagic) {
            cancelRedMagicShadowSync()
            invalidateRedMagicOwnedLight()
            redMagicSupplyLimit = null
            redMagicSupplyWarnedAt = 0L
            redMagicPowerPolicy.reset()
            redMagicLastTelemetryRead = 0L
            redMagicLastDetailRead = 0L
            // Bumping the generation invalidates power-restore work scheduled for the previous
            // RedMagic session.
            redMagicPowerRestoreGeneration += 1
            redMagicModeRestoreTarget = null
            // The software curve is restored for this address and selection, then pushed to
            // settings and persisted before connecting.
            val selected = redMagicControls.selected(device.address)
            val restored = redMagicControls.curve(
                device.address,
                selected,
                settings.value.redMagicSoftwareCurve
            )
            updateSettings { it.copy(redMagicSoftwareCurve = restored) }
            persistSetting { preferences.setRedMagicSoftwareCurve(restored) }
            B9xRuntimeLog.append("设备后端：RedMagic / 1011-101F -> ${device.address}")
            redMagicClient.connect(device, CoolerDeviceCatalog.baseChannel(channel))
            return
        }
        if (br62) {
            B9xRuntimeLog.append("设备后端：BR62 / F530-F532 -> ${device.address}")
            br62Client.connect(device)
            return
        }
        // A channel that matches no other backend falls back to Flydigi.
        B9xRuntimeLog.append("设备后端：Flydigi / FFE0-FFE4 -> ${device.address}")
        gattClient.connect(device)
    }

    private fun disconnectPhysicalBackend() {
        // Only one backend is disconnected; RedMagic is checked first, then BR52, then BR62.
        when {
            activeBackendIsRedMagic() -> redMagicClient.disconnect()
            isBr52Device() -> legacy52Client.disconnect()
            activeBackendIsBr62() -> br62Client.disconnect()
            else -> gattClient.disconnect()
        }
    }

    private fun requestBr62CoreState() {
        // Nothing is queued when the client is not ready; the caller gets no signal.
        if (!br62Client.isReady()) return
        br62Client.enqueueVerifiedWrites(
            Br62Protocol.queryDeviceModel(),
            Br62Protocol.queryFirmware(),
            Br62Protocol.queryHeart(),
            Br62Protocol.queryCoolerState(),
            Br62Protocol.queryLightingMode(),
            Br62Protocol.queryTableMode(),
            Br62Protocol.queryProtectStatus(),
            Br62Protocol.queryProtectTemperature(),
            Br62Protocol.queryShutdown(),
            Br62Protocol.queryLcdState(),
            Br62Protocol.queryLcdParam(),
            Br62Protocol.queryLcdWallpaper(),
            Br62Protocol.queryWallpaperInfo(),
            Br62Protocol.queryLightParameters(2),
            Br62Protocol.queryLightParameters(1),
            Br62Protocol.queryLightParameters(0)
        )
    }

    private fun scheduleBr62InitialSync() {
        // A newer schedule makes the polls of an older one no-ops.
        val generation = ++initialSyncGeneration
        // The heart query is retried at 120, 420, 900 and 1600 ms. Each retry is sent only while
        // this schedule is current, BR62 is active and ready, and the state is still SYNCING.
        listOf(120L, 420L, 900L, 1_600L).forEach { delay ->
            handler.postDelayed({
                if (generation == initialSyncGeneration &&
                    activeBackendIsBr62() &&
                    _connectionState.value == BleConnectionState.SYNCING &&
                    br62Client.isReady()
                ) {
                    br62Client.enqueueVerifiedWrite(Br62Protocol.queryHeart())
                }
            }, delay)
        }
    }

    private fun requestBr62Mode(workMode: Int, level: Int): Boolean {
        if (_connectionState.value != BleConnectionState.READY || !br62Client.isReady()) return false
        // Mode is clamped to 0..3, and level only matters for manual mode 3. For example (5, 9)
        // becomes (3, 4) and (1, 7) becomes (1, 0).
        val normalizedMode = workMode.coerceIn(0, 3)
        val normalizedLevel = if (normalizedMode == 3) {
            level.coerceIn(0, 4)
        } else {
            0
        }
        // Bumping the generation makes requestBr62ModeValid reject every attempt still running for
        // an earlier request.
        val generation = ++br62ModeGeneration
        val expected = Pair(normalizedMode, normalizedLevel)
        val expectedAddress = _deviceState.value.address
        val previous = _deviceState.value
        val desiredRunMode = when (normalizedMode) {
            0 -> B9xRunMode.OVERCLOCK
            1,
            2 -> B9xRunMode.SMART
            3 -> B9xRunMode.MANUAL
            else -> previous.runMode
        }
        // Modes 1 and 2 are both SMART; only the table mode tells them apart.
        val desiredTableMode = when (normalizedMode) {
            1 -> 0
            2 -> 1
            else -> null
        }
        val desiredSavedLevel = normalizedLevel.takeIf {
            normalizedMode == 3
        }
        // Overclock asks for freeze. Leaving overclock, or an active or requested freeze, asks for
        // it off. Otherwise null leaves freeze untouched.
        val desiredFreeze = when {
            normalizedMode == 0 -> true
            previous.freezeMode || previous.freezeRequested != null ||
                previous.runMode == B9xRunMode.OVERCLOCK -> false
            else -> null
        }
        br62PendingMode = expected
        // Long.MAX_VALUE is a threshold no elapsedRealtime reading can reach, so no confirmation
        // time has passed while this request starts.
        br62ModeConfirmationAfter = Long.MAX_VALUE
        _freezeDesired.value = normalizedMode == 0
        // Any mode other than overclock turns off and persists overclock memory.
        if (normalizedMode != 0 && settings.value.overclockMemoryEnabled) {
            updateSettings { it.copy(overclockMemoryEnabled = false) }
            persistSetting { preferences.setOverclockMemoryEnabled(false) }
        }
        _deviceState.value = previous.copy(
            runMode = desiredRunMode,
            freezeRequested = desiredFreeze
        )
        requestBr62ModeAttempt(
            repository = this,
            pendingMode = expected,
            startedAt = SystemClock.elapsedRealtime(),
            workMode = normalizedMode,
            customLevel = normalizedLevel,
            generation = generation,
            address = expectedAddress,
            attempt = 0
        )
        // The attempt can clear or replace br62PendingMode before returning. This is true only if
        // it still holds this request; Pair compares by value.
        return br62PendingMode == expected
    }

    /**
     * An attempt counts only while it is the newest request, on the same address, with BR62 as the
     * active backend and ready.
     */
    private fun requestBr62ModeValid(
        generation: Long,
        expectedAddress: String?
    ): Boolean = generation == br62ModeGeneration &&
        _deviceState.value.address == expectedAddress &&
        activeBackendIsBr62() &&
        br62Client.isReady()

    /**
     * A stale generation or a changed address returns early, so a late failure from an older
     * request never wipes the state of a newer one.
     */
    private fun requestBr62ModeFail(
        generation: Long,
        expectedAddress: String?,
        message: String
    ) {
        if (!requestBr62ModeValid(generation, expectedAddress)) return
        br62PendingMode = null
        _deviceState.value = _deviceState.value.copy(
            runMode = B9xRunMode.UNKNOWN,
            freezeRequested = null,
        )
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
                command = packetType,
                mode = workMode,
                level = br62State.customLevel,
                target = br62PendingMode,
                frameSize = frame.size,
                writeSettled = System.currentTimeMillis() >= br62ModeConfirmationAfter,
            )
        ) {
            // A confirmed mode clears the pending mode and bumps the generation, so its
            // outstanding retry and failure timers do nothing.
            br62PendingMode = null
            br62ModeGeneration++
        }
        if (Br62SelectionPolicy.wallpaperConfirmed(
                command = packetType,
                sid = br62State.lcdWallpaperSid,
                target = br62PendingSid,
                frameSize = frame.size,
                writeSettled = System.currentTimeMillis() >= br62WallpaperConfirmationAfter,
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
            deviceChannel = channel,
            connected = true,
            ready = true,
            firmwareVersion = br62State.firmware ?: _deviceState.value.firmwareVersion,
            br62LightParameters = if (packetType in setOf(0x13, 0x14)) br62State.lightParameters.mapValues { (_, v) -> v.map { it.toInt() and 0xff } } else _deviceState.value.br62LightParameters,
            br62MacroFrames = if (packetType in setOf(0x13, 0x14)) br62State.macroFrames.mapValues { (_, v) -> v.map { it.toInt() and 0xff } } else _deviceState.value.br62MacroFrames,
            br62VoltageRaw = br62State.voltageRaw,
            br62TableMode = br62State.tableMode,
            br62ProtectionC = br62State.lowTempProtectionC,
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
            freezeMode = workMode == 0,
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
            lastError = null,
            lastPacketHex = Br62Protocol.hex(frame),
            lastPacketType = packetType, lastUpdatedAt = System.currentTimeMillis(),
            reportedSmartPreset = when (workMode) {
                1 -> 0
                2 -> 1
                else -> null
            },
            reportedManualPreset = if (workMode == 3) br62State.customLevel else null,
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
        // Destructured as cold, wind and max; max becomes the initial rpm, wind fills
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
            ready = true,
            deviceName = fallbackDeviceName(),
            macAddress = demoAddress(),
            address = demoAddress(),
            firmwareVersion = demoFirmware(),
            ledEnabled = redMagic,
            coldLevel = cold,
            windLevel = wind,
            rpm = max,
            coldTemperature = 12.6f,
            runMode = B9xRunMode.SMART,
            smartPresetRequested = if (model == FlydigiCoolerModel.BLACKSHARK_5_PRO) 0 else null,
            ledMode = if (model == FlydigiCoolerModel.BLACKSHARK_5_PRO) 502 else mode.raw,
            lastUpdatedAt = System.currentTimeMillis(),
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
                    connected = true,
                    coldTemperature = cold,
                    rpm = (target + noise).coerceAtLeast(0),
                    coldLevel = current.coldLevel.takeIf { it > 0 } ?: 145,
                    windLevel = current.windLevel.takeIf { it > 0 } ?: 4000,
                    lastUpdatedAt = System.currentTimeMillis(),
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
                deviceName = title,
                address = address,
                detail = "正在建立蓝牙连接…",
            )
        }
        // First step at 520 ms: link up but not ready until READY.
        handler.postDelayed({
            if (!settings.value.demoModeEnabled || generation != demoGeneration) return@postDelayed
            _connectionState.value = BleConnectionState.LINK_CONNECTED
            _deviceState.value = demoBaseState().copy(ready = false)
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
            ready = false,
            deviceName = fallbackDeviceName(),
            macAddress = address,
            address = address,
            lastError = null,
        )
        if (showPopup && settings.value.connectionPopup.enabled) {
            _connectionPopupState.value = B9xConnectionPopupUiState(
                visible = true,
                phase = B9xConnectionPopupPhase.FOUND,
                deviceName = title,
                address = address,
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
            connected = false,
            ready = false,
            deviceName = settings.value.lastDeviceName ?: fallbackDeviceName(),
            address = settings.value.lastDeviceAddress,
            macAddress = settings.value.lastDeviceAddress,
        )
        B9xConnectionService.requestInProcessRefresh()
    }

    // In demo mode there is no device, so commands are applied directly to the local state.
    private fun applyDemoCommand(command: B9xCommand) {
        // Outside demo mode this does nothing; real devices report their own state.
        if (!settings.value.demoModeEnabled) return
        val p = deviceProfile()
        val s = _deviceState.value
        _deviceState.value = when (command) {
            is B9xCommand.SetFanLevel -> s.copy(
                windLevel = command.level, 
            )

            is B9xCommand.SetColdLevel -> s.copy(
                coldLevel = command.level, 
            )

            is B9xCommand.SetWindEnabled -> s.copy(
                windLevel = if (command.enabled) s.windLevel else 0,
            )

            is B9xCommand.SetColdEnabled -> s.copy(
                coldLevel = if (command.enabled) s.coldLevel else 0,
            )

            is B9xCommand.SetRunModeConfig -> {
                val mode = B9xRunMode.fromRaw(command.mode)
                val modes = FlydigiDeviceVariants.supportedLedModes(
                    p,
                    FlydigiDeviceVariants.resolve(settings.value.deviceChannel, s.appearanceId, s.deviceName),
                    mode,
                )
                // Keep the current LED mode if the new run mode still supports it, else take the
                // first supported one; with no supported modes the old ledMode value stays.
                val led = modes.firstOrNull { it == B9xLedMode.fromRaw(s.ledMode) }
                    ?: modes.firstOrNull()
                s.copy(
                    runMode = mode, coldLevel = command.coldLevel,
                    windLevel = command.windLevel,
                    targetTemperature = command.targetTemperature,
                    ledMode = led?.raw ?: s.ledMode,
                    lastError = null,
                )
            }

            is B9xCommand.SetQuickMode -> if (p.supportsQuickMode) s.copy(quickMode = command.mode) else s
            B9xCommand.LightOn -> if (p.supportsLedControl) s.copy(
                ledBrightness = 255,
                ledEnabled = true,
                ledRequested = null,
            ) else s

            B9xCommand.LightOff -> if (p.supportsLedControl) s.copy(
                ledBrightness = 0,
                ledEnabled = false,
                ledRequested = null,
            ) else s

            is B9xCommand.SetLedConfig -> {
                // The LED config applies only if its mode is allowed for the current run mode;
                // otherwise the state is unchanged.
                if (p.supportsLedControl && FlydigiDeviceVariants.supportedLedModes(
                        p,
                        FlydigiDeviceVariants.resolve(settings.value.deviceChannel, s.appearanceId, s.deviceName),
                        s.runMode,
                    ).any { it.raw == command.mode }
                ) {
                    s.copy(
                        ledMode = command.mode,
                        ledPeriod = command.speed,
                        ledBrightness = command.brightness.coerceIn(0, 100),
                        ledColors = command.colors,
                        ledColorful = command.colorful
                    )
                } else s
            }

            is B9xCommand.SetColdProtection -> if (p.supportsProtection) s.copy(
                coldProtectionEnabled = command.enabled,
            ) else s

            is B9xCommand.SetFreezeMode -> if (p.supportsFreeze) s.copy(
                freezeMode = command.enabled,
                freezeRequested = null,
            ) else s
            is B9xCommand.SetTimedShutdown ->
                if (p.supportsHardwareTimedShutdown) s.copy(
                    timedShutdownMode = command.enabled,
                    timerRemaining = if (command.enabled) command.totalMinutes * 60 else 0,
                    timedShutdownTime = if (command.enabled) command.totalMinutes else 0,
                ) else s

            is B9xCommand.SetCustomCurve -> if (p.supportsCustomCurve) s.copy(
                runMode = B9xRunMode.CUSTOM,
                customModeLevels = command.levels, modeParameters = s.modeParameters + (B9xRunMode.CUSTOM.raw to command.levels)
            ) else s

            // These commands read or send raw data, so the local state stays as it is.
            B9xCommand.RequestRealtimeState,
            is B9xCommand.ReadModeParameters,
            B9xCommand.ReadMac, B9xCommand.ReadTemperatureHistory,
            is B9xCommand.ReadLedParameters, B9xCommand.ReadTimedShutdown, is B9xCommand.Raw -> s
        }.copy(lastUpdatedAt = System.currentTimeMillis(), lastError = null)
        // Runs only after the new state is stored.
        B9xConnectionService.requestInProcessRefresh()
    }

    private fun deviceProfile(): FlydigiDeviceProfile {
        // Demo mode uses the configured channel only; otherwise the active saved device's channel
        // wins unless it is "auto".
        val profileChannel = if (settings.value.demoModeEnabled) {
            settings.value.deviceChannel
        } else {
            activeSavedDevice()?.channel
                ?.takeIf { it != "auto" }
                ?: settings.value.deviceChannel
        }
        val profile = FlydigiDeviceProfiles.fromChannel(profileChannel)
        // For an unselected model, try in turn the channel for the current or last device name,
        // the active saved device and the default saved device, skipping "auto" at each step.
        if (profile.model != FlydigiCoolerModel.UNSELECTED) return profile
        val currentSettings = settings.value
        val currentDeviceName = _deviceState.value.deviceName
            ?: currentSettings.lastDeviceName
        return FlydigiDeviceProfiles.fromChannel(
            channelForDeviceName(currentDeviceName)
                ?.takeIf { it != "auto" }
                ?: activeSavedDevice(currentSettings)?.channel?.takeIf { it != "auto" }
                ?: currentSettings.savedDevices
                    .firstOrNull { it.id == currentSettings.defaultDeviceId }
                    ?.channel?.takeIf { it != "auto" },
        )
    }

    private fun acceptedDeviceNames(): Set<String> =
        when (FlydigiCoolerModel.fromChannel(settings.value.deviceChannel)) {
            FlydigiCoolerModel.B6X -> B9xUuids.B6X_NAMES
            FlydigiCoolerModel.B7X -> B9xUuids.B7X_NAMES
            FlydigiCoolerModel.B8X -> B9xUuids.B8X_NAMES
            FlydigiCoolerModel.BLACKSHARK_5_PRO -> Br52Protocol.SCAN_NAMES
            FlydigiCoolerModel.BLACKSHARK_6_PRO -> br62KnownNames
            FlydigiCoolerModel.REDMAGIC_5_PRO -> redMagic5ProNames
            FlydigiCoolerModel.REDMAGIC_6_PRO -> redMagic6ProNames
            FlydigiCoolerModel.REDMAGIC_6_PRO_PLUS -> redMagic6ProPlusNames
            FlydigiCoolerModel.REDMAGIC_8_PRO -> redMagic8ProNames
            FlydigiCoolerModel.B9X -> B9xUuids.B9X_NAMES
            // With no model selected, any known cooler name is accepted.
            FlydigiCoolerModel.UNSELECTED -> B9xUuids.SUPPORTED_NAMES + br62KnownNames + Br52Protocol.SCAN_NAMES + redMagicKnownNames
        }

    private fun acceptedDeviceServiceUuids(
        exactSavedAddress: Boolean = false,
    ): Set<UUID> =
        when {
            // The br52 and RedMagic service filters apply only when matching an exact saved
            // address; Br62 and "auto" always get the Br62 service.
            CoolerDeviceCatalog.baseChannel(settings.value.deviceChannel) == "br52" &&
                exactSavedAddress -> setOf(Br52Protocol.SERVICE)
            CoolerDeviceCatalog.isBr62(settings.value.deviceChannel) -> setOf(Br62Protocol.SERVICE)
            CoolerDeviceCatalog.isRedMagic(settings.value.deviceChannel) && exactSavedAddress ->
                setOf(RedMagicProtocol.ADVERTISEMENT_SERVICE)
            settings.value.deviceChannel == "auto" -> setOf(Br62Protocol.SERVICE)
            else -> emptySet()
        }

    private fun fallbackDeviceName(): String =
        when (FlydigiCoolerModel.fromChannel(settings.value.deviceChannel)) {
            FlydigiCoolerModel.B6X -> "Flydigi B6X"
            FlydigiCoolerModel.B7X -> "Flydigi B7X"
            FlydigiCoolerModel.B8X -> "Flydigi B8X"
            FlydigiCoolerModel.BLACKSHARK_5_PRO -> "Black Shark MagCooler 5pro"
            FlydigiCoolerModel.BLACKSHARK_6_PRO -> "Black Shark MagCooler 6Pro"
            FlydigiCoolerModel.REDMAGIC_5_PRO -> "RM Magcooler 5pro"
            FlydigiCoolerModel.REDMAGIC_6_PRO -> "RM Magcooler 6"
            FlydigiCoolerModel.REDMAGIC_6_PRO_PLUS -> "PA1246"
            FlydigiCoolerModel.REDMAGIC_8_PRO -> "RM Magcooler 8pro"
            FlydigiCoolerModel.B9X -> "Flydigi B9X"
            // With no model selected, use the last device name, else a fixed label.
            FlydigiCoolerModel.UNSELECTED -> settings.value.lastDeviceName ?: "散热器"
        }

    private fun validSavedAddress(address: String?): String? =
        address?.trim()
            ?.takeIf { runCatching { BluetoothAdapter.checkBluetoothAddress(it) }.getOrDefault(false) }

    /**
     * Combines the configured channel with the one derived from the advertised name, and a null or
     * unknown name still yields a channel.
     */
    private fun channelForDeviceName(name: String?): String {
        val advertisedChannel = FlydigiDeviceProfiles.channelForAdvertisedName(name)
        return CoolerDeviceCatalog.resolveIdentityChannel(settings.value.deviceChannel, advertisedChannel)
    }

    // The active device is matched by id first, then by the last connected address.
    private fun activeSavedDevice(source: B9xUserSettings = settings.value): B9xSavedDevice? =
        source.savedDevices.find { it.id == source.activeDeviceId }
            ?: source.savedDevices.find { it.bleAddress.equals(source.lastDeviceAddress, ignoreCase = true) }

    private fun rememberActiveDeviceBinding(
        address: String?,
        name: String?,
        hardwareMac: String? = null,
        explicitDeviceId: String? = null
    ) {
        // Demo mode never records real devices.
        if (settings.value.demoModeEnabled) return
        // An unusable address leaves settings and preferences untouched.
        val bleAddress = validSavedAddress(address) ?: return
        val source = settings.value
        // A blank name falls back to the active device's name, then the last name, then the
        // default. Because of this, a reconnect without an advertised name keeps the known one.
        val resolvedName = when {
            !name.isNullOrBlank() -> name
            else -> activeSavedDevice(source)?.name ?: source.lastDeviceName ?: fallbackDeviceName()
        }
        val channel = channelForDeviceName(resolvedName)
        val hardwareMatch = hardwareMac
            ?.takeIf { it.isNotBlank() }
            ?.let { targetMac ->
                source.savedDevices.find { device -> device.hardwareMac.equals(targetMac, ignoreCase = true) }
            }
        val explicitExisting = explicitDeviceId
            ?.let { targetId ->
                source.savedDevices.find { device -> device.id == targetId }
            }
        val ordinaryAddressExisting = source.savedDevices.find { device ->
            device.bleAddress.equals(bleAddress, ignoreCase = true)
        }
        val fallbackActive = activeSavedDevice(source)
        val ordinaryExisting = explicitExisting
            ?: ordinaryAddressExisting
            ?: fallbackActive
        val existing = if (hardwareMatch != null) {
            // A controller with a stable hardware identity owns its remembered slot
            // regardless of ordinary BLE address changes.
            hardwareMatch
        } else {
            ordinaryExisting
        }
        // With no hardware or explicit match, `existing` can be the active device from
        // `fallbackActive`, so a new address takes over that slot's id instead of creating a new
        // entry. Only when nothing matches does the uppercased address become the id.
        val id = when {
            hardwareMatch != null -> hardwareMatch.id
            explicitDeviceId != null -> explicitDeviceId
            existing != null -> existing.id
            else -> bleAddress.uppercase(Locale.ROOT)
        }
        // Compared against the settings before the update. This flag decides both whether
        // device-scoped fields are reset and whether the write goes through the reload path.
        val deviceChanged = source.activeDeviceId != id
        val saved = B9xSavedDevice(
            id = id,
            bleAddress = bleAddress.uppercase(Locale.ROOT),
            name = resolvedName,
            channel = channel,
            hardwareMac = hardwareMac ?: existing?.hardwareMac,
            nickname = existing?.nickname,
            logicalMode = existing?.logicalMode
                ?: source.softwareThermalMode.takeIf {
                    // A device with no stored mode inherits the current software thermal mode only
                    // when it is the active id or the last address. Any other device starts at -1.
                    source.activeDeviceId == id || source.lastDeviceAddress.equals(bleAddress, ignoreCase = true)
                } ?: -1,
            lastSeenAt = System.currentTimeMillis()
        )
        val nextDevices = source.savedDevices
            .filterNot {
                // Any entry sharing the id, the address or a non-blank hardware MAC with `saved`
                // is dropped before `saved` is appended last. The list therefore holds one entry
                // per such identity.
                it.id == id ||
                    it.bleAddress.equals(bleAddress, ignoreCase = true) ||
                    (saved.hardwareMac?.isNotBlank() == true && it.hardwareMac.equals(saved.hardwareMac, ignoreCase = true))
            } + saved
        // The default is kept only while it still names a different remembered device.
        val defaultId = source.defaultDeviceId
            ?.takeIf { candidateId ->
                source.savedDevices.find { it.id == candidateId }?.let { previousDefault ->
                    previousDefault.bleAddress.equals(bleAddress, ignoreCase = true) ||
                        (
                            !saved.hardwareMac.isNullOrBlank() &&
                                previousDefault.hardwareMac.equals(saved.hardwareMac, ignoreCase = true)
                        )
                } != true &&
                    nextDevices.any { it.id == candidateId }
            }
            ?: id
        // An "auto" channel carries no profile, so the current device channel picks it. The same
        // rule keeps `deviceChannel` unchanged below.
        val profile = FlydigiDeviceProfiles.fromChannel(
            channel.takeIf { it != "auto" } ?: source.deviceChannel
        )
        updateSettings {
            val nextSettings = it.copy(
                lastDeviceAddress = saved.bleAddress,
                lastDeviceName = saved.name,
                savedDevices = nextDevices,
                activeDeviceId = id,
                defaultDeviceId = defaultId,
                deviceChannel = channel.takeIf { value -> value != "auto" } ?: it.deviceChannel,
                softwareThermalMode = saved.logicalMode
            )
            // The reset runs before sanitizing, so automation targets are checked against the
            // fields the new device will actually use.
            val scoped = if (deviceChanged) resetDeviceScopedFields(nextSettings) else nextSettings
            val sanitized = sanitizeAutomationTargetsForProfile(scoped, profile)
            sanitized
        }
        val write: suspend () -> Unit = {
            preferences.rememberDevice(
                saved.bleAddress,
                saved.name,
                saved.channel,
                saved.hardwareMac,
                id,
            )
        }
        // When the device changes, profile safety is persisted only from `onApplied` after the
        // scoped reload. For the same device, it follows the write directly.
        if (deviceChanged) {
            persistAndReloadDeviceScope(
                expectedDeviceId = id,
                write = write,
                onApplied = { persistDeviceProfileSafety(profile) }
            )
        } else {
            persistSetting { write() }
            persistDeviceProfileSafety(profile)
        }
    }

    /**
     * Unlike `rememberActiveDeviceBinding`, this matches only by address. It never reuses the
     * active device's slot or merges by hardware MAC, so a different address yields a separate
     * entry.
     */
    private fun rememberExplicitNewDevice(address: String, name: String?) {
        val bleAddress = validSavedAddress(address) ?: return
        val source = settings.value
        val resolvedName = name?.takeIf { it.isNotBlank() } ?: fallbackDeviceName()
        val channel = channelForDeviceName(resolvedName)
        val existing = source.savedDevices.firstOrNull { it.bleAddress.equals(bleAddress, ignoreCase = true) }
        // A new device's id is its uppercased address, for example "aa:bb:cc:dd:ee:ff" becomes
        // "AA:BB:CC:DD:EE:FF". Matching stays case-insensitive.
        val id = existing?.id ?: bleAddress.uppercase(Locale.ROOT)
        val changed = source.activeDeviceId != id
        val saved = B9xSavedDevice(
            id = id,
            bleAddress = bleAddress.uppercase(Locale.ROOT),
            name = resolvedName,
            channel = channel,
            hardwareMac = existing?.hardwareMac,
            nickname = existing?.nickname,
            logicalMode = existing?.logicalMode ?: -1,
            lastSeenAt = System.currentTimeMillis()
        )
        // Only id and address collisions are removed here. Entries sharing a hardware MAC stay.
        val nextDevices = source.savedDevices.filterNot {
            it.id == id || it.bleAddress.equals(bleAddress, ignoreCase = true)
        } + saved
        val profile = FlydigiDeviceProfiles.fromChannel(channel.takeIf { it != "auto" } ?: source.deviceChannel)
        // The default device is set only when none exists, so adding a device never replaces an
        // existing default.
        updateSettings {
            val nextSettings = it.copy(
                lastDeviceAddress = saved.bleAddress,
                lastDeviceName = saved.name,
                savedDevices = nextDevices,
                activeDeviceId = id,
                defaultDeviceId = it.defaultDeviceId ?: id,
                deviceChannel = channel.takeIf { value -> value != "auto" } ?: it.deviceChannel,
                softwareThermalMode = saved.logicalMode
            )
            val scoped = if (changed) resetDeviceScopedFields(nextSettings) else nextSettings
            val sanitized = sanitizeAutomationTargetsForProfile(scoped, profile)
            sanitized
        }
        val write: suspend () -> Unit = {
            preferences.rememberDevice(
                saved.bleAddress,
                saved.name,
                saved.channel,
                saved.hardwareMac,
                id,
            )
        }
        // Same ordering as in `rememberActiveDeviceBinding`: a changed device persists through the
        // scoped reload, and profile safety runs once it has been applied.
        if (changed) {
            persistAndReloadDeviceScope(
                expectedDeviceId = id,
                write = write,
                onApplied = { persistDeviceProfileSafety(profile) }
            )
        } else {
            persistSetting { write() }
            persistDeviceProfileSafety(profile)
        }
    }

    fun preferenceStore(): B9xPreferences = preferences

    fun logs(): StateFlow<List<String>> = B9xRuntimeLog.entries

    fun connectionState(): StateFlow<BleConnectionState> = _connectionState

    internal fun connectionPopupState(): Flow<B9xConnectionPopupUiState> {
        // The transform writes back to _connectionPopupState, which triggers this combine again;
        // on that pass visible is already false and ready is true, so it falls through and emits
        // popup unchanged.
        return combine(_connectionPopupState, _deviceState, _connectionState) { popup, state, connectionState ->
            val ready = popup.ready ||
                state.connected ||
                state.ready ||
                connectionState == BleConnectionState.READY
            // Runs at most once per session because readyPopupPresentedForSession is set first.
            // The first ready signal grants the session RGB customization, and the overlay hide
            // and log are posted to the main looper.
            if (ready && !readyPopupPresentedForSession) {
                readyPopupPresentedForSession = true
                customizerUiPermissionGrantedForSession = true
                readyUiPresentedForSession = true
                _connectionPopupState.value = popup.copy(
                    visible = false,
                    detail = "功能界面已就绪",
                    ready = true,
                    canCustomizeRgb = true
                )
                handler.post {
                    connectionOverlay.hide()
                    val initialTargetHint = otaPrepareTargetHint ?: state.deviceName.orEmpty()
                    B9xRuntimeLog.append("首次功能界面入口授权：允许自定义 RGB 初始灯效 / ${initialTargetHint.ifBlank { "未记录目标" }}")
                }
                // Returning the freshly written value means this emission already carries ready =
                // true instead of the stale popup.
                return@combine _connectionPopupState.value
            }
            if (ready && popup.visible) {
                _connectionPopupState.value = popup.copy(
                    visible = false,
                    detail = "功能界面已就绪",
                    ready = true,
                    canCustomizeRgb = true
                )
                connectionOverlay.hide()
                return@combine _connectionPopupState.value
            }
            popup
        }
    }

    fun deviceState(): StateFlow<B9xDeviceState> = _deviceState


    fun hasSavedDevices() = settings.value.savedDevices.isNotEmpty()

    /**
     * Customization is allowed by the session grant once a ready UI was presented, or by the
     * popup RGB flag. The address argument does not affect the result.
     */
    fun canCustomizeRgbEffects(address: String?): Boolean {
        val popupAddress = address?.takeIf { it.isNotBlank() } ?: connectionPopupAddress ?: _deviceState.value.address ?: settings.value.lastDeviceAddress
        return (customizerUiPermissionGrantedForSession && (readyUiPresentedForSession || readyPopupPresentedForSession)) || _connectionPopupState.value.canCustomizeRgb
    }

    private fun savedDeviceMatchesChannel(): Boolean {
        if (validSavedAddress(settings.value.lastDeviceAddress) == null) {
            return false
        }
        // The saved device's own channel wins unless it is "auto". In that case the settings
        // channel is used, and "auto" there still fails the match below.
        val channel = activeSavedDevice()?.channel?.takeUnless { it == "auto" } ?: settings.value.deviceChannel
        val name = activeSavedDevice()?.name ?: settings.value.lastDeviceName
        if (name.isNullOrBlank() || channel == "auto") {
            return false
        }
        return when (FlydigiCoolerModel.fromChannel(channel)) {
            FlydigiCoolerModel.B6X -> name.contains("B6X", ignoreCase = true)
            FlydigiCoolerModel.B7X -> name.contains("B7X", ignoreCase = true)
            FlydigiCoolerModel.B8X -> name.contains("B8X", ignoreCase = true)
            // BR52 needs an exact scan name after trimming, ignoring case, while the B-series
            // checks accept a substring.
            FlydigiCoolerModel.BLACKSHARK_5_PRO -> Br52Protocol.SCAN_NAMES.any { it.equals(name.trim(), ignoreCase = true) }
            // BR62-looking names that also look like RedMagic are rejected, so a RedMagic device
            // is never treated as BR62.
            FlydigiCoolerModel.BLACKSHARK_6_PRO -> Br62Protocol.looksLikeBr62Name(name) && !RedMagicProtocol.looksLikeRedMagicName(name)
            // For RedMagic the channel derived from the name must equal the base channel of the
            // saved channel.
            FlydigiCoolerModel.REDMAGIC_5_PRO,
            FlydigiCoolerModel.REDMAGIC_6_PRO,
            FlydigiCoolerModel.REDMAGIC_6_PRO_PLUS,
            FlydigiCoolerModel.REDMAGIC_8_PRO -> RedMagicProtocol.channelFromName(name) == CoolerDeviceCatalog.baseChannel(channel)
            FlydigiCoolerModel.B9X -> name.contains("B9X", ignoreCase = true)
            FlydigiCoolerModel.UNSELECTED -> false
        }
    }

    /**
     * Fast connect needs a valid last address and an explicit channel. The active saved device
     * must have the same address, compared case-insensitively, and the same channel as settings,
     * and its name must match that channel.
     */
    private fun savedDeviceTrustedForFastConnect(): Boolean {
        val current = settings.value
        if (validSavedAddress(current.lastDeviceAddress) == null || current.deviceChannel == "auto") {
            return false
        }
        val device = activeSavedDevice(current) ?: return false
        if (!device.bleAddress.equals(current.lastDeviceAddress, ignoreCase = true)) {
            return false
        }
        val channel = device.channel?.takeUnless { it == "auto" } ?: return false
        if (channel != current.deviceChannel || !savedDeviceMatchesChannel()) {
            return false
        }
        return when (FlydigiCoolerModel.fromChannel(channel)) {
            // B-series devices also need a valid saved hardware MAC. The other supported models
            // are trusted on the checks above.
            FlydigiCoolerModel.B6X,
            FlydigiCoolerModel.B7X,
            FlydigiCoolerModel.B8X,
            FlydigiCoolerModel.B9X -> validSavedAddress(device.hardwareMac) != null
            FlydigiCoolerModel.BLACKSHARK_5_PRO,
            FlydigiCoolerModel.BLACKSHARK_6_PRO,
            FlydigiCoolerModel.REDMAGIC_5_PRO,
            FlydigiCoolerModel.REDMAGIC_6_PRO,
            FlydigiCoolerModel.REDMAGIC_6_PRO_PLUS,
            FlydigiCoolerModel.REDMAGIC_8_PRO -> true
            FlydigiCoolerModel.UNSELECTED -> false
        }
    }

    /**
     * An invalid saved address takes the timeout path immediately, so callers run their "not
     * found" handling without scanning.
     */
    private fun scanSavedDeviceCandidate(
        savedAddress: String?,
        onFound: (BluetoothDevice, Boolean) -> Unit,
        onError: (Int) -> Unit,
        onTimeout: () -> Unit
    ) {
        val address = validSavedAddress(savedAddress)
        if (address == null) {
            onTimeout()
            return
        }
        // The 5000 ms scan is filtered by the exact address as well as the accepted names and
        // service UUIDs.
        scanner.start(
            address,
            acceptedDeviceNames(),
            acceptedDeviceServiceUuids(true),
            { device -> onFound(device, false) },
            onError,
            onTimeout,
            5000L
        )
    }

    /**
     * Returns false without touching connection state when the address is invalid, Bluetooth is
     * off or the saved device fails the trust check. A blocked BR52 bond shows its error first.
     */
    private fun startFastSavedGattConnection(savedAddress: String?, reason: String): Boolean {
        val address = validSavedAddress(savedAddress) ?: return false
        if (br52BondReconnectBlocked(address)) {
            showBr52BondError()
            return false
        }
        if (!isBluetoothEnabledSafe() || !savedDeviceTrustedForFastConnect()) {
            return false
        }
        cancelReconnect()
        cancelFastSavedConnectFallback()
        userRequestedDisconnect = false
        clearPopupPresenceConfirmation()
        _connectionPopupState.value = B9xConnectionPopupUiState()
        handler.post {
            connectionOverlay.hide()
            externalPopupActive = false
        }
        val name = settings.value.lastDeviceName ?: fallbackDeviceName()
        _deviceState.value = _deviceState.value.copy(deviceName = name, address = address, lastError = null)
        B9xRuntimeLog.append("快速连接已保存设备：$reason / $address")
        // getRemoteDevice throws on a malformed address. Any failure here clears the pending
        // address and returns false.
        return runCatching {
            fastSavedConnectAddress = address
            val remoteDevice = adapter.getRemoteDevice(address)
            connectPhysicalDevice(remoteDevice)
            // If the direct connect has not progressed in time, fall back to an exact presence scan.
            val fallback = Runnable {
                fastSavedConnectFallbackRunnable = null
                val pendingAddress = fastSavedConnectAddress ?: return@Runnable
                // Only CONNECTING, ERROR and RECONNECT_WAIT count as a stalled direct connect. Any
                // other state means the attempt settled, so the pending address is just cleared.
                if (_connectionState.value != BleConnectionState.CONNECTING &&
                    _connectionState.value != BleConnectionState.ERROR &&
                    _connectionState.value != BleConnectionState.RECONNECT_WAIT
                ) {
                    fastSavedConnectAddress = null
                    return@Runnable
                }
                B9xRuntimeLog.append("快速连接超时，转入当前设备精确在场扫描：$pendingAddress")
                fastSavedConnectAddress = null
                // The backend used by the direct attempt is torn down before scanning, so the scan
                // result does not race an open connection to the same device.
                cancelReconnect()
                if (activeBackendIsRedMagic()) {
                    redMagicClient.disconnect()
                } else if (isBr52Device()) {
                    legacy52Client.disconnect()
                } else if (activeBackendIsBr62()) {
                    br62Client.disconnect()
                } else {
                    gattClient.close()
                }
                _connectionState.value = BleConnectionState.SCANNING
                scanSavedDeviceCandidate(
                    pendingAddress,
                    { recovered, forceBinding ->
                        scanner.stop()
                        reconnectAttempt = 0
                        markPopupPresenceConfirmed(recovered.address)
                        val recoveredName = observedDeviceName(recovered)
                            ?: settings.value.lastDeviceName
                            ?: fallbackDeviceName()
                        _deviceState.value = _deviceState.value.copy(
                            deviceName = recoveredName,
                            address = recovered.address,
                            lastError = null
                        )
                        // The binding is rewritten only when the scan found a different address or
                        // the caller forces it. The scan helper in this class always passes false.
                        if (forceBinding || !recovered.address.equals(settings.value.lastDeviceAddress, ignoreCase = true)) {
                            rememberActiveDeviceBinding(recovered.address, recoveredName)
                        }
                        connectPhysicalDevice(recovered)
                        presentDirectConnectionPopupIfEnabled(recoveredName, recovered.address, "fast saved fallback")
                    },
                    { code ->
                        _connectionState.value = BleConnectionState.ERROR
                        _deviceState.value = _deviceState.value.copy(lastError = "BLE 扫描失败：$code")
                        scheduleReconnectIfNeeded()
                    },
                    {
                        _connectionState.value = BleConnectionState.IDLE
                        _deviceState.value = _deviceState.value.copy(lastError = "未找到已保存设备")
                        scheduleReconnectIfNeeded()
                    }
                )
            }
            // The fallback runs 2800 ms after the direct connect. With the 5000 ms exact scan,
            // "not found" is reported about 7.8 s after the fast connect starts.
            handler.postDelayed(fallback, 2800L)
            // Stored so cancelFastSavedConnectFallback can remove it. Cancelling earlier in this
            // method ensures at most one fallback is pending.
            fastSavedConnectFallbackRunnable = fallback
            true
        }.getOrElse { error ->
            fastSavedConnectAddress = null
            _deviceState.value = _deviceState.value.copy(lastError = "快速连接已保存设备失败：${error.message}")
            false
        }
    }

    private fun cancelFastSavedConnectFallback() {
        fastSavedConnectFallbackRunnable?.let { handler.removeCallbacks(it) }
        fastSavedConnectFallbackRunnable = null
        fastSavedConnectAddress = null
    }

    private fun clearPopupPresenceConfirmation() {
        popupPresenceConfirmedAddress = null
        popupPresenceConfirmedAtElapsedMs = 0L
    }

    private fun markPopupPresenceConfirmed(address: String?) {
        if (!address.isNullOrBlank()) {
            popupPresenceConfirmedAddress = address
            popupPresenceConfirmedAtElapsedMs = SystemClock.elapsedRealtime()
        }
    }

    private fun hasPopupPresenceConfirmation(address: String?): Boolean {
        val confirmedAddress = popupPresenceConfirmedAddress ?: return false
        if (!address.isNullOrBlank() && !confirmedAddress.equals(address, ignoreCase = true)) {
            return false
        }
        // A confirmation is valid for 30 s. A blank address matches whichever address was
        // confirmed.
        return SystemClock.elapsedRealtime() - popupPresenceConfirmedAtElapsedMs <= 30000L
    }

    private fun suppressConnectionPopupPresentation(reason: String, address: String? = null) {
        // The window lasts 15 s from now. Its address falls back from popup to device state to the
        // last saved address.
        popupPresentationSuppressedUntilElapsedMs = SystemClock.elapsedRealtime() + 15000L
        popupPresentationSuppressedAddress = address
            ?: _connectionPopupState.value.address
            ?: _deviceState.value.address
            ?: settings.value.lastDeviceAddress
        _connectionPopupState.value = B9xConnectionPopupUiState()
        handler.post {
            connectionOverlay.hide()
            externalPopupActive = false
        }
        // Marking the ready popup as presented keeps the first-ready branch in
        // connectionPopupState from running, so it does not grant session RGB customization after
        // a suppression.
        readyPopupPresentedForSession = true
        B9xRuntimeLog.append("连接弹窗：暂时抑制 15s ($reason)")
    }

    private fun clearConnectionPopupPresentationSuppression(reason: String) {
        // A no-op, with no log line, when no suppression is active.
        if (popupPresentationSuppressedUntilElapsedMs <= 0L) {
            return
        }
        popupPresentationSuppressedUntilElapsedMs = 0L
        popupPresentationSuppressedAddress = null
        B9xRuntimeLog.append("连接弹窗：解除抑制 ($reason)")
    }

    private fun isConnectionPopupPresentationSuppressed(address: String?): Boolean {
        // Post-flash silence for the resolved address overrides the timed window, whatever its
        // state.
        if (redMagicPostFlash.silent(address ?: _deviceState.value.address ?: settings.value.lastDeviceAddress)) {
            return true
        }
        val suppressedUntil = popupPresentationSuppressedUntilElapsedMs
        if (suppressedUntil <= 0L) {
            return false
        }
        // An expired window is cleared lazily here, on the first check after it ends.
        if (SystemClock.elapsedRealtime() >= suppressedUntil) {
            popupPresentationSuppressedUntilElapsedMs = 0L
            popupPresentationSuppressedAddress = null
            return false
        }
        val suppressedAddress = popupPresentationSuppressedAddress
        // The window is limited to one device only when both addresses are known. If either is
        // blank, it suppresses every address.
        if (!suppressedAddress.isNullOrBlank() && !address.isNullOrBlank() &&
            !suppressedAddress.equals(address, ignoreCase = true)
        ) {
            return false
        }
        return true
    }

    /**
     * Shows the success popup once the link is READY: in-app when foregrounded, otherwise on the
     * overlay, or nothing if that is disabled.
     */
    private fun presentConnectionReadyPopup() {
        val token = connectionPopupSession.token
        val popup = settings.value.connectionPopup
        if (!popup.enabled) return
        // The success popup is shown at most once per session. When it was already shown or the
        // claim is refused, a leftover in-app CONNECTING popup is cleared so it cannot stay on
        // screen.
        if (readyPopupPresentedForSession || !connectionPopupSession.claimSuccess()) {
            if (_connectionPopupState.value.phase == B9xConnectionPopupPhase.CONNECTING) {
                _connectionPopupState.value = B9xConnectionPopupUiState()
            }
            return
        }

        val name = _deviceState.value.deviceName ?: settings.value.lastDeviceName ?: fallbackDeviceName()
        val address = _deviceState.value.address ?: settings.value.lastDeviceAddress
        if (isConnectionPopupPresentationSuppressed(address)) {
            readyPopupPresentedForSession = true
            _connectionPopupState.value = B9xConnectionPopupUiState()
            handler.post {
                connectionOverlay.hide()
                externalPopupActive = false
            }
            B9xRuntimeLog.append("连接弹窗：READY 命中抑制，不重复显示")
            return
        }
        if ((appContext as? B9xApplication)?.isAppForeground() == true) {
            if (externalPopupActive || connectionOverlay.isShowing()) {
                handler.post {
                    connectionOverlay.hide()
                    externalPopupActive = false
                }
            }
            val uiState = B9xConnectionPopupUiState(
                visible = true,
                phase = B9xConnectionPopupPhase.SUCCESS,
                deviceName = name,
                address = address,
                savedDevice = _connectionPopupState.value.savedDevice || address
                    ?.takeIf(String::isNotBlank)
                    ?.equals(settings.value.lastDeviceAddress, ignoreCase = true) == true,
                detail = "$name 已连接",
            )
            _connectionPopupState.value = uiState
            readyPopupPresentedForSession = true
            B9xRuntimeLog.append("连接弹窗：READY 成功态（应用内）")
            // Auto-dismisses after 1800 ms, but only if the session token is unchanged and the
            // same address is still shown as SUCCESS, so a newer popup is left alone.
            handler.postDelayed({
                if (
                    connectionPopupSession.isCurrent(token) &&
                    _connectionPopupState.value.let {
                        it.visible &&
                            it.phase == B9xConnectionPopupPhase.SUCCESS &&
                            it.address.equals(uiState.address, ignoreCase = true)
                    }
                ) {
                    _connectionPopupState.value = B9xConnectionPopupUiState()
                }
            }, 1800L)
            return
        }
        // The claim is handed back and readyPopupPresentedForSession stays false, so a later
        // foreground reconcile can still present READY in-app.
        if (!popup.externalEnabled) {
            connectionPopupSession.releaseSuccess(token)
            return
        }

        _connectionPopupState.value = B9xConnectionPopupUiState()
        if (!connectionOverlay.isShowing() && !externalPopupActive) {
            // The "READY fallback" reason lets the posted block get past its READY check, so the
            // overlay can still attach after the link is up.
            presentDirectConnectionPopupIfEnabled(name, address, "READY fallback")
        }
        // externalPopupActive is set synchronously when the fallback queued an overlay. If it is
        // still false, nothing will be shown and the claim is released.
        if (!externalPopupActive && !connectionOverlay.isShowing()) {
            connectionPopupSession.releaseSuccess(token)
            return
        }
        // This post is queued behind the fallback's own post on the same handler, so the overlay
        // attach has already been attempted when isShowing() is checked.
        handler.post {
            if (!connectionPopupSession.isCurrent(token)) return@post
            if (connectionOverlay.isShowing()) {
                connectionOverlay.showSuccess(name)
                readyPopupPresentedForSession = true
                B9xRuntimeLog.append("连接弹窗：READY 成功态（应用外）")
                handler.postDelayed({
                    if (connectionPopupSession.isCurrent(token)) {
                        connectionOverlay.hide()
                        externalPopupActive = false
                    }
                }, 1800L)
            } else {
                // The overlay never attached, so the flag is reset and the claim released.
                externalPopupActive = false
                connectionPopupSession.releaseSuccess(token)
            }
        }
    }

    /**
     * Shows the "connecting" popup for a direct connection. The request is dropped unless presence
     * is confirmed or the link is already READY.
     */
    private fun presentDirectConnectionPopupIfEnabled(
        deviceName: String?,
        address: String?,
        reason: String,
    ) {
        val token = connectionPopupSession.token
        val popup = settings.value.connectionPopup
        if (!popup.enabled) return
        val presenceAddress = address ?: _deviceState.value.address ?: settings.value.lastDeviceAddress
        if (!hasPopupPresenceConfirmation(presenceAddress) && _connectionState.value != BleConnectionState.READY) {
            B9xRuntimeLog.append("连接弹窗：忽略未确认设备在场的展示请求 ($reason)")
            return
        }
        val name = deviceName ?: settings.value.lastDeviceName ?: fallbackDeviceName()
        val targetAddress = address ?: settings.value.lastDeviceAddress
        if (isConnectionPopupPresentationSuppressed(targetAddress)) {
            B9xRuntimeLog.append("连接弹窗：抑制期间忽略展示请求 ($reason)")
            return
        }
        // Only a non-blank address equal to the last saved one, ignoring case, counts as saved.
        val saved = !targetAddress.isNullOrBlank() &&
            targetAddress.equals(settings.value.lastDeviceAddress, ignoreCase = true)
        if ((appContext as? B9xApplication)?.isAppForeground() == true) {
            if (externalPopupActive || connectionOverlay.isShowing()) {
                handler.post { connectionOverlay.hide(); externalPopupActive = false }
            }
            val current = _connectionPopupState.value
            // An existing CONNECTING or SUCCESS popup is not overwritten, so a success already
            // shown is never set back to connecting.
            if (
                !current.visible ||
                current.phase !in setOf(B9xConnectionPopupPhase.CONNECTING, B9xConnectionPopupPhase.SUCCESS)
            ) {
                _connectionPopupState.value = B9xConnectionPopupUiState(
                    visible = true,
                    phase = B9xConnectionPopupPhase.CONNECTING,
                    deviceName = name,
                    address = targetAddress,
                    savedDevice = saved,
                    detail = "正在连接 $name…",
                )
                B9xRuntimeLog.append("连接弹窗：应用内接管直连 ($reason)")
            }
            return
        }
        if (!popup.externalEnabled) return
        // An overlay is already up or queued. It is only switched to connecting, and not if READY
        // was reached before the post ran.
        if (externalPopupActive || connectionOverlay.isShowing()) {
            handler.post {
                if (!connectionPopupSession.isCurrent(token)) return@post
                if (_connectionState.value == BleConnectionState.READY) return@post
                connectionOverlay.showConnecting(name)
            }
            return
        }

        // Set before posting so a second request in the same pass takes the branch above instead
        // of attaching a second overlay.
        externalPopupActive = true
        handler.post {
            if (!connectionPopupSession.isCurrent(token)) return@post
            if (_connectionState.value == BleConnectionState.READY && reason != "READY fallback") return@post
            if (connectionOverlay.isShowing()) {
                connectionOverlay.showConnecting(name)
                return@post
            }
            if (
                connectionOverlay.showFound(
                    deviceName = name,
                    address = targetAddress,
                    savedDevice = saved,
                    settings = popup,
                    deviceChannel = settings.value.deviceChannel,
                    // Without a custom accent, the preset index picks a fixed palette colour
                    accentArgb = settings.value.customAccentArgb ?: when (settings.value.accentPreset.coerceIn(0, 4)) {
                        1 -> 0xFF00AFC1.toInt()
                        2 -> 0xFF7A5CF5.toInt()
                        3 -> 0xFFEF5DA8.toInt()
                        4 -> 0xFF2AA96B.toInt()
                        else -> 0xFF1685F8.toInt()
                    },
                    onConnect = {},
                    onDismiss = {
                        handler.post {
                            externalPopupActive = false
                            dismissInteractiveConnection()
                        }
                    },
                )
            ) {
                // In the READY fallback the found view is kept, because the success view replaces
                // it on the later post.
                if (_connectionState.value != BleConnectionState.READY) {
                    connectionOverlay.showConnecting(name)
                }
                B9xRuntimeLog.append("连接弹窗：应用外接管直连 ($reason)")
            } else {
                externalPopupActive = false
                // The cause is inferred after the fact, in order: missing overlay permission, then
                // the landscape guard, else the view was not attached.
                val failureReason = when {
                    !connectionOverlay.hasOverlayPermission() -> "缺少悬浮窗权限"
                    popup.landscapeGuard &&
                        appContext.resources.configuration.orientation ==
                            android.content.res.Configuration.ORIENTATION_LANDSCAPE -> "横屏保护已启用"
                    else -> "WindowManager 未挂载视图"
                }
                B9xRuntimeLog.append("连接弹窗：应用外直连接管失败 ($reason)：$failureReason")
            }
        }
    }

    /**
     * Brings the popup in line with the connection state when the app comes to the foreground.
     */
    fun reconcileConnectionPopupForForeground() {
        if (!settings.value.connectionPopup.enabled) return
        val state = _connectionState.value
        // An overlay was showing while in the background. Suppression stops it reappearing in-app,
        // and at READY the success popup counts as shown.
        if (externalPopupActive || connectionOverlay.isShowing()) {
            suppressConnectionPopupPresentation(
                reason = "应用外弹窗切回应用内",
                address = _deviceState.value.address ?: settings.value.lastDeviceAddress,
            )
            if (state == BleConnectionState.READY) readyPopupPresentedForSession = true
            return
        }
        when (state) {
            BleConnectionState.SCANNING -> beginInteractiveConnection(autoConfirm = false)
            BleConnectionState.CONNECTING,
            BleConnectionState.LINK_CONNECTED,
            BleConnectionState.DISCOVERING_SERVICES,
            BleConnectionState.ENABLING_NOTIFY,
            BleConnectionState.SYNCING -> presentDirectConnectionPopupIfEnabled(
                deviceName = _deviceState.value.deviceName,
                address = _deviceState.value.address ?: settings.value.lastDeviceAddress,
                reason = "Activity foreground/$state",
            )
            BleConnectionState.READY -> if (!readyPopupPresentedForSession) presentConnectionReadyPopup()
            else -> Unit
        }
    }

    /**
     * Only mid-connection states get a popup. IDLE, SCANNING, READY and failure states are left
     * alone.
     */
    private fun reconcileActiveConnectionPopupAfterHydration() {
        val state = _connectionState.value
        if (
            state !in setOf(
                BleConnectionState.CONNECTING,
                BleConnectionState.LINK_CONNECTED,
                BleConnectionState.DISCOVERING_SERVICES,
                BleConnectionState.ENABLING_NOTIFY,
                BleConnectionState.SYNCING,
            )
        ) return
        presentDirectConnectionPopupIfEnabled(
            deviceName = _deviceState.value.deviceName,
            address = _deviceState.value.address ?: settings.value.lastDeviceAddress,
            reason = "settings hydrated/$state",
        )
    }

    /**
     * Starts a user-initiated connection. autoConfirm skips the found/confirm step and allows the
     * fast saved-device path.
     */
    fun beginInteractiveConnection(autoConfirm: Boolean = false) {
        if (autoConfirm) clearConnectionPopupPresentationSuppression("应用内显式连接")
        restoreSavedDeviceIdentity()
        if (settings.value.demoModeEnabled) {
            startDemoSession(showPopup = true, autoConfirm = autoConfirm)
            return
        }
        clearUserDisconnectLockForExplicitConnect("主页/应用内主动连接")
        B9xRuntimeLog.append("交互连接：静默查找")
        val currentConnectionState = _connectionState.value
        // During a running attempt: at READY or with popups off, nothing happens. SCANNING is
        // stopped and restarted below. Later stages only gain the in-app popup, and only when
        // presence is confirmed.
        if (connectionAttemptActive()) {
            if (!settings.value.connectionPopup.enabled || currentConnectionState == BleConnectionState.READY) return
            if (currentConnectionState == BleConnectionState.SCANNING) {
                scanner.stop()
                _connectionState.value = BleConnectionState.IDLE
            } else {
                val name = _deviceState.value.deviceName ?: settings.value.lastDeviceName ?: fallbackDeviceName()
                val address = _deviceState.value.address ?: settings.value.lastDeviceAddress
                if (!hasPopupPresenceConfirmation(address)) return
                _connectionPopupState.value = B9xConnectionPopupUiState(
                    visible = true,
                    phase = B9xConnectionPopupPhase.CONNECTING,
                    deviceName = name,
                    address = address,
                    savedDevice = address != null && address.equals(settings.value.lastDeviceAddress, ignoreCase = true),
                    detail = "正在连接 $name…",
                )
                B9xRuntimeLog.append("交互连接：接管已确认在场的 $currentConnectionState")
                return
            }
        }
        cancelReconnect()
        userRequestedDisconnect = false
        if (!isBluetoothEnabledSafe()) {
            _deviceState.value = _deviceState.value.copy(
                lastError = "蓝牙未开启",
            )
            return
        }

        // A fresh scan drops any earlier presence confirmation, so popups wait for this scan to
        // find the device.
        _connectionPopupState.value = B9xConnectionPopupUiState()
        clearPopupPresenceConfirmation()
        _connectionState.value = BleConnectionState.SCANNING
        val popup = settings.value.connectionPopup
        val savedAddress = validSavedAddress(settings.value.lastDeviceAddress)
        // The saved address is used for a fast connect only when the saved device matches the
        // current channel.
        val preferredAddress = savedAddress.takeIf { savedDeviceMatchesChannel() }
        // With saved-only mode and no valid saved address there is nothing to scan for, so the
        // attempt ends in IDLE.
        if (popup.savedOnly && savedAddress.isNullOrBlank()) {
            _connectionState.value = BleConnectionState.IDLE
            _deviceState.value = _deviceState.value.copy(
                lastError = "当前没有可恢复的已保存设备",
            )
            return
        }

        // If the fast GATT connect cannot start, it falls through to the normal scan.
        if (autoConfirm && preferredAddress != null && savedDeviceTrustedForFastConnect()) {
            _connectionPopupState.value = B9xConnectionPopupUiState()
            if (startFastSavedGattConnection(preferredAddress, reason = "homepage")) return
        }

        fun onFound(device: BluetoothDevice, savedDevice: Boolean) {
            scanner.stop()
            userRequestedDisconnect = false
            _connectionPopupState.value = B9xConnectionPopupUiState()
            val name = observedDeviceName(device) ?: fallbackDeviceName()
            B9xRuntimeLog.append("扫描命中：$name")
            _deviceState.value = _deviceState.value.copy(
                deviceName = name,
                address = device.address,
            )
            if (!popup.enabled) {
                connectPhysicalDevice(device)
                return
            }
            // No confirmation step: the connection starts at once and the popup shows connecting.
            if (autoConfirm) {
                _connectionState.value = BleConnectionState.CONNECTING
                presentDirectConnectionPopupIfEnabled(name, device.address, if (savedDevice) "SAVED_FOUND" else "FOUND")
                connectPhysicalDevice(device)
                return
            }
            // Otherwise the scan stopped above drops back to IDLE, as the other found callbacks do,
            // and the device is parked in the FOUND popup until the user confirms.
            _connectionState.value = BleConnectionState.IDLE
            _connectionPopupState.value = B9xConnectionPopupUiState(
                visible = true,
                phase = B9xConnectionPopupPhase.FOUND,
                deviceName = name,
                address = device.address,
                savedDevice = savedDevice,
                detail = if (savedDevice) "发现已保存设备，点击连接" else "发现贝爷",
            )
        }

        fun onError(error: Int) {
            scanner.stop()
            _connectionPopupState.value = B9xConnectionPopupUiState()
            clearPopupPresenceConfirmation()
            externalPopupActive = false
            connectionOverlay.hide()
            _connectionState.value = BleConnectionState.ERROR
            B9xRuntimeLog.append("扫描启动失败：$error")
            _deviceState.value = _deviceState.value.copy(lastError = bleScanErrorText(error))
        }

        // A timeout resets the attempt and returns to IDLE, whereas a scan start error ends in
        // ERROR.
        fun onTimeout() {
            scanner.stop()
            _connectionPopupState.value = B9xConnectionPopupUiState()
            clearPopupPresenceConfirmation()
            externalPopupActive = false
            connectionOverlay.hide()
            _connectionState.value = BleConnectionState.IDLE
            _deviceState.value = _deviceState.value.copy(
                lastError = "未找到双轮贝爷，已停止扫描",
                connected = false,
            )
        }

        // With a saved address only the targeted candidate scan runs; the open name/UUID scan is
        // skipped.
        if (savedAddress != null) {
            scanSavedDeviceCandidate(savedAddress, ::onFound, ::onError, ::onTimeout)
            return
        }

        scanner.start(
            targetAddress = null,
            acceptedNames = acceptedDeviceNames(),
            acceptedServiceUuids = acceptedDeviceServiceUuids(),
            // The open scan reports a single device; it is handed on as not saved
            onFound = { device -> onFound(device, false) },
            onError = ::onError,
            onTimeout = ::onTimeout,
        )
    }

    private fun onInteractiveDeviceFound(
        connectionPopup: B9xConnectionPopupSettings,
        savedAddress: String?,
        autoConfirm: Boolean,
        device: BluetoothDevice,
        rediscovered: Boolean
    ) {
        scanner.stop()
        _connectionState.value = BleConnectionState.IDLE
        // Name fallback order: the advertised name, then the last saved name, then the default
        // name.
        val deviceName = observedDeviceName(device) ?: settings.value.lastDeviceName ?: fallbackDeviceName()
        // With channel "auto", a device whose name maps to a specific channel gets its binding
        // remembered right away.
        if (settings.value.deviceChannel == "auto" && channelForDeviceName(deviceName) != "auto") {
            rememberActiveDeviceBinding(device.address, deviceName)
        }
        // In saved-only mode the binding is rewritten when the device was rediscovered, the
        // address differs from the last saved one, or no name is saved yet.
        if (connectionPopup.savedOnly && (
                rediscovered ||
                device.address.equals(settings.value.lastDeviceAddress, ignoreCase = true) == false ||
                settings.value.lastDeviceName.isNullOrBlank()
            )
        ) {
            rememberActiveDeviceBinding(device.address, deviceName)
        }
        // Counts as already paired in saved-only mode, or when the found address equals the saved
        // address, ignoring case.
        val alreadyPaired = connectionPopup.savedOnly || (
            !savedAddress.isNullOrBlank() &&
                savedAddress.equals(device.address, ignoreCase = true)
            )
        markPopupPresenceConfirmed(device.address)
        _deviceState.value = _deviceState.value.copy(
            deviceName = deviceName,
            address = device.address,
            lastError = null
        )
        val enabled = settings.value.connectionPopup.enabled
        _connectionPopupState.value = B9xConnectionPopupUiState(
            visible = enabled,
            phase = B9xConnectionPopupPhase.FOUND,
            deviceName = deviceName,
            address = device.address,
            savedDevice = alreadyPaired,
            detail = if (rediscovered) "已重新识别保存设备" else "已发现设备"
        )
        // With the popup turned off nobody could confirm, so confirming here keeps the connection
        // going.
        if (autoConfirm || !enabled) {
            confirmInteractiveConnection()
        }
    }

    private fun onInteractiveScanFailed(errorCode: Int) {
        _connectionState.value = BleConnectionState.ERROR
        _deviceState.value = _deviceState.value.copy(lastError = "BLE 扫描失败：$errorCode")
        _connectionPopupState.value = B9xConnectionPopupUiState()
    }

    private fun onInteractiveScanTimedOut() {
        _connectionState.value = BleConnectionState.IDLE
        _deviceState.value = _deviceState.value.copy(lastError = "12 秒内未发现兼容的散热器")
        _connectionPopupState.value = B9xConnectionPopupUiState()
    }

    private fun forwardInteractiveDevice(
        sink: (BluetoothDevice, Boolean) -> Unit,
        device: BluetoothDevice
    ) {
        // Devices from a general scan are always forwarded as not rediscovered.
        sink(device, false)
    }

    fun confirmInteractiveConnection() {
        // Demo mode completes a virtual session and never touches Bluetooth.
        if (settings.value.demoModeEnabled) {
            finishDemoConnection(true)
            return
        }
        val popup = _connectionPopupState.value
        val address = popup.address
        B9xRuntimeLog.append("交互连接：确认 ${address ?: "--"}")
        // No address means no device has been found yet, so this starts a scan instead of a
        // connection.
        if (address == null) {
            beginInteractiveConnection()
            return
        }
        br52BondRecovery.explicitRetry(address)
        // If an attempt is already running, confirming only records the explicit retry and starts
        // nothing new.
        if (!connectionAttemptActive()) {
            scanner.stop()
            // The popup stays hidden if it was hidden or the setting is now off.
            _connectionPopupState.value = popup.copy(
                visible = popup.visible && settings.value.connectionPopup.enabled,
                phase = B9xConnectionPopupPhase.CONNECTING,
                detail = "正在连接 ${popup.deviceName ?: fallbackDeviceName()}…"
            )
            var connectError: Throwable? = null
            // getRemoteDevice throws on a malformed address. Any failure here, including from the
            // connect call, is shown as FAILED in the popup.
            runCatching {
                val device = adapter.getRemoteDevice(address)
                val resolvedName = popup.deviceName
                _deviceState.value = _deviceState.value.copy(deviceName = resolvedName, address = address, lastError = null)
                if (settings.value.savedDevices.any { it.bleAddress.equals(address, ignoreCase = true) }) {
                    rememberActiveDeviceBinding(address, resolvedName)
                } else {
                    rememberExplicitNewDevice(address, resolvedName)
                }
                connectPhysicalDevice(device)
            }.onFailure { connectError = it }
            connectError?.let { error ->
                _connectionState.value = BleConnectionState.ERROR
                val message = "连接设备失败：${error.message ?: "未知错误"}"
                _deviceState.value = _deviceState.value.copy(lastError = message)
                _connectionPopupState.value = popup.copy(
                    visible = popup.visible && settings.value.connectionPopup.enabled,
                    phase = B9xConnectionPopupPhase.FAILED,
                    detail = message
                )
            }
        }
    }

    fun dismissInteractiveConnection() {
        val wasScanning = _connectionPopupState.value.scanning
        suppressConnectionPopupPresentation("用户手动关闭弹窗")
        scanner.stop()
        // Only a scan started from the popup is reset to IDLE. Connecting states are left as they
        // are.
        if (wasScanning && _connectionState.value == BleConnectionState.SCANNING) {
            _connectionState.value = BleConnectionState.IDLE
        }
    }

    fun beginSystemSurfaceConnection(preferInAppPresentation: Boolean) {
        restoreSavedDeviceIdentity()
        if (settings.value.demoModeEnabled) {
            B9xRuntimeLog.append("宣传演示：系统表面连接只恢复虚拟会话")
            startDemoSession(
                showPopup = preferInAppPresentation && settings.value.connectionPopup.enabled,
                autoConfirm = true
            )
            return
        }
        clearUserDisconnectLockForExplicitConnect("系统表面主动连接")
        // Already connected and ready, so there is nothing to do.
        if (_connectionState.value == BleConnectionState.READY && _deviceState.value.ready) return
        val inProgress = setOf(
            BleConnectionState.CONNECTING,
            BleConnectionState.LINK_CONNECTED,
            BleConnectionState.DISCOVERING_SERVICES,
            BleConnectionState.ENABLING_NOTIFY,
            BleConnectionState.SYNCING
        )
        if (_connectionState.value !in inProgress) {
            if (preferInAppPresentation) {
                beginInteractiveConnection(autoConfirm = true)
            } else {
                beginExternalInteractiveConnection(autoConfirm = true)
            }
            return
        }
        // The generation and state captured now let the delayed check tell whether the attempt has
        // advanced.
        val hangGeneration = initialSyncGeneration
        val observedState = _connectionState.value
        B9xRuntimeLog.append("系统入口连接：接管进行中的 $observedState")
        // In SYNCING the link is already up, so asking for the current state is enough and nothing
        // is restarted.
        if (observedState == BleConnectionState.SYNCING) {
            // Already syncing: ask for the current state right away.
            requestRealtimeState()
        } else {
            // If the attempt in progress has not moved on after the delay,
            // replace it with one explicit attempt.
            handler.postDelayed({
                // Retry only if nothing moved during the 2400 ms: the same generation as when the
                // delay was scheduled, still not ready, and the same connection state. Any
                // progress cancels the forced restart.
                if (hangGeneration == initialSyncGeneration &&
                    !_deviceState.value.ready &&
                    _connectionState.value == observedState
                ) {
                    B9xRuntimeLog.append("系统入口连接：旧连接尝试未完成，执行一次显式重试")
                    cancelFastSavedConnectFallback()
                    cancelReconnect()
                    cancelDeferredRefreshes()
                    scanner.stop()
                    // The hung GATT session is closed and the state is reset to IDLE before the
                    // new attempt starts from scratch.
                    gattClient.close()
                    _deviceState.value = _deviceState.value.copy(connected = false, ready = false)
                    _connectionState.value = BleConnectionState.IDLE
                    if (preferInAppPresentation) {
                        beginInteractiveConnection(autoConfirm = true)
                    } else {
                        beginExternalInteractiveConnection(autoConfirm = true)
                    }
                }
            }, 2400L)
        }
    }

    fun beginExternalInteractiveConnection(autoConfirm: Boolean = false) {
        if (autoConfirm) clearConnectionPopupPresentationSuppression("应用外显式连接")
        restoreSavedDeviceIdentity()
        // The bond block applies only to manual requests. Auto-confirmed requests go on.
        if (!autoConfirm && br52BondReconnectBlocked()) {
            showBr52BondError()
            return
        }
        if (settings.value.demoModeEnabled) {
            B9xRuntimeLog.append("宣传演示：通知/岛连接只恢复虚拟会话")
            startDemoSession(showPopup = false, autoConfirm = true)
            return
        }
        clearUserDisconnectLockForExplicitConnect("通知/岛主动连接")
        val popup = settings.value.connectionPopup
        val activeState = _connectionState.value
        if (connectionAttemptActive()) {
            // Only a running scan is replaced. Any other active attempt is left alone and at most
            // gets a popup.
            if (activeState != BleConnectionState.SCANNING) {
                if (popup.enabled && popup.externalEnabled && activeState != BleConnectionState.READY) {
                    val name = _deviceState.value.deviceName ?: settings.value.lastDeviceName ?: fallbackDeviceName()
                    val address = _deviceState.value.address ?: settings.value.lastDeviceAddress
                    // Only show the popup once the device's presence has been confirmed.
                    if (!hasPopupPresenceConfirmation(address)) {
                        B9xRuntimeLog.append(
                            "外部连接弹窗：进行中的 $activeState 尚无设备在场证明，不弹窗"
                        )
                        return
                    }
                    // Posted to the handler so the popup is shown on a later pass, not inside this
                    // call.
                    handler.post {
                        takeOverActiveConnectionWithExternalPopup(name, address, popup, activeState)
                    }
                    return
                }
                return
            }
            scanner.stop()
            _connectionState.value = BleConnectionState.IDLE
        }
        cancelReconnect()
        userRequestedDisconnect = false
        if (!isBluetoothEnabledSafe()) {
            _deviceState.value = _deviceState.value.copy(lastError = "蓝牙未开启")
            return
        }
        // Cleared before the new scan so that proof of presence from an earlier attempt cannot
        // open the popup.
        clearPopupPresenceConfirmation()
        _connectionState.value = BleConnectionState.SCANNING
        val savedAddressRaw = validSavedAddress(settings.value.lastDeviceAddress)
        // A saved device on another channel gets no fast connect or paired status, but the raw
        // address is still used for the saved-only check and the targeted scan.
        val savedAddress = if (savedDeviceMatchesChannel()) savedAddressRaw else null
        // Saved-only mode with no valid saved address has nothing to scan for, so this stops with
        // an error.
        if (popup.savedOnly && savedAddressRaw.isNullOrBlank()) {
            _connectionState.value = BleConnectionState.IDLE
            _deviceState.value = _deviceState.value.copy(lastError = "当前没有可恢复的已保存设备")
            return
        }
        // The state drops to IDLE while the fast GATT path is tried. If that path does not start,
        // the state goes back to SCANNING and the scan below runs instead.
        if (autoConfirm &&
            savedAddress != null &&
            savedDeviceTrustedForFastConnect()
        ) {
            _connectionState.value = BleConnectionState.IDLE
            if (startFastSavedGattConnection(savedAddress, "system surface")) {
                return
            }
            _connectionState.value = BleConnectionState.SCANNING
        }

        val onDeviceFound: (BluetoothDevice, Boolean) -> Unit = { device, rediscovered ->
            onExternalInteractiveDeviceFound(popup, savedAddress, autoConfirm, device, rediscovered)
        }
        val onScanFailed: (Int) -> Unit = { errorCode -> onExternalInteractiveScanError(errorCode) }
        val onScanDone: () -> Unit = { onExternalInteractiveScanTimeout() }

        if (savedAddressRaw != null) {
            scanSavedDeviceCandidate(savedAddressRaw, onDeviceFound, onScanFailed, onScanDone)
        } else {
            scanner.start(
                null,
                acceptedDeviceNames(),
                acceptedDeviceServiceUuids(),
                { device -> onExternalInteractiveScanResult(onDeviceFound, device) },
                onScanFailed,
                onScanDone
            )
        }
    }

    // Callbacks used by beginExternalInteractiveConnection.

    /** Hands a connection that is already in progress over to the external popup. */
    private fun takeOverActiveConnectionWithExternalPopup(
        deviceName: String,
        address: String?,
        popupSettings: B9xConnectionPopupSettings,
        state: BleConnectionState,
    ) {
        val isSaved = address != null && address.equals(settings.value.lastDeviceAddress, ignoreCase = true)
        // A custom accent wins. The preset is clamped first, so 7 reads as 4 and -1 reads as 0
        // (the else branch).
        val accentArgb = settings.value.customAccentArgb ?: when (settings.value.accentPreset.coerceIn(0, 4)) {
            1 -> -16732223
            2 -> -8758027
            3 -> -1090136
            4 -> -13981333
            else -> -15301128
        }
        // The confirm callback is empty because a connection is already running. Only dismiss has
        // an effect.
        if (
            connectionOverlay.showFound(
                deviceName,
                address,
                isSaved,
                popupSettings,
                settings.value.deviceChannel,
                accentArgb,
                {},
                {
                    // Clears the flag before dismissing, on the main looper.
                    handler.post {
                        externalPopupActive = false
                        dismissInteractiveConnection()
                    }
                },
            )
        ) {
            externalPopupActive = true
            connectionOverlay.showConnecting(deviceName)
            B9xRuntimeLog.append("外部连接弹窗：接管进行中的 $state")
            return
        }
        // The running connection is left alone. Only lastError records why the popup is missing,
        // split by overlay permission.
        val message = if (!connectionOverlay.hasOverlayPermission()) {
            "连接正在进行，但缺少悬浮窗权限，应用外弹窗无法显示"
        } else {
            "连接正在进行，但系统未能挂载应用外弹窗"
        }
        _deviceState.value = _deviceState.value.copy(lastError = message)
        B9xRuntimeLog.append("外部连接弹窗接管失败：$message")
    }

    private fun onExternalInteractiveDeviceFound(
        popupSettings: B9xConnectionPopupSettings,
        savedAddress: String?,
        autoConfirm: Boolean,
        device: BluetoothDevice,
        reidentified: Boolean,
    ) {
        // Stops the scan and drops back to IDLE before any popup, so no connection starts here. It
        // starts only through confirmInteractiveConnection, either right away when autoConfirm is
        // set or later from the popup's confirm callback.
        scanner.stop()
        _connectionState.value = BleConnectionState.IDLE
        val deviceName = observedDeviceName(device)
            ?: settings.value.lastDeviceName
            ?: fallbackDeviceName()
        // With the channel on "auto", a name that maps to a specific channel is remembered
        // together with its address.
        if (settings.value.deviceChannel == "auto" && channelForDeviceName(deviceName) != "auto") {
            rememberActiveDeviceBinding(device.address, deviceName)
        }
        // In saved-only mode, the binding is rewritten when the device was re-identified, its
        // address differs from the saved one (case-insensitive), or no saved name exists. Later
        // checks then see this device as the saved one.
        if (
            popupSettings.savedOnly &&
            (
                reidentified ||
                    !device.address.equals(settings.value.lastDeviceAddress, ignoreCase = true) ||
                    settings.value.lastDeviceName.isNullOrBlank()
                )
        ) {
            rememberActiveDeviceBinding(device.address, deviceName)
        }
        // In saved-only mode every hit counts as saved. Otherwise the address must match
        // savedAddress, ignoring case.
        val isSaved = popupSettings.savedOnly ||
            (!savedAddress.isNullOrBlank() && savedAddress.equals(device.address, ignoreCase = true))
        markPopupPresenceConfirmed(device.address)
        _deviceState.value = _deviceState.value.copy(
            deviceName = deviceName,
            address = device.address,
        )
        _connectionPopupState.value = B9xConnectionPopupUiState(
            false,
            B9xConnectionPopupPhase.FOUND,
            deviceName,
            device.address,
            isSaved,
            if (reidentified) "已重新识别保存设备" else "已发现设备",
        )
        if (autoConfirm) {
            confirmInteractiveConnection()
        } else if (popupSettings.enabled && popupSettings.externalEnabled) {
            // Showing the overlay is posted to the main looper. Both popup callbacks post back to
            // it as well, so confirm and dismiss run there too.
            handler.post {
                val accentArgb = settings.value.customAccentArgb ?: when (settings.value.accentPreset.coerceIn(0, 4)) {
                    1 -> -16732223
                    2 -> -8758027
                    3 -> -1090136
                    4 -> -13981333
                    else -> -15301128
                }
                externalPopupActive = connectionOverlay.showFound(
                    deviceName,
                    device.address,
                    isSaved,
                    popupSettings,
                    settings.value.deviceChannel,
                    accentArgb,
                    {
                        handler.post { confirmInteractiveConnection() }
                    },
                    {
                        handler.post {
                            externalPopupActive = false
                            dismissInteractiveConnection()
                        }
                    },
                )
                // When the overlay cannot be shown, the popup state stays FOUND and nothing
                // connects on its own. The device waits for an explicit confirm.
                if (!externalPopupActive) {
                    B9xRuntimeLog.append("外部连接弹窗未显示：保持待连接，不自动接管 BLE")
                }
            }
        }
    }

    /**
     * Unlike scanAndConnect, this path schedules no reconnect after an error or timeout.
     */
    private fun onExternalInteractiveScanError(code: Int) {
        _connectionState.value = BleConnectionState.ERROR
        _deviceState.value = _deviceState.value.copy(lastError = "BLE 扫描失败：$code")
    }

    private fun onExternalInteractiveScanTimeout() {
        _connectionState.value = BleConnectionState.IDLE
        _deviceState.value = _deviceState.value.copy(lastError = "12 秒内未发现兼容散热器")
    }

    /** Passes a device from a plain scan on as a newly found, not re-identified device. */
    private fun onExternalInteractiveScanResult(
        onFound: (BluetoothDevice, Boolean) -> Unit,
        device: BluetoothDevice,
    ) {
        // A plain scan result is never treated as re-identified.
        onFound(device, false)
    }

    fun scanAndConnect() {
        // The order of refusals is: bond block, then the manual-disconnect lock, then demo mode,
        // then an attempt already running.
        if (br52BondReconnectBlocked()) {
            showBr52BondError()
            return
        }
        if (settings.value.userDisconnectLock) {
            B9xRuntimeLog.append("连接意图：手动断联锁有效，拒绝后台泛扫描连接")
            return
        }
        if (settings.value.demoModeEnabled) {
            startDemoSession(showPopup = false, autoConfirm = true)
            return
        }
        if (connectionAttemptActive()) return
        // A wide scan that takes the first compatible device runs only when nothing is saved at
        // all. With any saved device it refuses and asks the user to pick one explicitly.
        if (settings.value.savedDevices.isEmpty() && settings.value.lastDeviceAddress == null) {
            cancelReconnect()
            userRequestedDisconnect = false
            if (!isBluetoothEnabledSafe()) {
                _deviceState.value = _deviceState.value.copy(lastError = "蓝牙未开启")
                return
            }
            // Clears any earlier presence confirmation. The found callback then confirms only the
            // device it actually connects to.
            clearPopupPresenceConfirmation()
            _connectionState.value = BleConnectionState.SCANNING
            // Each callback stops the scan first, so later hits cannot start a second connect. The
            // device is recorded before connectPhysicalDevice. Errors and timeouts hand over to
            // scheduleReconnectIfNeeded.
            scanner.start(
                acceptedNames = acceptedDeviceNames(),
                acceptedServiceUuids = acceptedDeviceServiceUuids(),
                onFound = { device ->
                    scanner.stop()
                    reconnectAttempt = 0
                    val observedDeviceName = observedDeviceName(device)
                    markPopupPresenceConfirmed(device.address)
                    _deviceState.value = _deviceState.value.copy(
                        deviceName = observedDeviceName,
                        address = device.address,
                    )
                    rememberExplicitNewDevice(device.address, observedDeviceName)
                    connectPhysicalDevice(device)
                    presentDirectConnectionPopupIfEnabled(
                        observedDeviceName,
                        device.address,
                        reason = "scanAndConnect",
                    )
                },
                onError = {
                    _connectionState.value = BleConnectionState.ERROR
                    _deviceState.value = _deviceState.value.copy(lastError = "BLE 扫描失败：$it")
                    scheduleReconnectIfNeeded()
                },
                onTimeout = {
                    _connectionState.value = BleConnectionState.IDLE
                    _deviceState.value = _deviceState.value.copy(lastError = "12 秒内未发现兼容散热器")
                    scheduleReconnectIfNeeded()
                },
            )
            return
        }
        _deviceState.value = _deviceState.value.copy(
            lastError = "已保存设备当前不可用，请在“设备设置”中重新扫描并明确选择设备",
        )
    }

    @SuppressLint("MissingPermission")
    fun connectSavedDevice(): Boolean {
        // Runs before every early return, so it happens even when the connect is refused.
        restoreSavedDeviceIdentity()
        if (br52BondReconnectBlocked()) {
            showBr52BondError()
            return false
        }
        // A post-flash reconnect aimed at a different device, id or channel is cancelled, and this
        // call refuses.
        if (
            redMagicPostFlash.active &&
            !redMagicPostFlash.matches(
                settings.value.lastDeviceAddress,
                settings.value.activeDeviceId,
                settings.value.deviceChannel,
            )
        ) {
            cancelRedMagicPostFlashReconnect()
            return false
        }
        if (settings.value.userDisconnectLock) {
            B9xRuntimeLog.append("连接意图：手动断联锁有效，拒绝保存设备自动连接")
            return false
        }
        if (settings.value.demoModeEnabled) {
            // Returns true even when an attempt is already active, without starting a second
            // session.
            if (!connectionAttemptActive()) startDemoSession(showPopup = false, autoConfirm = true)
            return true
        }
        // A true result means an attempt is running or was started. False means the call refused
        // or had nothing valid to connect to.
        if (connectionAttemptActive()) return true
        if (!savedDeviceMatchesChannel()) return false
        val savedAddress = validSavedAddress(settings.value.lastDeviceAddress)
            ?: return false
        if (!isBluetoothEnabledSafe()) return false
        cancelReconnect()
        userRequestedDisconnect = false
        clearPopupPresenceConfirmation()
        // The direct GATT path is used only for a trusted saved device, and only if it actually
        // starts. Otherwise the code falls back to scanning for the saved address.
        if (
            savedDeviceTrustedForFastConnect() &&
            startFastSavedGattConnection(savedAddress, reason = "auto/saved")
        ) {
            return true
        }
        _connectionState.value = BleConnectionState.SCANNING
        scanSavedDeviceCandidate(
            savedAddress = savedAddress,
            onFound = { device, _ ->
                scanner.stop()
                reconnectAttempt = 0
                val observedDeviceName = observedDeviceName(device)
                markPopupPresenceConfirmed(device.address)
                _deviceState.value = _deviceState.value.copy(
                    deviceName = observedDeviceName,
                    address = device.address,
                )
                rememberExplicitNewDevice(device.address, observedDeviceName)
                connectPhysicalDevice(device)
                presentDirectConnectionPopupIfEnabled(
                    observedDeviceName,
                    device.address,
                    reason = "auto/saved",
                )
            },
            onError = {
                _connectionState.value = BleConnectionState.ERROR
                _deviceState.value = _deviceState.value.copy(
                    lastError = "BLE 扫描失败：$it",
                )
                scheduleReconnectIfNeeded()
            },
            onTimeout = {
                _connectionState.value = BleConnectionState.IDLE
                _deviceState.value = _deviceState.value.copy(
                    lastError = "12 秒内未发现兼容散热器",
                )
                scheduleReconnectIfNeeded()
            },
        )
        // True here only means the scan started. Success or failure arrives later through the
        // callbacks.
        return true
    }

    /** Saved-device scan callback: the saved device was seen, so connect to it. */
    private fun connectSavedDeviceFound(device: BluetoothDevice, recovered: Boolean) {
        scanner.stop()
        reconnectAttempt = 0
        markPopupPresenceConfirmed(device.address)
        // Name order: observed name, then the saved name, then the generic fallback.
        val name = observedDeviceName(device) ?: settings.value.lastDeviceName ?: fallbackDeviceName()
        // In "auto" mode, a name that maps to a concrete channel is bound to this address.
        if (settings.value.deviceChannel == "auto" && channelForDeviceName(name) != "auto") {
            rememberActiveDeviceBinding(device.address, name)
        }
        _deviceState.value = _deviceState.value.copy(deviceName = name, address = device.address)
        // Re-record the binding when the device was recovered, when its address differs from the
        // saved one (case-insensitive), or when no name is saved yet.
        if (recovered || !device.address.equals(settings.value.lastDeviceAddress, ignoreCase = true) || settings.value.lastDeviceName.isNullOrBlank()) {
            B9xRuntimeLog.append("已保存设备：重新确认 ${device.address} / $name")
            rememberActiveDeviceBinding(device.address, name)
        }
        connectPhysicalDevice(device)
        presentDirectConnectionPopupIfEnabled(name, device.address, if (recovered) "saved-device recovered" else "saved-device presence scan")
    }

    private fun bleScanErrorText(code: Int) = "BLE 扫描失败：$code"

    /** Saved-device scan callback: the scan failed with the given error code. */
    private fun connectSavedDeviceFailed(code: Int) {
        _connectionState.value = BleConnectionState.ERROR
        _deviceState.value = _deviceState.value.copy(lastError = "BLE 扫描失败：$code")
        scheduleReconnectIfNeeded()
    }

    /** Saved-device scan callback: the scan timed out without seeing the saved device. */
    private fun connectSavedDeviceNotFound() {
        _connectionState.value = BleConnectionState.IDLE
        // No fallback to another device of the same model, so the wrong unit is never joined when
        // several are nearby.
        _deviceState.value = _deviceState.value.copy(lastError = "未找到当前保存设备；为避免多设备误连，未自动连接其他同型号设备")
        scheduleReconnectIfNeeded()
    }

    fun resumeSavedConnection() {
        if (settings.value.userDisconnectLock) return
        if (connectionAttemptActive()) return
        if (!settings.value.autoReconnect || settings.value.lastDeviceAddress == null) return
        connectSavedDevice()
    }

    fun ensureConnectedForAutomation() {
        if (RedMagicOtaGate.isReserved()) {
            B9xRuntimeLog.append("自动化：红魔 OTA 独占中，不建立普通 BLE 连接")
            return
        }
        if (settings.value.userDisconnectLock) {
            B9xRuntimeLog.append("自动化：用户已手动断联，不接管连接")
            return
        }
        // If connectSavedDevice() starts nothing and the BR52 bond check blocks, return without
        // overwriting the status text.
        if (connectionAttemptActive() || connectSavedDevice()) return
        if (br52BondReconnectBlocked()) return
        _deviceState.value = _deviceState.value.copy(lastError = "自动化没有可用的默认/活动保存设备")
    }

    /**
     * True while connected or in any in-progress state. Every state outside this set counts as
     * free for a new attempt.
     */
    private fun connectionAttemptActive(): Boolean =
        _deviceState.value.connected || setOf(
            BleConnectionState.SCANNING,
            BleConnectionState.CONNECTING,
            BleConnectionState.LINK_CONNECTED,
            BleConnectionState.DISCOVERING_SERVICES,
            BleConnectionState.ENABLING_NOTIFY,
            BleConnectionState.SYNCING,
            BleConnectionState.READY
        ).contains(_connectionState.value)

    fun canShowExternalConnectionPopup(): Boolean {
        // Falls back to the saved address when no device is active.
        val popupAddress = _deviceState.value.address ?: settings.value.lastDeviceAddress
        if (isConnectionPopupPresentationSuppressed(popupAddress)) return false
        return connectionOverlay.canShow(settings.value.connectionPopup)
    }

    fun stopScan() {
        scanner.stop()
        _deviceDiscoveryActive.value = false
        // Only a scanning state is reset, so connect and sync states are left alone.
        if (_connectionState.value == BleConnectionState.SCANNING) {
            _connectionState.value = BleConnectionState.IDLE
        }
    }

    fun startDeviceDiscovery() {
        if (settings.value.demoModeEnabled || RedMagicOtaGate.isReserved()) return
        bleRecoveryGeneration += 1
        // Tear down a half-finished connection attempt before scanning. Idle, disconnected, error
        // and scanning states are left alone.
        if (!_deviceState.value.connected && !setOf(BleConnectionState.IDLE, BleConnectionState.DISCONNECTED, BleConnectionState.ERROR, BleConnectionState.SCANNING).contains(_connectionState.value)) {
            disconnect()
        }
        if (!isBluetoothEnabledSafe()) {
            _deviceState.value = _deviceState.value.copy(lastError = "蓝牙未开启")
            return
        }
        cancelReconnect()
        scanner.stop()
        _discoveredDevices.value = emptyList()
        _deviceDiscoveryActive.value = true
        // Connection state is only changed while nothing is connected, so discovery never
        // overwrites a live link's state.
        if (!_deviceState.value.connected) _connectionState.value = BleConnectionState.SCANNING
        scanner.start(
            null,
            B9xUuids.SUPPORTED_NAMES + br62KnownNames + Br52Protocol.SCAN_NAMES + redMagicKnownNames,
            setOf(Br62Protocol.SERVICE),
            { device ->
                val scanAddress = device.address.uppercase()
                // Prefer the scanner's latest advertised name for this uppercased address.
                // device.name is wrapped in runCatching because it can throw, for example without
                // Bluetooth permission.
                val advertisementName = (scanner.latestAdvertisementName(scanAddress) ?: runCatching { device.name }.getOrNull())?.trim().orEmpty()
                // A blank name falls back to a fixed display name, and the channel is then derived
                // from that fallback.
                val displayName = advertisementName.ifBlank { "Black Shark MagCooler 6Pro" }
                val discoveredChannel = channelForDeviceName(displayName)
                // Names that resolve to the "auto" channel are not a known model, so they are
                // never listed.
                if (discoveredChannel == "auto") return@start
                val item = B9xDiscoveredDevice(scanAddress, displayName, discoveredChannel)
                // Skip the update when an identical entry already exists. Otherwise replace any
                // entry with the same address (case-insensitive), so a device whose advertised
                // name or channel changes shows up once, with the list kept sorted by channel,
                // then name, then address.
                if (_discoveredDevices.value.none { it.address == scanAddress && it.name == displayName && it.channel == discoveredChannel }) {
                    _discoveredDevices.value = (_discoveredDevices.value.filterNot { it.address.equals(scanAddress, ignoreCase = true) } + item)
                        .sortedWith(compareBy<B9xDiscoveredDevice> { it.channel }.thenBy { it.name }.thenBy { it.address })
                }
            },
            { code ->
                _deviceDiscoveryActive.value = false
                if (!_deviceState.value.connected) _connectionState.value = BleConnectionState.ERROR
                _deviceState.value = _deviceState.value.copy(lastError = "BLE 扫描失败：$code")
            },
            {
                _deviceDiscoveryActive.value = false
                if (!_deviceState.value.connected) _connectionState.value = BleConnectionState.IDLE
                if (_discoveredDevices.value.isEmpty()) _deviceState.value = _deviceState.value.copy(lastError = "附近没有发现兼容的散热器")
            },
            8_000
        )
    }

    fun stopDeviceDiscovery() {
        scanner.stop()
        _deviceDiscoveryActive.value = false
        if (_connectionState.value == BleConnectionState.SCANNING) {
            _connectionState.value = BleConnectionState.IDLE
        }
    }

    fun connectDiscoveredDevice(address: String) {
        if (RedMagicOtaGate.isReserved()) return
        // Lookup is case-insensitive. An address not in the discovered list is ignored.
        val selected = _discoveredDevices.value.firstOrNull { it.address.equals(address, ignoreCase = true) } ?: return
        br52BondRecovery.explicitRetry(selected.address)
        stopDeviceDiscovery()
        if (_deviceState.value.connected || connectionAttemptActive()) disconnect()
        cancelReconnect()
        // Cleared after the disconnect above, so whatever that call leaves in the flag does not
        // carry over to the new connection.
        userRequestedDisconnect = false
        rememberExplicitNewDevice(selected.address, selected.name)
        _deviceState.value = _deviceState.value.copy(deviceName = selected.name, address = selected.address)
        markPopupPresenceConfirmed(selected.address)
        runCatching {
            // getRemoteDevice throws for a malformed address. Any failure here ends in ERROR with
            // the message shown.
            val device = adapter.getRemoteDevice(selected.address)
            connectPhysicalDevice(device)
            presentDirectConnectionPopupIfEnabled(
                deviceName = selected.name,
                address = selected.address,
                reason = "multi-device user selection"
            )
        }.onFailure { throwable ->
            _connectionState.value = BleConnectionState.ERROR
            _deviceState.value = _deviceState.value.copy(lastError = "连接设备失败：${throwable.message ?: "未知错误"}")
        }
    }

    private fun restoreSavedDeviceIdentity() {
        if (
            settings.value.demoModeEnabled
        ) {
            return
        }

        val selectedDevice = activeSavedDevice() ?: return

        val autoSavedSelection = selectedDevice.channel == "auto"

        // Skips "auto" selections, running connection attempts, and cases where channel and
        // thermal mode already match.
        if (
            autoSavedSelection ||
            connectionAttemptActive() ||
            (
                settings.value.deviceChannel == selectedDevice.channel &&
                    settings.value.softwareThermalMode == selectedDevice.logicalMode
            )
        ) {
            return
        }

        val profile = FlydigiDeviceProfiles.fromChannel(
            selectedDevice.channel
        )

        updateSettings { current ->
            sanitizeAutomationTargetsForProfile(
                current.copy(
                    lastDeviceAddress = selectedDevice.bleAddress,
                    lastDeviceName = selectedDevice.name,
                    deviceChannel = selectedDevice.channel,
                    softwareThermalMode = selectedDevice.logicalMode
                ),
                profile
            )
        }

        persistSetting {
            preferences.setActiveSavedDevice(selectedDevice.id)
        }
    }

    fun selectSavedDevice(
        deviceId: String,
        connectNow: Boolean = true
    ) {
        // Selection is ignored entirely while the OTA gate is reserved.
        if (RedMagicOtaGate.isReserved()) return
        val selectedDevice = settings.value.savedDevices.firstOrNull {
            it.id == deviceId
        } ?: return
        // Each selection bumps this counter so a delayed connect from an earlier selection can see
        // it is stale and skip itself.
        val selectionGeneration = ++savedSelectionGeneration
        val wasConnected = _deviceState.value.connected ||
            connectionAttemptActive()
        if (wasConnected) disconnect()
        if (connectNow) {
            clearUserDisconnectLockForExplicitConnect("用户选择保存设备")
        }
        val current = settings.value
        val switchingIdentity = current.activeDeviceId != selectedDevice.id
        // A 320 ms gap after disconnecting an active or pending link before reconnecting; with no
        // prior connection the connect is posted with no delay.
        val connectionDelayMs = if (wasConnected) 320L else 0L
        val profile = FlydigiDeviceProfiles.fromChannel(
            if (selectedDevice.channel != "auto") selectedDevice.channel else current.deviceChannel
        )
        updateSettings { source ->
            val selected = source.copy(
                lastDeviceAddress = selectedDevice.bleAddress,
                lastDeviceName = selectedDevice.name,
                deviceChannel = if (selectedDevice.channel != "auto") {
                    selectedDevice.channel
                } else {
                    source.deviceChannel
                },
                activeDeviceId = selectedDevice.id,
                softwareThermalMode = selectedDevice.logicalMode
            )
            // Device-scoped fields are reset only when the active device id changes; reselecting
            // the same device keeps them.
            val identitySafe = if (switchingIdentity) resetDeviceScopedFields(selected) else selected
            val sanitized = sanitizeAutomationTargetsForProfile(identitySafe, profile)
            sanitized
        }
        val finishConnection = {
            persistDeviceProfileSafety(profile)
            if (connectNow) {
                handler.postDelayed({
                    // Skip the delayed connect if another selection happened meanwhile.
                    if (
                        selectionGeneration == savedSelectionGeneration &&
                        settings.value.activeDeviceId == selectedDevice.id
                    ) {
                        clearUserDisconnectLockForExplicitConnect("保存设备选择延迟连接")
                        connectSavedDevice()
                    }
                }, connectionDelayMs)
            }
        }
        // On an identity switch, finishConnection runs only once the device scope has been
        // persisted and reloaded for the expected id; otherwise it runs right after the write is
        // queued.
        if (switchingIdentity) {
            persistAndReloadDeviceScope(
                expectedDeviceId = selectedDevice.id,
                write = {
                    preferences.setActiveSavedDevice(selectedDevice.id)
                },
                onApplied = finishConnection
            )
        } else {
            persistSetting {
                preferences.setActiveSavedDevice(
                    selectedDevice.id
                )
            }
            finishConnection()
        }
        // The state shows the chosen device as fully disconnected even when connectNow is false.
        _deviceState.value = _deviceState.value.copy(
            deviceChannel = selectedDevice.channel,
            connected = false,
            deviceName = selectedDevice.name,
            macAddress = selectedDevice.bleAddress,
        )
    }

    fun setDefaultSavedDevice(deviceId: String) {
        val devices = settings.value.savedDevices
        // Unknown ids are ignored, so the default always names a saved device.
        if (devices.isEmpty() || devices.none { it.id == deviceId }) return
        updateSettings { current ->
            current.copy(defaultDeviceId = deviceId)
        }
        persistSetting {
            preferences.setDefaultSavedDevice(deviceId)
        }
    }

    fun renameSavedDevice(
        deviceId: String,
        nickname: String?
    ) {
        val devices = settings.value.savedDevices
        if (devices.isEmpty() || devices.none { it.id == deviceId }) return
        // Nickname is trimmed and cut to 24 characters, and a blank result becomes null. For
        // example, "  Pad  " becomes "Pad" and "   " becomes null.
        val normalizedNickname = nickname?.trim()
            ?.take(24)
            ?.takeIf { it.isNotBlank() }
        updateSettings { current ->
            current.copy(
                savedDevices = current.savedDevices.map { device ->
                    if (device.id == deviceId) {
                        device.copy(
                            nickname = normalizedNickname
                        )
                    } else {
                        device
                    }
                }
            )
        }
        persistSetting {
            preferences.renameSavedDevice(
                deviceId,
                normalizedNickname
            )
        }
    }

    fun disconnect() {
        resetRedMagicDesktopSession()
        cancelRedMagicPostFlashReconnect()
        connectionPopupSession.begin()
        bleRecoveryGeneration++
        setUserDisconnectLock(true, "用户主动断开")
        cancelFastSavedConnectFallback()
        val usingDemo = settings.value.demoModeEnabled
        // The demo path returns early. It leaves the scanner, the physical backend and the br62
        // pending values untouched, and clears fewer fields than a real disconnect.
        if (usingDemo) {
            B9xRuntimeLog.append("宣传演示：断开虚拟设备")
            demoGeneration++
            demoTelemetryRunnable?.let(handler::removeCallbacks)
            demoTelemetryRunnable = null
            _connectionPopupState.value = B9xConnectionPopupUiState()
            _connectionState.value = BleConnectionState.DISCONNECTED
            B9xConnectionService.requestInProcessRefresh()
            return
        }
        // Every pending br62 value is dropped and each generation bumped, so nothing queued
        // survives this session.
        br62ModeGeneration++
        br62WallpaperGeneration++
        br62SaverGeneration++
        br62PendingSid = null
        br62PendingMode = null
        br62PendingSaver = null

        B9xRuntimeLog.append("用户请求断开")
        // 最终的 hide() 包进 handler.post,延后到当前消息之后执行。
        dismissInteractiveConnection()
        handler.post { connectionOverlay.hide() }
        externalPopupActive = false
        // Set before the scanner and the physical backend are stopped, so it is already true
        // during teardown.
        userRequestedDisconnect = true
        cancelReconnect()
        cancelDeferredRefreshes()
        scanner.stop()
        disconnectPhysicalBackend()
        _connectionState.value = BleConnectionState.DISCONNECTED
        // Only B8X drops the freeze request on disconnect; other models keep it.
        if (deviceProfile().model == FlydigiCoolerModel.B8X) {
            _freezeDesired.value = false
        }
        B9xConnectionService.requestInProcessRefresh()
    }

    // ---- 忘记已保存设备 ----

    /**
     * 从 [B9xUserSettings.savedDevices] 里删除指定设备。
     * - [deviceId] 为 null 时取当前 activeDeviceId;
     * - 若被删设备的地址与当前连接地址相同,或它就是当前活跃条目 → 先 [disconnect];
     * - 自动选新的 activeDeviceId + defaultDeviceId;
     * - 新活跃条目的地址、名称、channel 一起回填到设置。
     */
    fun forgetSavedDevice(deviceId: String? = settings.value.activeDeviceId) {
        // Every decision below reads this snapshot, taken before disconnect() can run. The
        // updateSettings lambda applies its copy to the live value instead.
        val snapshot = settings.value
        val targetId = deviceId ?: snapshot.activeDeviceId ?: return
        val targetDevice = snapshot.savedDevices.firstOrNull { it.id == targetId }
        // 当前正连着的就是待删除的设备 → 先断开,别留"半路"链路。
        if (targetDevice != null &&
            (_deviceState.value.address.equals(targetDevice.bleAddress, ignoreCase = true) ||
                snapshot.activeDeviceId == targetDevice.id)
        ) {
            disconnect()
        }
        val remain = snapshot.savedDevices.filter { it.id != targetId }
        // Keeps the default if it survives, else the first remaining entry, else null when the
        // list is empty. Example: saved A, B, C with default B; forgetting B gives A.
        val fallbackActive = snapshot.defaultDeviceId?.takeIf { id -> remain.any { it.id == id } }
            ?: remain.firstOrNull()?.id
        // The active entry keeps its id when it survives. Example: active A, forgetting C leaves A
        // active, so the device scope does not change.
        val newActiveId = if (snapshot.activeDeviceId?.let { id -> remain.any { it.id == id } } == true) {
            snapshot.activeDeviceId
        } else {
            fallbackActive
        }
        val newActiveDevice = remain.firstOrNull { it.id == newActiveId }
        val deviceScopeChanged = snapshot.activeDeviceId != newActiveId
        // A channel of "auto" never overrides the stored channel; the current deviceChannel is
        // kept.
        val newChannel = newActiveDevice?.channel?.takeIf { it != "auto" } ?: snapshot.deviceChannel
        val newProfile = FlydigiDeviceProfiles.fromChannel(newChannel)
        updateSettings { current ->
            val withoutDevice = current.copy(
                savedDevices = remain,
                activeDeviceId = newActiveId,
                defaultDeviceId = fallbackActive,
                lastDeviceAddress = newActiveDevice?.bleAddress,
                lastDeviceName = newActiveDevice?.name,
                deviceChannel = newActiveDevice?.channel?.takeIf { it != "auto" } ?: current.deviceChannel,
            )
            // Device-scoped fields are reset only when the active id actually changes.
            val scopedCurrent = if (deviceScopeChanged) {
                resetDeviceScopedFields(withoutDevice)
            } else {
                withoutDevice
            }
            sanitizeAutomationTargetsForProfile(scopedCurrent, newProfile)
        }
        // A new active device goes through the scope reload. When nothing remains, newActiveId is
        // null, so only the removal is persisted and profile safety is skipped.
        if (newActiveId != null && deviceScopeChanged) {
            persistAndReloadDeviceScope(newActiveId, { preferences.forgetDevice(targetId) }) {
                persistDeviceProfileSafety(newProfile)
            }
        } else {
            persistSetting { preferences.forgetDevice(targetId) }
            if (newActiveId != null) persistDeviceProfileSafety(newProfile)
        }
        // The handshake flags are cleared even when no disconnect happened. The name and address
        // become null if no device remains.
        _deviceState.value = _deviceState.value.copy(
            deviceName = newActiveDevice?.name,
            address = newActiveDevice?.bleAddress,
            macAddress = newActiveDevice?.hardwareMac,
        )
    }

    fun setAutoReconnect(enabled: Boolean) {
        updateSettings { it.copy(autoReconnect = enabled) }
        persistSetting { preferences.setAutoReconnect(enabled) }
        // Turning the option off cancels a pending reconnect; turning it on starts nothing here.
        if (!enabled) cancelReconnect()
    }

    /**
     * 统一写命令入口。演示模式下命令直接作用于本地状态；
     * 否则编码成协议帧交给 GATT 写队列，最后一帧写完时回调 [onWriteComplete]。
     */
    fun send(command: B9xCommand, onWriteComplete: ((Boolean) -> Unit)? = null) {
        // BR52 is checked before the demo flag, so Flydigi commands to a BR52 always fail, even in
        // demo mode, and leave no user-facing message.
        if (isBr52Device()) {
            B9xRuntimeLog.append("BR52阻止Flydigi命令路径：${command::class.java.simpleName}")
            onWriteComplete?.invoke(false)
            return
        }
        // The RedMagic and BR62 blocks apply only outside demo mode. In demo mode these backends
        // fall through to the local demo handling below.
        if (activeBackendIsRedMagic() && !settings.value.demoModeEnabled) {
            B9xRuntimeLog.append("RedMagic阻止Flydigi命令路径：${command::class.java.simpleName}")
            _deviceState.value = _deviceState.value.copy(
                lastError = "当前红魔散热器使用 1011-101F 独立协议，已阻止飞智命令误发"
            )
            onWriteComplete?.invoke(false)
            return
        }
        if (activeBackendIsBr62() && !settings.value.demoModeEnabled) {
            B9xRuntimeLog.append("BR62阻止Flydigi命令路径：${command::class.java.simpleName}")
            _deviceState.value = _deviceState.value.copy(
                lastError = "当前黑鲨 6 Pro 使用 BR62 独立协议，已阻止飞智命令误发"
            )
            onWriteComplete?.invoke(false)
            return
        }
        // Demo mode always reports success. This holds when the state is not READY and the command
        // is skipped, and also when applyDemoCommand throws and the error is only logged.
        if (settings.value.demoModeEnabled) {
            if (_connectionState.value == BleConnectionState.READY) {
                runCatching { applyDemoCommand(command) }
                    .onFailure { error ->
                        B9xRuntimeLog.append("宣传演示命令已隔离 ${command::class.java.simpleName}: ${error.message ?: error.javaClass.simpleName}")
                        _deviceState.value = _deviceState.value.copy(lastError = null)
                    }
            }
            onWriteComplete?.invoke(true)
            return
        }
        // A real write needs SYNCING or READY. Any other connection state fails at once without
        // touching device state.
        if (_connectionState.value !in setOf(BleConnectionState.SYNCING, BleConnectionState.READY)) {
            onWriteComplete?.invoke(false)
            return
        }
        // SetRunModeConfig and SetCustomCurve share the "mode_owner" tag. Commands not listed get
        // a null tag.
        val tag = when (command) {
            is B9xCommand.SetFanLevel -> "fan"
            is B9xCommand.SetColdLevel -> "cold"
            is B9xCommand.SetWindEnabled -> "wind_power"
            is B9xCommand.SetColdEnabled -> "cold_power"
            is B9xCommand.SetRunModeConfig -> "mode_owner"
            B9xCommand.RequestRealtimeState -> "realtime"
            B9xCommand.LightOn,
            B9xCommand.LightOff -> "light"
            is B9xCommand.SetLedConfig -> "led_config"
            is B9xCommand.SetColdProtection -> "cold_protection"
            is B9xCommand.SetFreezeMode -> "freeze"
            is B9xCommand.SetTimedShutdown -> "timer"
            B9xCommand.ReadTimedShutdown -> "timer_read"
            is B9xCommand.SetQuickMode -> "quick_mode"
            is B9xCommand.SetCustomCurve -> "mode_owner"
            is B9xCommand.ReadModeParameters -> "mode_read_${command.mode}"
            else -> null
        }
        runCatching {
            // On B6X, a run mode config is encoded as a single frame by its own encoder instead of
            // the generic multi-frame path.
            if (deviceProfile().model == FlydigiCoolerModel.B6X && command is B9xCommand.SetRunModeConfig) {
                listOf(B9xProtocol.encodeRunModeConfigB6(command))
            } else {
                B9xProtocol.encodeFrames(command)
            }
        }
            .onSuccess { frames ->
                frames.forEachIndexed { index, frame ->
                    // SET_LED_CONFIG 中首字节为 0x51 的帧是回读请求，单独标记为 led_read。
                    val frameTag = if (command is B9xCommand.SetLedConfig && frame.firstOrNull()?.toInt()?.and(0xff) == 0x51) "led_read" else if (command is B9xCommand.SetLedConfig) "led_config_$index" else tag
                    // Only the last frame carries onWriteComplete, so the caller hears once, after
                    // the whole sequence. An empty frame list enqueues nothing and never calls
                    // back.
                    gattClient.enqueue(frame, frameTag, onWriteComplete.takeIf { index == frames.lastIndex })
                }
            }
            .onFailure { error ->
                val message = error.message ?: error.javaClass.simpleName
                B9xRuntimeLog.append("命令编码失败 ${command::class.java.simpleName}: $message")
                _deviceState.value = _deviceState.value.copy(
                    lastError = "命令参数异常：$message")
                // An encoding error sends nothing. The error text is shown as lastError
                // and the caller gets false.
                onWriteComplete?.invoke(false)
            }
    }

    /**
     * 更新冷风等级：按机型上限截断后写入状态并发送，350ms 后刷新实时状态。
     */
    fun setColdLevel(level: Int) {
        val cooling: FlydigiCoolingLimits? = deviceProfile().cooling
        // Without cooling limits, the cap is 175. For example, 200 becomes 175 and -5 becomes 0.
        val coerced = level.coerceIn(0, cooling?.coldLevelMax ?: 175)
        // Local state is updated before sending, so it changes even when send later rejects the
        // command.
        _deviceState.value = _deviceState.value.copy(coldLevel = coerced, lastError = null)
        send(B9xCommand.SetColdLevel(coerced))
        // The refresh is scheduled whatever send returned.
        scheduleRealtimeRefresh(350L)
    }

    /**
     * 设置 MagCooler 6 Pro 的屏显与屏保。写入排队成功后，
     * 180ms 后再查询一次屏显状态。
     */
    fun setBr62LcdState(screenOn: Boolean, saverOn: Boolean) {
        if (activeBackendIsBr62() && settings.value.demoModeEnabled &&
            _connectionState.value == BleConnectionState.READY
        ) {
            _deviceState.value = _deviceState.value.copy(
                br62LcdScreenOn = screenOn, br62LcdSaverOn = saverOn,
                lastError = null
            )
            return
        }
        if (activeBackendIsBr62() && br62Client.isReady()) {
            // The state is applied before the enqueue. If the enqueue is refused, the new values
            // stay and only an error message is added.
            _deviceState.value = _deviceState.value.copy(
                br62LcdScreenOn = screenOn, br62LcdSaverOn = saverOn,
                lastError = null
            )
            if (!br62Client.enqueueVerifiedWrite(Br62Protocol.setLcdStatus(screenOn, saverOn))) {
                _deviceState.value = _deviceState.value.copy(
                    lastError = "屏显状态发送失败"
                )
                return
            }
            handler.postDelayed({
                // The 180ms delay can outlive the connection, so readiness is checked again before
                // querying.
                if (br62Client.isReady()) br62Client.enqueueVerifiedWrite(Br62Protocol.queryLcdState())
            }, 180L)
            return
        }
        _deviceState.value = _deviceState.value.copy(
            lastError = "黑鲨 MagCooler 6 Pro 屏显控制需要 BR62 已连接"
        )
    }

    /**
     * 切换 BR62 的屏显素材。索引 0..10 直接可用；
     * 索引 12 需要产品模式 3 且固件高于 1.4.9（演示模式下直接允许）。
     */
    fun setBr62LcdWallpaper(sid: Int) {
        if (activeBackendIsBr62() && settings.value.demoModeEnabled &&
            _connectionState.value == BleConnectionState.READY
        ) {
            // Demo mode accepts 0..10 and 12 without checking product mode or firmware.
            if (sid !in 0..10 && sid != 12) {
                _deviceState.value = _deviceState.value.copy(lastError = "演示机当前素材不可用")
                return
            }
            _deviceState.value = _deviceState.value.copy(
                br62LcdWallpaperSid = sid, br62LcdWallpaperPid = null,
                lastError = null
            )
            return
        }
        if (activeBackendIsBr62() && br62Client.isReady()) {
            val productMode = br62State.productMode
            // The firmware must be strictly newer than 1.4.9, so 1.4.9 itself rejects index 12.
            val customAllowed = sid == 12 && productMode == 3 && Br62Protocol.firmwareGreaterThan(br62State.firmware, 1, 4, 9)
            if (sid !in 0..10 && !customAllowed) {
                _deviceState.value = _deviceState.value.copy(
                    lastError = "当前款式或固件不支持所选素材"
                )
                return
            }
            _deviceState.value = _deviceState.value.copy(
                br62LcdWallpaperSid = sid, br62LcdWallpaperPid = if (sid == 10) _deviceState.value.br62LcdWallpaperPid else null,
                lastError = null
            )
            requestBr62Wallpaper(sid)
            return
        }
        _deviceState.value = _deviceState.value.copy(
            lastError = "黑鲨 MagCooler 6 Pro 屏显控制需要 BR62 已连接"
        )
    }

    /** 切换 BR62 的桌搭模式，写入后紧跟一次查询。 */
    fun setBr62TableMode(enabled: Boolean) {
        if (activeBackendIsBr62() && settings.value.demoModeEnabled &&
            _connectionState.value == BleConnectionState.READY
        ) {
            _deviceState.value = _deviceState.value.copy(br62TableMode = enabled, lastError = null)
            return
        }
        if (activeBackendIsBr62() && br62Client.isReady()) {
            // The table-mode write and its follow-up query are queued in one call. If the queue is
            // busy, no message is set when BR62 is not ready.
            if (!br62Client.enqueueVerifiedWrites(
                    Br62Protocol.setTableMode(enabled),
                    Br62Protocol.queryTableMode()
                )
            ) {
                _deviceState.value = _deviceState.value.copy(
                    lastError = "桌搭模式队列忙或连接不可用"
                )
            }
            return
        }
    }

    fun setBr62ProtectionTemperature(celsius: Int) {
        // Inclusive range; anything outside it throws IllegalArgumentException.
        require(celsius in -25..0)
        // Demo mode only changes local state and sends nothing.
        if (activeBackendIsBr62() && settings.value.demoModeEnabled && _connectionState.value == BleConnectionState.READY) {
            _deviceState.value = _deviceState.value.copy(br62ProtectionC = celsius)
            return
        }
        if (activeBackendIsBr62() && br62Client.isReady()) {
            // The query after the write reads the stored threshold back.
            val queued = br62Client.enqueueVerifiedWrites(
                Br62Protocol.setLowTempProtectionTemperature(celsius),
                Br62Protocol.queryProtectTemperature(),
            )
            if (!queued) {
                _deviceState.value = _deviceState.value.copy(
                    lastError = "低温阈值队列忙或连接不可用",
                )
            }
        }
    }

    fun setBr62LcdSaverParams(cold: Boolean, rpm: Boolean, power: Boolean) {
        if (!cold && !rpm && !power) {
            _deviceState.value = _deviceState.value.copy(
                lastError = "屏保至少保留一项参数",
            )
            return
        }
        if (activeBackendIsBr62() && settings.value.demoModeEnabled && _connectionState.value == BleConnectionState.READY) {
            _deviceState.value = _deviceState.value.copy(
                br62SaverCold = cold,
                br62SaverRpm = rpm,
                br62SaverPower = power,
            )
            return
        }
        if (!activeBackendIsBr62() || !br62Client.isReady()) {
            _deviceState.value = _deviceState.value.copy(
                lastError = "黑鲨 MagCooler 6 Pro 屏保控制需要 BR62 已连接",
            )
            return
        }
        val desired = Triple(cold, rpm, power)
        br62SaverGeneration += 1L
        val generation = br62SaverGeneration
        val address = _deviceState.value.address
        br62PendingSaver = desired
        // Stays at Long.MAX_VALUE until the write is delivered; delivery moves it to 220 ms after
        // that moment.
        br62SaverConfirmationAfter = Long.MAX_VALUE
        // Show the requested values right away; the failure paths restore the values the device reports.
        _deviceState.value = _deviceState.value.copy(
            br62SaverCold = cold,
            br62SaverRpm = rpm,
            br62SaverPower = power,
        )

        // Every delayed callback checks this first. A newer call bumps the generation or replaces
        // the pending value, and a change of address or a lost link also makes it false, so stale
        // retries, queries and rollbacks from this call do nothing.
        fun valid(): Boolean =
            generation == br62SaverGeneration &&
                _deviceState.value.address == address &&
                activeBackendIsBr62() &&
                br62Client.isReady() &&
                br62PendingSaver == desired

        fun attempt(attemptIndex: Int) {
            if (!valid()) return
            val ack = Br62Protocol.setLcdSaverParams(cold, rpm, power)
            val queued = br62Client.replaceControlWrite(ack, {
                if (!valid()) return@replaceControlWrite
                br62SaverConfirmationAfter = System.currentTimeMillis() + 220L
                listOf(280L, 620L, 1_050L).forEach { delay ->
                    handler.postDelayed({
                        if (!valid()) return@postDelayed
                        // Reads the parameters back 280, 620 and 1,050 ms after delivery.
                        br62Client.enqueueVerifiedWrite(Br62Protocol.queryLcdParam())
                    }, delay)
                }
            }, {
                if (valid()) {
                    // Clearing the pending value makes valid() false, which cancels this call's
                    // remaining retries and queries.
                    br62PendingSaver = null
                    _deviceState.value = _deviceState.value.copy(
                        br62SaverCold = br62State.saverCold ?: _deviceState.value.br62SaverCold,
                        br62SaverRpm = br62State.saverRpm ?: _deviceState.value.br62SaverRpm,
                        br62SaverPower = br62State.saverPower ?: _deviceState.value.br62SaverPower,
                        lastError = "屏保参数写入失败，未确认生效",
                    )
                }
            })
            if (!queued) {
                br62PendingSaver = null
                _deviceState.value = _deviceState.value.copy(
                    lastError = "屏显控制队列忙，请稍后重试",
                )
                return
            }
            // Re-send up to two more times while the request is still pending.
            handler.postDelayed({
                if (!valid()) return@postDelayed
                // attemptIndex runs 0, 1, 2, so at most three sends 1,650 ms apart. If the request
                // is still pending about 4.95 s after the first send, the displayed values roll
                // back.
                if (attemptIndex < 2) {
                    attempt(attemptIndex + 1)
                } else {
                    br62PendingSaver = null
                    _deviceState.value = _deviceState.value.copy(
                        br62SaverCold = br62State.saverCold ?: _deviceState.value.br62SaverCold,
                        br62SaverRpm = br62State.saverRpm ?: _deviceState.value.br62SaverRpm,
                        br62SaverPower = br62State.saverPower ?: _deviceState.value.br62SaverPower,
                        lastError = "黑鲨未确认屏保显示内容，请重试",
                    )
                }
            }, 1_650L)
        }

        attempt(0)
    }

    fun importBr62StaticWallpaper(uri: Uri) {
        val address = _deviceState.value.address
        scope.launch {
            runCatching {
                // A null stream from the resolver becomes a failure through error().
                val bytes = appContext.contentResolver.openInputStream(uri)?.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Checked before writing, so the buffer never exceeds 16,777,216 bytes (16
                        // MiB). The thrown exception is caught by runCatching and reported as a
                        // failed import.
                        require(output.size() + read <= 16_777_216) { "图片超过 16 MB" }
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                } ?: error("图片读取失败")
                val store = Br62MediaStore(appContext, address)
                store.importStatic(bytes, store.nextId())
            }.onSuccess { entry ->
                handler.post {
                    // The address is captured before launch, so a result that finishes after a
                    // device switch is dropped.
                    if (_deviceState.value.address == address) {
                        _deviceState.value = _deviceState.value.copy(
                            br62WallpaperUploadStatus = "已导入 ${entry.label}，在本地图册选择并确认上传",
                        )
                    }
                }
            }.onFailure { e ->
                handler.post {
                    if (_deviceState.value.address == address) {
                        _deviceState.value = _deviceState.value.copy(
                            br62WallpaperUploadStatus = "导入失败",
                            lastError = e.message,
                        )
                    }
                }
            }
        }
    }

    fun uploadBr62StaticWallpaper(uri: Uri, imageId: Int) {
        // Valid ids are 0 through 65532.
        require(imageId in 0 until 65533)
        val address = _deviceState.value.address
        // The upload stays bound to the client that started it; later callbacks check it is still current.
        val targetClient = br62Client
        if (!activeBackendIsBr62() || !br62Client.isReady()) {
            _deviceState.value = _deviceState.value.copy(
                br62WallpaperUploadStatus = "未连接",
                br62WallpaperUploadProgress = null,
                br62WallpaperUploading = false,
                lastError = "请先连接黑鲨 MagCooler 6 Pro",
            )
            return
        }
        val mime = runCatching {
            appContext.contentResolver.getType(uri)
        }.getOrNull().orEmpty().lowercase()
        // A failing or null MIME lookup becomes an empty string, so the file extension is checked
        // as well.
        val isGif = mime == "image/gif" ||
            uri.toString().lowercase().endsWith(".gif")
        if (isGif) {
            _deviceState.value = _deviceState.value.copy(
                br62WallpaperUploading = false,
                br62WallpaperUploadStatus = "暂不支持 GIF 真上传",
                br62WallpaperUploadProgress = null,
                lastError = "GIF 多帧协议仍保持门控；当前仅支持 JPG/PNG 静态图上传",
            )
            return
        }
        // Busy is set before the background work starts, so the UI shows it at once.
        _deviceState.value = _deviceState.value.copy(
            br62WallpaperUploading = true,
            br62WallpaperUploadStatus = "正在处理图片…",
            br62WallpaperUploadProgress = 0,
            lastError = null,
        )
        // Reading and converting run in the coroutine; every state change after that is posted
        // back through handler.
        scope.launch {
            runCatching {
                val bytes = appContext.contentResolver.openInputStream(uri)?.use { stream ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    val output = ByteArrayOutputStream()
                    var total = 0
                    while (true) {
                        val count = stream.read(buffer)
                        // A read of 0 or -1 ends the loop.
                        if (count <= 0) break
                        total += count
                        // The running total is checked before the chunk is written, so the buffer
                        // never holds more than 16 MiB (16,777,216 bytes).
                        require(total <= 16 * 1024 * 1024) { "图片超过 16 MB 安全上限" }
                        output.write(buffer, 0, count)
                    }
                    output.toByteArray()
                } ?: throw IllegalArgumentException("无法读取所选图片")
                val rgb = Br62ImageCodec.decodeAndConvertStatic(bytes)
                // At 2 bytes per RGB565 pixel, 51200 bytes is 25600 pixels.
                require(rgb.size == 51200) { "RGB565 数据长度异常" }
                val frames = Br62Protocol.splitC6Data(rgb)
                // The wallpaper-info packet must go first, then the frames in order; capacity is
                // frames plus that one packet.
                val prepared = buildList(frames.size + 1) {
                    add(Br62Protocol.setCustomWallpaperInfo())
                    addAll(frames)
                }
                // The CRC is taken over the source file bytes, not the RGB data, and is only
                // logged.
                Triple(prepared, frames.size, Br62Protocol.crc32Hex(bytes))
            }.onSuccess { (prepared, chunks, crc) ->
                handler.post {
                    // The connection may have changed while the image was processed, so it is
                    // checked again on the handler thread; if stale, the upload is dropped and
                    // only logged.
                    if (uploadTargetStillCurrent(targetClient, address) && br62Client.isReady()) {
                        _deviceState.value = _deviceState.value.copy(
                            br62WallpaperUploading = true,
                            br62WallpaperUploadStatus = "正在上传 · 0%",
                            br62WallpaperUploadProgress = 0,
                        )
                        val enqueued = br62Client.enqueueVerifiedBatch(
                            prepared,
                            { completed, total ->
                                if (uploadTargetStillCurrent(targetClient, address)) {
                                    // Example: 7 of 20 writes gives 35%; total is at least 1, so 0
                                    // writes cannot divide by zero.
                                    val progress = (completed * 100f / total.coerceAtLeast(1))
                                        .roundToInt()
                                        .coerceIn(0, 100)
                                    _deviceState.value = _deviceState.value.copy(
                                        br62WallpaperUploading = true,
                                        br62WallpaperUploadStatus = "正在上传 · $progress%",
                                        br62WallpaperUploadProgress = progress,
                                    )
                                }
                            },
                            {
                                if (uploadTargetStillCurrent(targetClient, address)) {
                                    _deviceState.value = _deviceState.value.copy(
                                        br62WallpaperUploading = true,
                                        br62WallpaperUploadStatus = "上传完成，正在切换屏显…",
                                        br62WallpaperUploadProgress = 100,
                                        lastError = null,
                                    )
                                    B9xRuntimeLog.append("BR62 静态屏显发送完成 packets=$chunks crc32=$crc")
                                    // The image is recorded as uploaded only after the whole batch
                                    // succeeds.
                                    Br62MediaStore(appContext, address).markUploaded(imageId)
                                    br62Client.enqueueVerifiedWrite(
                                        Br62Protocol.setLcdWallpaper(10),
                                    )
                                    // The state queries wait 320 ms after the switch command and
                                    // re-check the target, since it may change during the delay.
                                    handler.postDelayed({
                                        if (uploadTargetStillCurrent(targetClient, address) && br62Client.isReady()) {
                                            if (br62Client.isReady()) {
                                                br62Client.enqueueVerifiedWrites(
                                                    Br62Protocol.queryWallpaperInfo(),
                                                    Br62Protocol.queryLcdWallpaper(),
                                                    Br62Protocol.queryLcdState(),
                                                )
                                            }
                                            _deviceState.value = _deviceState.value.copy(
                                                br62WallpaperUploading = false,
                                                br62WallpaperUploadStatus = "上传完成 · 已切换到自定义图片",
                                                br62WallpaperUploadProgress = null,
                                            )
                                        }
                                    }, 320L)
                                }
                            },
                            {
                                if (uploadTargetStillCurrent(targetClient, address)) {
                                    _deviceState.value = _deviceState.value.copy(
                                        br62WallpaperUploading = false,
                                        br62WallpaperUploadStatus = "上传失败",
                                        br62WallpaperUploadProgress = null,
                                        lastError = "BR62 屏显上传发送失败",
                                    )
                                }
                            },
                        )
                        // A rejected batch is reported at once on this same post, so no further
                        // target check is needed.
                        if (!enqueued) {
                            _deviceState.value = _deviceState.value.copy(
                                br62WallpaperUploading = false,
                                br62WallpaperUploadStatus = "上传失败",
                                br62WallpaperUploadProgress = null,
                                lastError = "发送队列拒绝：请确认连接与 MTU",
                            )
                        }
                    } else {
                        B9xRuntimeLog.append("BR62 上传取消：目标连接已改变")
                    }
                }
            }.onFailure { error ->
                handler.post {
                    // Failures for a connection that is no longer current are dropped without
                    // touching state.
                    if (!uploadTargetStillCurrent(targetClient, address)) return@post
                    _deviceState.value = _deviceState.value.copy(
                        br62WallpaperUploading = false,
                        br62WallpaperUploadStatus = "素材处理失败",
                        br62WallpaperUploadProgress = null,
                        lastError = "屏显素材处理失败：${error.message ?: error.javaClass.simpleName}",
                    )
                }
            }
        }
    }

    /**
     * The client is compared by identity, so a reconnected manager counts as a different target
     * even at the same address.
     */
    private fun uploadTargetStillCurrent(manager: Br62BleManager, address: String?): Boolean =
        br62Client === manager && _deviceState.value.address == address && activeBackendIsBr62()

    /**
     * Applying persists the macro and reports errors.
     */
    fun applyBr62Macro(frames: List<Br62MacroStore.Frame>): Boolean =
        sendBr62Macro(
            frames = frames,
            persist = true,
            reportError = true,
        )

    /**
     * Preview neither persists nor reports errors.
     */
    fun previewBr62Macro(frames: List<Br62MacroStore.Frame>): Boolean =
        sendBr62Macro(
            frames = frames,
            persist = false,
            reportError = false,
        )

    private fun sendBr62Macro(frames: List<Br62MacroStore.Frame>, persist: Boolean, reportError: Boolean, onComplete: (() -> Unit)? = null, onFailure: (() -> Unit)? = null): Boolean {
        // Only 1 to 15 frames are sent; any other count returns false without queueing anything or
        // setting an error.
        if (!activeBackendIsBr62() || !br62Client.isReady() || frames.size !in 1..15) return false
        val packets = frames.mapIndexed { index, frame -> Br62Protocol.macroLightFrame(frames.size, index, frame.duration, frame.interval, Br62Protocol.brightnessPercentToRaw(frame.brightness), frame.colors.toIntArray()) }
        val store = Br62MacroStore(appContext, _deviceState.value.address)
        // Lighting mode 2 goes ahead of the frame packets in the same batch, so the frames land
        // after the mode switch.
        val accepted = br62Client.enqueueVerifiedBatch(listOf(Br62Protocol.setLightingMode(2)) + packets, {
            // Saving and re-querying happen only after the whole batch succeeds, so a failed send
            // never overwrites the stored macro.
            if (persist) { store.save(frames); br62Client.enqueueVerifiedWrites(Br62Protocol.queryLightingMode(), Br62Protocol.queryLightParameters(2)) }
            onComplete?.invoke()
        }, { onFailure?.invoke(); if (reportError) _deviceState.value = _deviceState.value.copy(lastError = "宏灯效响应超时或发送失败") })
        if (!accepted && reportError) _deviceState.value = _deviceState.value.copy(lastError = "宏灯效队列忙或连接不可用")
        return accepted
    }

    fun setLightEnabled(enabled: Boolean) {
        // Turning the light on clears the desktop master-off flag before any backend branch runs.
        if (enabled) redMagicDesktopMasterOffSent = false
        if (isBr52Device()) {
            // Off sends LED mode 3. On replays the last BR52 light packets, or a default standard
            // effect when none were kept.
            val packets = if (!enabled) listOf(Br52Protocol.setLedMode(3)) else br52LastLight.ifEmpty { listOf(Br52Protocol.setLedMode(0), Br52Protocol.setLedStandard(2, 3600, 80, 0, listOf())) }
            // In demo mode the packets may be sent, but ledEnabled is left unchanged.
            if (!sendLegacyLightingFrames(packets) || settings.value.demoModeEnabled) return
            _deviceState.value = _deviceState.value.copy(ledEnabled = enabled)
            return
        }
        if (_connectionState.value != BleConnectionState.READY) return
        if (settings.value.demoModeEnabled && (activeBackendIsRedMagic() || activeBackendIsBr62())) {
            if (deviceProfile().supportsLedControl) {
                // Demo mode writes nothing to the device. It fakes ledMode as 255 or 0 and leaves
                // ledRequested null.
                _deviceState.value = _deviceState.value.copy(ledMode = if (enabled) 255 else 0, ledEnabled = enabled, ledRequested = null, lastError = null)
                publishRedMagicDesktopState()
                B9xConnectionService.requestInProcessRefresh(true)
            }
            return
        }
        if (activeBackendIsRedMagic()) {
            // Read as (!enabled && !isRedMagic8ProDevice()) || redMagicLightingWriteSafe():
            // turning off a non-8 Pro skips the write-safety check.
            if (!enabled && !isRedMagic8ProDevice() || redMagicLightingWriteSafe()) {
                val legacy = RedMagicLegacyLight.isLegacy(selectedRedMagicChannel())
                val savedLight = lastRedMagicAppliedLightConfig ?: redMagicLightingStore().config()
                // When the 8 Pro is enabled, the full saved config is replayed through
                // setLedConfig instead of a single packet.
                if (enabled && isRedMagic8ProDevice() && redMagicDesktopLightWriteSafe()) {
                    setLedConfig(savedLight.mode, savedLight.speed, savedLight.colors, savedLight.brightness, false)
                    return
                }
                // Saved mode and color are used only when the store or the last applied config
                // holds one; otherwise the live device values are used, and the color falls back
                // to 0xFF0000.
                val mode = if (redMagicLightingStore().hasConfig() || lastRedMagicAppliedLightConfig != null) savedLight.mode else _deviceState.value.ledMode
                val color = (
                    if (redMagicLightingStore().hasConfig() || lastRedMagicAppliedLightConfig != null) savedLight.colors.firstOrNull()
                    else _deviceState.value.ledColors.firstOrNull()
                ) ?: 0xFF0000
                val packet = when {
                    !enabled -> RedMagicProtocol.lightOff()
                    legacy -> RedMagicLegacyLight.packet(B9xLedMode.fromRaw(mode), color) ?: RedMagicProtocol.lightColorful()
                    else -> RedMagicProtocol.lightColorful()
                }
                // While a brand light is being applied, the user's stored config and policy are
                // left untouched.
                if (!brandLightApplying) {
                    val store = redMagicLightingStore()
                    store.save(
                        if (legacy) savedLight.copy(mode = mode, colors = listOf(color), on = enabled)
                        else store.config().copy(on = enabled),
                    )
                    store.setPolicy("normal")
                    lastBrandLightSignature = ""
                }
                if (!enabled) { redMagicExtendedPresentationMode = null; lastRedMagicAppliedLightConfig = lastRedMagicAppliedLightConfig?.copy(on = false) }
                else if (legacy) lastRedMagicAppliedLightConfig = savedLight.copy(mode = mode, colors = listOf(color), on = true)
                else if (lastRedMagicAppliedLightConfig == null) lastRedMagicAppliedLightConfig = RedMagicLightingStore.Config(B9xLedMode.FLOW.raw, 70, 100, listOf(0x00A8FF), true)
                // ledEnabled is set before sending and reset to null on any refusal or send
                // failure.
                _deviceState.value = _deviceState.value.copy(ledEnabled = enabled, lastError = null)
                val off = if (!enabled) {
                    RedMagicStatusLight.offCommands(
                        RedMagicFirmwareLight.selectable(selectedRedMagicChannel(), _deviceState.value.firmwareVersion),
                    )
                } else listOf(packet)
                // Packets are vetted before queueing; a refusal leaves the state unknown (null).
                if (!redMagicLightingPacketsAllowed(off)) {
                    _deviceState.value = _deviceState.value.copy(ledRequested = null, lastError = "当前灯效暂不支持关机保灯")
                    return
                }
                if (!redMagicClient.enqueueLightingBatch(off)) _deviceState.value = _deviceState.value.copy(ledRequested = null, lastError = "红魔灯光命令发送失败")
                else {
                    // The observed mode is 6 after off, otherwise the first byte of the sent
                    // packet read as unsigned.
                    redMagicDesktopObservedLightMode = if (!enabled) 6
                        else packet[0].toInt() and 0xFF
                    // Read the lighting state back a few times after the write.
                    listOf(180L, 420L, 820L).forEach { delayMs ->
                        handler.postDelayed({ if (redMagicClient.isReady()) redMagicClient.read("1013") }, delayMs)
                    }
                }
                publishRedMagicDesktopState()
            } else {
                _deviceState.value = _deviceState.value.copy(ledRequested = null, lastError = "散热器未确认真实运行，已阻止灯光写入以避免物理关机后被唤醒")
            }
            return
        } else if (activeBackendIsBr62()) {
            // BR62 uses lighting mode 0 for on and 3 for off, then re-queries the mode 180 ms
            // later.
            val mode = if (enabled) 0 else 3
            _deviceState.value = _deviceState.value.copy(ledEnabled = enabled, lastError = null)
            if (!br62Client.enqueueVerifiedWrite(Br62Protocol.setLightingMode(mode))) { _deviceState.value = _deviceState.value.copy(ledRequested = null, lastError = "BR62 灯光命令发送失败"); return }
            handler.postDelayed({ if (br62Client.isReady()) br62Client.enqueueVerifiedWrite(Br62Protocol.queryLightingMode()) }, 180)
            return
        }
        // Clear the signature, cancel any pending check and reset retries, so an earlier toggle's
        // check cannot act on this one.
        lastIndependentLightSignature = null
        lightVerifyRunnable?.let(handler::removeCallbacks)
        lightRetry = 0
        _deviceState.value = _deviceState.value.copy(ledEnabled = enabled, lastError = null)
        val command = if (enabled) B9xCommand.LightOn else B9xCommand.LightOff
        send(command)
        listOf(220L, 520L, 900L).forEach { delayMs -> handler.postDelayed({ requestRealtimeState() }, delayMs) }
        val check = Runnable { applyLightEnabledDeferred(enabled) }
        // The deferred check runs at 1250 ms, after the three state polls at 220, 520 and 900 ms.
        handler.postDelayed(check, 1_250)
        lightVerifyRunnable = check
    }

    // The 1250 ms check after a light toggle: while the polled state still differs, the command
    // is sent again, at most twice, each with its own polls and check.
    private fun applyLightEnabledDeferred(enabled: Boolean) {
        lightVerifyRunnable = null
        if (_connectionState.value != BleConnectionState.READY || _deviceState.value.ledEnabled == enabled || lightRetry >= 2) return
        lightRetry++
        send(if (enabled) B9xCommand.LightOn else B9xCommand.LightOff)
        listOf(220L, 520L, 900L).forEach { delayMs -> handler.postDelayed({ requestRealtimeState() }, delayMs) }
        val check = Runnable { applyLightEnabledDeferred(enabled) }
        handler.postDelayed(check, 1_250)
        lightVerifyRunnable = check
    }

    private fun redMagicLightingSelection(): RedMagicLightingPriority.Selection {
        val modeId = activeLogicalLightModeId()
        val store = redMagicLightingStore()
        // The remembered scene only counts for the device it was set on.
        val scene = redMagicLightScene?.takeIf { it.first == _deviceState.value.address }?.second
        val policy = store.policy()
        val modeLightExists = independentLightProfileFor(modeId)?.normalized()?.customEnabled == true
        return RedMagicLightingPriority.resolve(
            policy,
            scene,
            modeId,
            modeLightExists,
            store::hasConfig
        )
    }

    private fun redMagicModeOwnsLighting(): Boolean =
        redMagicLightingSelection().source == RedMagicLightingPriority.Source.MODE

    fun currentRedMagicLightingSource(): String {
        // Returns an empty label for other backends and legacy channels.
        if (!activeBackendIsRedMagic() || RedMagicLegacyLight.isLegacy(settings.value.deviceChannel)) return ""
        val selection = redMagicLightingSelection()
        val label = when (selection.source) {
            RedMagicLightingPriority.Source.GRADIENT -> when (redMagicLightingStore().policy()) {
                "temperature" -> "电池温度变色"
                "state" -> "制冷档位变色"
                else -> "自由变频温度变色"
            }
            RedMagicLightingPriority.Source.SCENE -> when (selection.slot) {
                "charging" -> "充电随动场景"
                "game" -> "游戏场景"
                else -> "电池联动场景"
            }
            RedMagicLightingPriority.Source.MODE,
            RedMagicLightingPriority.Source.SAVED_MODE -> "模式独立灯效"
            RedMagicLightingPriority.Source.NORMAL -> "普通灯效"
            RedMagicLightingPriority.Source.DEVICE -> "设备当前灯效"
        }
        val suffix = when {
            // A missing connection is reported ahead of the write-safety state.
            !_deviceState.value.ready -> " · 待连接"
            !redMagicLightingWriteSafe() -> " · 待散热器开机"
            else -> ""
        }
        return label + suffix
    }

    fun redMagicLightingStore(): RedMagicLightingStore {
        // In demo mode, or when no saved device exists, the store is keyed by the live device
        // address.
        val address = settings.value.takeUnless { it.demoModeEnabled }
            ?.let { activeSavedDevice()?.bleAddress }
            ?: _deviceState.value.address
        return RedMagicLightingStore(appContext, address)
    }

    fun currentRedMagicAppliedLightConfig(): RedMagicLightingStore.Config? = lastRedMagicAppliedLightConfig

    fun redMagicExtendedLightConsentGranted(): Boolean = redMagicLightingStore().consentGranted()

    fun grantRedMagicExtendedLightConsent(): Boolean = redMagicLightingStore()
        .grantConsent()
        .also { granted -> if (granted) refreshRedMagicExtendedLightCapability() }

    fun setRedMagicLightingPolicy(policy: String): Boolean {
        if (!activeBackendIsRedMagic() || RedMagicLegacyLight.isLegacy(selectedRedMagicChannel())) return false
        if (!redMagicLightingStore().setPolicy(policy)) return false
        invalidateRedMagicOwnedLight()
        if (policy in setOf("normal", "linked")) applyIndependentModeLight(activeLogicalLightModeId(), 120L, true)
        B9xConnectionService.requestInProcessRefresh(true)
        return true
    }

    fun refreshRedMagicExtendedLightCapability() {
        if (!activeBackendIsRedMagic() || !redMagicClient.isReady()) return
        redMagicLastDetailRead = 0L
        redMagicClient.requestCoreState()
        // Requested again once after 320 ms, but only if the client is still ready and RedMagic is
        // still the backend.
        handler.postDelayed({
            if (redMagicClient.isReady() && activeBackendIsRedMagic()) redMagicClient.requestCoreState()
        }, 320L)
        // Clearing the signature makes the next linked refresh write again, even when the config
        // is unchanged.
        lastBrandLightSignature = ""
        B9xConnectionService.requestInProcessRefresh(true)
    }

    fun refreshBrandLinkedLighting(
        owner: String,
        target: Int,
        batteryC: Float?,
    ) {
        // The scene is recorded before the guards below, so the next selection still sees it when
        // this write is skipped.
        redMagicLightScene = _deviceState.value.address to owner
        if (
            RedMagicLegacyLight.isLegacy(settings.value.deviceChannel) ||
            !isRedMagicDevice() ||
            !redMagicClient.isReady() ||
            !redMagicLightWriteSafe() ||
            redMagicSwitchKey != null ||
            RedMagicOtaGate.isReserved()
        ) return
        val store = redMagicLightingStore()
        val selection = redMagicLightingSelection()
        if (
            RedMagicFirmwareLight.deferNormalCacheReplay(_deviceState.value.firmwareVersion) &&
            selection.source == RedMagicLightingPriority.Source.NORMAL
        ) return
        val selectionKey =
            _deviceState.value.address + "|" + selection.source + "|" + selection.slot + "|" + activeLogicalLightModeId()
        // When the source, slot, mode or device changes, the previously owned light is invalidated
        // before anything new is written.
        if (selectionKey != lastRedMagicLightSelectionKey) {
            invalidateRedMagicOwnedLight()
            lastRedMagicLightSelectionKey = selectionKey
        }
        // The mode light is handled by its own path and never reaches the signature check.
        if (selection.source == RedMagicLightingPriority.Source.MODE) {
            applyIndependentModeLight(activeLogicalLightModeId(), 120L)
            return
        }
        val sceneSlot = selection.slot ?: return
        val config = when (store.policy()) {
            "temperature" -> {
                val phases = store.config("batteryGradient").colors
                    .takeIf { it.size == 5 } ?: RedMagicStatusLight.batteryDefaults
                // Without a battery temperature nothing is written and the signature stays as it
                // was.
                val temperature = batteryC ?: return
                val statusConfig = store.config("status")
                statusConfig.copy(
                    mode = B9xLedMode.ALWAYS_ON.raw,
                    colors = listOf(RedMagicStatusLight.battery(temperature, phases))
                )
            }
            "state" -> {
                val endpoints = store.config("levelGradient").colors
                    .takeIf { it.size == 2 } ?: listOf(0x4387E8, 0xFF3B30)
                val statusLevel = when {
                    // Overclock is checked first, so it wins over smart mode and gets level 11,
                    // above the smart range.
                    redMagicState.overclock == true -> 11
                    redMagicState.smart == true ->
                        (((((redMagicState.rpm ?: 0) - 300) / 6200f) * 9f).roundToInt() + 1)
                            .coerceIn(1, 10)
                    else -> (redMagicState.manualIndex ?: 0) + 1
                }
                val statusConfig = store.config("status")
                statusConfig.copy(
                    mode = B9xLedMode.ALWAYS_ON.raw,
                    colors = listOf(RedMagicStatusLight.level(statusLevel, endpoints))
                )
            }
            "freeTemperature" -> {
                val softwareTarget = settings.value.softwareThermalMode
                val writingFreeFrequency = softwareTarget == B9xSoftwareThermalMode.FREE_FREQUENCY.targetId || target == 0x66
                // Only applies while free frequency is the saved software mode or the target is
                // 0x66. Otherwise nothing is written.
                if (!writingFreeFrequency) return
                val curve = RedMagicSoftwareControl.parseCurve(settings.value.redMagicSoftwareCurve)
                val endpoints = store.config("freeGradient").colors
                    .takeIf { it.size == 2 } ?: listOf(0x4387E8, 0xFF3B30)
                val temperature = _deviceState.value.coldTemperature ?: return
                val statusConfig = store.config("status")
                statusConfig.copy(
                    mode = B9xLedMode.ALWAYS_ON.raw,
                    colors = listOf(
                        RedMagicStatusLight.freeTemperature(
                            temperature,
                            curve.temperatures.first(),
                            curve.temperatures.last(),
                            endpoints,
                        )
                    )
                )
            }
            else -> store.config(sceneSlot)
        }
        // A signature holds the address, slot and full config, so an unchanged result is not
        // rewritten. It always contains "|", so setting the stored signature to "" forces the next
        // refresh to write.
        val signature = _deviceState.value.address + "|" + sceneSlot + "|" + config
        if (signature == lastBrandLightSignature) return
        // Modes 301..308 and 400 are only written with consent on firmware that supports them.
        val hardwareGradient = config.mode in 301..308 || config.mode == 400
        if (hardwareGradient &&
            (!store.consentGranted() ||
                !RedMagicFirmwareLight.selectable(selectedRedMagicChannel(), _deviceState.value.firmwareVersion))
        ) return

        // Set only while the writes run. The finally block clears it even if a write throws.
        brandLightApplying = true
        try {
            if (!config.on) {
                setLightEnabled(false)
            } else {
                // Turns the switch on first, and only when it is not already on.
                if (!_deviceState.value.ledSwitchChecked) setLightEnabled(true)
                setLedConfig(config.mode, config.speed, config.colors, config.brightness, false)
            }
            // Stored only after the writes return, so a throwing write is retried on the next
            // refresh.
            lastBrandLightSignature = signature
        } finally {
            brandLightApplying = false
        }
    }

    fun previewRedMagicLighting(config: RedMagicLightingStore.Config) {
        if (!activeBackendIsRedMagic()) return
        brandLightApplying = true
        try {
            setLedConfig(config.mode, config.speed, config.colors, config.brightness, false)
        } finally {
            brandLightApplying = false
            // Clears the signature so the next linked refresh writes over the preview.
            lastBrandLightSignature = ""
        }
    }

    fun setLedConfig(
        mode: Int,
        speed: Int,
        colors: List<Int>,
        brightnessPercent: Int,
        colorful: Boolean,
    ) {
        // The BR52 path runs before the READY and demo-mode checks, so it sends frames whatever
        // the connection state or demo setting.
        if (isBr52Device()) {
            // 速度刻度统一为 0 慢~100 快。
            val effect = when {
                // For example, mode 503 becomes effect 3. Any mode outside 501..510 other than
                // ALWAYS_ON is dropped silently, with no error message.
                mode in 501..510 -> mode - 500
                mode == B9xLedMode.ALWAYS_ON.raw -> 9
                else -> return
            }
            // A colourful effect always declares 9 colours. Otherwise the count is 1 or 2, and an
            // empty list is replaced by the single colour 0xFFFFFF.
            val colorCount = if (colorful) 9 else colors.size.coerceIn(1, 2)
            // Inverts the 0 slow to 100 fast scale into a raw period. Speed 0 gives 100*27+300 =
            // 3000, speed 50 gives 1650, and speed 100 gives 300.
            val percentToRaw = (100 - speed.coerceIn(0, 100)) * 27 + 300
            // The mode frame (0) is sent before the standard-effect frame, in that order.
            sendLegacyLightingFrames(listOf(Br52Protocol.setLedMode(0), Br52Protocol.setLedStandard(effect, percentToRaw, brightnessPercent.coerceIn(20, 100), colorCount, colors.ifEmpty { listOf(0xFFFFFF) })))
            return
        }
        if (_connectionState.value != BleConnectionState.READY) return
        // Demo mode suppresses writes only for the RedMagic and BR62 backends. Other backends
        // still reach the real write paths below.
        if (settings.value.demoModeEnabled && (activeBackendIsRedMagic() || activeBackendIsBr62())) {
            // 演示模式只更新本地状态，不向设备写入。
            if (deviceProfile().supportsLedControl) {
                // Modes 301..308 and 400 are the extended effects. They need both the user's
                // consent and a firmware that allows them, even in demo mode.
                if (activeBackendIsRedMagic() && (mode in 301..308 || mode == 400)) {
                    if (!redMagicExtendedLightConsentGranted()) {
                        _deviceState.value = _deviceState.value.copy(lastError = "请在灯光页确认扩展灯效风险后使用")
                        return
                    }
                    if (!RedMagicFirmwareLight.selectable(selectedRedMagicChannel(), _deviceState.value.firmwareVersion)) {
                        _deviceState.value = _deviceState.value.copy(
                            lastError = "演示机当前固件未开放 8.5.x 扩展灯效",
                        )
                        return
                    }
                }
                val demoColors = colors.ifEmpty { listOf(0xA8FF) }
                _deviceState.value = _deviceState.value.copy(
                    ledMode = mode,
                    ledPeriod = speed.coerceIn(0, 100),
                    ledBrightness = brightnessPercent.coerceIn(0, 100),
                    ledColors = demoColors,
                    ledColorful = colorful,
                    lastError = null,
                )
                // While a brand-level apply is running, the store is not overwritten. It keeps the
                // user's own configuration.
                if (activeBackendIsRedMagic() && !brandLightApplying) {
                    redMagicLightingStore().save(
                        RedMagicLightingStore.Config(mode, speed, brightnessPercent, demoColors),
                    )
                }
                publishRedMagicDesktopState()
                B9xConnectionService.requestInProcessRefresh(true)
            }
            return
        }
        if (activeBackendIsRedMagic()) {
            // Checked first, so nothing is built or written for RedMagic unless this gate passes.
            if (!redMagicLightingWriteSafe()) {
                _deviceState.value = _deviceState.value.copy(
                    lastError = "散热器未确认真实运行，已阻止红魔灯效写入",
                )
                return
            }
            val legacyChannel = selectedRedMagicChannel()
            if (mode in 301..308 || mode == 400) {
                val firmware = _deviceState.value.firmwareVersion
                if (!redMagicExtendedLightConsentGranted()) {
                    _deviceState.value = _deviceState.value.copy(lastError = "请在灯光页确认扩展灯效风险后使用")
                    return
                }
                if (!RedMagicFirmwareLight.selectable(legacyChannel, firmware)) {
                    _deviceState.value = _deviceState.value.copy(
                        lastError = "8.5.x 新灯效仅允许红魔 8 Pro 且实时固件为 8.5.1 / 8.5.2 / 8.5.3",
                    )
                    return
                }
                // Any exception from the packet builders becomes an error message instead of
                // propagating. Mode 400 sends a pixel frame with at most 16 colours. Modes
                // 301..308 map to configuration 1..8.
                val packets = runCatching {
                    if (mode == 400) {
                        RedMagicFirmwareLight.pixelFrame(
                            colors.take(16),
                            brightnessPercent,
                        )
                    } else {
                        RedMagicFirmwareLight.configuration(
                            mode - 300,
                            colors.take(RedMagicFirmwareLight.paletteCapacity(firmware)),
                            speed,
                            brightnessPercent,
                        )
                    }
                }.getOrElse { error ->
                    _deviceState.value = _deviceState.value.copy(
                        lastError = "红魔扩展灯效参数无效：${error.message ?: error.javaClass.simpleName}",
                    )
                    return
                }
                // The "1013" characteristic is checked only after the packets are built, so
                // invalid parameters are reported before a missing characteristic is.
                if (!redMagicClient.has("1013")) {
                    _deviceState.value = _deviceState.value.copy(
                        lastError = "当前设备没有 UUID1013 灯光特征",
                    )
                    return
                }
                if (!redMagicLightingPacketsAllowed(packets)) {
                    _deviceState.value = _deviceState.value.copy(
                        lastError = "当前灯效暂不支持关机保灯",
                    )
                    return
                }
                val ok = redMagicClient.enqueueLightingBatch(packets)
                // Saving the config sets the policy to "normal" and resets lastBrandLightSignature
                // to "". The next brand apply is then compared against an empty signature.
                if (ok && !brandLightApplying) {
                    redMagicLightingStore().save(
                        RedMagicLightingStore.Config(mode, speed, brightnessPercent, colors),
                    )
                    redMagicLightingStore().setPolicy("normal")
                    lastBrandLightSignature = ""
                }
                if (ok) {
                    redMagicDesktopObservedLightMode = mode
                    redMagicExtendedPresentationMode = mode
                    lastRedMagicAppliedLightConfig = RedMagicLightingStore.Config(
                        mode = mode,
                        speed = speed.coerceIn(0, 100),
                        brightness = brightnessPercent.coerceIn(0, 100),
                        colors = colors.take(RedMagicFirmwareLight.paletteCapacity(firmware)).ifEmpty { listOf(0xA8FF) },
                    )
                }
                // On failure the previous mode, period, brightness and colours are kept.
                // isLedConfigured becomes null and ledColorful is always cleared.
                _deviceState.value = _deviceState.value.copy(
                    ledMode = if (ok) mode else _deviceState.value.ledMode,
                    ledPeriod = if (ok) speed.coerceIn(0, 100) else _deviceState.value.ledPeriod,
                    ledBrightness = if (ok) brightnessPercent.coerceIn(0, 100) else _deviceState.value.ledBrightness,
                    ledColors = if (ok) colors.take(RedMagicFirmwareLight.paletteCapacity(firmware)) else _deviceState.value.ledColors,
                    ledColorful = false,
                    lastError = if (ok) null else "红魔扩展灯效发送失败",
                )
                if (ok) {
                    // Staggered reads of "1013" refresh the state after the write. Each read is
                    // skipped if the client is no longer ready when it fires.
                    listOf(220L, 520L, 980L).forEach { delayMillis ->
                        handler.postDelayed({
                            if (redMagicClient.isReady) redMagicClient.read("1013")
                        }, delayMillis)
                    }
                }
                publishRedMagicDesktopState()
                return
            }
            // Takes the first colour, or the default, and masks it to the low 24 bits, dropping
            // any alpha byte.
            val color24 = (colors.firstOrNull() ?: 0xA8FF) and 0xFFFFFF
            val modeBeforeWrite = B9xLedMode.fromRaw(mode)
            val stabilizedColor = when {
                // Legacy channels send the colour unchanged. Others pass it through limitColor and
                // mask it to 24 bits again.
                RedMagicLegacyLight.isLegacy(selectedRedMagicChannel()) -> color24
                else -> RedMagicFirmwareLight.limitColor(color24) and 0xFFFFFF
            }
            val packet = if (RedMagicLegacyLight.isLegacy(selectedRedMagicChannel())) {
                RedMagicLegacyLight.packet(modeBeforeWrite, color24)
                    ?: run {
                        _deviceState.value = _deviceState.value.copy(lastError = "该机型仅支持呼吸、炫彩、常亮灯效")
                        return
                    }
            } else when (modeBeforeWrite) {
                B9xLedMode.ALWAYS_ON -> RedMagicProtocol.lightStatic(stabilizedColor)
                B9xLedMode.BREATH -> RedMagicProtocol.lightBreathMono(stabilizedColor)
                B9xLedMode.GRADIENT -> RedMagicProtocol.lightBreathFull()
                B9xLedMode.FLOW -> RedMagicProtocol.lightColorful()
                else -> {
                    _deviceState.value = _deviceState.value.copy(lastError = "该红魔机型仅开放已确认的常亮/呼吸/全彩呼吸/炫彩灯效")
                    return
                }
            }
            if (!redMagicLightingPacketsAllowed(listOf(packet))) {
                _deviceState.value = _deviceState.value.copy(lastError = "当前灯效暂不支持关机保灯")
                return
            }
            val ok = redMagicClient.enqueueWrite("1013", packet)
            if (ok && !brandLightApplying) {
                redMagicLightingStore().save(RedMagicLightingStore.Config(mode, speed, brightnessPercent, colors))
                redMagicLightingStore().setPolicy("normal")
                lastBrandLightSignature = ""
            }
            if (ok) {
                // The observed mode is the first packet byte read as unsigned, so 0xF0 becomes 240
                // rather than -16.
                redMagicDesktopObservedLightMode = packet[0].toInt().and(0xFF)
                redMagicExtendedPresentationMode = null
                lastRedMagicAppliedLightConfig = RedMagicLightingStore.Config(
                    mode = mode,
                    speed = speed.coerceIn(0, 100),
                    brightness = brightnessPercent.coerceIn(0, 100),
                    colors = colors.ifEmpty { listOf(color24) },
                )
            }
            _deviceState.value = _deviceState.value.copy(
                ledMode = if (ok) mode else _deviceState.value.ledMode,
                // 仅旧款通道记录实际写入的模式字节。
                redMagicLightWireMode = if (ok && RedMagicLegacyLight.isLegacy(selectedRedMagicChannel())) {
                    packet[0].toInt().and(0xFF)
                } else _deviceState.value.redMagicLightWireMode,
                ledPeriod = if (ok) speed.coerceIn(0, 100) else _deviceState.value.ledPeriod,
                ledBrightness = if (ok) brightnessPercent.coerceIn(0, 100) else _deviceState.value.ledBrightness,
                ledColors = if (ok) colors.ifEmpty { listOf(color24) } else _deviceState.value.ledColors,
                ledColorful = false,
                lastError = if (ok) null else "红魔灯效发送失败",
            )
            if (ok) listOf(180L, 420L, 820L).forEach { delay ->
                handler.postDelayed({ if (redMagicClient.isReady) redMagicClient.read("1013") }, delay)
            }
            publishRedMagicDesktopState()
            return
        }
        if (activeBackendIsBr62()) {
            // Missing colours cascade. With one colour, c1 and c2 both equal c0. With two, c2
            // equals c1.
            val c0 = (colors.getOrNull(0) ?: 0xA8FF) and 0xFFFFFF
            val c1 = (colors.getOrNull(1) ?: c0) and 0xFFFFFF
            val c2 = (colors.getOrNull(2) ?: c1) and 0xFFFFFF
            if (mode == 200) {
                // Speed and brightness carry the low and high thresholds here, shifted by 128 into
                // the signed-byte range. Speed 100 gives -28, and 200 gives 72.
                val low = (speed - 128).coerceIn(-128, 127)
                val high = (brightnessPercent - 128).coerceIn(-128, 127)
                // Equal thresholds are rejected too. The high threshold must be strictly greater.
                if (high <= low) {
                    _deviceState.value = _deviceState.value.copy(
                        lastError = "BR62 温度灯效高温阈值必须大于低温阈值",
                    )
                    return
                }
                // The same colour mode is used for both temperature bands.
                val colorMode = if (colorful) 3 else 2
                val ok = br62Client.enqueueVerifiedWrites(
                    Br62Protocol.setLightingMode(1),
                    Br62Protocol.setTemperatureLighting(low, high, colorMode, colorMode, c0, c1, c2),
                    Br62Protocol.queryLightingMode(),
                )
                _deviceState.value = _deviceState.value.copy(
                    lastError = if (ok) null else "BR62 温度灯效发送失败",
                )
                return
            }
            val standardMode = when {
                // Modes 100..112 map to standard modes 0..12. ALWAYS_ON maps to 0.
                mode in 100..112 -> mode - 100
                B9xLedMode.fromRaw(mode) == B9xLedMode.ALWAYS_ON -> 0
                else -> {
                    _deviceState.value = _deviceState.value.copy(
                        lastError = "BR62 当前仅开放已验证的标准/温度灯效",
                    )
                    return
                }
            }
            // A brightness of 0 is raised to 1 before conversion.
            val brightness = Br62Protocol.brightnessPercentToRaw(brightnessPercent.coerceIn(1, 100))
            Br62Protocol.standardSpeedOptions(standardMode)
            val speedRawOrder = Br62SelectionPolicy.speedPeriod(standardMode, speed)
            val colorModePayload = when {
                // With no colours, the payload depends only on colorful. One colour gives 0x01,
                // and two or more give 0x02.
                colors.isEmpty() -> if (colorful) 0x10 else 0x00
                colors.size == 1 -> 0x01
                else -> 0x02
            }
            // The query is queued last, after the two writes.
            val ok = br62Client.enqueueVerifiedWrites(
                Br62Protocol.setLightingMode(0),
                Br62Protocol.setStandardLighting(standardMode, speedRawOrder, brightness, colorModePayload, c0, c1),
                Br62Protocol.queryLightingMode(),
            )
            _deviceState.value = _deviceState.value.copy(
                lastError = if (ok) null else "BR62 标准灯效发送失败",
            )
            return
        }
        // Clearing this signature makes any later independent-light comparison treat the state as
        // changed.
        lastIndependentLightSignature = null
        val ledMode = B9xLedMode.fromRaw(mode)
        // 按机型档案和已识别变体支持的灯效列表校验请求的模式。
        val currentProfile = deviceProfile()
        val currentVariant = FlydigiDeviceVariants.resolve(
            channel = settings.value.deviceChannel,
            appearanceId = _deviceState.value.appearanceId,
            deviceName = _deviceState.value.deviceName,
        )
        // A mode is accepted only if the profile allows LED control, the mode is known, and the
        // resolved variant lists it for the current run mode.
        if (!currentProfile.supportsLedControl ||
            ledMode == B9xLedMode.UNKNOWN ||
            !FlydigiDeviceVariants.supportedLedModes(
                currentProfile,
                currentVariant,
                _deviceState.value.runMode,
            ).contains(ledMode)
        ) {
            // B6X smart rotation outside SMART mode gets its own message. Every other rejection
            // names the model.
            _deviceState.value = _deviceState.value.copy(
                lastError = if (
                    currentProfile.model == FlydigiCoolerModel.B6X &&
                    ledMode == B9xLedMode.SMART_ROTATION &&
                    _deviceState.value.runMode != B9xRunMode.SMART
                ) {
                    "B6X 变频旋转仅在智能模式下开放"
                } else {
                    "${currentProfile.model.displayName} 不支持该灯效"
                },
            )
            return
        }
        val sanitizedBrightness = brightnessPercent.coerceIn(0, 100)
        val sanitizedColors = ledMode.normalizeColors(colors)
        // 主题模式不带速度；不可调速的模式沿用设备已知 period，没有时取该模式的默认值。
        val sanitizedPeriod = when {
            // THEME always sends period 0, whatever the requested speed.
            ledMode == B9xLedMode.THEME -> 0
            ledMode.speedEditable -> B9xProtocol.normalizeLedRawPeriod(ledMode, speed)
            else -> (_deviceState.value.ledPeriod ?: B9xProtocol.defaultLedPeriod(ledMode))
                .coerceIn(0, 0xFF)
        }
        // The colorful flag is sent only for RHYTHM and is false for every other mode.
        val command = B9xCommand.SetLedConfig(
            ledMode.raw.coerceIn(0, 0xFF),
            sanitizedPeriod,
            sanitizedColors,
            sanitizedBrightness,
            ledMode == B9xLedMode.RHYTHM && colorful,
        )

        // 先更新状态，再延迟下发命令。
        _deviceState.value = _deviceState.value.copy(
            ledMode = command.mode,
            ledPeriod = command.speed,
            ledBrightness = sanitizedBrightness,
            ledColors = command.colors,
            ledColorful = command.colorful,
        )

        // 只保留最后一次灯光命令，每次请求都重新安排 60ms 防抖。
        pendingLedConfigCommand = command
        // Cancels the previous timer, so a burst of calls within 60ms sends only the last command.
        ledConfigDispatchRunnable?.let { handler.removeCallbacks(it) }
        val runnable = Runnable {
            // Reads pendingLedConfigCommand when the timer fires, not when it is scheduled, so the
            // latest command wins.
            val pending = pendingLedConfigCommand
            ledConfigDispatchRunnable = null
            // If the link is not READY when the timer fires, the pending command is kept rather
            // than cleared. It is sent only if a later request reschedules the dispatch.
            if (pending != null && _connectionState.value == BleConnectionState.READY) {
                pendingLedConfigCommand = null
                send(pending)
            }
        }
        handler.postDelayed(runnable, 60L)
        // Kept so the next call can cancel this runnable.
        ledConfigDispatchRunnable = runnable
    }

    /**
     * 发送最后一次排队的灯效配置。
     */
    private fun flushPendingLedConfig() {
        // Cleared before the null check so the dispatch slot is freed even when nothing is
        // pending.
        ledConfigDispatchRunnable = null
        val command = pendingLedConfigCommand ?: return
        pendingLedConfigCommand = null
        send(command)
    }

    /**
     * 推进用户模式事务版本：撤销旧事务、队列与刷新，保留最新用户目标。
     */
    fun beginUserModeIntent(label: String, preserveSecondaryPreset: Boolean = false): Long {
        // Callers keep the returned value and compare it with isUserModeIntentCurrent to see
        // whether a newer intent has replaced theirs.
        userModeIntentGeneration += 1
        val generation = userModeIntentGeneration
        if (activeBackendIsRedMagic()) {
            // 红魔：更新恢复版本，使进行中的恢复失效。
            redMagicPowerRestoreGeneration += 1
            redMagicModeRestoreTarget = null
        }
        // 取消排队中的旧模式写、实时写与模式读。
        val cancelledMode = gattClient.cancelPendingWrites("mode_owner")
        val cancelledRealtime = gattClient.cancelPendingWrites("realtime")
        val cancelledModeRead = gattClient.cancelPendingWritesByPrefix("mode_read_")
        if (cancelledMode + cancelledRealtime + cancelledModeRead > 0) {
            B9xRuntimeLog.append("模式owner：generation=$generation 清理旧BLE队列 mode=$cancelledMode realtime=$cancelledRealtime modeRead=$cancelledModeRead")
        }
        clearModeWriteAck()
        modeVerifyRunnable?.let(handler::removeCallbacks)
        modeVerifyRunnable = null
        modeRetry = 0
        modeTransitionSentAtElapsedMs = 0L
        // preserveSecondaryPreset 为真时保留乐观的智能/手动预设。
        cancelFastModeUpdate(
            reason = "最新用户模式接管：$label",
            clearOptimisticPreset = !preserveSecondaryPreset
        )
        clearQueuedModeAction("被最新用户模式替换：$label")
        val current = _deviceState.value
        // State is written only when there is a pending mode or a preset to clear.
        if (current.pendingRunMode != null ||
            (!preserveSecondaryPreset && (current.smartPresetRequested != null || current.manualPresetRequested != null))
        ) {
            _deviceState.value = current.copy(
                pendingRunMode = null,
                smartPresetRequested = if (preserveSecondaryPreset) current.smartPresetRequested else null,
                manualPresetRequested = if (preserveSecondaryPreset) current.manualPresetRequested else null
            )
        }
        B9xRuntimeLog.append("模式owner：generation=$generation；$label")
        return generation
    }

    fun isUserModeIntentCurrent(generation: Long): Boolean = generation == userModeIntentGeneration

    /**
     * 乐观地更新展示用的目标运行模式，并请求刷新。
     */
    fun setDesiredRunModeForPresentation(mode: B9xRunMode?) {
        val current = _deviceState.value
        // An unchanged target still forces a refresh.
        if (current.desiredRunMode == mode) {
            // 目标未变化时只请求刷新。
            B9xConnectionService.requestInProcessRefresh(
                deviceConfigurationChanged = true,
            )
            return
        }
        _deviceState.value = current.copy(desiredRunMode = mode)
        B9xRuntimeLog.append("模式展示：最新用户目标=${mode?.displayName ?: "清除"}")
        B9xConnectionService.requestInProcessRefresh(
            deviceConfigurationChanged = true,
        )
    }

    /**
     * 仅当 generation 仍是最新用户意图且目标一致时才清除展示目标。
     */
    private fun clearDesiredRunModeIfCurrent(target: B9xRunMode?, generation: Long) {
        // A caller holding an outdated generation leaves the display target alone.
        if (generation != userModeIntentGeneration) return
        val current = _deviceState.value
        if (current.desiredRunMode == target) {
            _deviceState.value = current.copy(desiredRunMode = null)
            B9xConnectionService.requestInProcessRefresh(
                deviceConfigurationChanged = true,
            )
        }
    }

    /**
     * 只保留最后一个排队的模式动作。
     */
    private fun queueLatestModeAction(label: String, action: () -> Unit) {
        // This overwrites any earlier queued action, so only the last target survives.
        queuedModeAction = action
        queuedModeLabel = label
        B9xRuntimeLog.append("模式事务：等待安全门，仅保留最后目标=$label")
    }

    private fun cancelFastModeUpdate(reason: String, clearOptimisticPreset: Boolean = true) {
        fastModeDispatchRunnable?.let(handler::removeCallbacks)
        fastModeVerifyRunnable?.let(handler::removeCallbacks)
        fastModeDispatchRunnable = null
        fastModeVerifyRunnable = null
        if (pendingFastModeUpdate != null) {
            B9xRuntimeLog.append("快速调档：取消旧目标；$reason")
        }
        pendingFastModeUpdate = null
        // Bumped even when nothing is pending, so any dispatch or verify closure already posted
        // sees a mismatch and exits.
        fastModeGeneration += 1
        if (clearOptimisticPreset) {
            val current = _deviceState.value
            if (current.smartPresetRequested != null || current.manualPresetRequested != null) {
                _deviceState.value = current.copy(smartPresetRequested = null, manualPresetRequested = null)
            }
        }
    }

    private fun smartPresetMatches(state: B9xDeviceState, presetId: Int): Boolean {
        if (state.runMode != B9xRunMode.SMART) return false
        val profile = deviceProfile()
        // A preset id missing from the profile never matches.
        val preset = profile.smartPresets.firstOrNull { it.id == presetId } ?: return false
        // Other models match on the preset id alone.
        if (profile.model != FlydigiCoolerModel.B8X) return state.smartPreset == presetId
        // B8X：目标温度一致，且基本或超频参数任一组在风速/冷端容差内即算匹配。
        val targetMatch = state.targetTemperature == preset.targetTemperatureC
        // Example: device wind 2800 against preset 3000 differs by 200, within 300. Cold 10
        // against 14 differs by 4, within 5. Either the base or the overclock pair may match.
        val defaultMatch = abs(state.windLevel - preset.windLevel) <= 300 && abs(state.coldLevel - preset.coldLevel) <= 5
        val overclockMatch = abs(state.windLevel - preset.windLevelOverclock) <= 300 && abs(state.coldLevel - preset.coldLevelOverclock) <= 5
        return targetMatch && (defaultMatch || overclockMatch)
    }

    /**
     * -99 is shown when the device reports no target temperature.
     */
    private fun b8xExtremeUnconfirmedMessage(state: B9xDeviceState): String = "已进入智能变频，但设备未确认极寒参数（${state.targetTemperature ?: -99}℃/${state.windLevel}RPM/冷端${state.coldLevel}）；保持未确认状态"

    private fun fastModeMatches(state: B9xDeviceState, update: FastModeUpdate): Boolean {
        if (state.runMode != update.target) return false
        if (update.expectedSmartPreset != null && !smartPresetMatches(state, update.expectedSmartPreset)) return false
        if (update.expectedManualPreset != null && !manualPresetMatches(state, update.expectedManualPreset)) return false
        // Raw config values are compared only when no preset is expected. Tolerances are 300/5 on
        // B8X and 250/2 otherwise.
        if (update.expectedSmartPreset == null && update.expectedManualPreset == null) {
            val targetMatches = state.targetTemperature == update.config.targetTemperature
            val isB8X = deviceProfile().model == FlydigiCoolerModel.B8X
            val windTolerance = if (isB8X) 300 else 250
            val coldTolerance = if (isB8X) 5 else 2
            val windMatches = abs(state.windLevel - update.config.windLevel) <= windTolerance
            val coldMatches = abs(state.coldLevel - update.config.coldLevel) <= coldTolerance
            if (!targetMatches || !windMatches || !coldMatches) return false
        }
        return true
    }

    private fun scheduleFastModeUpdate(
        config: B9xCommand.SetRunModeConfig,
        target: B9xRunMode,
        expectedSmartPreset: Int?,
        expectedManualPreset: Int?,
        targetLabel: String
    ) {
        fastModeDispatchRunnable?.let(handler::removeCallbacks)
        fastModeVerifyRunnable?.let(handler::removeCallbacks)

        // Each schedule takes a new generation and removes the earlier runnables, so rapid changes
        // collapse to the last target after the delay.
        val generation = fastModeGeneration + 1
        fastModeGeneration = generation
        // Captured now so a later beginUserModeIntent voids this update at dispatch, at verify and
        // inside the queued action.
        val ownerGeneration = userModeIntentGeneration
        pendingFastModeUpdate = FastModeUpdate(
            generation = generation,
            config = config,
            target = target,
            expectedSmartPreset = expectedSmartPreset,
            expectedManualPreset = expectedManualPreset,
            label = targetLabel
        )

        val current = _deviceState.value
        _deviceState.value = current.copy(
            smartPresetRequested = expectedSmartPreset,
            manualPresetRequested = expectedManualPreset,
        )

        // The dispatch delay is 35 ms on B8X and 90 ms otherwise.
        val dispatchDelay = if (deviceProfile().model == FlydigiCoolerModel.B8X) 35L else 90L
        val dispatch = Runnable {
            fastModeDispatchRunnable = null
            val pending = pendingFastModeUpdate ?: return@Runnable
            // A dispatch is stale if a newer fast update bumped fastModeGeneration or a newer user
            // intent bumped userModeIntentGeneration since scheduling. Either way it does nothing.
            if (pending.generation != generation || ownerGeneration != userModeIntentGeneration) return@Runnable
            // When the link is not ready, the update is dropped and the optimistic presets are
            // cleared rather than queued.
            if (_connectionState.value != BleConnectionState.READY) {
                pendingFastModeUpdate = null
                val latest = _deviceState.value
                _deviceState.value = latest.copy(
                    smartPresetRequested = null,
                    manualPresetRequested = null
                )
                return@Runnable
            }
            val latest = _deviceState.value
            val modeLocked = modeVerifyRunnable != null || latest.pendingRunMode != null
            val heatLocked = freezeVerifyRunnable != null || latest.freezeRequested != null || latest.freezeMode
            val protectionLocked = protectionVerifyRunnable != null || latest.coldProtectionRequested != null
            // While a mode, freeze or protection transaction is open, or the device is not yet in
            // the target mode, the write is handed to the single queued mode action instead of
            // being sent now.
            if (modeLocked || heatLocked || protectionLocked || latest.runMode != target) {
                pendingFastModeUpdate = null
                queueLatestModeAction(targetLabel) {
                    // The queued action runs later, so it checks the owner generation again before
                    // writing.
                    if (ownerGeneration == userModeIntentGeneration) {
                        sendRunModeConfig(config, target, expectedSmartPreset, expectedManualPreset)
                    } else {
                        B9xRuntimeLog.append("快速调档：丢弃旧owner generation=$ownerGeneration；$targetLabel")
                    }
                }
                return@Runnable
            }
            dispatchFastModeAttempt(generation, ownerGeneration)
        }
        fastModeDispatchRunnable = dispatch
        handler.postDelayed(dispatch, dispatchDelay)
        B9xRuntimeLog.append("快速调档：latest-wins generation=$generation target=$targetLabel")
    }

    private fun dispatchFastModeAttempt(generation: Long, ownerGeneration: Long) {
        val pending = pendingFastModeUpdate ?: return
        if (pending.generation != generation || ownerGeneration != userModeIntentGeneration || _connectionState.value != BleConnectionState.READY) return

        val isB8X = deviceProfile().model == FlydigiCoolerModel.B8X
        send(pending.config) { queued ->
            if (!queued) return@send
            val verify = Runnable {
                fastModeVerifyRunnable = null
                if (pendingFastModeUpdate?.generation != generation || ownerGeneration != userModeIntentGeneration) return@Runnable
                val latest = _deviceState.value
                if (fastModeMatches(latest, pending)) {
                    pendingFastModeUpdate = null
                    return@Runnable
                }
                // 确认失败不再重写，只记录并回收乐观预设。
                pendingFastModeUpdate = null
                if (latest.runMode != pending.target ||
                    (pending.expectedSmartPreset != null && !smartPresetMatches(latest, pending.expectedSmartPreset)) ||
                    (pending.expectedManualPreset != null && !manualPresetMatches(latest, pending.expectedManualPreset))
                ) {
                    B9xRuntimeLog.append("快速调档：设备回报不一致，不升级写入（防寄存器刷写触发看门狗）；${pending.label}")
                } else if (isB8X && latest.targetTemperature != pending.config.targetTemperature) {
                    B9xRuntimeLog.append(b8xExtremeUnconfirmedMessage(latest))
                }
                val finale = _deviceState.value
                if (finale.smartPresetRequested != null || finale.manualPresetRequested != null) {
                    _deviceState.value = finale.copy(
                        smartPresetRequested = null,
                        manualPresetRequested = null
                    )
                }
            }
            fastModeVerifyRunnable = verify
            // Verification waits 1250 ms on B8X and 1600 ms otherwise before reading back device
            // state.
            handler.postDelayed(verify, if (isB8X) 1_250L else 1_600L)
        }
    }

    private fun onFastModeAttempt(generation: Long, ownerGeneration: Long, isB8x: Boolean, success: Boolean) {
        val update = pendingFastModeUpdate ?: return
        // A callback from an older attempt, or from a user intent that has since been replaced, is
        // dropped so that it cannot clear or retry the current update.
        if (update.generation != generation || ownerGeneration != userModeIntentGeneration) return
        if (!success) {
            // A failed write is retried at most once, and only while the link is READY. Resetting
            // sentAtElapsedMs to 0 marks the retry as not yet sent.
            if (update.retry < 1 && _connectionState.value == BleConnectionState.READY) {
                pendingFastModeUpdate = update.copy(sentAtElapsedMs = 0L, retry = update.retry + 1)
                handler.postDelayed({ dispatchFastModeAttempt(generation, ownerGeneration) }, if (isB8x) 70L else 110L)
            } else {
                pendingFastModeUpdate = null
                val state = _deviceState.value
                val message = "设备未写入${update.label}；可继续调整，未锁定其他模式"
                _deviceState.value = state.copy(
                    lastError = message
                )
            }
            return
        }
        pendingFastModeUpdate = update.copy(sentAtElapsedMs = SystemClock.elapsedRealtime())
        scheduleFastModeRealtimePoll(generation, ownerGeneration, if (isB8x) 90L else 180L)
        scheduleFastModeRealtimePoll(generation, ownerGeneration, if (isB8x) 220L else 420L)
        // Only one verify may be pending. The earlier one is cancelled before the new one is
        // posted, so a retry cannot leave two verifies racing.
        fastModeVerifyRunnable?.let(handler::removeCallbacks)
        val verify = Runnable {
            fastModeVerifyRunnable = null
            val pending = pendingFastModeUpdate ?: return@Runnable
            if (pending.generation != generation || ownerGeneration != userModeIntentGeneration) return@Runnable
            val state = _deviceState.value
            if (fastModeMatches(state, pending)) {
                pendingFastModeUpdate = null
                _deviceState.value = state.copy(
                    lastError = null
                )
                return@Runnable
            }
            // Retry the write once while the device still sits in the target mode outside Freeze.
            if (pending.retry < 1 && _connectionState.value == BleConnectionState.READY && state.runMode == pending.target && !state.freezeMode && state.freezeRequested == null) {
                pendingFastModeUpdate = pending.copy(sentAtElapsedMs = 0L, retry = pending.retry + 1)
                dispatchFastModeAttempt(generation, ownerGeneration)
            } else {
                pendingFastModeUpdate = null
                val expectedSmartPrior = pending.expectedSmartPreset
                // On B8X, an expected smart preset of 2 with the device reporting SMART gets its
                // own message instead of the generic "not confirmed" text.
                val sameStreamFastUnconfirmed =
                    isB8x &&
                    expectedSmartPrior == 2 &&
                    state.runMode == B9xRunMode.SMART
                _deviceState.value = state.copy(
                    lastError = if (sameStreamFastUnconfirmed) b8xExtremeUnconfirmedMessage(state) else "设备未确认${pending.label}；可继续调整，未锁定其他模式"
                )
            }
        }
        // Kept so that a later attempt can cancel this verify.
        fastModeVerifyRunnable = verify
        handler.postDelayed(verify, if (isB8x) 520L else 820L)
    }

    private fun clearQueuedModeAction(reason: String) {
        if (queuedModeAction != null) {
            B9xRuntimeLog.append("模式事务：清除等待目标 ${queuedModeLabel.orEmpty()}；$reason")
        }
        queuedModeAction = null
        queuedModeLabel = null
    }

    private fun drainQueuedModeAction(reason: String) {
        val state = _deviceState.value
        // The queued action only runs once no mode, Freeze or protection change is still pending.
        if (_connectionState.value != BleConnectionState.READY ||
            modeVerifyRunnable != null ||
            state.pendingRunMode != null ||
            freezeVerifyRunnable != null ||
            state.freezeRequested != null ||
            state.freezeMode ||
            protectionVerifyRunnable != null ||
            state.coldProtectionRequested != null) return
        val pending = queuedModeAction ?: return
        val label = queuedModeLabel.orEmpty()
        // Cleared before posting, so a second drain cannot run the same action twice.
        queuedModeAction = null
        queuedModeLabel = null
        B9xRuntimeLog.append("模式事务：安全门释放，执行最后目标=$label；$reason")
        handler.post(pending)
    }

    private fun finishAfterFreezeOff(success: Boolean, reason: String) {
        // All follow-up fields are taken and cleared before acting. A failure, or a nested call,
        // then never sees the old action again.
        val action = afterFreezeAction
        val label = afterFreezeLabel.orEmpty()
        afterFreezeAction = null
        afterFreezeLabel = null
        afterFreezeUserOwned = false
        if (!success) {
            if (action != null) {
                B9xRuntimeLog.append("Freeze事务：退出失败，阻止后续动作=$label；$reason")
            }
            clearQueuedModeAction("Freeze退出失败")
            // After a failed exit, the desired mode is dropped and a live refresh is requested, so
            // state is rebuilt from the device.
            if (_deviceState.value.desiredRunMode != null) {
                _deviceState.value = _deviceState.value.copy(desiredRunMode = null)
                B9xConnectionService.requestInProcessRefresh(
                    sessionChanged = true
                )
            }
            return
        }
        restoreIndependentLightAfterFreezeOff(reason)
        if (action != null) {
            B9xRuntimeLog.append("Freeze事务：真实回读已退出，执行=$label；$reason")
            // Run the follow-up action after the current callback has returned.
            handler.post(action)
        } else {
            drainQueuedModeAction(reason)
        }
    }

    fun exitUserFreezeThen(label: String, action: () -> Unit): Boolean {
        val device = deviceProfile()
        val state = _deviceState.value
        // Without Freeze support the action runs synchronously and immediately.
        if (!device.supportsFreeze) {
            action()
            return true
        }
        if (!state.freezeMode && state.freezeRequested == null) {
            // Not in Freeze: drop any stale persisted Freeze intent before running the action.
            if (_freezeDesired.value == true || settings.value.overclockMemoryEnabled) {
                freezeReassertRunnable?.let(handler::removeCallbacks)
                freezeReassertRunnable = null
                _freezeDesired.value = false
                updateSettings {
                    it.copy(
                        overclockMemoryEnabled = false
                    )
                }
                persistSetting { preferences.setOverclockMemoryEnabled(false) }
                B9xRuntimeLog.append(
                    "Freeze事务：普通模式清除旧持久超频意图；$label"
                )
            }
            action()
            return true
        }
        // The action runs once the device confirms that Freeze is off.
        afterFreezeAction = action
        afterFreezeLabel = label
        afterFreezeUserOwned = true
        // The newest user intent supersedes any queued mode target.
        clearQueuedModeAction("Freeze退出期间由最新用户意图接管")
        cancelFastModeUpdate("Freeze退出开始")
        // The off request is skipped when it is already pending, unless a persisted Freeze desire
        // is still true.
        if (state.freezeRequested != false || _freezeDesired.value == true) {
            setFreezeEnabled(false)
        }
        _deviceState.value = _deviceState.value.copy(
            lastError = "正在退出超频体验；确认退出后将执行最新选择：$label"
        )
        return true
    }

    fun exitAutomationFreezeThen(label: String, action: () -> Unit): Boolean {
        val device = deviceProfile()
        val state = _deviceState.value
        if (!device.supportsFreeze || (!state.freezeMode && state.freezeRequested == null)) {
            action()
            return true
        }
        // On B8X the automation action is never stored or run here. Only the exit is requested,
        // and a user-owned follow-up is left in place.
        if (device.model == FlydigiCoolerModel.B8X) {
            // On B8X the automation action is not queued; a pending user follow-up is kept.
            if (afterFreezeUserOwned && afterFreezeAction != null) {
                B9xRuntimeLog.append("Freeze事务：B8X自动化退出检测到最新用户后续动作，保留=$afterFreezeLabel")
                return state.freezeRequested == false || setAutomationFreezeEnabled(false)
            }
            afterFreezeAction = null
            afterFreezeLabel = null
            afterFreezeUserOwned = false
            clearQueuedModeAction("B8X automation Freeze two-step exit")
            return state.freezeRequested == false || setAutomationFreezeEnabled(false)
        }
        // The action is registered before the off request, so it is already in place whenever the
        // exit completes.
        afterFreezeAction = action
        afterFreezeLabel = label
        afterFreezeUserOwned = false
        if (state.freezeRequested == false || setAutomationFreezeEnabled(false)) return true
        // The off request failed: the follow-up is discarded and false tells the caller that the
        // action will not run.
        afterFreezeAction = null
        afterFreezeLabel = null
        afterFreezeUserOwned = false
        return false
    }

    // Turns cold protection on or off: picks the backend, writes the command, and
    // queues it while a mode change is still pending.
    fun setColdProtectionEnabled(enabled: Boolean, modeSafetyOwned: Boolean = false) {
        // BR52 is handled before the READY check. The pending flag is set only when the send
        // succeeds, and it stays null in demo mode.
        if (isBr52Device()) {
            if (br52Send(Br52Protocol.setProtectionEnabled(enabled), replace = true)) {
                _deviceState.value =
                    _deviceState.value.copy(coldProtectionRequested = enabled.takeIf { !settings.value.demoModeEnabled })
                br52Send(Br52Protocol.queryProtection(), replace = true)
            }
            return
        }

        val previous = _deviceState.value
        if (_connectionState.value != BleConnectionState.READY) return

        // In demo mode these backends write nothing; the confirmed state is set at once and
        // pending is cleared.
        if (settings.value.demoModeEnabled && (activeBackendIsRedMagic() || activeBackendIsBr62())) {
            if (deviceProfile().supportsProtection) {
                _deviceState.value = previous.copy(
                    coldProtectionEnabled = enabled,
                    coldProtectionRequested = null,
                    lastError = null,
                )
                B9xConnectionService.requestInProcessRefresh()
            }
            return
        }

        if (activeBackendIsRedMagic()) {
            if (!RedMagicProtocol.supportsProtectionChannel(selectedRedMagicChannel()) || !redMagicClient.has("101F")) {
                _deviceState.value = previous.copy(
                    coldProtectionRequested = null,
                    lastError = "当前红魔机型未确认 UUID101F 过冷保护能力",
                )
                return
            }
            // Pending is shown before the write and rolled back to the earlier state if queuing
            // fails.
            _deviceState.value = previous.copy(coldProtectionRequested = enabled, lastError = null)
            if (!redMagicClient.enqueueWrite("101F", RedMagicProtocol.protection(enabled))) {
                _deviceState.value = previous.copy(
                    coldProtectionRequested = null,
                    lastError = "红魔过冷保护命令发送失败",
                )
                return
            }
            // Read the characteristic back shortly after the write.
            handler.postDelayed({ readRedMagicProtectionStatus(this) }, 180)
            return
        }

        if (activeBackendIsBr62()) {
            _deviceState.value = previous.copy(coldProtectionRequested = enabled, lastError = null)
            if (!br62Client.enqueueVerifiedWrite(Br62Protocol.setLowTempProtection(enabled))) {
                _deviceState.value = previous.copy(
                    coldProtectionRequested = null,
                    lastError = "BR62 低温保护命令发送失败",
                )
                return
            }
            // Query the protection status shortly after the write.
            handler.postDelayed({ queryBr62ProtectionStatus(this) }, 180)
            return
        }

        val profile = deviceProfile()
        if (!profile.supportsProtection) return
        // A caller that owns mode safety skips the per-run-mode user-control check.
        if (!modeSafetyOwned && !profile.canUserControlColdProtection(previous.runMode)) {
            _deviceState.value = previous.copy(
                lastError = "当前运行模式下官方软件不提供过冷保护手动开关",
            )
            return
        }

        // While a run-mode change is unconfirmed, the request is queued instead of sent. The
        // replay re-enters this method with the same safety flag, so every check runs again
        // against the state at that time.
        if (modeVerifyRunnable != null || previous.pendingRunMode != null) {
            queueLatestModeAction(if (enabled) "开启过冷保护" else "关闭过冷保护") {
                retryColdProtection(this, enabled, modeSafetyOwned)
            }
            _deviceState.value = previous.copy(
                lastError = "正在等待当前模式确认；保护操作已暂存",
            )
            return
        }

        // Enabling is refused while freeze mode is active or has been requested.
        if ((previous.freezeMode || previous.freezeRequested != null) && enabled) {
            _deviceState.value = previous.copy(lastError = "超频体验开启时，设备会关闭过冷保护")
            return
        }
        // Takes the higher of the two levels. For example, coldLevel 120 and coldRunLevel 180
        // gives 180, which is at least 175, so turning protection off is refused unless freezeMode
        // is set.
        val requestedHighLevel = maxOf(previous.coldLevel, previous.coldRunLevel) >= 175
        if (!previous.freezeMode && requestedHighLevel && !enabled) {
            _deviceState.value = previous.copy(
                lastError = "极寒/高功率模式运行中，已阻止关闭过冷保护；请先切换到较低功率模式",
            )
            return
        }

        // The demo path does not advance the transaction generation, so there is no stale-attempt
        // check here.
        if (settings.value.demoModeEnabled) {
            protectionVerifyRunnable?.let {
                handler.removeCallbacks(it)
            }
            protectionVerifyRunnable = null
            protectionRetry = 0
            protectionModeSafetyOwned = modeSafetyOwned
            protectionTransitionSentAtElapsedMs = 0L
            _deviceState.value = previous.copy(coldProtectionRequested = enabled, lastError = null)
            send(B9xCommand.SetColdProtection(enabled)) { written ->
                onDemoProtectionVerified(this, enabled, written)
            }
            return
        }

        protectionVerifyRunnable?.let {
            handler.removeCallbacks(it)
        }
        protectionVerifyRunnable = null
        protectionRetry = 0
        protectionModeSafetyOwned = modeSafetyOwned
        // Each call starts a new transaction. An attempt dispatched under an older generation
        // returns without writing, so only the latest request reaches the device.
        protectionTransactionGeneration++
        val generation = protectionTransactionGeneration
        clearProtectionWriteAck()
        _deviceState.value = previous.copy(coldProtectionRequested = enabled, lastError = null)
        dispatchProtectionAttempt(
            generation = generation,
            repository = this,
            enabled = enabled,
            modeSafetyOwned = modeSafetyOwned,
            b8x = profile.model == FlydigiCoolerModel.B8X,
        )
    }

    private fun handleProtectionWriteResult(
        generation: Long,
        repository: B9xRepository,
        attemptGeneration: Long,
        target: Boolean,
        aggressive: Boolean,
        quickDuringRun: Boolean,
        accepted: Boolean
    ) {
        // Results from a superseded transaction or write attempt are ignored.
        if (generation != protectionTransactionGeneration || attemptGeneration != protectionWriteAttemptGeneration) return
        val state = repository._deviceState.value
        // A result for a target the user has since changed or cleared is dropped.
        if (state.coldProtectionRequested != target) return

        if (!accepted) {
            // Only one retry per transaction, and only while READY. The counter is shared with the
            // verify path, so a failed write and a failed verify together still get one retry in
            // total.
            if (protectionRetry < 1 && repository._connectionState.value == BleConnectionState.READY) {
                protectionRetry += 1
                repository.handler.postDelayed(
                    { retryProtectionAttempt(generation, target, aggressive, quickDuringRun) },
                    if (quickDuringRun) 70L else 110L
                )
            } else {
                // Giving up releases safety ownership, drops any queued mode action and clears the
                // pending request so the UI stops waiting.
                protectionVerifyRunnable = null
                clearProtectionWriteAck()
                protectionModeSafetyOwned = false
                clearQueuedModeAction("过冷保护写入失败")
                _deviceState.value = _deviceState.value.copy(
                    coldProtectionRequested = null,
                    lastError = if (target) {
                        "设备未写入过冷保护开启；已阻止后续高功率模式"
                    } else {
                        "设备未写入过冷保护关闭，请重试"
                    }
                )
            }
            return
        }

        // The ack time doubles as the transition-sent time, so later checks measure from when the
        // device accepted the write.
        val ackTimestamp = SystemClock.elapsedRealtime()
        protectionWriteAckAtElapsedMs = ackTimestamp
        protectionWriteAckTarget = target
        protectionWriteAckTransactionGeneration = generation
        protectionTransitionSentAtElapsedMs = ackTimestamp
        B9xRuntimeLog.append("过冷保护事务：GATT写入成功 generation=$generation target=${if (target) "ON" else "OFF"}")

        // Every poll runs before the verify step (620 < 920 during a run, 760 < 1150 otherwise),
        // so the verify sees the latest device state.
        val intervals = if (quickDuringRun) listOf(70L, 180L, 360L, 620L) else listOf(180L, 420L, 760L)
        intervals.forEach { scheduleProtectionRealtimePoll(generation, it) }

        val verifyDelay = if (quickDuringRun) 920L else 1150L

        val verifyRun = Runnable {
            verifyProtectionState(
                generation = generation,
                target = target,
                aggressive = aggressive,
                quickDuringRun = quickDuringRun
            )
        }
        protectionVerifyRunnable = verifyRun
        repository.handler.postDelayed(verifyRun, verifyDelay)
    }

    private fun retryProtectionAttempt(generation: Long, target: Boolean, aggressive: Boolean, quickDuringRun: Boolean) {
        // A retry posted with a delay is dropped if a newer transaction started meanwhile.
        if (generation != protectionTransactionGeneration) return
        dispatchProtectionAttempt(generation, this, target, aggressive, quickDuringRun)
    }

    private fun verifyProtectionState(generation: Long, target: Boolean, aggressive: Boolean, quickDuringRun: Boolean) {
        if (generation != protectionTransactionGeneration) {
            protectionVerifyRunnable = null
            return
        }
        val state = _deviceState.value
        
        // A GATT ack alone is not enough. The ack must be for this generation and target, and the
        // device must also report the target state.
        val acknowledged = protectionWriteAckTarget == target &&
            protectionWriteAckAtElapsedMs > 0L &&
            protectionWriteAckTransactionGeneration == generation &&
            state.coldProtectionEnabled == target

        if (acknowledged) {
            protectionVerifyRunnable = null
            clearProtectionWriteAck()
            protectionModeSafetyOwned = false
            _deviceState.value = state.copy(
                coldProtectionRequested = null,
                lastError = null
            )
            // A queued mode action runs only after confirmation. Every failure path clears it
            // instead.
            drainQueuedModeAction("过冷保护已确认")
        } else if (protectionRetry < 1 && _connectionState.value == BleConnectionState.READY) {
            protectionRetry += 1
            // Unlike a rejected write, a failed verify retries at once, without a delay.
            retryProtectionAttempt(generation, target, aggressive, quickDuringRun)
        } else {
            protectionVerifyRunnable = null
            clearProtectionWriteAck()
            protectionModeSafetyOwned = false
            clearQueuedModeAction("过冷保护确认失败")
            _deviceState.value = state.copy(
                coldProtectionRequested = null,
                lastError = if (target) {
                    "设备未确认过冷保护开启；已阻止后续高功率模式"
                } else {
                    "设备未确认过冷保护关闭，请重试"
                }
            )
        }
    }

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
                    lastError = "${selectedRedMagicDisplayName()} 不支持超频"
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
                    pendingRunMode = null,
                    rpm = if (enabled) 5900 else 5300,
                    freezeMode = enabled,
                    freezeRequested = null,
                    lastUpdatedAt = System.currentTimeMillis(),
                    lastError = null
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
                    lastError = null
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
                    lastError = null
                )
                requestBr62Mode(
                    workMode = targetWorkMode,
                    level = br62PreOverclockLevel.coerceIn(0, 4)
                )
            }
            // The reassert is scheduled 180 ms later for both ON and OFF.
            handler.postDelayed({ maybeReassertFreezeIntent() }, 180L)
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
                lastError = null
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
                lastError = "正在安全退出超频体验；请等待设备真实确认 OFF 后再开启"
            )
            B9xRuntimeLog.append("Freeze事务：OFF确认期间阻止新的ON请求")
            return
        }
        // If any mode or protection transaction is pending, the ON is stored as the latest queued
        // action and replayed later through this same method.
        if (enabled && (modeVerifyRunnable != null || currentDeviceState.pendingRunMode != null || protectionVerifyRunnable != null || currentDeviceState.coldProtectionRequested != null)) {
            queueLatestModeAction("超频体验") { setFreezeEnabled(true) }
            _deviceState.value = currentDeviceState.copy(
                lastError = "正在等待当前模式/保护事务确认；超频请求已暂存"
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
                lastError = "${profile.model.displayName} 不支持设备端超频体验"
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
                    lastError = null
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
            lastError = null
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
                    lastError = "B8X 超频体验仅允许在设备 READY 后手动开启"
                )
            } else {
                ensureConnectedForAutomation()
            }
        }
    }

    fun setAutomationFreezeEnabled(enabled: Boolean): Boolean {
        if (isBr52Device()) {
            val st = _legacy52State.value
            // Returns false when modeWire is 0. Otherwise enabled maps to mode 1 and disabled to
            // 2.
            if (st.modeWire == 0) return false
            return requestBr52Mode(if (enabled) 1 else 2)
        }
        val profile = deviceProfile()
        if (activeBackendIsRedMagic()) {
            if (
                _connectionState.value != BleConnectionState.READY ||
                (!settings.value.demoModeEnabled && !redMagicClient.isReady) ||
                !RedMagicProtocol.supportsOverclockChannel(selectedRedMagicChannel()) ||
                (!settings.value.demoModeEnabled && !redMagicClient.has("1017"))
            ) return false
            if (enabled) {
                // This model is driven through a software level rather than a mode request. Other
                // models need power on before enabling.
                if (isRedMagic8ProDevice()) return applyRedMagicSoftwareLevel(11)
                if (redMagicState.powered != true) return false
                return requestRedMagicMode(3)
            }
            stopRedMagic5ProSmartLoop()
            // Demo mode only updates local state and sends no write.
            if (settings.value.demoModeEnabled) {
                _freezeDesired.value = false
                _deviceState.value = _deviceState.value.copy(
                    runMode = B9xRunMode.SMART,
                    freezeMode = false,
                    freezeRequested = null,
                    lastError = null,
                )
                return true
            }
            _deviceState.value = _deviceState.value.copy(
                freezeRequested = false,
                lastError = null,
            )
            return redMagicClient.enqueueWrite("1017", RedMagicProtocol.overclock(false))
        }
        if (activeBackendIsBr62()) {
            if (_connectionState.value != BleConnectionState.READY) return false
            // BR62 work mode is 0 when enabled and 1 when disabled.
            val workMode = if (enabled) 0 else 1
            if (settings.value.demoModeEnabled) {
                _freezeDesired.value = enabled
                _deviceState.value = _deviceState.value.copy(
                    runMode = if (enabled) B9xRunMode.OVERCLOCK else B9xRunMode.SMART,
                    rpm = if (enabled) 5900 else 5300,
                    freezeMode = enabled,
                    freezeRequested = null,
                    lastError = null,
                )
                return true
            }
            _deviceState.value = _deviceState.value.copy(
                freezeRequested = enabled,
                lastError = null,
            )
            return requestBr62Mode(workMode, 0)
        }
        if (!profile.supportsFreeze) return false
        // Automation may never turn freeze on for B8X. The refusal is surfaced through
        // errorMessage.
        if (profile.model == FlydigiCoolerModel.B8X && enabled) {
            _deviceState.value = _deviceState.value.copy(
                lastError = B8X_FREEZE_AUTOMATION_LOCKED_MESSAGE,
            )
            return false
        }
        if (_connectionState.value != BleConnectionState.READY) return false
        val st = _deviceState.value
        // Enabling is refused while a freeze-OFF verify is pending, or a mode or cold-protection
        // transaction is unfinished, so transactions do not overlap.
        if (enabled && freezeVerifyRunnable != null && st.freezeRequested == false) return false
        if (enabled && (modeVerifyRunnable != null || st.pendingRunMode != null || protectionVerifyRunnable != null || st.coldProtectionRequested != null)) return false
        // Already in the wanted state with nothing pending: report success without writing.
        if (st.freezeMode == enabled && st.freezeRequested == null) return true
        cancelFastModeUpdate("自动化切换Freeze=${if (enabled) "ON" else "OFF"}")
        // Pending reassert and verify callbacks are cancelled before the new transition, so they
        // cannot act on the old target.
        freezeReassertRunnable?.let { handler.removeCallbacks(it) }
        freezeVerifyRunnable?.let { handler.removeCallbacks(it) }
        freezeRetry = 0
        _deviceState.value = st.copy(freezeRequested = enabled, lastError = null)
        performFreezeTransition(enabled)
        return true
    }

    /**
     * While the override is active, freeze reasserts and verifies are cancelled and the pending
     * request is cleared. Releasing it schedules a reassert after the shorter first delay, 140 ms.
     */
    fun setFreezeAutomationOverride(active: Boolean) {
        if (freezeAutomationOverride == active) return
        freezeAutomationOverride = active
        if (active) {
            freezeReassertRunnable?.let { handler.removeCallbacks(it) }
            freezeReassertRunnable = null
            freezeVerifyRunnable?.let { handler.removeCallbacks(it) }
            freezeVerifyRunnable = null
            freezeRetry = 0
            _deviceState.value = _deviceState.value.copy(freezeRequested = null)
            return
        }
        maybeReassertFreezeIntent(FREEZE_INTENT_REASSERT_FIRST_DELAY_MS)
    }

    fun freezeFirmwareActive(): Boolean = _deviceState.value.freezeMode

    fun isB8xDevice(): Boolean = deviceProfile().model == FlydigiCoolerModel.B8X

    /**
     * A pending ON shows checked at once. A pending OFF keeps showing the firmware state until the
     * firmware confirms. With nothing pending, the user's wish or the firmware state counts.
     */
    fun freezeControlChecked(): Boolean {
        val state = _deviceState.value
        return when {
            state.freezeRequested == true -> true
            state.freezeRequested == false -> state.freezeMode
            else -> _freezeDesired.value == true || state.freezeMode
        }
    }

    /**
     * Re-sends freeze ON only while the user wants freeze, the link is READY, firmware is not
     * frozen and no ON request is pending. B8X and an active automation override never reassert.
     */
    private fun maybeReassertFreezeIntent(delayMs: Long = FREEZE_INTENT_REASSERT_DELAY_MS) {
        val profile = deviceProfile()
        if (!profile.supportsFreeze || profile.model == FlydigiCoolerModel.B8X || freezeAutomationOverride) return
        if (_freezeDesired.value != true || _connectionState.value != BleConnectionState.READY) return
        if (_deviceState.value.freezeMode || _deviceState.value.freezeRequested == true) return
        // The grace window uses wall-clock time, matching lastFreezeReassertAt. With the 900 ms
        // default, a reassert at t=0 blocks another until t=900.
        if (System.currentTimeMillis() - lastFreezeReassertAt < FREEZE_INTENT_REASSERT_GRACE_MS) return
        freezeReassertRunnable?.let { handler.removeCallbacks(it) }
        // Conditions are checked again when the runnable fires, since intent, link or firmware
        // state may change during the delay.
        val runnable = Runnable {
            freezeReassertRunnable = null
            if (_freezeDesired.value != true || _connectionState.value != BleConnectionState.READY || _deviceState.value.freezeMode) return@Runnable
            lastFreezeReassertAt = System.currentTimeMillis()
            _deviceState.value = _deviceState.value.copy(freezeRequested = true, lastError = null)
            freezeRetry = 0
            performFreezeTransition(true)
        }
        handler.postDelayed(runnable, delayMs)
        freezeReassertRunnable = runnable
    }

    /**
     * Each attempt takes a new generation, so an ack from an earlier write (or one superseded by
     * clearFreezeWriteAck) is dropped. The ack fields are zeroed up front so a stale success
     * cannot pass as this attempt's.
     */
    private fun sendFreezeAttempt(enabled: Boolean) {
        val attempt = ++freezeWriteAttemptGeneration
        freezeWriteAckAtElapsedMs = 0L
        freezeWriteAckTarget = null
        freezeTransitionSentAtElapsedMs = 0L
        send(B9xCommand.SetFreezeMode(enabled)) { accepted ->
            if (attempt != freezeWriteAttemptGeneration) return@send
            // A callback for a target the user no longer wants is ignored even when its generation
            // is current.
            if (_deviceState.value.freezeRequested != enabled) return@send
            if (!accepted) {
                B9xRuntimeLog.append("Freeze事务：GATT写入失败 target=${if (enabled) "ON" else "OFF"} attempt=$attempt")
                return@send
            }
            freezeWriteAckAtElapsedMs = SystemClock.elapsedRealtime()
            freezeWriteAckTarget = enabled
            freezeTransitionSentAtElapsedMs = freezeWriteAckAtElapsedMs
            B9xRuntimeLog.append("Freeze事务：GATT写入成功 target=${if (enabled) "ON" else "OFF"} attempt=$attempt")
            // After an accepted write, state is polled three times, about 120, 320 and 680 ms
            // later, to catch the firmware's freeze change without a long wait.
            listOf(
                120L,
                320L,
                680L,
            ).forEach { delayMs -> handler.postDelayed({ requestRealtimeState() }, delayMs) }
        }
    }

    /**
     * Bumping the generation makes any freeze write still in flight report to nobody.
     */
    private fun clearFreezeWriteAck() {
        freezeWriteAttemptGeneration++
        freezeWriteAckAtElapsedMs = 0L
        freezeWriteAckTarget = null
        freezeTransitionSentAtElapsedMs = 0L
    }

    private fun clearModeWriteAck() {
        modeWriteAttemptGeneration++
        modeWriteAckAtElapsedMs = 0L
        modeWriteAckTarget = null
        modeWriteAckIntentGeneration = 0L
        modeTransitionSentAtElapsedMs = 0L
    }

    private fun clearProtectionWriteAck() {
        protectionWriteAttemptGeneration++
        protectionWriteAckAtElapsedMs = 0L
        protectionWriteAckTarget = null
        protectionWriteAckTransactionGeneration = 0L
        protectionTransitionSentAtElapsedMs = 0L
    }

    /**
     * The poll runs only if no newer protection transaction has started and the link is still
     * READY. Negative delays are clamped to 0.
     */
    private fun scheduleProtectionRealtimePoll(transactionGeneration: Long, delayMs: Long) {
        handler.postDelayed({
            if (transactionGeneration != protectionTransactionGeneration ||
                _connectionState.value != BleConnectionState.READY
            ) return@postDelayed
            requestRealtimeState()
        }, delayMs.coerceAtLeast(0L))
    }

    private fun scheduleUserModeRealtimePoll(intentGeneration: Long, delayMs: Long) {
        handler.postDelayed({
            if (intentGeneration != userModeIntentGeneration ||
                _connectionState.value != BleConnectionState.READY
            ) return@postDelayed
            requestRealtimeState()
        }, delayMs.coerceAtLeast(0L))
    }

    /**
     * Both the pending fast update and the user-mode intent must still be the ones that scheduled
     * this poll.
     */
    private fun scheduleFastModeRealtimePoll(fastGeneration: Long, ownerGeneration: Long, delayMs: Long) {
        handler.postDelayed({
            if (pendingFastModeUpdate?.generation != fastGeneration || ownerGeneration != userModeIntentGeneration) return@postDelayed
            if (_connectionState.value != BleConnectionState.READY) return@postDelayed
            requestRealtimeState()
        }, delayMs.coerceAtLeast(0L))
    }

    private fun performFreezeTransition(enable: Boolean) {
        val profile = deviceProfile()
        if (!profile.supportsFreeze) return

        // In demo mode, any pending verify loop and retry count are dropped first. The result
        // comes from the send callback, not from a timed readback.
        if (settings.value.demoModeEnabled) {
            freezeVerifyRunnable?.let { handler.removeCallbacks(it) }
            freezeVerifyRunnable = null
            freezeRetry = 0
            clearFreezeWriteAck()
            send(B9xCommand.SetFreezeMode(enable)) { success ->
                val latest = _deviceState.value
                if (success && latest.freezeMode == enable) {
                    _deviceState.value = latest.copy(
                        lastError = null
                    )
                    B9xRuntimeLog.append("宣传演示：Freeze虚拟确认=${if (enable) "ON" else "OFF"}")
                    if (enable) {
                        applyIndependentModeLight(
                            mode = B9xRunMode.OVERCLOCK.raw,
                            delayMs = 80L
                        )
                    } else {
                        finishAfterFreezeOff(true, "宣传演示 Freeze=OFF 虚拟确认")
                    }
                } else {
                    _deviceState.value = latest.copy(
                        lastError = if (enable)
                            "宣传演示未能进入超频体验"
                        else
                            "宣传演示未能退出超频体验；已阻止后续模式切换"
                    )
                    B9xRuntimeLog.append("宣传演示：Freeze虚拟确认失败 target=${if (enable) "ON" else "OFF"}")
                    // As in the hardware path, only a failed OFF reaches finishAfterFreezeOff.
                    if (!enable) finishAfterFreezeOff(false, "宣传演示 Freeze 虚拟确认失败")
                }
            }
            return
        }

        val useHardwareFreeze = profile.model == FlydigiCoolerModel.B8X
        sendFreezeAttempt(enable)
        val finalize = Runnable {
            val state = _deviceState.value
            // Confirmed only when the write was acknowledged and the firmware reads back the target state
            val hasFreshWriteAck = freezeWriteAckTarget == enable && freezeWriteAckAtElapsedMs > 0L
            val changed = hasFreshWriteAck && state.freezeMode == enable

            if (changed) {
                freezeVerifyRunnable = null
                clearFreezeWriteAck()
                _deviceState.value = state.copy(
                    lastError = null
                )
                if (enable) {
                    applyIndependentModeLight(
                        mode = B9xRunMode.OVERCLOCK.raw,
                        delayMs = 80L
                    )
                } else {
                    finishAfterFreezeOff(true, "Freeze OFF write-ack + firmware readback")
                }
                return@Runnable
            }

            // B8X gets 1 retry (2 writes in total) and other models get 2 (3 writes). A retry is
            // sent only while the link is READY; otherwise the attempt fails at once.
            val maxRetry = if (useHardwareFreeze) 1 else 2
            if (freezeRetry < maxRetry && _connectionState.value == BleConnectionState.READY) {
                freezeRetry++
                sendFreezeAttempt(enable)
                // This re-posts finalize itself. Clearing freezeVerifyRunnable to null elsewhere
                // stops the chain.
                freezeVerifyRunnable?.let { handler.postDelayed(it, 1_100L) }
            } else {
                freezeVerifyRunnable = null
                clearFreezeWriteAck()
                // A failed enable on B8X resets the desired freeze flag to false, so the stored
                // intent matches the unconfirmed hardware.
                if (enable && useHardwareFreeze) {
                    _freezeDesired.value = false
                }
                _deviceState.value = state.copy(
                    lastError = if (enable)
                        "设备未确认进入超频体验，请检查供电"
                    else
                        "设备未确认退出超频体验；已阻止后续模式切换"
                )
                // Only a failed OFF calls finishAfterFreezeOff. A failed ON leaves just the
                // notice.
                if (!enable) {
                    finishAfterFreezeOff(false, "Freeze OFF写入/回读确认失败")
                }
            }
        }
        // The same finalize runnable is stored so a retry can re-post it. The first check runs
        // 1450 ms after the first write, and each retry check runs 1100 ms after its write.
        handler.postDelayed(finalize, 1_450L)
        freezeVerifyRunnable = finalize
    }

    fun setQuickMode(mode: Int) {
        if (!deviceProfile().supportsQuickMode) return
        // Any mode other than 0, 1 or 4 is ignored with no notice.
        val safe = mode.takeIf { it in listOf(0, 1, 4) } ?: return
        if (safe == B9xRunMode.CUSTOM.raw && !deviceProfile().supportsCustomCurve) {
            _deviceState.value = _deviceState.value.copy(
                lastError = "${deviceProfile().model.displayName} 不开放自由变频快捷模式"
            )
            return
        }
        _deviceState.value = _deviceState.value.copy(
            quickMode = safe,
            lastError = null
        )
        send(B9xCommand.SetQuickMode(safe))
        scheduleRealtimeRefresh(350L)
    }

    fun hasActiveLocalShutdownTimer(): Boolean = _localShutdownTimerState.value.active

    private fun sendHardwareTimedShutdown(enabled: Boolean, repeat: Boolean, minutes: Int): Boolean {
        if (isBr52Device()) {
            // Disabling always sends 0 minutes. Enabled values must be a multiple of 30 up to
            // 7650, for example 90 passes and 45 is rejected.
            val safeMinutes = if (enabled) minutes else 0
            // 5 Pro timer only takes whole 30-minute steps and cannot repeat
            if (safeMinutes !in 0..7650 || safeMinutes % 30 != 0 || (enabled && repeat)) {
                _deviceState.value = _deviceState.value.copy(
                    lastError = "5 Pro 定时请使用 30 分钟的整数倍，不支持重复"
                )
                return false
            }
            val sent = br52Send(Br52Protocol.setTimer(safeMinutes), replace = true)
            // The timer is read back only if the set command was sent.
            if (sent) br52Send(Br52Protocol.queryTimer(), replace = true)
            return sent
        }
        if (activeBackendIsBr62()) {
            if (!br62Client.isReady()) return false
            val safeMinutes = if (enabled) minutes.coerceIn(1, 65535) else 0
            if (enabled && !Br62TimerPolicy.isChoice(safeMinutes, br62State.firmware)) {
                val choices = Br62TimerPolicy.choices(br62State.firmware)
                    .joinToString(" / ")
                _deviceState.value = _deviceState.value.copy(
                    lastError = "当前黑鲨固件仅支持 $choices 分钟定时"
                )
                return false
            }
            val packet = Br62Protocol.setShutdownMinutes(safeMinutes, br62State.firmware)
            if (!br62Client.enqueueVerifiedWrite(packet)) {
                _deviceState.value = _deviceState.value.copy(
                    lastError = "黑鲨定时关机命令未进入发送队列，请重试"
                )
                return false
            }
            // A true result means the write was queued, not confirmed. The readback query 180 ms
            // later is skipped if the client is no longer ready.
            handler.postDelayed({
                if (br62Client.isReady()) br62Client.enqueueVerifiedWrite(Br62Protocol.queryShutdown())
            }, 180L)
            return true
        }
        // This backend also accepts writes while SYNCING, not only READY.
        if (_connectionState.value !in setOf(BleConnectionState.SYNCING, BleConnectionState.READY)) return false
        val safeMinutes = if (enabled) minutes else 0
        send(B9xCommand.SetTimedShutdown(enabled = enabled, repeat = repeat, totalMinutes = safeMinutes))
        return true
    }

    fun setTimedShutdown(enabled: Boolean, repeat: Boolean, totalSeconds: Int) {
        if (isBr52Device()) {
            if (_connectionState.value == BleConnectionState.READY) {
                // Seconds round up to whole minutes and anything below 1 becomes 1. For example,
                // 1800 s gives 30 min, while 90 s gives 2 min, which the 30-minute check then
                // rejects.
                val minutes = if (enabled) ceil(totalSeconds.coerceAtLeast(1) / 60.0).toInt() else 0
                sendHardwareTimedShutdown(enabled, repeat, minutes)
            }
            return
        }
        val profile = deviceProfile()
        if (activeBackendIsBr62()) {
            if (_connectionState.value == BleConnectionState.READY) {
                val minutes = if (enabled)
                    ceil(totalSeconds.coerceAtLeast(1) / 60.0).toInt().coerceIn(1, 65535)
                else 0
                if (enabled && !Br62TimerPolicy.isChoice(minutes, br62State.firmware)) {
                    val choices = Br62TimerPolicy.choices(br62State.firmware)
                        .joinToString(" / ")
                    _deviceState.value = _deviceState.value.copy(
                        lastError = "当前黑鲨固件仅支持 $choices 分钟定时"
                    )
                } else if (sendHardwareTimedShutdown(enabled, repeat, minutes)) {
                    // Timer state changes only when the hardware command was queued.
                    _deviceState.value = _deviceState.value.copy(
                        timedShutdownRunning = enabled,
                        timerRemaining = minutes * 60,
                        timedShutdownTime = minutes,
                        lastError = null
                    )
                }
            }
            return
        }
        if (!enabled) {
            // The local timer is always cancelled. The hardware is cleared only when READY and the
            // profile supports it.
            cancelLocalShutdownTimer()
            if (_connectionState.value == BleConnectionState.READY && profile.supportsHardwareTimedShutdown) {
                sendHardwareTimedShutdown(false, repeat, 0)
                scheduleTimedShutdownRefresh(250L)
                scheduleRealtimeRefresh(600L)
            }
            return
        }

        // 3,932,100 s is 65535 min × 60, the largest value the minute field below can hold.
        val requestedSeconds = totalSeconds.coerceIn(1, 3_932_100)
        val now = System.currentTimeMillis()

        if (profile.supportsHardwareTimedShutdown) {
            // This rounds up so the local deadline matches what the device counts. For example, 61
            // s becomes 2 min, which is 120 s.
            val minutes = ceil(requestedSeconds / 60.0).toInt().coerceIn(1, 65535)
            val seconds = minutes * 60
            val connected = _connectionState.value == BleConnectionState.READY
            // The timer is marked for hardware even when offline. pending = true means the write
            // still has to happen after connecting.
            val localState = B9xLocalShutdownTimerState(
                active = true,
                repeat = repeat,
                durationSeconds = seconds,
                endAtEpochMs = now + seconds * 1000L,
                remainingSeconds = seconds,
                waitingForConnection = !connected,
                hardwareOwned = true,
                hardwareArmed = connected
            )
            _localShutdownTimerState.value = localState
            persistLocalShutdownTimer(localState)
            localTimerShutdownRetry = 0

            if (connected) {
                sendHardwareTimedShutdown(true, repeat, minutes)
                scheduleTimedShutdownRefresh(250L)
                scheduleRealtimeRefresh(600L)
                B9xRuntimeLog.append("定时关机：设备端0x60 ${minutes}min${if (repeat) " 重复" else " 单次"}")
            } else {
                ensureConnectedForAutomation()
                B9xRuntimeLog.append("定时关机：等待连接后写入设备端0x60")
            }
            // A 0 ms tick starts the countdown at once.
            scheduleLocalTimerTick(0L)
        } else {
            // A software-only timer keeps the exact requested seconds without rounding to minutes.
            val localState = B9xLocalShutdownTimerState(
                active = true,
                repeat = repeat,
                durationSeconds = requestedSeconds,
                endAtEpochMs = now + requestedSeconds * 1000L,
                remainingSeconds = requestedSeconds,
                waitingForConnection = false,
                hardwareOwned = false,
                hardwareArmed = false
            )
            _localShutdownTimerState.value = localState
            persistLocalShutdownTimer(localState)
            localTimerShutdownRetry = 0
            scheduleLocalTimerTick(0L)
        }
    }

    fun supportsHardwareTimedShutdown(): Boolean = deviceProfile().supportsHardwareTimedShutdown

    // Coordinates the device connection, the local shutdown timer and the run-mode
    // requests for each supported backend.

    fun armChargingFullHardwareShutdown(minutes: Int): Int? {
        if (_connectionState.value != BleConnectionState.READY || !deviceProfile().supportsHardwareTimedShutdown) return null
        // An active timer owns the device's timed shutdown, so this neither overwrites nor cancels
        // it.
        if (hasActiveLocalShutdownTimer()) return null
        // BR62 snaps to the closest level its firmware offers; other backends clamp to 1..120. The
        // caller gets the value actually written.
        val accepted = if (activeBackendIsBr62()) Br62TimerPolicy.closestChoice(minutes, br62State.firmware) else minutes.coerceIn(1, 120)
        if (!sendHardwareTimedShutdown(true, false, accepted)) return null
        scheduleTimedShutdownRefresh(250L)
        B9xRuntimeLog.append(if (activeBackendIsBr62())
            "充满关机：写入黑鲨设备端固定档位 ${accepted}min" else "充满关机：写入设备端一次性0x60 ${accepted}min")
        return accepted
    }

    fun cancelChargingFullHardwareShutdown() {
        if (_connectionState.value != BleConnectionState.READY || !deviceProfile().supportsHardwareTimedShutdown) return
        if (hasActiveLocalShutdownTimer()) return
        sendHardwareTimedShutdown(false, false, 0)
        scheduleTimedShutdownRefresh(250L)
        B9xRuntimeLog.append("充满关机：取消自动化拥有的0x60")
    }

    private fun restoreLocalShutdownTimer(): B9xLocalShutdownTimerState {
        return runCatching {
            if (!localTimerPrefs.getBoolean("active", false)) return B9xLocalShutdownTimerState()
            val endAt = localTimerPrefs.getLong("endAt", 0L)
            val duration = localTimerPrefs.getInt("durationSeconds", 0)
            val repeat = localTimerPrefs.getBoolean("repeat", false)
            // Rounds up to whole seconds. With 1,500 ms left this gives 2; a deadline already
            // passed gives 0.
            val remaining = ((endAt - System.currentTimeMillis() + 999L) / 1000L).coerceAtLeast(0L).toInt()
            B9xLocalShutdownTimerState(
                active = true,
                repeat = repeat,
                durationSeconds = duration,
                endAtEpochMs = endAt,
                remainingSeconds = remaining,
                waitingForConnection = localTimerPrefs.getBoolean("waitingForConnection", false),
                hardwareOwned = localTimerPrefs.getBoolean("hardwareOwned", false),
                hardwareArmed = localTimerPrefs.getBoolean("hardwareArmed", false)
            )
        }.getOrElse {
            // Unreadable stored values are dropped so the next launch starts with no timer instead
            // of failing again.
            runCatching { localTimerPrefs.edit().clear().apply() }
            B9xLocalShutdownTimerState()
        }
    }

    private fun persistLocalShutdownTimer(state: B9xLocalShutdownTimerState) {
        localTimerPrefs.edit()
            .putBoolean("active", state.active)
            .putBoolean("repeat", state.repeat)
            .putInt("durationSeconds", state.durationSeconds)
            .putLong("endAt", state.endAtEpochMs)
            .putBoolean("waitingForConnection", state.waitingForConnection)
            .putBoolean("hardwareOwned", state.hardwareOwned)
            .putBoolean("hardwareArmed", state.hardwareArmed)
            .apply()
    }

    private fun migrateLegacyShutdownTimerAfterHydration() {
        val current = _localShutdownTimerState.value
        if (!current.active || !deviceProfile().supportsHardwareTimedShutdown || current.hardwareOwned) return
        // Time left is rounded up to whole minutes because the device timer takes minutes. With 61
        // s left: 2 min, so the local deadline moves to 120 s from now.
        val remaining = ((current.endAtEpochMs - System.currentTimeMillis() + 999L) / 1000L).coerceAtLeast(1L).toInt()
        val minutes = ceil(remaining / 60.0).toInt().coerceIn(1, 65535)
        val seconds = minutes * 60
        val connected = _connectionState.value == BleConnectionState.READY
        val migrated = current.copy(
            waitingForConnection = !connected,
            hardwareOwned = true,
            hardwareArmed = connected,
            durationSeconds = seconds,
            endAtEpochMs = System.currentTimeMillis() + seconds * 1000L,
            remainingSeconds = seconds
        )
        // Persisted as hardware-owned so that after a restart this path returns early and the
        // timer is not migrated twice.
        _localShutdownTimerState.value = migrated
        persistLocalShutdownTimer(migrated)
        if (connected) {
            sendHardwareTimedShutdown(true, migrated.repeat, minutes)
            scheduleTimedShutdownRefresh(250L)
        } else {
            ensureConnectedForAutomation()
        }
        B9xRuntimeLog.append("覆盖迁移：旧本地定时已转换为设备端0x60，禁止模拟关机")
    }

    private fun cancelLocalShutdownTimer() {
        localTimerRunnable?.let(handler::removeCallbacks)
        localTimerRunnable = null
        localTimerShutdownRetry = 0
        _localShutdownTimerState.value = B9xLocalShutdownTimerState()
        localTimerPrefs.edit().clear().apply()
    }

    private fun scheduleLocalTimerTick(delayMs: Long = 1_000L) {
        // Removing the pending tick first keeps at most one tick queued.
        localTimerRunnable?.let(handler::removeCallbacks)
        val task = Runnable {
            // Cleared before running so a later cancel does not try to remove a task that has
            // already run.
            localTimerRunnable = null
            var state = _localShutdownTimerState.value
            if (!state.active) return@Runnable
            val endAt = state.endAtEpochMs
            var remainingSeconds = ((endAt - System.currentTimeMillis() + 999L) / 1000L).coerceAtLeast(0).toInt()
            if (state.hardwareOwned && !state.hardwareArmed && deviceProfile().supportsHardwareTimedShutdown) {
                if (_connectionState.value != BleConnectionState.READY) {
                    _localShutdownTimerState.value = state.copy(
                        waitingForConnection = true,
                        remainingSeconds = remainingSeconds
                    )
                    ensureConnectedForAutomation()
                    // While time remains, reconnection is retried every 3 s. After the deadline it
                    // is retried up to 20 times at 750 ms (about 15 s) before the timer is dropped
                    // with an error.
                    if (remainingSeconds > 0) {
                        scheduleLocalTimerTick(3_000L)
                    } else {
                        if (localTimerShutdownRetry < 20) {
                            localTimerShutdownRetry += 1
                            scheduleLocalTimerTick(750L)
                        } else {
                            _deviceState.value = _deviceState.value.copy(
                                lastError = "未能连接散热器，设备端定时未写入"
                            )
                            cancelLocalShutdownTimer()
                        }
                    }
                    return@Runnable
                }
                // Same rounding up as in migration. The countdown restarts from the whole-minute
                // value, so the local end can move up to 59 s later to match the device.
                val minutes = ceil(remainingSeconds.coerceAtLeast(1) / 60.0)
                    .toInt().coerceIn(1, 65535)
                remainingSeconds = minutes * 60
                sendHardwareTimedShutdown(true, state.repeat, minutes)
                scheduleTimedShutdownRefresh(250L)
                val armed = state.copy(
                    hardwareArmed = true,
                    waitingForConnection = false,
                    durationSeconds = remainingSeconds,
                    endAtEpochMs = System.currentTimeMillis() + remainingSeconds * 1000L,
                    remainingSeconds = remainingSeconds
                )
                _localShutdownTimerState.value = armed
                persistLocalShutdownTimer(armed)
                // The countdown copy below starts from this, so hardwareArmed stays true and the
                // write is not repeated on the next tick.
                state = armed
                B9xRuntimeLog.append("定时关机：连接恢复，设备端0x60已写入 ${minutes}min")
            }
            if (remainingSeconds > 0) {
                _localShutdownTimerState.value = state.copy(
                    remainingSeconds = remainingSeconds,
                    waitingForConnection = false
                )
                scheduleLocalTimerTick(1_000L)
            } else {
                performExactLocalShutdown()
            }
        }
        localTimerRunnable = task
        handler.postDelayed(task, delayMs.coerceAtLeast(0L))
    }

    private fun performExactLocalShutdown() {
        val state = _localShutdownTimerState.value
        if (!state.active) return
        // Without a device-side timer, the app sends the shutdown commands itself when the
        // deadline passes.
        if (!state.hardwareOwned || !deviceProfile().supportsHardwareTimedShutdown) {
            if (activeBackendIsRedMagic() &&
                _connectionState.value == BleConnectionState.READY && redMagicClient.isReady
            ) {
                rememberRedMagicHardwareState("定时关机前")
                stopRedMagic5ProSmartLoop()
                // The light is switched off only when characteristic "1013" exists; power off on
                // "1011" is always queued.
                if (redMagicClient.has("1013")) {
                    redMagicClient.enqueueWrite("1013", RedMagicProtocol.lightOff())
                }
                redMagicClient.enqueueWrite("1011", RedMagicProtocol.powerOff())
                cancelLocalShutdownTimer()
                // The refresh is delayed so the queued writes go out first, and it is skipped if
                // the link dropped meanwhile.
                handler.postDelayed({ if (redMagicClient.isReady) redMagicClient.requestCoreState() }, 450L)
                return
            }
            if (_connectionState.value == BleConnectionState.READY) {
                send(B9xCommand.SetColdEnabled(false))
                send(B9xCommand.SetWindEnabled(false))
                send(B9xCommand.LightOff)
                cancelLocalShutdownTimer()
                scheduleRealtimeRefresh(450)
            } else if (localTimerShutdownRetry < 20) {
                localTimerShutdownRetry += 1
                _localShutdownTimerState.value = state.copy(waitingForConnection = true, remainingSeconds = 0)
                ensureConnectedForAutomation()
                scheduleLocalTimerTick(750L)
            } else {
                _deviceState.value = _deviceState.value.copy(
                    lastError = "定时已到，但未能连接散热器执行本地关机"
                )
                cancelLocalShutdownTimer()
            }
            return
        }
        // The device shuts itself off, so the app only updates its own countdown here.
        B9xRuntimeLog.append("定时关机：0x60到点，APP不发送模拟关机/不取消设备定时")
        // A repeating timer restarts a full period from now. The device keeps its own repeat, so
        // nothing is rewritten.
        if (state.repeat && state.durationSeconds > 0) {
            val nextState = state.copy(
                endAtEpochMs = System.currentTimeMillis() + state.durationSeconds * 1000L,
                remainingSeconds = state.durationSeconds,
                waitingForConnection = false,
                hardwareArmed = true
            )
            _localShutdownTimerState.value = nextState
            persistLocalShutdownTimer(nextState)
            scheduleLocalTimerTick(1_000L)
        } else {
            cancelLocalShutdownTimer()
        }
        if (_connectionState.value == BleConnectionState.READY) {
            scheduleTimedShutdownRefresh(250L)
            scheduleRealtimeRefresh(600L)
        }
    }

    fun requestSceneHardwareTarget(modeRaw: Int, preset: Int): Boolean {
        // Returns false whenever nothing could be requested.
        if (_connectionState.value != BleConnectionState.READY || !_deviceState.value.ready) return false
        val runMode = B9xRunMode.fromRaw(modeRaw)
        val profile = deviceProfile()
        val payloadReady = if (settings.value.demoModeEnabled) true
        else if (activeBackendIsRedMagic()) redMagicClient.isReady
        else if (isBr52Device()) legacy52Client.isReady
        else if (activeBackendIsBr62()) br62Client.isReady
        else gattClient.canWriteControl()
        if (!payloadReady) return false
        if (isBr52Device() && br52ThermalPauseReason() != null) return false
        if (runMode !in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.CUSTOM, B9xRunMode.OVERCLOCK)) return false
        if (runMode == B9xRunMode.CUSTOM && !profile.supportsCustomCurve) return false
        // OVERCLOCK is not a mode write; it only turns on the automation freeze.
        if (runMode == B9xRunMode.OVERCLOCK) return setAutomationFreezeEnabled(true)
        if (activeBackendIsRedMagic()) {
            if (redMagicState.powered != true) return false
            if (runMode == B9xRunMode.SMART && !RedMagicProtocol.supportsSmartChannel(selectedRedMagicChannel())) return false
            if (runMode == B9xRunMode.MANUAL && preset !in 0..9) return false
            val target = when (runMode) {
                B9xRunMode.SMART -> 1
                else -> 2
            }
            // The 8 Pro takes manual presets 0..9 as software levels 1..10.
            if (runMode == B9xRunMode.MANUAL && isRedMagic8ProDevice()) {
                return applyRedMagicSoftwareLevel(preset + 1)
            }
            return requestRedMagicMode(target, if (runMode == B9xRunMode.MANUAL) preset else 0, anchorPower = false)
        }
        if (isBr52Device()) {
            if (br52ThermalPauseReason() != null) return false
            return when (runMode) {
                // BR52 smart preset 0 maps to mode 2 and preset 1 to mode 3. Manual presets 0..4
                // map to mode 4 with levels 1..5. Any other preset gives false.
                B9xRunMode.SMART -> preset.takeIf { it in 0..1 }?.let { requestBr52Mode(if (it == 1) 3 else 2) } == true
                B9xRunMode.MANUAL -> preset.takeIf { it in 0..4 }?.let { requestBr52Mode(4, it + 1) } == true
                else -> false
            }
        }
        if (activeBackendIsBr62()) {
            // && binds tighter than ||, so each preset range is checked only for its own mode.
            if (runMode == B9xRunMode.SMART && preset !in 0..1 || runMode == B9xRunMode.MANUAL && preset !in 0..4) return false
            // In demo mode BR62 falls through to the generic setters below.
            if (!settings.value.demoModeEnabled) {
                // Work mode: 3 for manual, 2 for the second smart preset, 1 otherwise.
                val workMode = when {
                    runMode == B9xRunMode.MANUAL -> 3
                    preset == 1 -> 2
                    else -> 1
                }
                return requestBr62Mode(workMode, if (runMode == B9xRunMode.MANUAL) preset else 0)
            }
        } else if (!settings.value.demoModeEnabled && !gattClient.canWriteControl()) {
            return false
        }
        when (runMode) {
            B9xRunMode.SMART -> setSmartPreset(preset, false)
            B9xRunMode.MANUAL -> setManualPreset(preset, false)
            B9xRunMode.CUSTOM -> setRunMode(modeRaw, false)
            else -> return false
        }
        // A request counts as accepted when it is pending, deferred or queued, or when the state
        // already shows the mode with no error (&& binds before ||).
        val confirmed = _deviceState.value
        return confirmed.pendingRunMode == runMode || pendingFastModeUpdate?.target == runMode ||
            queuedModeAction != null || confirmed.lastError == null && confirmed.runMode == runMode
    }

    /**
     * Returns null when no known backend is active. Red Magic is checked first, and demo mode on
     * BR62 compares only the displayed state, before the BR52 and BR62 wire checks.
     */
    fun nativeSceneHardwareTargetSatisfied(modeRaw: Int, preset: Int): Boolean? {
        val mode = B9xRunMode.fromRaw(modeRaw)
        return when {
            activeBackendIsRedMagic() -> {
                // An unpowered Red Magic device never satisfies any target.
                if (redMagicState.powered != true) return false
                val target = when (mode) {
                    B9xRunMode.SMART -> Pair(1, 0)
                    B9xRunMode.OVERCLOCK -> Pair(3, 0)
                    B9xRunMode.MANUAL -> Pair(2, preset)
                    else -> return false
                }
                // A live pending switch to the same target counts as satisfied, so a scene does
                // not resend while the device is still applying it.
                if (redMagicSwitchKey == target && RedMagicModeSwitch.pendingIsLive(redMagicSwitchStartedElapsedMs, SystemClock.elapsedRealtime())) return true
                when (mode) {
                    B9xRunMode.SMART -> _deviceState.value.runMode == mode && redMagicState.overclock != true && (RedMagicProtocol.is5ProChannel(selectedRedMagicChannel()) || redMagicState.smart == true)
                    B9xRunMode.OVERCLOCK -> _deviceState.value.freezeMode && redMagicState.smart != true
                    B9xRunMode.MANUAL -> redMagicSoftwareLevelSatisfied(preset + 1)
                    else -> false
                }
            }
            settings.value.demoModeEnabled && activeBackendIsBr62() -> {
                val state = _deviceState.value
                state.runMode == mode && when (mode) {
                    B9xRunMode.SMART -> state.smartPresetDisplayed == preset
                    B9xRunMode.MANUAL -> state.manualPresetDisplayed == preset
                    else -> true
                }
            }
            isBr52Device() -> {
                val target = when (mode) {
                    // BR52 uses wire mode 3 for smart preset 1 and 2 for any other preset. The
                    // manual gear is one above the preset, so preset 0 becomes gear 1.
                    B9xRunMode.SMART -> (if (preset == 1) 3 else 2) to 0
                    B9xRunMode.OVERCLOCK -> 1 to 0
                    B9xRunMode.MANUAL -> 4 to preset + 1
                    else -> return false
                }
                val state = _legacy52State.value
                // A pending write to this target counts as a match. The gear is compared only in
                // manual wire mode 4.
                br52PendingMode == target ||
                    (state.modeWire == target.first && if (target.first == 4) state.gearWire == target.second else true)
            }
            activeBackendIsBr62() -> {
                val target = when (mode) {
                    // Unlike BR52, the BR62 manual level is the preset itself, with no offset.
                    B9xRunMode.SMART -> (if (preset == 1) 2 else 1) to 0
                    B9xRunMode.OVERCLOCK -> 0 to 0
                    B9xRunMode.MANUAL -> 3 to preset
                    else -> return false
                }
                br62PendingMode == target ||
                    (br62State.workMode == target.first && if (target.first == 3) br62State.customLevel == target.second else true)
            }
            else -> null
        }
    }

    fun scenePresetWritePending(mode: B9xRunMode, preset: Int): Boolean {
        val pending = pendingFastModeUpdate ?: return false
        if (pending.target != mode) return false
        // Smart compares the expected smart preset. Every other mode compares the expected manual
        // preset.
        return if (mode == B9xRunMode.SMART) pending.expectedSmartPreset == preset else pending.expectedManualPreset == preset
    }

    fun setRunMode(modeRaw: Int, rememberSelection: Boolean = true) {
        val profile = deviceProfile()
        when (val mode = B9xRunMode.fromRaw(modeRaw)) {
            B9xRunMode.SMART -> {
                // A B8X with no explicitly chosen smart preset enters Smart on preset 2, not the
                // remembered value.
                val manualB8xSilent = profile.model == FlydigiCoolerModel.B8X && !settings.value.rememberedSmartPresetExplicit
                val compatiblePreset = if (manualB8xSilent) 2 else settings.value.rememberedSmartPreset
                if (manualB8xSilent) {
                    B9xRuntimeLog.append("B8X智能二级档：旧版隐式静音未视为用户选择；手动进入Smart默认极寒")
                }
                setSmartPreset(compatiblePreset, rememberSelection)
            }
            B9xRunMode.OVERCLOCK -> when {
                // Backends other than BR62, BR52 and Red Magic ignore overclock.
                activeBackendIsBr62() || isBr52Device() -> setFreezeEnabled(true)
                activeBackendIsRedMagic() -> setFreezeEnabled(true)
            }
            B9xRunMode.MANUAL -> {
                setManualPreset(settings.value.rememberedManualPreset, rememberSelection)
            }
            B9xRunMode.CUSTOM -> {
                if (!profile.supportsCustomCurve) {
                    _deviceState.value = _deviceState.value.copy(lastError = "${profile.model.displayName} 不支持 B9X 九点自由变频曲线")
                    return
                }
                // Entries that are not numbers are dropped. The list is used only if exactly nine
                // remain, then the current levels if there are nine, then the defaults.
                val levels = settings.value.rememberedCustomCurve.split(',').mapNotNull { it.trim().toIntOrNull() }
                val fallback = _deviceState.value.customModeLevels.takeIf { it.size == 9 } ?: B9xProtocol.DEFAULT_CUSTOM_LEVELS
                setCustomCurve(levels.takeIf { it.size == 9 } ?: fallback, rememberSelection = rememberSelection)
            }
            B9xRunMode.EXPERIMENTAL_SMART -> {
                if (profile.supportsExpertMode) {
                    if (profile.model == FlydigiCoolerModel.B8X) setB8xExpertRemembered() else setSharedModePreservingCurrentLevels(B9xRunMode.EXPERIMENTAL_SMART)
                }
            }
            else -> Unit
        }
    }

    private fun setB8xExpertRemembered() {
        val profile = deviceProfile()
        // Does nothing unless the profile is a B8X with expert mode and cooling limits.
        val limits = profile.cooling.takeIf { profile.model == FlydigiCoolerModel.B8X && profile.supportsExpertMode } ?: return
        val rememberedTarget = settings.value.rememberedB8xExpertTargetC.coerceIn(limits.targetTemperatureMinC, limits.targetTemperatureMaxC)
        // For example, a remembered 5200 is sent as 4500 in the third field and 5200 in the fifth.
        val rememberedWind = settings.value.rememberedB8xExpertWindRpm.coerceIn(4000, 5500)
        val state = _deviceState.value
        val fallbackCold = profile.smartPresets.firstOrNull()?.coldLevel ?: 0x5C
        // With protection off, a high cold level left over from Freeze falls back to the smart preset's level.
        val cold = (state.coldLevel?.takeIf { it in 1..limits.coldLevelMax } ?: fallbackCold).let { level ->
            val risky = maxOf(state.coldLevel ?: 0, state.coldRunLevel)
            if (!state.coldProtectionEnabled && risky >= 175) { B9xRuntimeLog.append("B8X专家模式：检测到Freeze/高功率残留且保护OFF，冷端基线回落到$fallbackCold"); fallbackCold } else level
        }
        _deviceState.value = state.copy(expertWindRequested = rememberedWind)
        sendRunModeConfig(B9xCommand.SetRunModeConfig(
            B9xRunMode.EXPERIMENTAL_SMART.raw, rememberedTarget, rememberedWind.coerceAtMost(4500), cold, rememberedWind, cold
        ), B9xRunMode.EXPERIMENTAL_SMART)
    }

    private fun setSharedModePreservingCurrentLevels(mode: B9xRunMode) {
        val state = _deviceState.value
        val profile = deviceProfile()
        if (profile.model == FlydigiCoolerModel.B6X) {
            // B6X accepts only its discrete targets, falling back to 12. Wind outside 3000..6000
            // falls back to 4500, and a negative cold level becomes 0.
            val target = state.targetTemperature?.takeIf { it in profile.discreteTargetTemperaturesC } ?: 12
            val wind = state.windLevel?.takeIf { it in 3000..6000 } ?: 4500
            val cold = state.coldLevel?.coerceAtLeast(0) ?: 0
            sendRunModeConfig(B9xCommand.SetRunModeConfig(mode.raw, target, wind, cold, wind, if (mode == B9xRunMode.MANUAL) 0xB2 else 0x7D), mode)
            return
        }
        // Without cooling limits nothing is sent.
        val limits = profile.cooling ?: return
        val manualFallback = limits.manualPresets.firstOrNull()
        val target = (state.targetTemperature ?: limits.targetTemperatureMinC).coerceIn(limits.targetTemperatureMinC, limits.targetTemperatureMaxC)
        // Wind and cold outside the model's range fall back to the first manual preset, then to
        // the minimum wind or 0.
        val wind = state.windLevel?.takeIf { it in limits.windLevelMin..limits.windLevelMax }
            ?: manualFallback?.windLevel ?: limits.windLevelMin
        val cold = state.coldLevel?.takeIf { it in 1..limits.coldLevelMax }
            ?: manualFallback?.coldLevel ?: 0
        // B8X expert mode sends the requested expert wind, bounded to the model's range; other models keep the current wind.
        val expertWind = if (profile.model == FlydigiCoolerModel.B8X && mode == B9xRunMode.EXPERIMENTAL_SMART) _deviceState.value.expertWindRequested ?: wind else wind
        sendRunModeConfig(B9xCommand.SetRunModeConfig(
            mode.raw, target,
            if (profile.model == FlydigiCoolerModel.B8X && mode == B9xRunMode.EXPERIMENTAL_SMART) expertWind.coerceIn(limits.windLevelMin, 5500).coerceAtMost(4500) else wind,
            cold,
            if (profile.model == FlydigiCoolerModel.B8X && mode == B9xRunMode.EXPERIMENTAL_SMART) expertWind.coerceIn(limits.windLevelMin, 5500) else wind,
            cold
        ), mode)
    }

    /**
     * Backends are checked in a fixed order: BR52, RedMagic, BR62, then the generic profile. Each
     * branch returns, so only one handles the call.
     */
    fun setSmartPreset(preset: Int, rememberSelection: Boolean) {
        if (isBr52Device()) {
            if (preset !in 0..1) return
            if (_connectionState.value != BleConnectionState.READY) return
            // A call that does not remember the selection is dropped while the legacy state
            // reports modeWire 0.
            if (!rememberSelection && _legacy52State.value.modeWire == 0) return
            // Preset 1 maps to wire mode 0x03, and preset 0 to 0x02.
            val modeWire = if (preset == 1) 0x03 else 0x02
            // The preference is saved only after the mode request succeeds, so a rejected request
            // leaves the remembered preset unchanged.
            if (!requestBr52Mode(modeWire)) return
            if (rememberSelection) {
                updateSettings { it.copy(rememberedSmartPreset = preset, rememberedSmartPresetExplicit = true) }
                persistSetting { preferences.setRememberedSmartPreset(preset) }
            }
            return
        }
        val model = deviceProfile()
        if (activeBackendIsRedMagic()) {
            if (_connectionState.value == BleConnectionState.READY &&
                (settings.value.demoModeEnabled || redMagicClient.isReady) &&
                RedMagicProtocol.supportsSmartChannel(selectedRedMagicChannel())
            ) {
                // This backend ignores the preset argument and always remembers smart preset 0.
                if (rememberSelection) {
                    updateSettings { it.copy(rememberedSmartPreset = 0, rememberedSmartPresetExplicit = true) }
                    persistSetting { preferences.setRememberedSmartPreset(0) }
                    redMagicControls.rememberHardwareState(
                        address = _deviceState.value.address,
                        modeRaw = B9xRunMode.SMART.raw,
                        manualPreset = settings.value.rememberedManualPreset
                    )
                }
                requestRedMagicMode(1)
            }
            return
        }
        if (activeBackendIsBr62()) {
            if (_connectionState.value != BleConnectionState.READY) return
            // Every preset other than 1 collapses to 0; for example, 2 becomes 0.
            val b8xPreset = if (preset == 1) 1 else 0
            // In demo mode no command is sent. The state is marked applied at once and every
            // pending field is cleared.
            if (settings.value.demoModeEnabled) {
                if (rememberSelection) {
                    updateSettings { it.copy(rememberedSmartPreset = b8xPreset, rememberedSmartPresetExplicit = true) }
                    persistSetting { preferences.setRememberedSmartPreset(b8xPreset) }
                }
                _deviceState.value = _deviceState.value.copy(
                    manualPresetRequested = null,
                    pendingRunMode = null,
                    smartPresetRequested = b8xPreset,
                    lastError = null,
                )
                return
            }
            if (rememberSelection) {
                updateSettings { it.copy(rememberedSmartPreset = b8xPreset, rememberedSmartPresetExplicit = true) }
                persistSetting { preferences.setRememberedSmartPreset(b8xPreset) }
            }
            _deviceState.value = _deviceState.value.copy(
                pendingRunMode = B9xRunMode.SMART,
                smartPresetRequested = b8xPreset,
                lastError = null
            )
            // Preset 1 requests mode 2, and preset 0 requests mode 1.
            requestBr62Mode(if (b8xPreset == 1) 2 else 1, 0)
            return
        }
        val presetDef = model.smartPresets.firstOrNull { it.id == preset }
        // An unknown id is neither remembered nor sent, and the mode returns to SMART with the
        // current levels kept.
        if (presetDef == null) {
            B9xRuntimeLog.append("Smart二级档：未知/不兼容preset=$preset，保持设备当前参数，仅恢复SMART主模式")
            setSharedModePreservingCurrentLevels(B9xRunMode.SMART)
            return
        }
        if (model.model == FlydigiCoolerModel.B8X) {
            B9xRuntimeLog.append("B8X智能二级档：用户目标=${presetDef.label}(id=${presetDef.id})")
        }
        if (rememberSelection) {
            updateSettings { it.copy(rememberedSmartPreset = presetDef.id, rememberedSmartPresetExplicit = true) }
            persistSetting { preferences.setRememberedSmartPreset(presetDef.id) }
        }
        val configCommand = B9xCommand.SetRunModeConfig(
            mode = B9xRunMode.SMART.raw,
            targetTemperature = presetDef.targetTemperatureC,
            windLevel = presetDef.windLevel,
            coldLevel = presetDef.coldLevel,
            windLevelOverclock = presetDef.windLevelOverclock,
            coldLevelOverclock = presetDef.coldLevelOverclock
        )
        // B9X with a remembered selection takes its own send path. B9X without one still goes
        // through sendRunModeConfig as responsive.
        if (model.model == FlydigiCoolerModel.B9X && rememberSelection) {
            sendB9xResponsiveRunModeConfig(configCommand, B9xRunMode.SMART, presetDef.id)
            return
        }
        sendRunModeConfig(
            config = configCommand,
            target = B9xRunMode.SMART,
            expectedSmartPreset = presetDef.id,
        )
    }

    // Routes a manual preset to the active backend (Br52, RedMagic, Br62 or the generic cooler
    // profile) and, when rememberSelection is set, persists the chosen level.
    fun setManualPreset(preset: Int, rememberSelection: Boolean) {
        if (isBr52Device()) {
            // Out-of-range presets are rejected rather than clamped, and nothing is sent or saved
            // unless the link is READY.
            if (preset !in 0..4 || _connectionState.value != BleConnectionState.READY) return
            val state = _legacy52State.value
            // A selection that is not being remembered is dropped while the mode wire reads 0.
            if (!rememberSelection && state.modeWire == 0) return
            // Mode wire 4 with a 1-based gear selects the manual preset.
            if (!requestBr52Mode(4, preset + 1)) return
            if (rememberSelection) {
                updateSettings { it.copy(rememberedManualPreset = preset) }
                persistSetting { preferences.setRememberedManualPreset(preset) }
            }
            return
        }
        val profile = deviceProfile()
        if (activeBackendIsRedMagic()) {
            val ready = _connectionState.value == BleConnectionState.READY &&
                (settings.value.demoModeEnabled || redMagicClient.isReady())
            if (!ready) return
            // This backend accepts presets 0..9; out-of-range values are clamped, e.g. 12 becomes
            // 9.
            val redMagicPreset = preset.coerceIn(0, 9)
            // Demo mode skips the supply check. A refused gear shows the warning and returns
            // before any state or setting changes.
            if (isRedMagic8ProDevice() && !settings.value.demoModeEnabled &&
                !RedMagicSupplyLimit.allows(
                    limit = redMagicSupplyLimit,
                    boost = false,
                    manualIndex = redMagicPreset,
                )
            ) {
                showRedMagicSupplyWarning()
                return
            }
            val usesModernChannel = RedMagicProtocol.supportsNewTelemetryChannel(selectedRedMagicChannel())
            // Only the modern channel updates local state before the device answers; older
            // channels leave it for the reply.
            if (usesModernChannel) {
                ownRedMagicManualIntent(redMagicPreset)
                _deviceState.value = _deviceState.value.copy(
                    runMode = B9xRunMode.MANUAL,
                    pendingRunMode = B9xRunMode.MANUAL,
                    reportedManualPreset = redMagicPreset,
                    lastError = null,
                )
            }
            if (rememberSelection) {
                updateSettings { it.copy(rememberedManualPreset = redMagicPreset) }
                persistSetting { preferences.setRememberedManualPreset(redMagicPreset) }
                // The remembered hardware state is keyed by the current device address.
                redMagicControls.rememberHardwareState(_deviceState.value.address, B9xRunMode.MANUAL.raw, redMagicPreset)
            }
            requestRedMagicMode(target = 2, level = redMagicPreset)
            return
        }
        if (activeBackendIsBr62()) {
            if (_connectionState.value != BleConnectionState.READY) return
            val level = preset.coerceIn(0, 4)
            // In demo mode no command is sent, and the state is settled locally with nothing left
            // pending.
            if (settings.value.demoModeEnabled) {
                if (rememberSelection) {
                    updateSettings { it.copy(rememberedManualPreset = level) }
                    persistSetting { preferences.setRememberedManualPreset(level) }
                }
                _deviceState.value = _deviceState.value.copy(
                    runMode = B9xRunMode.MANUAL,
                    pendingRunMode = null,
                    reportedManualPreset = level,
                    windLevel = level * 250 + 4500,
                    lastError = null,
                )
                return
            }
            if (rememberSelection) {
                updateSettings { it.copy(rememberedManualPreset = level) }
                persistSetting { preferences.setRememberedManualPreset(level) }
            }
            // The mode is marked pending before the request, so the device's reply settles it.
            _deviceState.value = _deviceState.value.copy(
                pendingRunMode = B9xRunMode.MANUAL,
                reportedManualPreset = level,
                lastError = null,
            )
            requestBr62Mode(workMode = 3, level = level)
            return
        }
        // Without cooling limits, only the mode changes, the current levels are kept, and the
        // preset is not saved.
        val limits = profile.cooling ?: run {
            setSharedModePreservingCurrentLevels(B9xRunMode.MANUAL)
            return
        }
        // An empty preset list gives index 0, which getOrNull rejects, so nothing is sent.
        val maxIndex = (limits.manualPresets.size - 1).coerceAtLeast(0)
        val normalized = preset.coerceIn(0, maxIndex)
        val scene = limits.manualPresets.getOrNull(normalized) ?: return
        if (rememberSelection) {
            updateSettings { it.copy(rememberedManualPreset = normalized) }
            persistSetting { preferences.setRememberedManualPreset(normalized) }
        }
        // An unknown target falls back to the minimum, and any target is clamped into the model's
        // range.
        val target = _deviceState.value.targetTemperature ?: limits.targetTemperatureMinC
        val config = B9xCommand.SetRunModeConfig(
            mode = B9xRunMode.MANUAL.raw,
            targetTemperature = target.coerceIn(limits.targetTemperatureMinC, limits.targetTemperatureMaxC),
            windLevel = scene.windLevel,
            coldLevel = scene.coldLevel,
            windLevelOverclock = scene.windLevelOverclock,
            coldLevelOverclock = scene.coldLevelOverclock,
        )
        // Only a B9X with a remembered selection takes the responsive path; other B9X sends keep
        // the pending state.
        if (profile.model == FlydigiCoolerModel.B9X && rememberSelection) {
            sendB9xResponsiveRunModeConfig(config, B9xRunMode.MANUAL, expectedManualPreset = normalized)
        } else {
            sendRunModeConfig(config, B9xRunMode.MANUAL, expectedManualPreset = normalized)
        }
    }

    fun setModeParameters(
        targetTemperature: Int,
        windLevel: Int,
        coldLevel: Int,
    ) {
        val profile = deviceProfile()
        if (profile.model == FlydigiCoolerModel.B6X) {
            // The desired mode takes precedence, then the pending one, then the mode the device
            // reports.
            val effectiveMode = _deviceState.value.desiredRunMode ?: _deviceState.value.pendingRunMode ?: _deviceState.value.runMode
            if (effectiveMode == B9xRunMode.SMART && targetTemperature in profile.discreteTargetTemperaturesC) {
                val state = _deviceState.value
                val currentLevel = state.overclockLevel
                // On B6X, targets of 10 °C or below are refused unless the overclock level is
                // above 0.
                if (targetTemperature <= 10 && currentLevel <= 0) {
                    _deviceState.value = state.copy(lastError = "当前状态暂不可用此温度")
                    return
                }
                // Zero wind or cold levels fall back to 4500 and 125.
                sendRunModeConfig(
                    B9xCommand.SetRunModeConfig(
                        mode = B9xRunMode.SMART.raw,
                        targetTemperature = targetTemperature,
                        windLevel = state.windLevel.takeIf { it > 0 } ?: 4500,
                        coldLevel = state.coldLevel.takeIf { it > 0 } ?: 125,
                        windLevelOverclock = 5000,
                        coldLevelOverclock = 178,
                    ),
                    B9xRunMode.SMART,
                )
                return
            }
            // On B6X, anything other than a listed Smart target is ignored.
            return
        }

        val capability = profile.cooling ?: return
        if (!profile.supportsRunModeParameterTuning) return
        val effectiveMode = _deviceState.value.desiredRunMode ?: _deviceState.value.pendingRunMode ?: _deviceState.value.runMode
        if (effectiveMode !in setOf(
                B9xRunMode.SMART,
                B9xRunMode.MANUAL,
                B9xRunMode.EXPERIMENTAL_SMART,
            )
        ) return

        val maxSmartTemperature = capability.targetTemperatureMaxC
        val minSmartTemperature = capability.targetTemperatureMinC
        // For example, with a 20..35 range, a request of 40 is sent as 35.
        val effectiveTargetTemperature = targetTemperature.coerceIn(minSmartTemperature, maxSmartTemperature)
        val experimentalSmart = profile.model == FlydigiCoolerModel.B8X && effectiveMode == B9xRunMode.EXPERIMENTAL_SMART
        // B8X experimental Smart allows wind up to 5500 instead of the profile maximum.
        val experimentalWindLimit = if (experimentalSmart) 5500 else capability.windLevelMax

        val sentWindLevel = if (experimentalSmart) {
            windLevel.coerceIn(capability.windLevelMin, experimentalWindLimit)
        } else {
            windLevel.coerceIn(capability.windLevelMin, capability.windLevelMax)
        }
        // 实验智能模式下响应风速最高 4500，恢复风速使用请求值
        val effectiveWindLevel = if (experimentalSmart) sentWindLevel.coerceAtMost(4500) else sentWindLevel
        val effectiveColdLevel = coldLevel.coerceIn(0, capability.coldLevelMax)

        if (experimentalSmart) {
            // 记住 B8X 专家参数（目标温度与请求风速）。
            _deviceState.value = _deviceState.value.copy(expertWindRequested = sentWindLevel)
            updateSettings { current ->
                current.copy(
                    rememberedB8xExpertTargetC = effectiveTargetTemperature,
                    rememberedB8xExpertWindRpm = sentWindLevel,
                )
            }.also {
                persistSetting { preferences.setRememberedB8xExpert(effectiveTargetTemperature, sentWindLevel) }
            }
        } else if (effectiveMode != B9xRunMode.EXPERIMENTAL_SMART) {
            _deviceState.value = _deviceState.value.copy(expertWindRequested = null)
        }

        val config = B9xCommand.SetRunModeConfig(
            mode = effectiveMode.raw,
            targetTemperature = effectiveTargetTemperature,
            windLevel = effectiveWindLevel,
            coldLevel = effectiveColdLevel,
            windLevelOverclock = sentWindLevel,
            coldLevelOverclock = effectiveColdLevel,
        )
        // Only B9X uses the responsive path with polling and verify.
        if (profile.model == FlydigiCoolerModel.B9X) {
            sendB9xResponsiveRunModeConfig(
                config = config,
                target = effectiveMode,
            )
        } else {
            sendRunModeConfig(config, effectiveMode)
        }
    }

    private fun manualPresetMatches(state: B9xDeviceState, index: Int): Boolean {
        val profile = deviceProfile()
        val preset = profile.cooling?.manualPresets?.getOrNull(index) ?: return false
        // B8X telemetry is matched more loosely: cold within 5 and wind within 300, against 2 and
        // 250 for other models.
        val coldTolerance = if (profile.model == FlydigiCoolerModel.B8X) 5 else 2
        val windTolerance = if (profile.model == FlydigiCoolerModel.B8X) 300 else 250
        return state.runMode == B9xRunMode.MANUAL &&
            preset.matchesTelemetry(state.windLevel, state.coldLevel, windTolerance, coldTolerance)
    }

    /**
     * B9X 的模式切换：立即更新待定状态并发送配置，随后轮询实时状态并延迟验证。
     * 冻结流程进行中时只暂存最后一次模式请求；演示模式下跳过硬件确认。
     */
    private fun sendB9xResponsiveRunModeConfig(
        config: B9xCommand.SetRunModeConfig,
        target: B9xRunMode,
        expectedSmartPreset: Int? = null,
        expectedManualPreset: Int? = null,
    ) {
        // Non-B9X models use the plain send path, passing the preset expectations through.
        if (deviceProfile().model != FlydigiCoolerModel.B9X) {
            sendRunModeConfig(
                config,
                target,
                expectedSmartPreset,
                expectedManualPreset,
            )
            return
        }
        // If the connection is not READY, the request is dropped silently and no state is changed.
        if (_connectionState.value != BleConnectionState.READY) return
        val state = _deviceState.value
        // This generation is captured so the queued replay and the delayed verify can compare it
        // with the live counter and ignore a request that a newer intent has replaced.
        val generation = userModeIntentGeneration

        // 冻结流程进行中时只暂存最后一次模式请求。
        if (freezeVerifyRunnable != null || state.freezeRequested != null || state.freezeMode) {
            queueLatestModeAction(target.displayName) {
                if (generation != userModeIntentGeneration) {
                    B9xRuntimeLog.append("模式owner：丢弃旧B9X目标 generation=$generation ${target.displayName}")
                } else {
                    sendB9xResponsiveRunModeConfig(config, target, expectedSmartPreset, expectedManualPreset)
                }
            }
            _deviceState.value = state.copy(
                lastError = "正在等待设备真实退出超频；已暂存最后模式：${target.displayName}",
            )
            return
        }

        // Demo mode has no polling, verify or retry. The desired mode is cleared right after
        // sending.
        if (settings.value.demoModeEnabled) {
            modeVerifyRunnable?.let(handler::removeCallbacks)
            modeVerifyRunnable = null
            modeTransitionSentAtElapsedMs = 0L
            cancelFastModeUpdate("宣传演示模式快速切换", false)
            clearQueuedModeAction("宣传演示模式快速切换")
            _deviceState.value = state.copy(
                pendingRunMode = target,
                smartPresetRequested = expectedSmartPreset,
                manualPresetRequested = expectedManualPreset,
                lastError = null,
            )
            send(config)
            if (target in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.EXPERIMENTAL_SMART)) {
                applyIndependentModeLight(target.raw, 80L)
            }
            clearDesiredRunModeIfCurrent(target, generation)
            B9xRuntimeLog.append("宣传演示：${target.displayName} 使用无硬件确认快速路径")
            return
        }

        // Any earlier verify, fast update and queued action is cancelled first, so the latest tap
        // wins and an old verify cannot clear the new pending mode.
        modeVerifyRunnable?.let(handler::removeCallbacks)
        modeVerifyRunnable = null
        modeTransitionSentAtElapsedMs = 0L
        cancelFastModeUpdate("B9X v0.8.70直达模式接管", false)
        clearQueuedModeAction("B9X用户模式直达")
        // The retry budget is reset for each new user intent.
        modeRetry = 0

        // This reads the live state rather than the earlier snapshot, so any update made by the
        // calls above is kept.
        _deviceState.value = _deviceState.value.copy(
            pendingRunMode = target,
            smartPresetRequested = expectedSmartPreset,
            manualPresetRequested = expectedManualPreset,
            lastError = null,
        )
        send(config)
        // 不等待设备回执，先给模式灯反馈。
        if (target in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.EXPERIMENTAL_SMART)) {
            applyIndependentModeLight(target.raw, 70L)
        }
        // 分几次轮询设备实时状态。
        for (delayMs in listOf(250L, 600L, 1_000L)) {
            scheduleUserModeRealtimePoll(generation, delayMs)
        }

        // The check runs 1450 ms after the send, after the 250, 600 and 1000 ms polls. A result
        // older than the current intent generation is dropped without touching state. A mismatch
        // resends the config at most MODE_RETRY_MAX (1) time, so the config is sent at most twice.
        // After that, the pending fields are cleared with an error and a queued action is released.
        val verify = Runnable {
            if (generation != userModeIntentGeneration) {
                modeVerifyRunnable = null
                B9xRuntimeLog.append("模式owner：旧B9X验证失效 generation=$generation ${target.displayName}")
                return@Runnable
            }
            val now = _deviceState.value
            val matched = now.runMode == target &&
                (expectedSmartPreset == null || smartPresetMatches(now, expectedSmartPreset)) &&
                (expectedManualPreset == null || manualPresetMatches(now, expectedManualPreset))
            if (matched) {
                modeVerifyRunnable = null
                modeTransitionSentAtElapsedMs = 0L
                _deviceState.value = now.copy(
                    pendingRunMode = null,
                    smartPresetRequested = null,
                    manualPresetRequested = null,
                    lastError = null,
                )
                clearDesiredRunModeIfCurrent(target, generation)
                if (target in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.EXPERIMENTAL_SMART)) {
                    applyIndependentModeLight(target.raw, 80L)
                }
                return@Runnable
            }
            if (modeRetry < MODE_RETRY_MAX && _connectionState.value == BleConnectionState.READY &&
                generation == userModeIntentGeneration
            ) {
                modeRetry += 1
                send(config)
                scheduleUserModeRealtimePoll(generation, 350L)
                scheduleUserModeRealtimePoll(generation, 750L)
                // modeVerifyRunnable is still this check, which runs once more after the resend.
                modeVerifyRunnable?.let { handler.postDelayed(it, MODE_VERIFY_DELAY_MS) }
                return@Runnable
            }
            modeVerifyRunnable = null
            modeTransitionSentAtElapsedMs = 0L
            _deviceState.value = now.copy(
                pendingRunMode = null,
                smartPresetRequested = null,
                manualPresetRequested = null,
                lastError = "设备未确认${target.displayName}参数，请重试",
            )
            clearDesiredRunModeIfCurrent(target, generation)
            drainQueuedModeAction("前序模式确认失败，释放最新用户目标")
        }
        modeVerifyRunnable = verify
        handler.postDelayed(verify, MODE_VERIFY_DELAY_MS)
        B9xRuntimeLog.append("B9X模式直达：${target.displayName}，采用v0.8.70 latest-tap-wins")
    }

    private fun startB8xModeTransition(
        setRunModeCommand: B9xCommand.SetRunModeConfig,
        target: B9xRunMode,
        pendingSmartPreset: Int?,
        pendingManualPreset: Int?,
        logLabel: String,
        intentGeneration: Long
    ) {
        cancelFastModeUpdate("B8X开始${target.displayName}真实模式切换")
        clearModeWriteAck()
        // modeRetry is reset only here. The write-failure path and the verify-failure path share
        // it, so a transition gets at most one retry in total.
        modeRetry = 0
        // pendingRunMode must be set before dispatching, because the dispatch guard requires it to
        // equal the target.
        _deviceState.value = _deviceState.value.copy(
            pendingRunMode = target,
            smartPresetRequested = pendingSmartPreset,
            manualPresetRequested = pendingManualPreset,
            lastError = null
        )
        if (target in setOf(
                B9xRunMode.SMART,
                B9xRunMode.MANUAL,
                B9xRunMode.EXPERIMENTAL_SMART
            )
        ) {
            applyIndependentModeLight(target.raw, 55L)
        }
        dispatchB8xModeAttempt(
            setRunModeCommand,
            target,
            pendingSmartPreset,
            pendingManualPreset,
            logLabel,
            intentGeneration
        )
    }

    private fun dispatchB8xModeAttempt(
        setRunModeCommand: B9xCommand.SetRunModeConfig,
        target: B9xRunMode,
        pendingSmartPreset: Int?,
        pendingManualPreset: Int?,
        logLabel: String,
        intentGeneration: Long
    ) {
        // An attempt is dropped without feedback if a newer user intent replaced this one, the
        // link is not READY, or the pending mode no longer equals the target. A retry that is
        // posted later passes through this same check.
        if (intentGeneration != userModeIntentGeneration ||
            _connectionState.value != BleConnectionState.READY ||
            _deviceState.value.pendingRunMode != target
        ) return
        // Each send gets a fresh attempt number. A write callback from an older send then fails
        // the check in its callback and changes nothing.
        val attemptGeneration = modeWriteAttemptGeneration + 1L
        modeWriteAttemptGeneration = attemptGeneration
        // 清除上一次尝试留下的写入确认。
        modeWriteAckAtElapsedMs = 0L
        modeWriteAckTarget = null
        modeWriteAckIntentGeneration = 0L
        modeTransitionSentAtElapsedMs = 0L
        // Cancel the verify of an earlier attempt so it cannot judge this new write.
        modeVerifyRunnable?.let(handler::removeCallbacks)
        // 占位：在写入回调安排核对之前标记模式事务仍在进行。
        val timeout = Runnable { }
        // A non-null modeVerifyRunnable marks the transaction as in flight. The deferred preset
        // restores below only run when it is null.
        modeVerifyRunnable = timeout
        B9xRuntimeLog.append("B8X模式事务：下发 attempt=$attemptGeneration generation=$intentGeneration target=$logLabel")
        send(setRunModeCommand) { written ->
            if (attemptGeneration != modeWriteAttemptGeneration ||
                intentGeneration != userModeIntentGeneration
            ) return@send
            if (_deviceState.value.pendingRunMode != target) return@send
            if (!written) {
                // With modeRetry < 1, a failed write is retried once after 80 ms. Past that, or
                // when not READY, the transition is abandoned.
                if (modeRetry < 1 && _connectionState.value == BleConnectionState.READY) {
                    modeRetry += 1
                    B9xRuntimeLog.append("B8X模式事务：写入失败，重试 target=$logLabel")
                    handler.postDelayed(
                        { dispatchB8xModeAttempt(setRunModeCommand, target, pendingSmartPreset, pendingManualPreset, logLabel, intentGeneration) },
                        80L
                    )
                } else {
                    // The target is given up here. All pending values are cleared so the user can
                    // pick again, and any queued action is released.
                    modeVerifyRunnable = null
                    clearModeWriteAck()
                    _deviceState.value = _deviceState.value.copy(
                        pendingRunMode = null,
                        smartPresetRequested = null,
                        manualPresetRequested = null,
                        lastError = "设备未写入${target.displayName}；请重试"
                    )
                    clearDesiredRunModeIfCurrent(target, intentGeneration)
                    drainQueuedModeAction("B8X模式写入失败，释放最新目标")
                }
                return@send
            }
            modeWriteAckAtElapsedMs = SystemClock.elapsedRealtime()
            modeWriteAckTarget = target
            modeWriteAckIntentGeneration = intentGeneration
            // Both timestamps come from the same write completion. The 620 ms verify window
            // therefore starts at the GATT ack, not at the call to send.
            modeTransitionSentAtElapsedMs = modeWriteAckAtElapsedMs
            B9xRuntimeLog.append("B8X模式事务：GATT写入成功 generation=$intentGeneration target=$logLabel")
            // 写入成功后分三次轮询实时状态。
            scheduleUserModeRealtimePoll(intentGeneration, 70L)
            scheduleUserModeRealtimePoll(intentGeneration, 180L)
            scheduleUserModeRealtimePoll(intentGeneration, 360L)
            val verify = Runnable {
                // A newer intent owns the state, so this verify exits without touching it.
                if (intentGeneration != userModeIntentGeneration) {
                    modeVerifyRunnable = null
                    return@Runnable
                }
                val storedDeviceState = _deviceState.value
                if (storedDeviceState.pendingRunMode != target) {
                    modeVerifyRunnable = null
                    return@Runnable
                }
                // A null pending preset counts as matched.
                val smartPresetMatched = pendingSmartPreset == null ||
                    smartPresetMatches(storedDeviceState, pendingSmartPreset)
                val manualPresetMatched = pendingManualPreset == null ||
                    manualPresetMatches(storedDeviceState, pendingManualPreset)
                if (storedDeviceState.runMode == target) {
                    modeVerifyRunnable = null
                    clearModeWriteAck()
                    // 主模式已确认；智能档 2 未匹配时只提示，不再保留待确认值。
                    val extremePresetUnconfirmed =
                        pendingSmartPreset == 2 && !smartPresetMatched
                    // An unmatched manual preset stays pending after the main mode is confirmed.
                    // An unmatched smart preset stays pending too, unless it is 2.
                    val reportedManualPreset = pendingManualPreset?.takeUnless { manualPresetMatched }
                    _deviceState.value = storedDeviceState.copy(
                        pendingRunMode = null,
                        smartPresetRequested = pendingSmartPreset?.takeIf { !smartPresetMatched && !extremePresetUnconfirmed },
                        manualPresetRequested = reportedManualPreset,
                        lastError = if (extremePresetUnconfirmed) b8xExtremeUnconfirmedMessage(storedDeviceState) else null
                    )
                    clearDesiredRunModeIfCurrent(target, intentGeneration)
                    val presetRestoreDeferredForeground = setOf(
                        B9xRunMode.SMART,
                        B9xRunMode.MANUAL,
                        B9xRunMode.EXPERIMENTAL_SMART
                    ).contains(target)
                    if (presetRestoreDeferredForeground) {
                        applyIndependentModeLight(target.raw, 60L)
                    }
                    // Preset catch-up is only scheduled when no mode action is queued. Each post
                    // waits 35 ms and checks again that the intent, the empty queue, the idle
                    // transaction and the confirmed mode still hold. An unmatched smart preset 2
                    // is also re-sent here, even though its pending value was dropped.
                    if (queuedModeAction == null) {
                        pendingSmartPreset
                            ?.takeIf { !smartPresetMatched }
                            ?.let { preset ->
                                handler.postDelayed({
                                    if (
                                        intentGeneration == userModeIntentGeneration &&
                                        queuedModeAction == null &&
                                        modeVerifyRunnable == null &&
                                        _deviceState.value.runMode == target
                                    ) setSmartPreset(preset, false)
                                }, 35L)
                            }
                        pendingManualPreset
                            ?.takeIf { !manualPresetMatched }
                            ?.let { powerPercent ->
                                handler.postDelayed({
                                    if (
                                        intentGeneration == userModeIntentGeneration &&
                                        queuedModeAction == null &&
                                        modeVerifyRunnable == null &&
                                        _deviceState.value.runMode == target
                                    ) setManualPreset(powerPercent, false)
                                }, 35L)
                            }
                    }
                    B9xRuntimeLog.append("B8X模式事务：主模式确认=${target.displayName}；二级档后台追赶=${!smartPresetMatched || !manualPresetMatched}")
                    drainQueuedModeAction("B8X ${target.displayName}已确认")
                    return@Runnable
                }
                // This retry redispatches at once, without the 80 ms delay used for a failed
                // write. It bumps the attempt number and clears the ack.
                if (modeRetry < 1 && _connectionState.value == BleConnectionState.READY) {
                    modeRetry += 1
                    dispatchB8xModeAttempt(setRunModeCommand, target, pendingSmartPreset, pendingManualPreset, logLabel, intentGeneration)
                    return@Runnable
                }
                // The device reported another mode after the retry. Pending values are cleared and
                // the queued action is released so the user is not blocked.
                modeVerifyRunnable = null
                clearModeWriteAck()
                _deviceState.value = storedDeviceState.copy(
                    pendingRunMode = null,
                    smartPresetRequested = null,
                    manualPresetRequested = null,
                    lastError = "设备未确认${target.displayName}；可立即继续选择其他模式"
                )
                clearDesiredRunModeIfCurrent(target, intentGeneration)
                drainQueuedModeAction("B8X模式确认失败，释放最新目标")
            }
            // This replaces the placeholder, so a later dispatch can cancel this verify.
            modeVerifyRunnable = verify
            // 620ms 后核对设备回报的真实模式。
            handler.postDelayed(verify, 620L)
        }
    }

    private fun sendRunModeConfig(
        config: B9xCommand.SetRunModeConfig,
        target: B9xRunMode,
        expectedSmartPreset: Int? = null,
        expectedManualPreset: Int? = null,
        preferVerifiedPresetTransaction: Boolean = false,
    ) {
        val label = buildString {
            append(target.displayName)
            expectedSmartPreset?.let { append("·smart#").append(it) }
            expectedManualPreset?.let { append("·manual#").append(it) }
        }
        // Any newer user intent bumps the generation, so this request's retry and verify callbacks
        // see a mismatch and stand down.
        val intentGeneration = userModeIntentGeneration
        // Re-runs this request later, unless a newer user intent has replaced it in the meantime.
        val retryAction: () -> Unit = {
            if (intentGeneration == userModeIntentGeneration) {
                sendRunModeConfig(config, target, expectedSmartPreset, expectedManualPreset, preferVerifiedPresetTransaction)
            } else {
                B9xRuntimeLog.append("模式owner：丢弃旧等待目标 generation=$intentGeneration $label")
            }
        }
        var current = _deviceState.value
        // On B8X a pending or active Freeze drops this request instead of queueing it, so the user
        // has to choose the mode again after leaving Freeze.
        if (deviceProfile().model == FlydigiCoolerModel.B8X &&
            (freezeVerifyRunnable != null || current.freezeRequested != null || current.freezeMode)
        ) {
            clearQueuedModeAction("B8X Freeze blocks normal 0x20")
            _deviceState.value = current.copy(
                lastError = "B8X 超频体验尚未确认退出；已阻止普通模式下发，请退出后再次选择",
            )
            return
        }
        val pendingVerify = modeVerifyRunnable
        if (settings.value.demoModeEnabled) {
            // Demo mode switches instantly and skips verification against the real device.
            pendingVerify?.let { handler.removeCallbacks(it) }
            modeVerifyRunnable = null
            modeTransitionSentAtElapsedMs = 0L
            clearQueuedModeAction("宣传演示模式快速切换")
            _deviceState.value = current.copy(
                pendingRunMode = target,
                smartPresetRequested = expectedSmartPreset,
                manualPresetRequested = expectedManualPreset,
                lastError = null,
            )
            send(config)
            // Only these three modes get the independent mode light.
            if (target in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.EXPERIMENTAL_SMART)) {
                applyIndependentModeLight(target.raw, 80L)
            }
            clearDesiredRunModeIfCurrent(target, intentGeneration)
            B9xRuntimeLog.append("宣传演示：${target.displayName} 跳过真实设备模式验证")
            return
        }
        // One transition at a time: while a verification or pending mode is outstanding, this
        // request is queued.
        if (pendingVerify != null || current.pendingRunMode != null) {
            queueLatestModeAction(label, retryAction)
            return
        }
        // Mode writes wait until the device reports that Freeze has ended.
        if (freezeVerifyRunnable != null || current.freezeRequested != null || current.freezeMode) {
            queueLatestModeAction(label, retryAction)
            _deviceState.value = current.copy(
                lastError = "正在等待设备真实退出超频；已暂存最后模式：$label",
            )
            return
        }
        // Either level counts: coldLevel 150 with coldLevelOverclock 180 is high power, since 180
        // >= 175.
        val highPower = maxOf(config.coldLevel, config.coldLevelOverclock) >= 175
        if (protectionVerifyRunnable != null || current.coldProtectionRequested != null) {
            // Waits if the running protection transaction was not started by a mode switch, or if
            // this target also needs protection; the requested presets are kept meanwhile.
            if (!protectionModeSafetyOwned || highPower) {
                _deviceState.value = current.copy(
                    smartPresetRequested = expectedSmartPreset ?: current.smartPresetRequested,
                    manualPresetRequested = expectedManualPreset ?: current.manualPresetRequested,
                    lastError = null,
                )
                queueLatestModeAction(label, retryAction)
                return
            }
            // A low-power target supersedes the protection transaction this mode switch started itself.
            protectionVerifyRunnable?.let { handler.removeCallbacks(it) }
            protectionVerifyRunnable = null
            protectionRetry = 0
            // Bumping the generation makes the cancelled protection transaction's number differ
            // from the current one.
            protectionTransactionGeneration += 1L
            clearProtectionWriteAck()
            val droppedWrites = gattClient.cancelPendingWrites("cold_protection")
            protectionModeSafetyOwned = false
            _deviceState.value = current.copy(
                coldProtectionRequested = null,
                lastError = null,
            )
            // Re-reads the state so later copies build on the cleared protection request instead
            // of the stale snapshot.
            current = _deviceState.value
            B9xRuntimeLog.append(
                "B8X模式事务：最新低功率目标=$label 取消旧高功率保护事务；queuedDropped=$droppedWrites",
            )
        }
        if (highPower && deviceProfile().supportsProtection && !_deviceState.value.coldProtectionEnabled) {
            // High cooling levels need protection enabled first; the mode is resent afterwards.
            _deviceState.value = current.copy(
                smartPresetRequested = expectedSmartPreset ?: current.smartPresetRequested,
                manualPresetRequested = expectedManualPreset ?: current.manualPresetRequested,
                lastError = null,
            )
            queueLatestModeAction(label, retryAction)
            setColdProtectionEnabled(true, true)
            return
        }
        val latest = _deviceState.value
        // Same mode already active with nothing pending, so only its parameters change and no
        // verified transition is run.
        if (!preferVerifiedPresetTransaction && latest.runMode == target && latest.pendingRunMode == null) {
            scheduleFastModeUpdate(config, target, expectedSmartPreset, expectedManualPreset, label)
            return
        }
        if (deviceProfile().model == FlydigiCoolerModel.B8X) {
            startB8xModeTransition(config, target, expectedSmartPreset, expectedManualPreset, label, intentGeneration)
            return
        }
        cancelFastModeUpdate("开始${target.displayName}真实模式切换")
        modeRetry = 0
        _deviceState.value = latest.copy(
            pendingRunMode = target,
            smartPresetRequested = expectedSmartPreset,
            manualPresetRequested = expectedManualPreset,
            lastError = null,
        )
        // Stays at 0 whenever no mode transition is outstanding.
        modeTransitionSentAtElapsedMs = SystemClock.elapsedRealtime()
        send(config)
        if (target in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.EXPERIMENTAL_SMART)) {
            applyIndependentModeLight(target.raw, 70L)
        }
        // The polls refresh the reported state, so the last one at 850 ms lands before the check
        // at 1150 ms.
        for (delayMs in listOf(180L, 420L, 850L)) {
            scheduleUserModeRealtimePoll(intentGeneration, delayMs)
        }
        // Checks whether the device reports the requested mode and presets, retrying the write once.
        val verify = Runnable {
            if (intentGeneration != userModeIntentGeneration) {
                modeVerifyRunnable = null
                B9xRuntimeLog.append("模式owner：旧验证失效 generation=$intentGeneration $label")
                return@Runnable
            }
            val state = _deviceState.value
            val modeMatches = state.runMode == target
            val smartMatches = expectedSmartPreset == null || smartPresetMatches(state, expectedSmartPreset)
            val manualMatches = expectedManualPreset == null || manualPresetMatches(state, expectedManualPreset)
            val b8xModeConfirmed = deviceProfile().model == FlydigiCoolerModel.B8X && modeMatches
            if (modeMatches && (b8xModeConfirmed || smartMatches && manualMatches)) {
                modeVerifyRunnable = null
                modeTransitionSentAtElapsedMs = 0L
                // With the mode confirmed but a preset still off, that preset stays requested, to
                // be sent on its own.
                val pendingSmart =
                    if (b8xModeConfirmed && expectedSmartPreset != null && !smartMatches) expectedSmartPreset else null
                val pendingManual =
                    if (b8xModeConfirmed && expectedManualPreset != null && !manualMatches) expectedManualPreset else null
                _deviceState.value = state.copy(
                    pendingRunMode = null,
                    smartPresetRequested = pendingSmart,
                    manualPresetRequested = pendingManual,
                    lastError = null,
                )
                clearDesiredRunModeIfCurrent(target, intentGeneration)
                if (target in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.EXPERIMENTAL_SMART)) {
                    applyIndependentModeLight(target.raw, 80L)
                }
                if (b8xModeConfirmed && queuedModeAction == null) {
                    // The mode is confirmed but the preset is not yet; send the preset on its own.
                    if (expectedSmartPreset != null && !smartMatches) {
                        handler.postDelayed({
                            // The preset is sent only if nothing newer was queued or started and
                            // the mode still holds after the 45 ms delay.
                            if (intentGeneration == userModeIntentGeneration && queuedModeAction == null &&
                                modeVerifyRunnable == null && _deviceState.value.runMode == target
                            ) {
                                setSmartPreset(expectedSmartPreset, false)
                            }
                        }, 45L)
                    } else if (expectedManualPreset != null && !manualMatches) {
                        handler.postDelayed({
                            if (intentGeneration == userModeIntentGeneration && queuedModeAction == null &&
                                modeVerifyRunnable == null && _deviceState.value.runMode == target
                            ) {
                                setManualPreset(expectedManualPreset, false)
                            }
                        }, 45L)
                    }
                }
                drainQueuedModeAction("${target.displayName}已确认")
                return@Runnable
            }
            // Only one resend is allowed, and only while the link is READY and this intent is
            // still the latest.
            if (modeRetry < 1 && _connectionState.value == BleConnectionState.READY &&
                intentGeneration == userModeIntentGeneration
            ) {
                modeRetry++
                modeTransitionSentAtElapsedMs = SystemClock.elapsedRealtime()
                send(config)
                scheduleUserModeRealtimePoll(intentGeneration, 260L)
                scheduleUserModeRealtimePoll(intentGeneration, 620L)
                // modeVerifyRunnable is this same Runnable here, since it is assigned right after
                // being posted and before it can run; the next check comes 950 ms after the
                // resend.
                modeVerifyRunnable?.let { handler.postDelayed(it, 950L) }
                return@Runnable
            }
            // After the single retry fails, the pending fields are cleared so the queued latest
            // choice can be released.
            modeVerifyRunnable = null
            modeTransitionSentAtElapsedMs = 0L
            _deviceState.value = state.copy(
                pendingRunMode = null,
                smartPresetRequested = null,
                manualPresetRequested = null,
                lastError = "设备未确认${target.displayName}参数；将按最后一次选择继续尝试",
            )
            clearDesiredRunModeIfCurrent(target, intentGeneration)
            drainQueuedModeAction("前序模式确认失败，释放最新用户目标")
        }
        handler.postDelayed(verify, if (deviceProfile().model == FlydigiCoolerModel.B8X) 820L else 1150L)
        modeVerifyRunnable = verify
    }

    // -------------------------------------------------------------------- commands

    /** 只记住自由变频曲线，不下发到设备。 */
    fun rememberCustomCurveOnly(levels: List<Int>) {
        // Only a nine-point curve is kept. Each point is clamped to 1..8, so [0,3,9,…] is stored
        // as "1,3,8,…". Any other length is ignored without a message.
        if (deviceProfile().supportsCustomCurve && levels.size == 9) {
            val text = levels.map { it.coerceIn(1, 8) }.joinToString(",")
            updateSettings { it.copy(rememberedCustomCurve = text) }
            persistSetting { preferences.setRememberedCustomCurve(text) }
        }
    }

    fun setCustomCurve(
        levels: List<Int>,
        applyModeLight: Boolean = true,
        rememberSelection: Boolean = true,
        onConfirmed: (() -> Unit)? = null,
    ) {
        // rememberSelection 为 false 时只下发曲线，不改写用户记忆的曲线。
        if (!deviceProfile().supportsCustomCurve) {
            _deviceState.value = _deviceState.value.copy(
                lastError = "${deviceProfile().model.displayName} 不支持 B9X 九点自由变频曲线",
            )
            return
        }
        // A curve of any length other than nine is dropped silently, with no status text.
        if (levels.size != 9) return
        val safeLevels = levels.map { it.coerceIn(1, 8) }
        // Every delayed runnable below compares against this snapshot. Once
        // userModeIntentGeneration moves on, stale polls, fallbacks and queued actions do nothing.
        val generation = userModeIntentGeneration
        if (settings.value.demoModeEnabled) {
            if (rememberSelection) {
                val text = safeLevels.joinToString(",")
                updateSettings { it.copy(rememberedCustomCurve = text) }
                persistSetting { preferences.setRememberedCustomCurve(text) }
            }
            /* 宣传演示模式：自由变频快速切换不等待真实模式 ACK。 */
            modeVerifyRunnable?.let { handler.removeCallbacks(it) }
            modeVerifyRunnable = null
            modeTransitionSentAtElapsedMs = 0L
            clearQueuedModeAction("宣传演示自由变频快速切换")
            send(B9xCommand.SetCustomCurve(safeLevels))
            if (applyModeLight && settings.value.softwareThermalMode == -1) {
                applyIndependentModeLight(B9xRunMode.CUSTOM.raw, 80L)
            }
            clearDesiredRunModeIfCurrent(B9xRunMode.CUSTOM, generation)
            // Demo mode posts onConfirmed straight away, without waiting for the device to report
            // CUSTOM.
            onConfirmed?.let { handler.post(it) }
            B9xRuntimeLog.append("宣传演示：自由变频跳过真实设备模式验证")
            return
        }
        // The direct path is only for plain user taps. Calls that pass onConfirmed, or that skip
        // remembering, go through the queue path so the callback can wait for confirmation.
        if (
            deviceProfile().model == FlydigiCoolerModel.B9X &&
            rememberSelection &&
            onConfirmed == null
        ) {
            val current = _deviceState.value
            // B9X 用户主动点自由变频即为最终意图；超频体验运行中时拒绝切换。
            if (current.freezeSwitchChecked) {
                _deviceState.value = current.copy(
                    lastError = "超频体验运行中，请先退出后再切换自由变频"
                )
                return
            }

            /*
             * B9X 用户档直达，以最后一次点击为准：
             * 取消旧的模式验证、快速更新和排队动作。
             */
            modeVerifyRunnable?.let { handler.removeCallbacks(it) }
            modeVerifyRunnable = null
            modeTransitionSentAtElapsedMs = 0L
            cancelFastModeUpdate("B9X v0.8.70自由变频直达", clearOptimisticPreset = false)
            clearQueuedModeAction("B9X用户自由变频直达")

            val text = safeLevels.joinToString(",")
            updateSettings { it.copy(rememberedCustomCurve = text) }
            persistSetting { preferences.setRememberedCustomCurve(text) }
            modeRetry = 0

            _deviceState.value = current.copy(
                runMode = B9xRunMode.CUSTOM,
                modeParameters = current.modeParameters + (B9xRunMode.CUSTOM.raw to safeLevels),
                customModeLevels = safeLevels,
                desiredRunMode = null,
                pendingRunMode = null,
                lastError = null,
            )
            send(B9xCommand.SetCustomCurve(safeLevels))
            if (applyModeLight && settings.value.softwareThermalMode == -1) {
                applyIndependentModeLight(B9xRunMode.CUSTOM.raw, 70L)
            }

            /*
             * 稀疏实时采样只确认状态；兜底补发一次自由变频。
             */
            handler.postDelayed({ clearDesiredRunModeIfCurrent(B9xRunMode.CUSTOM, generation) }, 350L)
            listOf(
                USER_MODE_REALTIME_POLL1_MS,
                USER_MODE_REALTIME_POLL2_MS,
                USER_MODE_REALTIME_POLL3_MS,
            ).forEach { scheduleUserModeRealtimePoll(generation, it) }
            val customFallback = Runnable {
                if (userModeIntentGeneration != generation || !_deviceState.value.connected) return@Runnable
                val latest = _deviceState.value
                // The fallback counts as confirmed only if the mode reads CUSTOM and the curve
                // levels are also reported back. Either one alone triggers the resend.
                if (latest.runMode == B9xRunMode.CUSTOM && latest.customModeLevels == safeLevels) return@Runnable
                B9xRuntimeLog.append("B9X用户自由变频未证实，安静执行一次自由变频兜底补发")
                _deviceState.value = latest.copy(
                    desiredRunMode = B9xRunMode.CUSTOM,
                    lastError = "B9X模式写入未完全证实，已自由变频补发；不重复唤窗",
                )
                send(B9xCommand.SetCustomCurve(safeLevels))
            }
            handler.postDelayed(customFallback, USER_MODE_FORCE_VERIFY_MS)
            // The fallback is kept so that the next intent, or a queued action, can cancel it.
            modeVerifyRunnable = customFallback
            B9xRuntimeLog.append("B9X模式直达：自由变频，采用v0.8.70 latest-tap-wins")
            return
        }
        /*
         * 前一个模式写入仍在验证 / 等待中时排队，最后一次点击覆盖旧点击。
         */
        val action = {
            // 排队的动作轮到时，只有仍是同一次用户意图才重新应用。
            if (userModeIntentGeneration == generation) {
                // This re-enters with levels that are already clamped. It only runs if no newer
                // user intent has arrived meanwhile.
                setCustomCurve(safeLevels, applyModeLight, rememberSelection, onConfirmed)
            }
        }
        val current = _deviceState.value
        // Any mode or cold-protection write still being verified means this action is queued
        // instead of sent.
        if (
            modeVerifyRunnable == null &&
            current.pendingRunMode == null &&
            protectionVerifyRunnable == null &&
            current.coldProtectionRequested == null
        ) {
            // If a freeze or overclock state is pending or active, the action is also queued, with
            // a status saying it waits for the real exit.
            if (freezeVerifyRunnable == null && current.freezeRequested == null && !current.freezeMode) {
                if (rememberSelection) {
                    val text = safeLevels.joinToString(",")
                    updateSettings { it.copy(rememberedCustomCurve = text) }
                    persistSetting { preferences.setRememberedCustomCurve(text) }
                }
                modeRetry = 0
                _deviceState.value = current.copy(
                    runMode = B9xRunMode.CUSTOM,
                    modeParameters = current.modeParameters + (B9xRunMode.CUSTOM.raw to safeLevels),
                    customModeLevels = safeLevels,
                    desiredRunMode = null,
                    pendingRunMode = null,
                    lastError = null,
                )
                send(B9xCommand.SetCustomCurve(safeLevels))
                if (applyModeLight && settings.value.softwareThermalMode == -1) {
                    applyIndependentModeLight(B9xRunMode.CUSTOM.raw, 70L)
                }
                /*
                 * 自由变频进入稀疏采样，最后强制兜底验证一次。
                 */
                handler.postDelayed({ clearDesiredRunModeIfCurrent(B9xRunMode.CUSTOM, generation) }, 350L)
                listOf(
                    USER_MODE_REALTIME_POLL1_MS,
                    USER_MODE_REALTIME_POLL2_MS,
                    USER_MODE_REALTIME_POLL3_MS,
                ).forEach { scheduleUserModeRealtimePoll(generation, it) }
                // 自由变频安静尾补：已确认则回调，否则补发一次。
                val fallback = Runnable {
                    if (userModeIntentGeneration != generation || !_deviceState.value.connected) return@Runnable
                    val latest = _deviceState.value
                    if (latest.runMode == B9xRunMode.CUSTOM && latest.customModeLevels == safeLevels) {
                        // onConfirmed fires only from this branch. If the 1450 ms check fails, the
                        // curve is resent once and the callback is never called.
                        onConfirmed?.invoke()
                        return@Runnable
                    }
                    B9xRuntimeLog.append("自由变频强制兜底，安静补发一次")
                    _deviceState.value = latest.copy(
                        desiredRunMode = B9xRunMode.CUSTOM,
                    )
                    send(B9xCommand.SetCustomCurve(safeLevels))
                    // The mode light is applied only when softwareThermalMode is -1.
                    if (applyModeLight && settings.value.softwareThermalMode == -1) {
                        applyIndependentModeLight(B9xRunMode.CUSTOM.raw, 70L)
                    }
                }
                handler.postDelayed(fallback, USER_MODE_FORCE_VERIFY_MS)
                modeVerifyRunnable = fallback
                return
            }
            queueLatestModeAction("自由变频", action)
            _deviceState.value = current.copy(lastError = "正在等待设备真实退出超频；已暂存自由变频")
            return
        }
        queueLatestModeAction("自由变频", action)
    }

    fun setDarkMode(value: String) {
        updateSettings { it.copy(darkMode = value) }
        persistSetting { preferences.setDarkMode(value) }
    }

    fun setAccentPreset(value: Int) {
        // Out-of-range input is clamped, for example 7 becomes 4.
        val safe = value.coerceIn(0, 4)
        // Choosing a preset drops any custom accent colour.
        updateSettings { it.copy(accentPreset = safe, customAccentArgb = null) }
        persistSetting { preferences.setAccentPreset(safe) }
    }

    fun setCustomAccentArgb(value: Int?) {
        updateSettings { it.copy(customAccentArgb = value) }
        persistSetting { preferences.setCustomAccentArgb(value) }
    }

    fun setHomeCardAlpha(value: Float) {
        // For example, 0.1 becomes 0.30, which keeps cards at least 30% opaque.
        val safe = value.coerceIn(0.30f, 1.0f)
        updateSettings { it.copy(homeCardAlpha = safe) }
        persistSetting { preferences.setHomeCardAlpha(safe) }
    }


    fun setLiquidAppearance(
        liquidBottomBar: Boolean,
        glassCards: Boolean,
        liquidGlow: Boolean,
        transparentBottomBar: Boolean,
        hideBottomBarText: Boolean,
        glassCardBlur: Boolean,
        liquidSwitches: Boolean
    ) {
        updateSettings {
            it.copy(
                liquidGlassBottomBar = liquidBottomBar,
                liquidGlassSwitchesEnabled = liquidSwitches,
                glassCardsEnabled = glassCards,
                glassCardBlurEnabled = glassCardBlur,
                liquidGlowEnabled = liquidGlow,
                transparentBottomBar = transparentBottomBar,
                hideBottomBarText = hideBottomBarText
            )
        }
        persistSetting {
            // These arguments are positional and in a different order from the copy above, so they
            // must follow the parameter order of setLiquidAppearance in the preferences.
            preferences.setLiquidAppearance(
                liquidBottomBar,
                glassCards,
                liquidGlow,
                transparentBottomBar,
                hideBottomBarText,
                glassCardBlur,
                liquidSwitches
            )
        }
    }

    fun setHomeContent(metricOrder: String, quickFeatures: String, sections: String) {
        // Keeps only known metric names, trimmed and deduplicated in first-seen order, then caps
        // the list at seven. For example, " cpu, fan,cpu,xyz" becomes "cpu,fan", and an empty
        // string stays empty.
        val metrics = metricOrder.split(',').map(String::trim).filter { it in allowedMetrics }.distinct().take(7).joinToString(",")
        // Unlike metrics, features and sections are filtered and deduplicated but have no count
        // limit.
        val features = quickFeatures.split(',').map(String::trim).filter { it in allowedFeatures }.distinct().joinToString(",")
        val selectedSections = sections.split(',').map(String::trim).filter { it in allowedSections }.distinct().joinToString(",")
        updateSettings {
            it.copy(
                homeMetricOrder = metrics,
                homeQuickFeatures = features,
                homeSections = selectedSections
            )
        }
        persistSetting { preferences.setHomeContent(metrics, features, selectedSections) }
    }

    fun setBackgroundPreset(value: Int) {
        // Clamps out-of-range presets, so 5 becomes 3 and -1 becomes 0.
        val preset = value.coerceIn(0, 3)
        updateSettings { it.copy(backgroundPreset = preset) }
        persistSetting { preferences.setBackgroundPreset(preset) }
    }

    fun setStartupAnimationDurationMs(value: Int) {
        val duration = B9xStartupAnimation.normalize(value)
        updateSettings { it.copy(startupAnimationDurationMs = duration) }
        persistSetting { preferences.setStartupAnimationDurationMs(duration) }
    }

    fun setReduceMotion(value: Boolean) {
        // animationEnabled is always set to the opposite of reduceMotion here, but only
        // reduceMotion is handed to persistSetting.
        updateSettings {
            it.copy(
                reduceMotion = value,
                animationEnabled = !value
            )
        }
        persistSetting { preferences.setReduceMotion(value) }
    }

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
        predictivePopAnimDuration: Int
    ) {
        // Durations are clamped to 0..1200, so 1500 becomes 1200 and -50 becomes 0; the same
        // clamped values go to memory and to storage.
        val normalizedTransitionDuration = transitionAnimDuration.coerceIn(0, 1_200)
        val normalizedPopTransitionDuration = popTransitionAnimDuration.coerceIn(0, 1_200)
        val normalizedPredictivePopDuration = predictivePopAnimDuration.coerceIn(0, 1_200)
        updateSettings {
            it.copy(
                reduceMotion = !animationEnabled,
                animationEnabled = animationEnabled,
                listAnimationEnabled = listAnimationEnabled,
                predictiveBackEnabled = predictiveBackEnabled,
                popEnterFromRight = popEnterFromRight,
                transitionAnimType = transitionAnimType,
                popTransitionAnimType = popTransitionAnimType,
                predictivePopAnimType = predictivePopAnimType,
                transitionAnimDuration = normalizedTransitionDuration,
                popTransitionAnimDuration = normalizedPopTransitionDuration,
                predictivePopAnimDuration = normalizedPredictivePopDuration
            )
        }
        persistSetting {
            preferences.setMotionSettings(
                animationEnabled = animationEnabled,
                listAnimationEnabled = listAnimationEnabled,
                predictiveBackEnabled = predictiveBackEnabled,
                popEnterFromRight = popEnterFromRight,
                transitionAnimType = transitionAnimType,
                popTransitionAnimType = popTransitionAnimType,
                predictivePopAnimType = predictivePopAnimType,
                transitionAnimDuration = normalizedTransitionDuration,
                popTransitionAnimDuration = normalizedPopTransitionDuration,
                predictivePopAnimDuration = normalizedPredictivePopDuration
            )
        }
    }

    fun setCustomBackgroundUri(value: String?) {
        setCustomBackground(value, "image")
    }

    fun setCustomBackground(value: String?, mediaType: String = "image") {
        // A null or blank value clears the background.
        val normalized = value?.takeIf { it.isNotBlank() }
        // The match is exact and case-sensitive, so "Video" or an unknown type falls back to
        // "image".
        val normalizedType = if (mediaType == "video") "video" else "image"
        updateSettings {
            it.copy(
                customBackgroundUri = normalized,
                customBackgroundMediaType = if (normalized == null) "image" else normalizedType
            )
        }
        persistSetting { preferences.setCustomBackground(normalized, normalizedType) }
    }

    fun setCustomDeviceImageUri(value: String?) {
        val normalized = value?.takeIf { it.isNotBlank() }
        updateSettings { it.copy(customDeviceImageUri = normalized) }
        persistSetting { preferences.setCustomDeviceImageUri(normalized) }
    }

    fun setOrientationMode(value: String) {
        // The match is case-sensitive, so any other value, including "Portrait", falls back to
        // "system".
        val normalized = if (value in setOf("system", "portrait", "landscape")) value else "system"
        updateSettings { it.copy(orientationMode = normalized) }
        persistSetting { preferences.setOrientationMode(normalized) }
    }

    fun setOverclockWarningAcknowledged(value: Boolean) {
        updateSettings { it.copy(overclockWarningAcknowledged = value) }
        persistSetting { preferences.setOverclockWarningAcknowledged(value) }
    }

    /** Reads a file or content URI of at most 32 MiB; null when missing, too large or unreadable. */
    private fun readBackupMedia(uriText: String?): ByteArray? {
        if (uriText.isNullOrBlank()) return null
        // Any exception, such as a malformed URI, a revoked permission or an IO failure, becomes
        // null instead of propagating.
        return runCatching {
            val uri = Uri.parse(uriText)
            // File sizes are checked before reading, but content streams have no size up front, so
            // they are read in full and only the final check rejects anything over 32 MiB.
            when (uri.scheme?.lowercase()) {
                "file" -> uri.path?.let(::File)
                    ?.takeIf { it.exists() && it.isFile && it.length() <= 32L * 1024L * 1024L }
                    ?.readBytes()
                "content" -> appContext.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                else -> null
            }
        }.getOrNull()?.takeIf { it.size <= 32 * 1024 * 1024 }
    }

    /** Exports the user settings, embedded media and auxiliary preferences as portable backup JSON. */
    suspend fun exportPortableSettings(): String {
        val currentSettings = settings.value
        return JSONObject(
            currentSettings.toPortableBackupJson(
                B9xRuntimeLog.enabled.value,
            ),
        ).apply {
            val images = JSONObject()
            putBackupMedia(images, "customBackground", currentSettings.customBackgroundUri, currentSettings.customBackgroundMediaType)
            // Device image types are detected from the file content, while background types come
            // from the stored settings.
            putBackupMedia(images, "customDevice", currentSettings.customDeviceImageUri, backupDeviceMediaType(currentSettings.customDeviceImageUri))
            putBackupMedia(images, "popupBackground", currentSettings.connectionPopup.backgroundUri, currentSettings.connectionPopup.backgroundMediaType)
            putBackupMedia(images, "popupDevice", currentSettings.connectionPopup.deviceImageUri, backupDeviceMediaType(currentSettings.connectionPopup.deviceImageUri))
            // The embeddedMedia key appears only when at least one media file could be read.
            if (images.length() > 0) put("embeddedMedia", images)
            // If the device-scoped export throws or is not valid JSON, the key is left out and the
            // rest of the backup is still produced.
            runCatching { put("deviceScopedSettings", org.json.JSONObject(preferences.exportDeviceScopedSettingsJson())) }
            put("auxiliaryPreferences", JSONObject().apply {
                portableAuxPrefs.forEach { prefsName -> put(prefsName, sharedPreferencesSnapshot(prefsName)) }
            })
        }.toString(2)
    }

    private fun backupDeviceMediaType(raw: String?): String = try {
        val uri = raw ?: return "image"
        val parsed = Uri.parse(uri)
        val header = ByteArray(32)
        // Reads at most the first 32 bytes for format detection; a null stream counts as zero
        // bytes read.
        val count = (if (parsed.scheme == "file") FileInputStream(File(requireNotNull(parsed.path))) else appContext.contentResolver.openInputStream(parsed))
            ?.use { it.read(header) } ?: 0
        // read returns -1 on an empty stream, so the count is clamped before trimming the header.
        // Any failure while opening or reading falls back to "image".
        if (B9xDeviceMediaFormat.detect(header.copyOf(count.coerceAtLeast(0)), appContext.contentResolver.getType(parsed), parsed.lastPathSegment) == B9xDeviceMediaFormat.Kind.VIDEO) {
            "video"
        } else {
            "image"
        }
    } catch (_: Throwable) {
        "image"
    }

    private fun putBackupMedia(target: JSONObject, key: String, uri: String?, mediaType: String?) {
        val bytes = readBackupMedia(uri) ?: return
        target.put(key, JSONObject().apply {
            put("mediaType", mediaType)
            put("dataBase64", Base64.encodeToString(bytes, Base64.NO_WRAP))
        })
    }

    private fun sharedPreferencesSnapshot(name: String): JSONObject {
        val values = appContext.getSharedPreferences(name, Context.MODE_PRIVATE).all
        return JSONObject().apply {
            values.forEach { (key, rawValue) ->
                val encoded = JSONObject()
                when (rawValue) {
                    is Boolean -> encoded.put("type", "boolean").put("value", rawValue)
                    is Int -> encoded.put("type", "int").put("value", rawValue)
                    is Long -> encoded.put("type", "long").put("value", rawValue)
                    is Float -> encoded.put("type", "float").put("value", rawValue)
                    is String -> encoded.put("type", "string").put("value", rawValue)
                    is Set<*> -> encoded.put("type", "strings").put("value", JSONArray(rawValue.filterIsInstance<String>().sorted()))
                    else -> return@forEach
                }
                put(key, encoded)
            }
        }
    }

    private fun restoreSharedPreferencesSnapshot(name: String, source: JSONObject): Boolean = runCatching {
        // The file is cleared first, so a restore replaces every existing key, and keys with an
        // unknown type are lost.
        val editor = appContext.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear()
        source.keys().forEach { key ->
            val encoded = source.optJSONObject(key) ?: return@forEach
            when (encoded.optString("type")) {
                "boolean" -> editor.putBoolean(key, encoded.optBoolean("value"))
                "int" -> editor.putInt(key, encoded.optInt("value"))
                "long" -> editor.putLong(key, encoded.optLong("value"))
                "float" -> editor.putFloat(key, encoded.optDouble("value").toFloat())
                "string" -> editor.putString(key, encoded.optString("value"))
                "strings" -> {
                    val values = encoded.optJSONArray("value") ?: JSONArray()
                    // Blank entries are dropped, and duplicates collapse into one entry in the
                    // set.
                    editor.putStringSet(key, (0 until values.length()).mapNotNull { index -> values.optString(index).takeIf(String::isNotBlank) }.toSet())
                }
            }
        }
        // commit writes synchronously and reports success; any exception during the restore also
        // yields false.
        editor.commit()
    }.getOrDefault(false)

    private fun restoreBackupMedia(root: JSONObject, key: String, fileName: String): String? {
        val images = root.optJSONObject("embeddedMedia") ?: return null
        val image = images.optJSONObject(key) ?: return null
        // A missing or blank payload returns null from the whole function.
        val data = image.optString("dataBase64", "").ifBlank { return null }
        return runCatching {
            val bytes = Base64.decode(data, Base64.DEFAULT)
            // Embedded media larger than 32 MiB is not restored.
            if (bytes.size > 33_554_432) return null
            val fileSuffix = if (image.optString("mediaType") == "video") ".video" else ""
            // A random suffix gives each restore a new file name, so earlier restored files are
            // never overwritten. The ".video" suffix marks video content.
            val target = File(appContext.filesDir, "${fileName}_${UUID.randomUUID()}$fileSuffix")
            target.outputStream().use { it.write(bytes) }
            Uri.fromFile(target).toString()
        }.getOrNull()
    }

    private fun normalizeImportedMediaUri(uri: String?): String? {
        if (uri.isNullOrBlank()) return null
        val parsed = runCatching { Uri.parse(uri) }.getOrNull() ?: return null
        return when {
            parsed.scheme.equals("file", ignoreCase = true) -> parsed.path?.takeIf { File(it).exists() }?.let { uri }
            else -> uri
        }
    }

    private fun restoreEmbeddedBackupMedia(
        raw: String,
        restored: B9xUserSettings,
    ): B9xUserSettings {
        return runCatching {
            val root = JSONObject(raw)
            // Only "image" or "video" is accepted; anything else keeps the type already in the
            // restored settings.
            val importedBackgroundType = root.optJSONObject("embeddedMedia")
                ?.optJSONObject("customBackground")
                ?.optString("mediaType", restored.customBackgroundMediaType)
                ?.takeIf { it in setOf("image", "video") }
                ?: restored.customBackgroundMediaType
            val restoredBackground = restoreBackupMedia(
                root,
                "customBackground",
                if (importedBackgroundType == "video") "custom_background_video" else "custom_background_image",
            )
            val restoredDevice = restoreBackupMedia(root, "customDevice", "custom_device_image")
            // When no media is embedded, local file URIs are kept only if those files still exist.
            val restoredPopupBackground = restoreBackupMedia(
                root,
                "popupBackground",
                if (restored.connectionPopup.backgroundMediaType == "video") "connection_popup_background_video" else "connection_popup_background_image",
            )
            val restoredPopupDevice = restoreBackupMedia(root, "popupDevice", "connection_popup_device_image")
            restored.copy(
                customBackgroundUri = restoredBackground ?: normalizeImportedMediaUri(restored.customBackgroundUri),
                customBackgroundMediaType = importedBackgroundType,
                customDeviceImageUri = restoredDevice ?: normalizeImportedMediaUri(restored.customDeviceImageUri),
                connectionPopup = restored.connectionPopup.copy(
                    backgroundUri = restoredPopupBackground ?: normalizeImportedMediaUri(restored.connectionPopup.backgroundUri),
                    deviceImageUri = restoredPopupDevice ?: normalizeImportedMediaUri(restored.connectionPopup.deviceImageUri),
                ),
            )
        }.getOrElse { restored }
    }

    /**
     * Checks whether a restored channel fits the saved device name.
     * The auto channel and a missing name always match.
     */
    private fun importedChannelMatchesName(channel: String, name: String?): Boolean {
        if (channel == "auto" || name.isNullOrBlank()) return true
        return when (FlydigiCoolerModel.fromChannel(channel)) {
            FlydigiCoolerModel.B9X -> name.contains("B9X", ignoreCase = true)
            FlydigiCoolerModel.B6X -> name.contains("B6X", ignoreCase = true)
            FlydigiCoolerModel.B7X -> name.contains("B7X", ignoreCase = true)
            FlydigiCoolerModel.B8X -> name.contains("B8X", ignoreCase = true)
            FlydigiCoolerModel.BLACKSHARK_5_PRO ->
                Br52Protocol.SCAN_NAMES.any { it.equals(name.trim(), ignoreCase = true) }
            FlydigiCoolerModel.BLACKSHARK_6_PRO ->
                Br62Protocol.looksLikeBr62Name(name) &&
                    !RedMagicProtocol.looksLikeRedMagicName(name)
            FlydigiCoolerModel.REDMAGIC_5_PRO,
            FlydigiCoolerModel.REDMAGIC_6_PRO,
            FlydigiCoolerModel.REDMAGIC_6_PRO_PLUS,
            FlydigiCoolerModel.REDMAGIC_8_PRO ->
                RedMagicProtocol.channelFromName(name) == CoolerDeviceCatalog.baseChannel(channel)
            FlydigiCoolerModel.UNSELECTED -> true
        }
    }

    private fun reconcileImportedDeviceBinding(
        current: B9xUserSettings,
        imported: B9xUserSettings,
    ): B9xUserSettings {
        // A valid current device stays bound; imported devices not already known are appended.
        validSavedAddress(current.lastDeviceAddress)?.let { currentAddress ->
            val knownIds = current.savedDevices
                .flatMap { listOf(it.id, it.bleAddress.uppercase()) }
                .toSet()
            // Known devices match by id or by upper-cased BLE address. Current entries come first,
            // so when the merged list is cut to 32, imported entries are dropped first.
            return imported.copy(
                lastDeviceAddress = currentAddress,
                lastDeviceName = current.lastDeviceName ?: imported.lastDeviceName,
                savedDevices = (current.savedDevices + imported.savedDevices
                    .filterNot { it.id in knownIds || it.bleAddress.uppercase() in knownIds })
                    .take(32),
                activeDeviceId = current.activeDeviceId ?: imported.activeDeviceId,
                defaultDeviceId = current.defaultDeviceId ?: imported.defaultDeviceId,
                deviceChannel = current.deviceChannel,
            )
        }
        // With no valid address in either the current or the imported settings, the binding is
        // cleared instead of pointing at an unusable address.
        val importedAddress = validSavedAddress(imported.lastDeviceAddress) ?: return imported.copy(
            lastDeviceAddress = null,
            lastDeviceName = null,
        )
        val importedName = imported.lastDeviceName?.trim()?.ifBlank { null }
        return imported.copy(
            lastDeviceAddress = importedAddress,
            lastDeviceName = importedName,
            deviceChannel = if (importedChannelMatchesName(imported.deviceChannel, importedName))
                imported.deviceChannel else "auto",
        )
    }

    suspend fun importPortableSettings(json: String): Boolean {
        val current = settings.value
        // Both parses must succeed before anything is written, so malformed JSON returns false and
        // leaves every setting untouched.
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return false
        val imported = parsePortableBackup(current, json) ?: return false
        val restoredMedia = restoreEmbeddedBackupMedia(json, imported)
        when {
            // Poster extraction failures are ignored; any non-video background removes the old
            // poster.
            restoredMedia.connectionPopup.backgroundMediaType == "video" ->
                restoredMedia.connectionPopup.backgroundUri?.let {
                    runCatching { B9xPopupVideoPoster.extract(appContext, Uri.parse(it)) }
                }
            else -> B9xPopupVideoPoster.clear(appContext)
        }
        // Keep the currently bound device instead of the one stored in the backup.
        val currentBinding = reconcileImportedDeviceBinding(current, restoredMedia)
        val restoredRuntimeLog = parsePortableRuntimeLogEnabled(json, B9xRuntimeLog.enabled.value)
        // Only one of Super Island, native island and enhanced notification stays enabled,
        // in that order of precedence.
        val expectedSettings = when {
            currentBinding.superIslandEnabled -> currentBinding.copy(
                nativeIslandEnabled = false, enhancedNotification = false,
            )
            currentBinding.nativeIslandEnabled -> currentBinding.copy(
                superIslandEnabled = false, enhancedNotification = false,
            )
            currentBinding.enhancedNotification -> currentBinding.copy(
                superIslandEnabled = false, nativeIslandEnabled = false,
            )
            else -> currentBinding
        }
        val importedSettings = sanitizeAutomationTargetsForProfile(expectedSettings)
        // The active saved device takes the top-level thermal mode so the two copies agree.
        val committed = importedSettings.copy(
            savedDevices = importedSettings.savedDevices.map { device ->
                if (device.id == importedSettings.activeDeviceId) device.copy(
                    logicalMode = importedSettings.softwareThermalMode
                ) else device
            }
        )
        updateSettings { committed }
        val importedProfile = FlydigiDeviceProfiles.fromChannel(committed.deviceChannel)
        // Anything other than a supported, non-B8X profile with memory overclock on gives null
        // rather than false, so no freeze state is demanded.
        _freezeDesired.value = if (committed.overclockMemoryEnabled && importedProfile.supportsFreeze &&
            importedProfile.model != FlydigiCoolerModel.B8X
        ) true else null
        preferences.applyPortableSettings(committed)
        root.optJSONObject("deviceScopedSettings")?.let {
            preferences.importDeviceScopedSettingsJson(it.toString())
        }
        root.optJSONObject("auxiliaryPreferences")?.let { auxiliaryPreferences ->
            portableAuxPrefs.forEach { name ->
                auxiliaryPreferences.optJSONObject(name)?.let { restoreSharedPreferencesSnapshot(name, it) }
            }
            runCatching { B9xBranding.applyStoredLauncherAlias(appContext) }
            // This runs on the main looper after the auxiliary files are restored. The desktop
            // mode is only released or requested when the stored wish differs from the synced one.
            handler.post {
                val desired = redMagicDesktopStore.desired(_deviceState.value.address)
                if (desired != redMagicDesktopSync.desired) {
                    if (desired == null) redMagicDesktopSync.release() else redMagicDesktopSync.request(desired)
                    synchronizeRedMagicDesktopMode()
                }
            }
        }
        // A live connection keeps its own address and name; only an idle state shows the imported
        // device.
        if (!_deviceState.value.connected && committed.lastDeviceAddress != null) {
            _deviceState.value = _deviceState.value.copy(
                address = committed.lastDeviceAddress,
                deviceName = committed.lastDeviceName ?: fallbackDeviceName()
            )
        }
        B9xRuntimeLog.setEnabled(appContext, restoredRuntimeLog)
        if (committed.autoReconnect && committed.lastDeviceAddress != null && !_deviceState.value.connected) {
            // Settings and connection state are checked again when the callback fires, because
            // either may have changed during the 250 ms delay.
            handler.postDelayed({
                if (settings.value.autoReconnect && !_deviceState.value.connected && !connectionAttemptActive()) {
                    resumeSavedConnection()
                }
            }, 250L)
        }
        return true
    }

    fun setEnhancedNotification(value: Boolean) {
        // Enabling one mode clears the other two. Disabling it leaves them as they were, so all
        // three can end up false.
        val current = settings.value
        // The system integration modes exclude each other.
        val next = current.copy(
            enhancedNotification = value,
            nativeIslandEnabled = if (value) false else current.nativeIslandEnabled,
            superIslandEnabled = if (value) false else current.superIslandEnabled
        )
        // The same computed value goes into state and storage, so the two always hold the same
        // three flags.
        updateSettings { next }
        persistSetting {
            // All three flags are written in one call, so the stored combination matches the one
            // held in memory.
            preferences.setSystemIntegrationMode(
                next.enhancedNotification,
                next.nativeIslandEnabled,
                next.superIslandEnabled
            )
        }
        B9xConnectionService.requestInProcessRefresh()
    }

    fun setNativeIslandEnabled(value: Boolean) {
        val current = settings.value
        // The system integration modes exclude each other.
        val next = current.copy(
            nativeIslandEnabled = value,
            enhancedNotification = if (value) false else current.enhancedNotification,
            superIslandEnabled = if (value) false else current.superIslandEnabled
        )
        updateSettings { next }
        persistSetting {
            preferences.setSystemIntegrationMode(
                next.enhancedNotification,
                next.nativeIslandEnabled,
                next.superIslandEnabled
            )
        }
        B9xConnectionService.requestInProcessRefresh()
    }

    fun setSuperIslandEnabled(value: Boolean) {
        val current = settings.value
        // The system integration modes exclude each other.
        val next = current.copy(
            superIslandEnabled = value,
            enhancedNotification = if (value) false else current.enhancedNotification,
            nativeIslandEnabled = if (value) false else current.nativeIslandEnabled
        )
        updateSettings { next }
        persistSetting {
            preferences.setSystemIntegrationMode(
                next.enhancedNotification,
                next.nativeIslandEnabled,
                next.superIslandEnabled
            )
        }
        B9xConnectionService.requestInProcessRefresh()
    }

    fun setDisconnectSurfaceBehavior(value: String) {
        // Any value other than "hide" or "keep" is stored as "hide", so "remove" becomes "hide".
        val behavior = if (value in setOf(
                "hide",
                "keep"
            )
        ) value else "hide"
        updateSettings { it.copy(disconnectSurfaceBehavior = behavior) }
        persistSetting { preferences.setDisconnectSurfaceBehavior(behavior) }
        B9xConnectionService.requestInProcessRefresh()
    }

    fun setBackgroundStablePriority(value: Boolean) {
        updateSettings { it.copy(backgroundStablePriority = value) }
        persistSetting { preferences.setBackgroundStablePriority(value) }
        B9xConnectionService.requestInProcessRefresh()
    }

    fun setSurfaceDisplay(value: B9xSurfaceDisplaySettings) {
        // Normalizing once here means state and storage both get the normalized value.
        val normalized = value.normalized()
        updateSettings { it.copy(surfaceDisplay = normalized) }
        persistSetting { preferences.setSurfaceDisplay(normalized) }
        B9xConnectionService.requestInProcessRefresh()
    }

    fun setConnectionPopup(value: B9xConnectionPopupSettings) {
        val normalized = value.normalized()
        updateSettings { it.copy(connectionPopup = normalized) }
        persistSetting { preferences.setConnectionPopup(normalized) }
        // Hiding when either switch is off stops an overlay from staying on screen after it is
        // turned off.
        if (!normalized.enabled || !normalized.externalEnabled) {
            handler.post { connectionOverlay.hide() }
            externalPopupActive = false
        }
    }

    internal fun supportsSoftwareMode(
        profile: FlydigiDeviceProfile,
        mode: B9xSoftwareThermalMode
    ): Boolean =
        when (mode) {
            B9xSoftwareThermalMode.NONE -> true
            B9xSoftwareThermalMode.FREE_FREQUENCY -> profile.supportsSoftwareFreeFrequency
            B9xSoftwareThermalMode.BATTERY_TARGET -> profile.supportsSoftwareBatteryControl
            B9xSoftwareThermalMode.COOLER_TARGET -> profile.supportsSoftwareCoolerTarget
        }

    // Target modes hold either a run mode or a software thermal mode target id;
    // anything the profile cannot run falls back to smart mode.
    private fun sanitizeTargetModeForProfile(mode: Int, profile: FlydigiDeviceProfile): Int {
        val supported = when (mode) {
            B9xRunMode.SMART.raw,
            B9xRunMode.MANUAL.raw -> true
            B9xRunMode.CUSTOM.raw -> profile.supportsCustomCurve
            // Overclock needs freeze support and is never allowed on B8X.
            B9xRunMode.OVERCLOCK.raw ->
                profile.supportsFreeze && profile.model != FlydigiCoolerModel.B8X
            B9xRunMode.EXPERIMENTAL_SMART.raw -> profile.supportsExpertMode
            B9xSoftwareThermalMode.FREE_FREQUENCY.targetId,
            B9xSoftwareThermalMode.BATTERY_TARGET.targetId,
            B9xSoftwareThermalMode.COOLER_TARGET.targetId ->
                supportsSoftwareMode(profile, B9xSoftwareThermalMode.fromTargetId(mode))
            else -> false
        }
        return if (supported) mode else B9xRunMode.SMART.raw
    }

    private fun sanitizeTargetPresetForProfile(mode: Int, preset: Int, profile: FlydigiDeviceProfile): Int =
        when (mode) {
            // Keeps the preset if this profile has that smart preset id, otherwise takes the first
            // one, and uses 0 when the list is empty.
            B9xRunMode.SMART.raw -> profile.smartPresets.firstOrNull { it.id == preset }?.id
                ?: profile.smartPresets.firstOrNull()?.id
                ?: 0
            // Clamps to the profile's manual preset indices, e.g. 9 becomes 4 with five presets. A
            // null or empty list gives lastIndex -1, lifted to 0 because coerceIn throws when max
            // is below min.
            B9xRunMode.MANUAL.raw ->
                preset.coerceIn(0, (profile.cooling?.manualPresets?.lastIndex ?: 0).coerceAtLeast(0))
            else -> 0
        }

    private fun sanitizeAutomationTargetsForProfile(
        source: B9xUserSettings,
        profile: FlydigiDeviceProfile = FlydigiDeviceProfiles.fromChannel(source.deviceChannel)
    ): B9xUserSettings {
        fun target(mode: Int, preset: Int): Pair<Int, Int> {
            val safeMode = sanitizeTargetModeForProfile(mode, profile)
            // The preset is checked against the mode after fallback, so a mode that dropped to
            // SMART gets a valid smart preset.
            return safeMode to sanitizeTargetPresetForProfile(safeMode, preset, profile)
        }

        val charging = target(
            source.chargingTargetMode,
            source.chargingTargetPreset
        )
        val game = target(
            source.gameTargetMode,
            source.gameTargetPreset
        )
        val battery = target(
            source.batteryTargetMode,
            source.batteryTargetPreset
        )
        // B8X never keeps the overclock memory flag, whatever was stored.
        val overclockMemoryEnabled =
            if (profile.model == FlydigiCoolerModel.B8X) false else source.overclockMemoryEnabled
        // With no model selected, any non-NONE mode is kept because no profile can be checked;
        // NONE and unsupported modes are stored as -1.
        val softwareMode = B9xSoftwareThermalMode.fromTargetId(source.softwareThermalMode)
            .takeIf {
                it != B9xSoftwareThermalMode.NONE &&
                    (profile.model == FlydigiCoolerModel.UNSELECTED || supportsSoftwareMode(profile, it))
            }
        return source.copy(
            chargingTargetMode = charging.first,
            chargingTargetPreset = charging.second,
            gameTargetMode = game.first,
            gameTargetPreset = game.second,
            batteryTargetMode = battery.first,
            batteryTargetPreset = battery.second,
            overclockMemoryEnabled = overclockMemoryEnabled,
            softwareThermalMode = softwareMode?.targetId ?: -1
        )
    }

    /**
     * For a profile without freeze, this clears the desired freeze, the live freeze fields and the
     * stored memory flag together, so none of them can re-enable freeze.
     */
    private fun persistDeviceProfileSafety(profile: FlydigiDeviceProfile) {
        if (!profile.supportsFreeze) {
            _freezeDesired.value = false
            _deviceState.value = _deviceState.value.copy(freezeMode = false, freezeRequested = null)
            persistSetting { preferences.setOverclockMemoryEnabled(false) }
        }
    }

    fun setDeviceChannel(value: String) {
        val requested = value.lowercase(Locale.ROOT)
        // Locale.ROOT keeps the lowercased key independent of the device locale; unknown channels
        // become "auto".
        val normalizedChannel = if (FlydigiDeviceProfiles.isSupportedChannel(requested)) requested else "auto"
        val previousChannel = settings.value.deviceChannel
        // Setting the channel it already has does nothing, so no disconnect, target reset or
        // reconnect happens.
        if (normalizedChannel == previousChannel) return

        val previousVendor = CoolerDeviceCatalog.baseChannel(previousChannel)
        val nextVendor = CoolerDeviceCatalog.baseChannel(normalizedChannel)
        // Only a change of base vendor channel drops a live connection attempt; switching between
        // models of the same vendor keeps it. Demo mode never disconnects.
        if (!settings.value.demoModeEnabled && connectionAttemptActive() && previousVendor != nextVendor) {
            disconnect()
        }

        val profileAfterChange = FlydigiDeviceProfiles.fromChannel(normalizedChannel)
        // Saved device address, name and bond state survive only within the same base vendor
        // channel; otherwise they are cleared and the bond state is reset to 10.
        updateSettings { current ->
            current.copy(
                deviceChannel = normalizedChannel,
                lastDeviceAddress = if (
                    CoolerDeviceCatalog.baseChannel(current.deviceChannel) == nextVendor
                ) current.lastDeviceAddress else null,
                lastDeviceName = if (
                    CoolerDeviceCatalog.baseChannel(current.deviceChannel) == nextVendor
                ) current.lastDeviceName else null,
                chargingTargetMode = sanitizeTargetModeForProfile(current.chargingTargetMode, profileAfterChange),
                chargingTargetPreset = if (
                    profileAfterChange.model == FlydigiCoolerModel.UNSELECTED
                ) 0 else sanitizeTargetPresetForProfile(
                    current.chargingTargetMode,
                    current.chargingTargetPreset,
                    profileAfterChange
                ),
                gameTargetMode = sanitizeTargetModeForProfile(current.gameTargetMode, profileAfterChange),
                gameTargetPreset = if (
                    profileAfterChange.model == FlydigiCoolerModel.UNSELECTED
                ) 0 else sanitizeTargetPresetForProfile(
                    current.gameTargetMode,
                    current.gameTargetPreset,
                    profileAfterChange
                ),
                batteryTargetMode = sanitizeTargetModeForProfile(current.batteryTargetMode, profileAfterChange),
                batteryTargetPreset = if (
                    profileAfterChange.model == FlydigiCoolerModel.UNSELECTED
                ) 0 else sanitizeTargetPresetForProfile(
                    current.batteryTargetMode,
                    current.batteryTargetPreset,
                    profileAfterChange
                ),
                overclockMemoryEnabled = if (
                    !profileAfterChange.supportsFreeze || profileAfterChange.model == FlydigiCoolerModel.B8X
                ) false else current.overclockMemoryEnabled,
                softwareThermalMode = if (
                    profileAfterChange.model != FlydigiCoolerModel.UNSELECTED &&
                    !supportsSoftwareMode(
                        profileAfterChange,
                        B9xSoftwareThermalMode.fromTargetId(current.softwareThermalMode)
                    )
                ) -1 else current.softwareThermalMode
            )
        }
        // Besides the settings copy, this also clears the desired freeze, the live freeze state
        // and the stored memory flag for profiles that cannot freeze and for B8X.
        if (!profileAfterChange.supportsFreeze || profileAfterChange.model == FlydigiCoolerModel.B8X) {
            _freezeDesired.value = false
            updateSettings { it.copy(overclockMemoryEnabled = false) }
            persistSetting { preferences.setOverclockMemoryEnabled(false) }
            _deviceState.value = _deviceState.value.copy(freezeMode = false, freezeRequested = null)
        }
        persistSetting { preferences.setDeviceChannel(normalizedChannel) }
        // Targets are read from settings after the update above and then written to preferences.
        val current = settings.value
        persistSetting {
            preferences.setChargingTarget(
                current.chargingTargetMode,
                current.chargingTargetPreset
            )
        }
        persistSetting {
            preferences.setGameTarget(
                current.gameTargetMode,
                current.gameTargetPreset
            )
        }
        persistSetting {
            preferences.setBatteryTarget(
                current.batteryTargetMode,
                current.batteryTargetPreset
            )
        }
        // The demo state appears after a short delay. It is applied only if demo mode is still on
        // and the channel was not changed again in the meantime.
        if (settings.value.demoModeEnabled && normalizedChannel != "auto") {
            handler.postDelayed({
                if (settings.value.demoModeEnabled && settings.value.deviceChannel == normalizedChannel) {
                    restartDemoForChannel(normalizedChannel)
                }
            }, 120L)
        } else if (
            previousChannel == "auto" &&
            normalizedChannel != "auto" &&
            settings.value.savedDevices.isEmpty() &&
            settings.value.lastDeviceAddress == null
        ) {
            // Auto-connects only on the first move away from "auto" when there is no saved or last
            // device. The delayed check drops the connect if the channel changed or demo mode was
            // turned on.
            handler.postDelayed({
                if (!settings.value.demoModeEnabled && settings.value.deviceChannel == normalizedChannel) {
                    connectForChannel(normalizedChannel)
                }
            }, 350L)
        }
    }

    // Applies a new channel; the active saved device takes it over when it runs on the same base channel.
    private fun withDeviceChannel(
        channel: String,
        baseChannel: String,
        profile: FlydigiDeviceProfile,
        current: B9xUserSettings
    ): B9xUserSettings {
        // The active saved device is retargeted only outside demo mode, for a concrete channel
        // rather than "auto", and when its current base channel matches; otherwise saved devices
        // stay untouched.
        val savedDevices = if (
            !current.demoModeEnabled &&
            channel != "auto" &&
            !current.activeDeviceId.isNullOrBlank() &&
            CoolerDeviceCatalog.baseChannel(activeSavedDevice(current)?.channel) == baseChannel
        ) {
            current.savedDevices.map { device ->
                if (device.id == current.activeDeviceId) {
                    device.copy(channel = channel, lastSeenAt = System.currentTimeMillis())
                } else {
                    device
                }
            }
        } else {
            current.savedDevices
        }
        // Outside demo mode the active device's logical mode wins, falling back to the current
        // software mode when no saved device matches activeDeviceId.
        val thermalMode = if (!current.demoModeEnabled) {
            savedDevices.firstOrNull { it.id == current.activeDeviceId }?.logicalMode
                ?: current.softwareThermalMode
        } else {
            current.softwareThermalMode
        }
        // Automation targets are re-checked against the profile because the new channel may not
        // support the previously stored mode or preset.
        return sanitizeAutomationTargetsForProfile(
            current.copy(
                savedDevices = savedDevices,
                deviceChannel = channel,
                softwareThermalMode = thermalMode
            ),
            profile
        )
    }

    private fun clearDeviceChannelConfirmed(current: B9xUserSettings): B9xUserSettings =
        current

    // Restarts the demo session if demo mode is still on for the given channel.
    private fun restartDemoForChannel(channel: String) {
        // Settings are read at call time, so a later channel switch or disabling demo mode skips
        // the restart.
        if (settings.value.demoModeEnabled && settings.value.deviceChannel == channel) {
            startDemoSession(false, true)
        }
    }

    // Starts an interactive connection when the channel is still selected and no device is known yet.
    private fun connectForChannel(channel: String) {
        // Auto-connect happens only on a first setup, with no saved devices and no last address.
        if (settings.value.deviceChannel == channel &&
            !settings.value.demoModeEnabled &&
            settings.value.savedDevices.isEmpty() &&
            settings.value.lastDeviceAddress == null
        ) {
            beginInteractiveConnection(false)
        }
    }

    fun setAutoRestoreMode(value: Boolean) {
        updateSettings { it.copy(autoRestoreMode = value) }
        persistSetting { preferences.setAutoRestoreMode(value) }
    }

    fun setAutomationMaster(value: Boolean) {
        updateSettings { it.copy(automationMaster = value) }
        persistSetting { preferences.setAutomationMaster(value) }
    }

    fun setChargingAutomationEnabled(value: Boolean) {
        updateSettings { it.copy(chargingAutomationEnabled = value) }
        persistSetting { preferences.setChargingAutomationEnabled(value) }
    }

    fun setChargingTarget(mode: Int, preset: Int) {
        val profile = deviceProfile()
        // The mode is sanitized first because the preset is validated against the resulting safe
        // mode, and memory and storage both get the sanitized pair.
        val safeMode = sanitizeTargetModeForProfile(mode, profile)
        val safePreset = sanitizeTargetPresetForProfile(safeMode, preset, profile)
        updateSettings { it.copy(chargingTargetMode = safeMode, chargingTargetPreset = safePreset) }
        persistSetting { preferences.setChargingTarget(safeMode, safePreset) }
    }

    fun setChargingRestoreOnUnplug(value: Boolean) {
        updateSettings { it.copy(chargingRestoreOnUnplug = value) }
        persistSetting { preferences.setChargingRestoreOnUnplug(value) }
    }

    fun setChargingShutdownOnUnplugIfAutoStarted(value: Boolean) {
        updateSettings { it.copy(chargingShutdownOnUnplugIfAutoStarted = value) }
        persistSetting { preferences.setChargingShutdownOnUnplugIfAutoStarted(value) }
    }

    fun setChargingFullShutdownEnabled(value: Boolean) {
        updateSettings { it.copy(chargingFullShutdownEnabled = value) }
        persistSetting {
            preferences.setChargingFullShutdownEnabled(value)
        }
    }

    fun setChargingFullShutdownDelayMinutes(value: Int) {
        val maxValue = when {
            isBr52Device() -> 180
            // The BR62 check reads the device channel from the cached settings, which hold
            // defaults until preferences first emit.
            CoolerDeviceCatalog.isBr62(settings.value.deviceChannel) -> 240
            else -> 120
        }
        val minValue = if (isBr52Device()) 30 else 1
        // BR52 only accepts whole half-hour steps, so round up to the next multiple of 30.
        val quantized = if (isBr52Device()) ((value + 29) / 30) * 30 else value
        // Clamping happens after rounding. On BR52, 45 becomes 60, 200 becomes 210 and then 180,
        // and 0 becomes 30.
        val safeValue = quantized.coerceIn(minValue, maxValue)
        // The same clamped value goes to both the in-memory state and persistence.
        updateSettings { it.copy(chargingFullShutdownDelayMinutes = safeValue) }
        persistSetting {
            preferences.setChargingFullShutdownDelayMinutes(safeValue)
        }
    }

    fun setGameAutomationEnabled(value: Boolean) {
        updateSettings { it.copy(gameAutomationEnabled = value) }
        persistSetting {
            preferences.setGameAutomationEnabled(value)
        }
    }

    fun setGamePackages(value: String) {
        // The package string is stored unchanged, with no parsing or validation.
        updateSettings { it.copy(gamePackages = value) }
        persistSetting {
            preferences.setGamePackages(value)
        }
    }

    fun setGameTarget(mode: Int, preset: Int) {
        val profile = deviceProfile()
        val safeMode = sanitizeTargetModeForProfile(mode, profile)
        // The preset is checked against the sanitized mode, not the requested one, so it matches
        // the mode that gets stored.
        val safePreset = sanitizeTargetPresetForProfile(safeMode, preset, profile)
        updateSettings {
            it.copy(
                gameTargetMode = safeMode,
                gameTargetPreset = safePreset,
            )
        }
        persistSetting {
            preferences.setGameTarget(safeMode, safePreset)
        }
    }

    fun setBatteryAutomationEnabled(value: Boolean) {
        updateSettings { it.copy(batteryAutomationEnabled = value) }
        persistSetting {
            preferences.setBatteryAutomationEnabled(value)
        }
    }

    fun setBatteryThresholds(hot: Float, recover: Float) {
        // Because the hot threshold is at least 31, the recover range's upper bound is at least
        // 30, so the range never drops below its 25 minimum. Example: hot 60 and recover 55 become
        // 50 and 49.
        val safeHot = hot.coerceIn(31f, 50f)
        // The recover threshold must stay at least one degree below the hot threshold.
        val safeRecover = recover.coerceIn(25f, safeHot - 1f)
        updateSettings {
            it.copy(
                batteryHotThreshold = safeHot,
                batteryRecoverThreshold = safeRecover,
            )
        }
        persistSetting {
            preferences.setBatteryThresholds(safeHot, safeRecover)
        }
    }

    fun setBatteryTarget(mode: Int, preset: Int) {
        val profile = deviceProfile()
        val safeMode = sanitizeTargetModeForProfile(mode, profile)
        // The preset is checked against the already sanitized mode, not the raw one.
        val safePreset = sanitizeTargetPresetForProfile(safeMode, preset, profile)
        updateSettings { it.copy(batteryTargetMode = safeMode, batteryTargetPreset = safePreset) }
        persistSetting { preferences.setBatteryTarget(safeMode, safePreset) }
    }

    fun setSoftwareThermalMode(mode: Int) {
        val selected = B9xSoftwareThermalMode.fromTargetId(mode)
        val requested = if (selected == B9xSoftwareThermalMode.NONE) -1 else selected.targetId
        val profile = deviceProfile()
        // An unsupported mode falls back to -1 (no software mode); the mismatch with requested
        // triggers the message below.
        val requestedMode = if (requested == -1 || supportsSoftwareMode(profile, selected)) requested else -1
        // 切换到新的软件模式前，先锚定 RedMagic 风扇功率。
        val transitionSetting = settings.value.softwareThermalMode
        if (requestedMode != -1 && requestedMode != transitionSetting && isRedMagicDevice() &&
            _connectionState.value == BleConnectionState.READY && redMagicClient.isReady()
        ) {
            anchorRedMagicPowerForModeTransition("${selected.displayName}软件温控")
        }
        // 设备不支持所选软件模式时提示用户。
        if (requested != requestedMode) {
            _deviceState.value = _deviceState.value.copy(
                lastError = "${profile.model.displayName} 不支持 ${selected.displayName}"
            )
        }
        if (requestedMode != -1 && _deviceState.value.desiredRunMode != null) {
            // 进入软件模式时清除硬件运行模式意图。
            _deviceState.value = _deviceState.value.copy(desiredRunMode = null)
        }
        updateSettings { current ->
            val activeDeviceId = current.activeDeviceId
            // In demo mode or with no active device, saved devices keep their stored thermal mode.
            val updatedSaved = if (current.demoModeEnabled || activeDeviceId.isNullOrBlank()) current.savedDevices
            else current.savedDevices.map {
                if (it.id == activeDeviceId) it.copy(logicalMode = requestedMode) else it
            }
            current.copy(softwareThermalMode = requestedMode, savedDevices = updatedSaved)
        }
        // Demo mode changes stay in memory only.
        if (!settings.value.demoModeEnabled) persistSetting { preferences.setSoftwareThermalMode(requestedMode) }
        if (_connectionState.value == BleConnectionState.READY) {
            applyIndependentModeLight(
                if (requestedMode == -1) activeLogicalLightModeId() else requestedMode,
                80L,
                true,
            )
        }
        B9xConnectionService.requestInProcessRefresh(true, true)
    }

    fun setRedMagicSoftwareCurve(encoded: String) {
        if (!deviceProfile().supportsSoftwareFreeFrequency) return
        val curve = RedMagicSoftwareControl.parseCurve(encoded)
        // Parsing and re-encoding stores the curve in one canonical form in both places.
        val normalized = RedMagicSoftwareControl.encodeCurve(
            curve.temperatures.toList(),
            curve.levels.toList(),
        )
        // Saved per device address together with its current selection.
        redMagicControls.save(
            _deviceState.value.address,
            redMagicControls.selected(_deviceState.value.address),
            normalized,
        )
        updateSettings { it.copy(redMagicSoftwareCurve = normalized) }
        persistSetting { preferences.setRedMagicSoftwareCurve(normalized) }
    }

    fun setSoftwareThermalTargets(
        batteryLowerC: Float,
        coolerTargetC: Float,
        batteryUpperC: Float,
        responsePercent: Int,
    ) {
        // Lower bound is capped at 49.5 so that safeLower + 0.5 never exceeds 50.0; otherwise the
        // upper coerceIn range would be empty and throw.
        val safeLower = batteryLowerC.coerceIn(20.0f, 49.5f)
        // Upper always sits at least 0.5 above lower, e.g. lower 45, upper 40 gives upper 45.5.
        val safeUpper = batteryUpperC.coerceIn(safeLower + 0.5f, 50.0f)
        val safeCooler = coolerTargetC.coerceIn(-20.0f, 30.0f)
        val safeResponse = B9xBatteryBandController.normalizeResponse(responsePercent)
        updateSettings {
            it.copy(
                batteryControlTargetC = safeLower,
                batteryControlUpperC = safeUpper,
                coolerControlTargetC = safeCooler,
                batteryControlResponsePercent = safeResponse,
            )
        }
        persistSetting {
            preferences.setSoftwareThermalTargets(
                safeLower,
                safeCooler,
                safeUpper,
                safeResponse,
            )
        }
    }

    fun setSoftwareThermalLightProfile(mode: Int, profile: B9xThermalLightProfile) {
        val normalized = profile.normalized()
        // CUSTOM and FREE_FREQUENCY share one profile; an unknown mode returns early, so nothing
        // is persisted.
        when (mode) {
            B9xRunMode.SMART.raw -> updateSettings { it.copy(smartModeLight = normalized) }
            B9xRunMode.MANUAL.raw -> updateSettings { it.copy(manualModeLight = normalized) }
            B9xRunMode.EXPERIMENTAL_SMART.raw -> updateSettings { it.copy(expertModeLight = normalized) }
            B9xRunMode.CUSTOM.raw, B9xSoftwareThermalMode.FREE_FREQUENCY.targetId -> updateSettings { it.copy(customModeLight = normalized) }
            B9xRunMode.OVERCLOCK.raw -> updateSettings { it.copy(overclockModeLight = normalized) }
            B9xSoftwareThermalMode.BATTERY_TARGET.targetId -> updateSettings { it.copy(batteryThermalLight = normalized) }
            B9xSoftwareThermalMode.COOLER_TARGET.targetId -> updateSettings { it.copy(coolerThermalLight = normalized) }
            else -> return
        }
        persistSetting { preferences.setSoftwareThermalLightProfile(mode, normalized) }
        // The light is reapplied only when the edited profile is the one currently shown.
        if (activeLogicalLightModeId() == mode && _connectionState.value == BleConnectionState.READY) {
            applyIndependentModeLight(mode, 120L)
        }
    }

    fun setBr62SceneLightOwner(mode: Int?) {
        // Modes not listed in Br62ModeLighting.modes, and null, clear the owner. The owner is
        // bound to the current device address.
        val resolvedMode = mode?.takeIf { selected -> Br62ModeLighting.modes.any { it.first == selected } }
        val owner = resolvedMode?.let { _deviceState.value.address to it }
        // The light is reapplied only when the owner actually changes.
        if (br62SceneLightOwner != owner) {
            br62SceneLightOwner = owner
            if (activeBackendIsBr62() || isBr52Device()) {
                applyIndependentModeLight(activeLogicalLightModeId(), delayMs = 120L)
            }
        }
    }

    fun br62ModeLightingAddress(): String? {
        // Fallback order: connected address, then the saved active device, then the last used
        // address. The result can be null.
        return _deviceState.value.address
            ?: settings.value.savedDevices.firstOrNull { it.id == settings.value.activeDeviceId }?.bleAddress
            ?: settings.value.lastDeviceAddress
    }

    fun br62ModeLightingStore(): Br62ModeLightingStore {
        return Br62ModeLightingStore(appContext, br62ModeLightingAddress())
    }

    fun saveBr62ModeLighting(mode: Int, config: Br62ModeLighting.Config): Boolean {
        val saved = br62ModeLightingStore().save(mode, config)
        if (saved && activeBackendIsBr62()) {
            applyIndependentModeLight(activeLogicalLightModeId(), delayMs = 80L, force = true)
        }
        return saved
    }

    /**
     * 判断 BR62 手动档位（1..5）是否已被设备确认，或已作为待确认的手动模式提交。
     */
    fun br62SoftwareLevelSatisfied(level: Int): Boolean {
        if (!activeBackendIsBr62() || level !in 1..5 || !_deviceState.value.ready) return false
        val state = _deviceState.value
        val pending = br62PendingMode
        return if (pending != null) {
            // Level 1..5 maps to preset 0..4. For example, level 3 is satisfied only by a pending
            // pair equal to (3, 2).
            pending == (3 to level - 1)
        } else {
            state.runMode == B9xRunMode.MANUAL && !state.freezeSwitchChecked && state.manualPresetDisplayed == level - 1
        }
    }

    fun applyBr62SoftwareLevel(level: Int): Boolean {
        if (!activeBackendIsBr62() || _connectionState.value != BleConnectionState.READY || level !in 1..5) return false
        val targetPreset = level - 1
        setManualPreset(targetPreset, rememberSelection = false)
        // Demo mode always reports success. Otherwise success means setManualPreset left the
        // matching pending pair.
        return settings.value.demoModeEnabled || br62PendingMode == (3 to targetPreset)
    }

    private fun activeLogicalLightModeId(): Int {
        val mode = B9xSoftwareThermalMode.fromTargetId(settings.value.softwareThermalMode)
        val state = _deviceState.value
        if (isBr52Device()) {
            (br62SceneLightOwner?.takeIf { it.first == state.address }?.second)?.let { return it }
            return Br52ModeLighting.modeId(
                mode.targetId,
                (state.desiredRunMode ?: state.pendingRunMode ?: state.runMode).raw,
                state.smartPresetDisplayed,
                state.freezeRequested == true || state.freezeSwitchChecked
            )
        }
        if (activeBackendIsBr62()) {
            (br62SceneLightOwner?.takeIf { it.first == state.address }?.second)?.let { return it }
            // BR62 独立灯同时跟随散热层和运行模式。
            return Br62ModeLighting.modeId(
                mode.targetId,
                (state.desiredRunMode ?: state.pendingRunMode ?: state.runMode).raw,
                state.smartPresetDisplayed,
                state.freezeRequested == true || state.freezeSwitchChecked
            )
        }
        // Priority order: an active software thermal mode wins, then freeze maps to OVERCLOCK,
        // then the desired, pending and reported run modes in that order.
        return when {
            mode != B9xSoftwareThermalMode.NONE -> mode.targetId
            state.freezeRequested == true || state.freezeSwitchChecked -> B9xRunMode.OVERCLOCK.raw
            else -> (state.desiredRunMode ?: state.pendingRunMode ?: state.runMode).raw
        }
    }

    private fun restoreIndependentLightAfterFreezeOff(reason: String) {
        if (_connectionState.value != BleConnectionState.READY) return
        val owner = activeLogicalLightModeId()
        // When the resolved owner is still OVERCLOCK, nothing is restored.
        if (owner == B9xRunMode.OVERCLOCK.raw) return
        B9xRuntimeLog.append("独立灯光：Freeze OFF 后恢复逻辑owner=$owner；$reason")
        applyIndependentModeLight(owner, delayMs = 45L, force = true)
    }

    private fun independentLightProfileFor(mode: Int): B9xThermalLightProfile? {
        return when (mode) {
            B9xRunMode.SMART.raw -> settings.value.smartModeLight
            B9xRunMode.MANUAL.raw -> settings.value.manualModeLight
            B9xRunMode.EXPERIMENTAL_SMART.raw -> settings.value.expertModeLight
            // Custom and free-frequency modes share one profile.
            B9xRunMode.CUSTOM.raw, B9xSoftwareThermalMode.FREE_FREQUENCY.targetId -> settings.value.customModeLight
            B9xRunMode.OVERCLOCK.raw -> settings.value.overclockModeLight
            B9xSoftwareThermalMode.BATTERY_TARGET.targetId -> settings.value.batteryThermalLight
            B9xSoftwareThermalMode.COOLER_TARGET.targetId -> settings.value.coolerThermalLight
            else -> null
        }
    }

    fun applyIndependentModeLight(mode: Int, delayMs: Long = 360L, force: Boolean = false) {
        if (isBr52Device()) {
            applyBr52IndependentModeLight(mode, delayMs, force)
            return
        }
        if (activeBackendIsBr62()) {
            applyBr62IndependentModeLight(mode, delayMs, force)
            return
        }
        // REDMAGIC 后端仅在运行模式拥有灯光时下发；旧版灯光通道不走此路径。
        if (activeBackendIsRedMagic() && !redMagicModeOwnsLighting()) return
        if (RedMagicLegacyLight.isLegacy(settings.value.deviceChannel)) return
        if (_connectionState.value != BleConnectionState.READY) return
        // Only the mode that currently owns the light may apply it. Calls for any other mode are
        // ignored.
        if (activeLogicalLightModeId() != mode) return
        val profile = independentLightProfileFor(mode)?.normalized()?.takeIf { it.customEnabled } ?: return
        val signature = buildString {
            append(mode).append('|')
            append(profile.lightOn).append('|')
            append(profile.mode).append('|')
            append(profile.speed).append('|')
            append(profile.colors).append('|')
            append(profile.brightness).append('|')
            append(profile.colorful)
        }
        val nowElapsedMs = SystemClock.elapsedRealtime()
        // 相同签名在节流间隔内跳过；REDMAGIC 后端的相同签名一律跳过（force 除外）。
        if (!force && signature == lastIndependentLightSignature && (activeBackendIsRedMagic() || nowElapsedMs - lastIndependentLightAppliedAtElapsedMs < 1200L)) return
        // Any queued light request and pending LED config dispatch are dropped, so only the newest
        // request can reach the device.
        independentLightRunnable?.let(handler::removeCallbacks)
        independentLightRunnable = null
        ledConfigDispatchRunnable?.let(handler::removeCallbacks)
        ledConfigDispatchRunnable = null
        pendingLedConfigCommand = null
        // Bumping the generation invalidates any runnable already queued, so an older request that
        // slipped past removeCallbacks exits at the generation check instead of sending stale
        // lighting.
        independentLightGeneration += 1L
        val generation = independentLightGeneration
        val runnable = Runnable {
            independentLightRunnable = null
            if (generation != independentLightGeneration) return@Runnable
            if (_connectionState.value != BleConnectionState.READY) return@Runnable
            // State can change during the delay, so readiness and mode ownership are checked again
            // before sending.
            if (activeLogicalLightModeId() != mode || (activeBackendIsRedMagic() && !redMagicModeOwnsLighting())) return@Runnable
            // The profile is read again at run time to pick up edits made during the delay. The
            // signature still reflects the values seen when the request was scheduled.
            independentLightProfileFor(mode)?.normalized()?.takeIf { it.customEnabled }?.let { currentProfile ->
                applyThermalLightProfileOwned(
                    ownerMode = mode,
                    generation = generation,
                    profile = currentProfile,
                    signature = signature
                )
            }
        }
        // Negative delays are clamped to zero.
        handler.postDelayed(runnable, delayMs.coerceAtLeast(0L))
        independentLightRunnable = runnable
    }

    private fun applyBr62IndependentModeLight(mode: Int, delayMs: Long, force: Boolean) {
        if (_connectionState.value != BleConnectionState.READY) return
        if (activeLogicalLightModeId() != mode) return
        val ownerKey = _deviceState.value.address to mode
        // Switching device or mode forgets the last signature, cancels any pending send and bumps
        // the generation, so callbacks from the previous owner fail stillOwner().
        if (lastBr62LightOwner != ownerKey) {
            lastBr62LightOwner = ownerKey
            lastIndependentLightSignature = null
            independentLightRunnable?.let(handler::removeCallbacks)
            independentLightRunnable = null
            independentLightGeneration += 1L
        }
        val config = br62ModeLightingStore().load(mode)
        if (!config.independentEnabled) return

        val address = _deviceState.value.address

        val macro = if (config.kind == Br62ModeLighting.Kind.MACRO) {
            Br62MacroStore(appContext, address).listSaved().firstOrNull { it.id == config.macroId }
        } else null
        // A deleted macro stops here without recording a signature, so a later call retries once a
        // macro is chosen again.
        if (config.kind == Br62ModeLighting.Kind.MACRO && macro == null) {
            _deviceState.value = _deviceState.value.copy(
                lastError = "此模式的魔方配置已删除，请重新选择灯效"
            )
            return
        }

        // Macro frames are part of the signature, so editing a saved macro triggers a resend even
        // when the mode config itself is unchanged.
        val signature = "$address|$mode|$config|${macro?.frames}"
        if (!force && signature == lastIndependentLightSignature) return
        independentLightRunnable?.let(handler::removeCallbacks)
        // Bumping the generation makes any earlier scheduled apply, and its completion callbacks,
        // drop out through stillOwner().
        independentLightGeneration += 1L
        val generationForSend = independentLightGeneration
        val changedAt = SystemClock.elapsedRealtime()

        // True while this device, mode and configuration still own the light.
        fun stillOwner(): Boolean = generationForSend == independentLightGeneration &&
                _deviceState.value.address == address && activeBackendIsBr62() &&
                _connectionState.value == BleConnectionState.READY && activeLogicalLightModeId() == mode &&
                br62ModeLightingStore().load(mode) == config

        fun apply() {
            if (!stillOwner()) return
            // Demo mode only mirrors the choice into device state; nothing is sent. OFF, MACRO and
            // STANDARD map to light modes 3, 2 and 0.
            if (settings.value.demoModeEnabled) {
                _deviceState.value = _deviceState.value.copy(
                    ledEnabled = config.kind != Br62ModeLighting.Kind.OFF,
                    br62LightMode = when (config.kind) {
                        Br62ModeLighting.Kind.OFF -> 3
                        Br62ModeLighting.Kind.MACRO -> 2
                        Br62ModeLighting.Kind.STANDARD -> 0
                        Br62ModeLighting.Kind.FOLLOW -> return
                    }
                )
                lastIndependentLightSignature = signature
                return
            }
            // While another transfer holds the link, this retries every 200 ms, measured from the
            // original request, and gives up after 30 s with an error.
            if (br62PendingMode != null || br62Client.isExclusiveTransferBusy()) {
                if (SystemClock.elapsedRealtime() - changedAt < 30_000L) {
                    handler.postDelayed({ apply() }, 200L)
                } else {
                    _deviceState.value = _deviceState.value.copy(
                        lastError = "独立灯效等待黑鲨传输超时，请重试"
                    )
                }
                return
            }
            val ok = when (config.kind) {
                Br62ModeLighting.Kind.STANDARD -> {
                    br62Client.enqueueVerifiedBatch(
                        Br62ModeLighting.standardPackets(config),
                        {
                            if (stillOwner()) lastIndependentLightSignature = signature
                        },
                        {
                            if (stillOwner()) {
                                lastIndependentLightSignature = null
                                _deviceState.value = _deviceState.value.copy(lastError = "黑鲨独立标准灯效确认失败")
                            }
                        }
                    )
                }
                Br62ModeLighting.Kind.MACRO -> sendBr62Macro(
                    frames = macro!!.frames,
                    persist = false,
                    reportError = false,
                    onComplete = {
                        if (stillOwner()) {
                            lastIndependentLightSignature = signature
                            // Read the lighting mode back once the macro has been sent.
                            br62Client.enqueueVerifiedWrite(Br62Protocol.queryLightingMode())
                        }
                    },
                    onFailure = {
                        if (stillOwner()) {
                            lastIndependentLightSignature = null
                            _deviceState.value = _deviceState.value.copy(lastError = "黑鲨独立魔方灯效发送失败，请重试")
                        }
                    }
                )
                Br62ModeLighting.Kind.OFF -> br62Client.enqueueVerifiedWrite(Br62Protocol.setLightingMode(3))
                // FOLLOW is not independent, so it has already returned above.
                Br62ModeLighting.Kind.FOLLOW -> return
            }
            // ok only means the writes were queued. The signature is recorded now, and the failure
            // callbacks clear it so the next call sends again.
            if (ok) {
                lastIndependentLightSignature = signature
                _deviceState.value = _deviceState.value.copy(
                    ledEnabled = config.kind != Br62ModeLighting.Kind.OFF,
                    lastError = null
                )
            }
        }

        val runnable = Runnable {
            // Cleared before apply() so a retry inside apply() is not mistaken for this pending
            // runnable.
            independentLightRunnable = null
            apply()
        }
        independentLightRunnable = runnable
        // A negative delay is clamped to 0, so the apply is posted to run as soon as possible.
        handler.postDelayed(runnable, delayMs.coerceAtLeast(0L))
    }

    private fun applyThermalLightProfileOwned(
        ownerMode: Int,
        generation: Long,
        profile: B9xThermalLightProfile,
        signature: String,
    ) {
        // A call from an older generation or another mode is dropped silently.
        if (generation != independentLightGeneration || activeLogicalLightModeId() != ownerMode) return
        val thermal = profile.normalized()
        if (!thermal.customEnabled || _connectionState.value != BleConnectionState.READY) return
        if (activeBackendIsRedMagic() && (!redMagicLightWriteSafe() || !redMagicModeOwnsLighting())) return
        if (!thermal.lightOn) {
            // The previous flag is restored rather than set to false, so a nested apply keeps the
            // outer value, even if the write throws.
            val previous = brandLightApplying
            brandLightApplying = true
            try { setLightEnabled(false) } finally { brandLightApplying = previous }
            // Turning the light off counts as a successful apply for this signature.
            lastIndependentLightSignature = signature
            lastIndependentLightAppliedAtElapsedMs = SystemClock.elapsedRealtime()
            return
        }

        // Palette size depends on backend and mode: firmware capacity for RedMagic modes 301..308,
        // 16 for RedMagic mode 400, otherwise 8.
        val maxColorCount = if (activeBackendIsRedMagic() && thermal.mode in 301..308) {
            RedMagicFirmwareLight.paletteCapacity(_deviceState.value.firmwareVersion)
        } else {
            if (activeBackendIsRedMagic() && thermal.mode == 400) 16 else 8
        }
        // Unparsable entries are dropped, so " 1,x, 2" gives [1, 2]. If nothing survives, red,
        // green and blue are used.
        val colors = thermal.colors.split(',')
            .mapNotNull { it.trim().toIntOrNull() }
            .take(maxColorCount)
            .ifEmpty { listOf(0xFF0000, 0x00FF00, 0x0000FF) }

        // Checks ownership again because this may run 80 ms later, after a mode or connection
        // change.
        fun applyConfigIfStillOwner() {
            if (generation != independentLightGeneration ||
                _connectionState.value != BleConnectionState.READY ||
                activeLogicalLightModeId() != ownerMode ||
                (activeBackendIsRedMagic() && (!redMagicLightWriteSafe() || !redMagicModeOwnsLighting()))
            ) return
            val previous = brandLightApplying
            brandLightApplying = true
            try {
                setLedConfig(thermal.mode, thermal.speed, colors, thermal.brightness, thermal.colorful)
            } finally {
                brandLightApplying = previous
            }
            lastIndependentLightSignature = signature
            lastIndependentLightAppliedAtElapsedMs = SystemClock.elapsedRealtime()
        }

        // When the switch is off, the light is turned on first and the effect follows after 80 ms.
        if (!_deviceState.value.ledSwitchChecked) {
            val previous = brandLightApplying
            brandLightApplying = true
            try { setLightEnabled(true) } finally { brandLightApplying = previous }
            // Give the light-on write a short head start before applying the effect.
            handler.postDelayed(::applyConfigIfStillOwner, 80L)
            return
        }
        applyConfigIfStillOwner()
    }

    /** Applies [profile] to the connected controller's light. */
    fun applyThermalLightProfile(profile: B9xThermalLightProfile) {
        val thermal = profile.normalized()
        if (!thermal.customEnabled || _connectionState.value != BleConnectionState.READY) return
        if (!thermal.lightOn) {
            setLightEnabled(false)
            return
        }

        val maxColorCount = if (activeBackendIsRedMagic() && thermal.mode in 301..308) {
            RedMagicFirmwareLight.paletteCapacity(_deviceState.value.firmwareVersion)
        } else {
            if (activeBackendIsRedMagic() && thermal.mode == 400) 16 else 8
        }
        val colors = thermal.colors.split(',')
            .mapNotNull { it.trim().toIntOrNull() }
            .take(maxColorCount)
            .ifEmpty { listOf(0xFF0000, 0x00FF00, 0x0000FF) }

        // Turn the light on first and apply the effect shortly after.
        if (!_deviceState.value.ledSwitchChecked) {
            setLightEnabled(true)
            // Unlike the owned path, only the connection is rechecked before the delayed write.
            handler.postDelayed({
                if (_connectionState.value == BleConnectionState.READY) {
                    setLedConfig(thermal.mode, thermal.speed, colors, thermal.brightness, thermal.colorful)
                }
            }, 80L)
        } else {
            setLedConfig(thermal.mode, thermal.speed, colors, thermal.brightness, thermal.colorful)
        }
    }

    fun setSoftwareThermalSession(savedCurve: String, baseMode: Int, basePreset: Int) {
        updateSettings { it.copy(softwareSavedCurve = savedCurve, softwareBaseMode = baseMode, softwareBasePreset = basePreset) }
        persistSetting { preferences.setSoftwareThermalSession(savedCurve, baseMode, basePreset) }
    }

    fun setManualOverrideSeconds(value: Int) {
        // Out-of-range input is clamped, e.g. 5 becomes 10 and 900 becomes 600, and the clamped
        // value is both applied and stored.
        val safe = value.coerceIn(10, 600)
        updateSettings { it.copy(manualOverrideSeconds = safe) }
        persistSetting { preferences.setManualOverrideSeconds(safe) }
    }

    fun recoverBleConnection() {
        if (RedMagicOtaGate.isReserved()) return
        val targetId = activeSavedDevice()?.id
        disconnect()
        // Each call bumps the generation, so a reconnect posted by an earlier call is dropped when
        // it fires.
        val generation = ++bleRecoveryGeneration
        handler.postDelayed({
            // The delayed reconnect is skipped if a newer recovery started, an OTA reserved the
            // link, the device already reconnected, or the user switched to another saved device
            // during the 500 ms gap.
            if (generation != bleRecoveryGeneration
                || RedMagicOtaGate.isReserved()
                || _deviceState.value.connected
                || (targetId != null && settings.value.activeDeviceId != targetId)
            ) return@postDelayed
            // With no saved active device, fall back to discovery.
            targetId?.let { selectSavedDevice(it, connectNow = true) } ?: startDeviceDiscovery()
        }, 500L)
    }

    fun requestRealtimeState() {
        migrateRedMagicDesktopHomeEntry()
        synchronizeRedMagicDesktopMode()
        if (activeBackendIsRedMagic()) {
            if (!redMagicClient.isReady() || RedMagicOtaGate.isReserved()) return
            val now = System.currentTimeMillis()
            val temperaturePaused = shouldPauseRedMagicTemperatureSampling()
            // Inside the power-probe window, poll fastest and read power evidence instead of
            // telemetry.
            val needsPowerEvidence = now <= redMagicPowerProbeUntilMs
            // 核心详情最多每 10 秒读取一次，其余轮询只读取遥测。
            val interval = when {
                needsPowerEvidence -> 120L
                temperaturePaused -> 320L
                else -> when (redMagicControls.performancePolicy()) {
                "performance" -> 650L
                "powersave" -> 2000L
                else -> 1100L
                }
            }
            // Example: under the "performance" policy, calls at 0, 650 and 1300 ms send a read,
            // while a call at 400 ms sends nothing.
            if (now - redMagicLastTelemetryRead >= interval) {
                redMagicLastTelemetryRead = now
                if (needsPowerEvidence || temperaturePaused) {
                    redMagicClient.requestPowerEvidence()
                } else if (now - redMagicLastDetailRead >= 10_000L) {
                    redMagicLastDetailRead = now
                    redMagicClient.requestCoreState()
                } else {
                    redMagicClient.requestTelemetryState(false)
                }
            }
            return
        }
        if (isBr52Device()) {
            if (!legacy52Client.isReady) return
            // The monotonic clock keeps wall-clock changes from stalling or bursting the 900 ms
            // throttle.
            val nowMs = SystemClock.elapsedRealtime()
            if (nowMs - br52LastPoll < 900L) return
            br52LastPoll = nowMs
            br52Send(Br52Protocol.queryMode(), replace = true)
            br52Send(Br52Protocol.queryRealtime(), replace = true)
            // The table query only goes out with a poll that passed the 900 ms throttle, and at
            // most once every 5 s.
            if (nowMs - br52LastTablePoll >= 5_000L) {
                br52LastTablePoll = nowMs
                br52Send(Br52Protocol.queryTable(), replace = true)
            }
            return
        }
        if (activeBackendIsBr62()) {
            // BR62 通过心跳查询刷新实时状态。
            if (br62Client.isReady()) br62Client.enqueueVerifiedWrite(Br62Protocol.queryHeart())
        } else {
            send(B9xCommand.RequestRealtimeState)
        }
    }

    fun requestDeviceDetails() {
        if (isBr52Device()) {
            requestBr52CoreState()
            return
        }
        if (activeBackendIsRedMagic()) {
            if (redMagicClient.isReady()) redMagicClient.requestCoreState()
            return
        }
        if (activeBackendIsBr62()) {
            requestBr62CoreState()
            return
        }
        send(B9xCommand.ReadMac)
        val profile = deviceProfile()
        if (profile.supportsCustomCurve) {
            send(B9xCommand.ReadModeParameters(B9xRunMode.CUSTOM.raw))
        }
        if (profile.supportsHardwareTimedShutdown) {
            send(B9xCommand.ReadTimedShutdown)
        }
        // The LED mode is kept within 0..255 before it is sent.
        send(B9xCommand.ReadLedParameters(_deviceState.value.ledMode.coerceIn(0, 255)))
    }

    private fun scheduleInitialRealtimeSync() {
        // Bumping the generation voids retries still queued from an earlier sync, since the posted
        // callbacks are never removed.
        val generation = ++initialSyncGeneration
        // 同步阶段分多次重试实时状态请求；4 秒后仍在同步时重新启用通知。
        listOf(120L, 420L, 900L, 1_600L, 2_600L).forEach { delay ->
            handler.postDelayed({
                if (generation == initialSyncGeneration && _connectionState.value == BleConnectionState.SYNCING) {
                    B9xRuntimeLog.append("首次状态同步重试 ${delay}ms")
                    requestRealtimeState()
                }
            }, delay)
        }
        handler.postDelayed({
            if (generation == initialSyncGeneration && _connectionState.value == BleConnectionState.SYNCING) {
                B9xRuntimeLog.append("状态同步较慢：重新确认 FFE4 通知并继续请求实时状态")
                _deviceState.value = _deviceState.value.copy(
                    lastError = "设备已连接，状态同步较慢，正在重试"
                )
                gattClient.reenableNotifications()
                handler.postDelayed({
                    if (_connectionState.value == BleConnectionState.SYNCING) requestRealtimeState()
                }, 260L)
            }
        }, 4_000L)
        listOf(6_500L, 9_000L, 12_000L).forEach { delay ->
            handler.postDelayed({
                if (generation == initialSyncGeneration && _connectionState.value == BleConnectionState.SYNCING) {
                    B9xRuntimeLog.append("状态同步持续重试 ${delay}ms")
                    requestRealtimeState()
                }
            }, delay)
        }
    }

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
                lastError = null,
                lastUpdatedAt = System.currentTimeMillis(),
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
                freezeRequested = null
            )
        }
        val hardwareSafeState = if (profile.supportsHardwareTimedShutdown) {
            sanitizedState
        } else {
            // 设备不支持硬件定时关机时，不让界面显示相关状态。
            sanitizedState.copy(
                coldProtectionEnabled = false,
                timedShutdownMode = false,
                timedShutdownTime = 0,
                timerRemaining = 0
            )
        }
        var state = if (profile.supportsCustomCurve) {
            hardwareSafeState
        } else {
            hardwareSafeState.copy(
                modeParameters = hardwareSafeState.modeParameters - B9xRunMode.CUSTOM.raw,
                customModeLevels = emptyList()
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
                        lastError = if (extremeUnconfirmed) b8xExtremeUnconfirmedMessage(state) else null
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
                    lastError = null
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
                    lastError = null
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
                        lastError = null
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
                    handler.postDelayed({
                        if (
                            confirmedWriteGeneration == userModeIntentGeneration &&
                            queuedModeAction == null &&
                            modeVerifyRunnable == null &&
                            _deviceState.value.runMode == target
                        ) {
                            // verifyB8xGlobalSlotRestore is off because the main mode was already
                            // confirmed.
                            setSmartPreset(tier, rememberSelection = false)
                        }
                    }, 45L)
                }
                manualTierToComplete?.let { tier ->
                    B9xRuntimeLog.append("B8X模式事务：主模式已确认，后台补齐Manual二级档#$tier")
                    handler.postDelayed({
                        if (
                            confirmedWriteGeneration == userModeIntentGeneration &&
                            queuedModeAction == null &&
                            modeVerifyRunnable == null &&
                            _deviceState.value.runMode == target
                        ) {
                            setManualPreset(tier, rememberSelection = false)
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
                    hardwareMac = state.macAddress,
                    explicitDeviceId = settings.value.activeDeviceId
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
                        handlePacketFirmwareFallback()
                    }, 1200L)
                }
            }
            // The freeze intent is checked again on every realtime frame.
            maybeReassertFreezeIntent()
        }
    }

    private fun scheduleRealtimeRefresh(delayMs: Long = 320L) {
        realtimeRefreshRunnable?.let(handler::removeCallbacks)
        // Debounced: each call replaces the pending refresh, so a burst of calls ends in one
        // request 320 ms after the last.
        val runnable = Runnable { realtimeRefreshRunnable = null; requestRealtimeState() }
        handler.postDelayed(runnable, delayMs)
        realtimeRefreshRunnable = runnable
    }

    private fun scheduleTimedShutdownRefresh(delayMs: Long) {
        // Devices without hardware timed shutdown never query the timer. Otherwise one of three
        // backends is chosen, Br52 first, then Br62, then the generic command.
        if (!deviceProfile().supportsHardwareTimedShutdown) return
        if (isBr52Device()) {
            timerRefreshRunnable?.let(handler::removeCallbacks)
            val runnable = Runnable { if (isBr52Device()) br52Send(Br52Protocol.queryTimer(), true) }
            handler.postDelayed(runnable, delayMs)
            timerRefreshRunnable = runnable
            return
        }
        if (activeBackendIsBr62()) {
            timerRefreshRunnable?.let(handler::removeCallbacks)
            val runnable = Runnable {
                timerRefreshRunnable = null
                // The query is dropped if the Br62 client is not ready when the delay expires.
                if (br62Client.isReady()) br62Client.enqueueVerifiedWrite(Br62Protocol.queryShutdown())
            }
            handler.postDelayed(runnable, delayMs)
            timerRefreshRunnable = runnable
            return
        }
        timerRefreshRunnable?.let(handler::removeCallbacks)
        val runnable = Runnable {
            timerRefreshRunnable = null
            send(B9xCommand.ReadTimedShutdown)
        }
        handler.postDelayed(runnable, delayMs)
        timerRefreshRunnable = runnable
    }

    /**
     * Drops every pending delayed callback and all queued mode, freeze and LED work, so nothing
     * scheduled for the previous connection runs against the next one.
     */
    private fun cancelDeferredRefreshes() {
        listOfNotNull(
            realtimeRefreshRunnable,
            timerRefreshRunnable,
            freezeVerifyRunnable,
            freezeReassertRunnable,
            modeVerifyRunnable,
            fastModeDispatchRunnable,
            fastModeVerifyRunnable,
            lightVerifyRunnable,
            protectionVerifyRunnable,
            ledConfigDispatchRunnable,
            independentLightRunnable
        ).forEach(handler::removeCallbacks)
        realtimeRefreshRunnable = null
        timerRefreshRunnable = null
        freezeVerifyRunnable = null
        freezeReassertRunnable = null
        modeVerifyRunnable = null
        fastModeDispatchRunnable = null
        fastModeVerifyRunnable = null
        pendingFastModeUpdate = null
        // Generations are incremented rather than reset, so a value captured before this call
        // never equals the current one.
        fastModeGeneration += 1
        freezeTransitionSentAtElapsedMs = 0L
        modeTransitionSentAtElapsedMs = 0L
        clearFreezeWriteAck()
        clearModeWriteAck()
        protectionTransactionGeneration += 1
        clearProtectionWriteAck()
        lightVerifyRunnable = null
        protectionVerifyRunnable = null
        protectionModeSafetyOwned = false
        independentLightRunnable = null
        independentLightGeneration += 1
        lastIndependentLightSignature = null
        queuedModeAction = null
        queuedModeLabel = null
        afterFreezeAction = null
        afterFreezeLabel = null
        afterFreezeUserOwned = false
        ledConfigDispatchRunnable = null
        pendingLedConfigCommand = null
    }

    private fun scheduleReconnectIfNeeded() {
        if (br52BondReconnectBlocked() || redMagicPostFlash.active) return
        if (RedMagicOtaGate.isReserved()) return
        if (userRequestedDisconnect || settings.value.userDisconnectLock) return // 明确断开后不自动恢复
        // The reconnectRunnable check stops a second disconnect event from queueing a parallel
        // reconnect while one is already waiting.
        if (!settings.value.autoReconnect || settings.value.lastDeviceAddress == null || reconnectRunnable != null) return
        // Reconnect back-off by attempt count: the first wait is 1500 ms, the second 3000 ms, and
        // the sixth and every later one 20000 ms. The count is never reset here, so the delay only
        // grows within this instance.
        val delays = longArrayOf(1500, 3000, 5000, 8000, 12000, 20000)
        val delay = delays[reconnectAttempt.coerceAtMost(delays.size - 1)]
        reconnectAttempt += 1
        _connectionState.value = BleConnectionState.RECONNECT_WAIT
        // Whole seconds only, so a 1500 ms wait is shown as 1.
        _deviceState.value = _deviceState.value.copy(lastError = "连接中断，${delay / 1000} 秒后自动重连")
        reconnectRunnable = Runnable {
            reconnectRunnable = null
            // Settings may change during the wait, so the bond block and the disconnect lock are
            // checked again when the runnable fires.
            if (br52BondReconnectBlocked()) return@Runnable
            if (!settings.value.userDisconnectLock) connectSavedDevice()
        }
        handler.postDelayed(reconnectRunnable!!, delay)
    }

    // Falls back to the standard BLE DIS read when the FFE4 start window did not report a firmware version.
    private fun handlePacketFirmwareFallback() {
        // Runs only for a ready, non-demo B9X that has no firmware version yet, so a version
        // already read is never replaced.
        if (settings.value.demoModeEnabled ||
            _connectionState.value != BleConnectionState.READY ||
            deviceProfile().model != FlydigiCoolerModel.B9X ||
            !_deviceState.value.firmwareVersion.isNullOrBlank()
        ) return
        B9xRuntimeLog.append("B9X固件版本：FFE4启动窗未识别，尝试标准BLE DIS回退")
        gattClient.requestFirmwareRevisionFallback()
    }

    /**
     * Stops both the reconnect polling and the revision verification.
     */
    fun cancelRedMagicPostFlashReconnect() {
        redMagicPostFlashRunnable?.let(handler::removeCallbacks)
        redMagicPostFlashRunnable = null
        redMagicPostFlash.cancel()
        redMagicFlashVerification.cancel()
    }

    private fun publishRedMagicFlashNotice(notice: RedMagicPostFlashVerification.Notice) {
        _redMagicFlashNotice.value = notice
        RedMagicFlashResultNotification.show(appContext, notice)
    }

    /** What a refused [prepareRedMagicFirmwareFlash] tells the user: the cooler it accepts. */
    val redMagicFirmwareFlashRequirement = "刷写固件需已连接就绪的红魔 8 Pro（非演示模式）"

    fun prepareRedMagicFirmwareFlash(
        address: String,
        expectedRevision: String? = null
    ): Boolean {
        // Only a ready, non-demo device at the same address on the redmagic_8_pro base channel,
        // with the OTA gate reserved, is accepted.
        if (RedMagicOtaGate.isReserved() &&
            !settings.value.demoModeEnabled &&
            _deviceState.value.ready &&
            _deviceState.value.address.equals(address, true) &&
            CoolerDeviceCatalog.baseChannel(_deviceState.value.deviceChannel) ==
            "redmagic_8_pro"
        ) {
            // The device is disconnected before the post-flash state is armed. Any other case
            // returns false and changes nothing.
            disconnect()
            redMagicPostFlash.prepare(address, settings.value.activeDeviceId)
            dismissRedMagicFlashNotice()
            redMagicFlashVerification.prepare(address, expectedRevision)
            return true
        }
        return false
    }

    fun onRedMagicFirmwareFlashFinished(address: String, result: String) {
        if (!redMagicPostFlash.matches(
                settings.value.lastDeviceAddress,
                settings.value.activeDeviceId,
                settings.value.deviceChannel
            ) || !redMagicPostFlash.completed(address, result, SystemClock.elapsedRealtime())
        ) {
            // A finish report that does not match the prepared device or result ends all
            // post-flash tracking.
            cancelRedMagicPostFlashReconnect()
            return
        }
        redMagicFlashVerification.transferred(address, true)
        clearPopupPresenceConfirmation()
        cancelReconnect()
        userRequestedDisconnect = false
        setUserDisconnectLock(false, "刷写结束，静默尝试连接原设备")
        _connectionPopupState.value = B9xConnectionPopupUiState()
        // The overlay is hidden on the main looper, after the popup state has been reset.
        handler.post {
            connectionOverlay.hide()
            externalPopupActive = false
        }

        // Polls once per second until the flashed device is back and its revision is verified.
        fun poll() {
            // Cleared first so a cancel from inside this poll does not try to remove the runnable
            // that is already running.
            redMagicPostFlashRunnable = null
            if (!redMagicPostFlash.active) return
            val now = SystemClock.elapsedRealtime()
            val rebindLost = !redMagicPostFlash.matches(
                settings.value.lastDeviceAddress,
                settings.value.activeDeviceId,
                settings.value.deviceChannel
            )
            // A changed saved device or an explicit user disconnect always ends post-flash
            // recovery before any reconnect is tried.
            if (rebindLost || settings.value.userDisconnectLock || userRequestedDisconnect) {
                cancelRedMagicPostFlashReconnect()
                return
            }
            if (redMagicPostFlash.expired(now)) {
                val notice = redMagicFlashVerification.manual("未能在限定时间内自动重连。")
                notice?.let(::publishRedMagicFlashNotice)
                cancelRedMagicPostFlashReconnect()
                return
            }
            if (_deviceState.value.ready && _deviceState.value.address.equals(address, true)) {
                if (redMagicFlashVerification.requestFreshRead(address, now)) {
                    // 2A28 is the standard BLE Firmware Revision String characteristic, read to
                    // compare the flashed revision.
                    redMagicClient.read("2A28")
                }
                redMagicFlashVerification.timeout(now)?.let(::publishRedMagicFlashNotice)
                if (!redMagicFlashVerification.active) {
                    cancelRedMagicPostFlashReconnect()
                    return
                }
            } else if (!RedMagicOtaGate.isReserved() && !connectionAttemptActive()) {
                if (redMagicPostFlash.exhausted(now)) {
                    val notice = redMagicFlashVerification.manual("静默重连未完成。")
                    notice?.let(::publishRedMagicFlashNotice)
                    cancelRedMagicPostFlashReconnect()
                    return
                }
                if (redMagicPostFlash.takeAttempt(now)) {
                    B9xRuntimeLog.append("红魔刷写后静默重连：第${redMagicPostFlash.attempts}次")
                    connectSavedDevice()
                }
            }
            val runnable = Runnable { poll() }
            handler.postDelayed(runnable, 1_000L)
            redMagicPostFlashRunnable = runnable
        }

        // The first poll waits 3 s after the flash ends; each later poll is queued 1 s after the
        // previous one finishes.
        val runnable = Runnable { poll() }
        handler.postDelayed(runnable, 3_000L)
        redMagicPostFlashRunnable = runnable
    }

    private fun cancelReconnect() {
        reconnectRunnable?.let(handler::removeCallbacks)
        reconnectRunnable = null
    }

    private data class ActiveOtaTarget(
        val model: FlydigiCoolerModel,
        val backendLabel: String,
        val displayName: String
    )


    private data class RedMagicAutomaticRetry(
        val target: Pair<Int, Int>,
        val failures: Int,
        val notBefore: Long
    )

    /**
     * A data class, so two snapshots are equal only when every field matches.
     */
    private data class RedMagicSoftwareRefresh(
        val token: Long,
        val address: String?,
        val channel: String,
        val logicalLevel: Int,
        val modeGeneration: Long,
        val userGeneration: Long,
        val powerGeneration: Long,
        val powerTransaction: Long,
        val startedElapsedMs: Long
    )

    /**
     * sentAtElapsedMs and retry default to 0, so an update built without them has no send time and
     * no retries.
     */
    private data class FastModeUpdate(
        val generation: Long,
        val config: B9xCommand.SetRunModeConfig,
        val target: B9xRunMode,
        val expectedSmartPreset: Int?,
        val expectedManualPreset: Int?,
        val label: String,
        val sentAtElapsedMs: Long = 0,
        val retry: Int = 0
    )

    companion object {
        private const val RED_MAGIC_AUDIO_VISUALIZATION = 400
        private const val RED_MAGIC_DESKTOP_STATIC_MIN = 301
        private const val RED_MAGIC_DESKTOP_STATIC_MAX = 308
        private fun requestBr62ModeAttempt(
            repository: B9xRepository,
            pendingMode: Pair<Int, Int>,
            startedAt: Long,
            workMode: Int,
            customLevel: Int,
            generation: Long,
            address: String?,
            attempt: Int
        ) {
            // The pending mode must still be the one this chain was started for. A newer request
            // replaces it, and a confirmation clears it.
            if (repository.requestBr62ModeValid(generation, address) && repository.br62PendingMode == pendingMode) {
                if (repository.br62Client.isExclusiveTransferBusy()) {
                    // Wait for the running exclusive transfer, giving up after 30 seconds.
                    if (SystemClock.elapsedRealtime() - startedAt < 30000L) repository.handler.postDelayed({ requestBr62ModeAttempt(repository, pendingMode, startedAt, workMode, customLevel, generation, address, attempt) }, 200L)
                    else repository.requestBr62ModeFail(generation, address, "黑鲨灯效传输仍未完成，请重试切换模式")
                    return
                }
                if (!repository.br62Client.replaceControlWrite(
                        Br62Protocol.setWorkMode(workMode, customLevel),
                        {
                            if (repository.requestBr62ModeValid(generation, address)) {
                                // Packets that arrive within 200 ms of the send are not counted as
                                // confirmation. The query posted at 240 ms is answered after this
                                // window has opened.
                                repository.br62ModeConfirmationAfter = System.currentTimeMillis() + 200L
                                repository.handler.postDelayed({
                                    if (repository.requestBr62ModeValid(generation, address)) repository.br62Client.enqueueVerifiedWrite(Br62Protocol.queryCoolerState())
                                }, 240L)
                            }
                        },
                        { repository.requestBr62ModeFail(generation, address, "黑鲨档位写入失败，未确认生效") },
                    )
                ) {
                    // A false result means the write was never queued, so the request fails at
                    // once and is not retried.
                    repository.requestBr62ModeFail(generation, address, "黑鲨控制队列忙，请等待当前传输结束")
                    return
                }
                // This allows at most three writes (attempts 0, 1 and 2), 1.5 s apart. A
                // confirmation in between clears the pending mode and ends the chain.
                repository.handler.postDelayed({
                    if (repository.requestBr62ModeValid(generation, address) && repository.br62PendingMode == pendingMode) {
                        if (attempt < 2) requestBr62ModeAttempt(repository, pendingMode, startedAt, workMode, customLevel, generation, address, attempt + 1)
                        else repository.requestBr62ModeFail(generation, address, "黑鲨未确认目标档位，请重试")
                    }
                }, 1500L)
            }
        }

        private fun requestBr62WallpaperValid(generation: Long, repository: B9xRepository, address: String?): Boolean =
            generation == repository.br62WallpaperGeneration && repository._deviceState.value.address == address && repository.activeBackendIsBr62() && repository.br62Client.isReady

        private fun requestBr62WallpaperAttempt(repository: B9xRepository, sid: Int, generation: Long, address: String?, attempt: Int) {
            if (requestBr62WallpaperValid(generation, repository, address)) {
                val br62PendingSid = repository.br62PendingSid
                if (br62PendingSid != null && br62PendingSid == sid) {
                    if (!repository.br62Client.replaceControlWrite(
                            Br62Protocol.setLcdWallpaper(sid),
                            {
                                if (requestBr62WallpaperValid(generation, repository, address)) {
                                    // Same scheme as the mode write: frames within 250 ms of the
                                    // send do not confirm. The query goes out at 300 ms.
                                    repository.br62WallpaperConfirmationAfter = System.currentTimeMillis() + 250L
                                    repository.handler.postDelayed({
                                        if (requestBr62WallpaperValid(generation, repository, address)) repository.br62Client.enqueueVerifiedWrite(Br62Protocol.queryLcdWallpaper())
                                    }, 300L)
                                }
                            },
                            {
                                if (requestBr62WallpaperValid(generation, repository, address)) {
                                    // On a failed write the shown SID goes back to the one the
                                    // device last reported.
                                    repository.br62PendingSid = null
                                    repository._deviceState.value = repository._deviceState.value.copy(
                                        br62LcdWallpaperSid = repository.br62State.lcdWallpaperSid,
                                        lastError = "黑鲨屏显切换写入失败，未确认生效"
                                    )
                                }
                            },
                        )
                    ) {
                        // Clearing the pending SID lets the next packet show the device-reported
                        // SID again.
                        repository.br62PendingSid = null
                        repository._deviceState.value = repository._deviceState.value.copy(
                            lastError = "屏显传输正在执行，请稍后切换"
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
                                    lastError = "黑鲨未确认所选素材，请重试"
                                )
                            }
                        }
                    }, 1600L)
                }
            }
        }
        private fun readRedMagicProtectionStatus(repository: B9xRepository) {
            if (repository.redMagicClient.isReady()) {
                repository.redMagicClient.read("101F")
            }
        }

        private fun queryBr62ProtectionStatus(repository: B9xRepository) {
            if (repository.br62Client.isReady()) {
                repository.br62Client.enqueueVerifiedWrite(Br62Protocol.queryProtectStatus())
            }
        }

        private fun onDemoProtectionVerified(
            repository: B9xRepository,
            enabled: Boolean,
            written: Boolean,
        ) {
            val before = repository._deviceState.value
            // A successful write is not enough on its own: the device state must already show the
            // requested value.
            val verified = written && before.coldProtectionEnabled == enabled
            repository._deviceState.value = before.copy(
                coldProtectionRequested = null,
                lastError = when {
                    verified -> null
                    enabled -> "宣传演示未确认过冷保护开启；已阻止高功率模式"
                    else -> "宣传演示未确认过冷保护关闭"
                },
            )
            // Safety ownership is released whatever the outcome. A queued mode action runs only
            // after a verified result and is discarded otherwise.
            repository.protectionModeSafetyOwned = false
            if (verified) {
                B9xRuntimeLog.append("宣传演示：过冷保护虚拟确认=${if (enabled) "ON" else "OFF"}")
                repository.drainQueuedModeAction("宣传演示过冷保护虚拟确认")
            } else {
                repository.clearQueuedModeAction("宣传演示过冷保护虚拟确认失败")
            }
        }

        private fun retryColdProtection(
            repository: B9xRepository,
            enabled: Boolean,
            modeSafetyOwned: Boolean,
        ) {
            repository.setColdProtectionEnabled(enabled, modeSafetyOwned = modeSafetyOwned)
        }

        private fun dispatchProtectionAttempt(
            generation: Long,
            repository: B9xRepository,
            enabled: Boolean,
            modeSafetyOwned: Boolean,
            b8x: Boolean,
        ) {
            // A newer transaction or a lost connection makes this attempt stale.
            if (
                generation != repository.protectionTransactionGeneration ||
                repository._connectionState.value != BleConnectionState.READY
            ) {
                return
            }
            // The attempt counter is separate from the transaction generation and grows on every
            // dispatch, so each write acknowledgement can be matched to one attempt.
            val attempt = ++repository.protectionWriteAttemptGeneration
            // Clear the acknowledgement fields from any earlier attempt before sending, so an old
            // ack cannot count for this write.
            repository.protectionWriteAckAtElapsedMs = 0L
            repository.protectionWriteAckTarget = null
            repository.protectionWriteAckTransactionGeneration = 0L
            repository.protectionTransitionSentAtElapsedMs = 0L
            // Only one verify runnable is kept; any earlier one is removed from the handler first.
            repository.protectionVerifyRunnable?.let(repository.handler::removeCallbacks)
            val verifyRunnable = Runnable { repository.verifyProtectionState(generation, enabled, b8x, modeSafetyOwned) }
            repository.protectionVerifyRunnable = verifyRunnable
            B9xRuntimeLog.append(
                "过冷保护事务：下发 generation=$generation attempt=$attempt " +
                    "target=${if (enabled) "ON" else "OFF"} safetyOwned=$modeSafetyOwned",
            )
            repository.send(B9xCommand.SetColdProtection(enabled)) { written ->
                repository.handleProtectionWriteResult(
                    generation,
                    repository,
                    attempt,
                    enabled,
                    b8x,
                    modeSafetyOwned,
                    written,
                )
            }
        }
        const val FREEZE_INTENT_REASSERT_GRACE_MS: Long = 900L
        const val FREEZE_INTENT_REASSERT_DELAY_MS: Long = 420L
        const val FREEZE_INTENT_REASSERT_FIRST_DELAY_MS: Long = 140L
        const val B8X_FREEZE_AUTOMATION_LOCKED_MESSAGE: String = "B8X 安全限制：自动化禁止进入超频体验"
        private const val MODE_VERIFY_DELAY_MS = 1_450L
        private const val MODE_RETRY_MAX = 1
        /** 模式直达：发出用户意图后，短延迟补几次只读采样。 */
        private const val USER_MODE_REALTIME_POLL1_MS = 450L
        private const val USER_MODE_REALTIME_POLL2_MS = 900L
        private const val USER_MODE_REALTIME_POLL3_MS = 1_400L
        private const val USER_MODE_FORCE_VERIFY_MS = 1_450L
        private val allowedMetrics = setOf("hot", "cpu", "battery", "fan", "output", "wind", "target")
        private val allowedFeatures = setOf("light", "protection", "timer", "desktop")
        private val allowedSections = setOf("header", "overview", "automation", "mode", "quick")
    }
}
