package com.b9x.controller.data

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.b9x.model.FlydigiDeviceProfiles
import com.b9x.controller.blacksharklegacy.BlackSharkLegacyBleManager
import com.b9x.controller.blacksharklegacy.Br52BondRecovery
import com.b9x.controller.blacksharklegacy.Br52LightingReadback
import com.b9x.controller.blacksharklegacy.Br52Protocol
import com.b9x.controller.blacksharklegacy.Br52StateParser
import com.b9x.controller.ble.B9xGattClient
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.ble.BleDeviceIdentity
import com.b9x.controller.ble.BleScanner
import com.b9x.controller.ble.ConnectionPopupSession
import com.b9x.controller.br62.Br62BleManager
import com.b9x.controller.br62.Br62Protocol
import com.b9x.controller.br62.Br62State
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicBleManager
import com.b9x.controller.redmagic.RedMagicControlStore
import com.b9x.controller.redmagic.RedMagicDesktopMode
import com.b9x.controller.redmagic.RedMagicPostFlashReconnect
import com.b9x.controller.redmagic.RedMagicPostFlashVerification
import com.b9x.controller.redmagic.RedMagicPowerPolicy
import com.b9x.controller.redmagic.RedMagicProtocol
import com.b9x.controller.redmagic.RedMagicState
import com.b9x.controller.service.B9xConnectionOverlayController
import com.b9x.controller.service.B9xConnectionService
import com.b9x.controller.ui.B9xConnectionPopupPhase
import com.b9x.controller.ui.B9xConnectionPopupUiState
import com.b9x.controller.ui.B9xPopupVideoPoster
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import java.util.Locale

/**
 * Central state holder for every supported cooler backend. Property initializers and init blocks
 * run top to bottom, so a property is usable only by initializers and init blocks below it. For
 * example, restoreLocalShutdownTimer() at line 125 reads localTimerPrefs, declared above it, and
 * each listener is registered only after its object exists.
 */
class B9xRepository(context: Context) {
    /**
     * The mode and table generations are bumped whenever the BR52 link closes, which makes a
     * completion tied to an earlier generation stale.
     */
    private var br52ModeGeneration = 0L
    private var br52ModeWriteConfirmed = false
    private var br52PendingMode: Pair<Int, Int>? = null
    private var br52SendingOwnedSignature: String? = null
    private var br52TableGeneration = 0L
    private var br52TableWriteConfirmed = false
    private var lastIndependentLightSignature: String? = null
    private var readyPopupPresentedForSession = false
    private var redMagicAutomaticRetry: RedMagicAutomaticRetry? = null
    private var redMagicDesktopObservedLightMode: Int? = null
    private var redMagicManualConfirmedElapsedMs = 0L
    private var redMagicModeRestoreTarget: B9xRunMode? = null
    private var redMagicPendingOffRearm = false
    private var redMagicPendingOnRearm = false
    private var redMagicPowerCommandGeneration = 0L
    private var redMagicPowerRestoreGeneration = 0L
    private var redMagicPowerTransportTransaction = 0L
    private var redMagicRunningShadowTransaction: Long? = null
    private var redMagicSoftwareRefresh: RedMagicSoftwareRefresh? = null
    private var redMagicSupplyLimit: Int? = null
    private var redMagicSupplyWarnedAt = 0L
    private var redMagicSwitchGeneration = 0L
    private var redMagicSwitchKey: Pair<Int, Int>? = null
    /**
     * Set only inside settingsHydrationLock, together with the first real settings value.
     */
    private var settingsHydrated = false

    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope's other coroutines; blocking
     * storage and Bluetooth work runs on IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Posts from background callbacks land here, so all delayed re-checks below run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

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
    private val _connectionState = MutableStateFlow(BleConnectionState.IDLE)
    val connectionState: StateFlow<BleConnectionState> = _connectionState.asStateFlow()
    private val _connectionPopupState = MutableStateFlow(B9xConnectionPopupUiState())
    val connectionPopupState: StateFlow<B9xConnectionPopupUiState> = _connectionPopupState.asStateFlow()
    private val _discoveredDevices = MutableStateFlow<List<B9xDiscoveredDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<B9xDiscoveredDevice>> = _discoveredDevices.asStateFlow()
    private val _deviceDiscoveryActive = MutableStateFlow(false)
    val deviceDiscoveryActive: StateFlow<Boolean> = _deviceDiscoveryActive.asStateFlow()
    /**
     * The calibration flag is read synchronously at construction; every other field starts from
     * its default until a backend reports.
     */
    private val _deviceState = MutableStateFlow(
        B9xDeviceState(
            protectionActive = false,
            protectionPolarityCalibrated = safeBooleanPref(
                protocolCalibrationPrefs,
                "protection_polarity_calibrated",
                false
            )
        )
    )
    val deviceState: StateFlow<B9xDeviceState> = _deviceState.asStateFlow()
    private val _freezeDesired = MutableStateFlow<Boolean?>(null)
    val freezeDesired: StateFlow<Boolean?> = _freezeDesired.asStateFlow()
    private val _localShutdownTimerState = MutableStateFlow(restoreLocalShutdownTimer())
    val localShutdownTimerState: StateFlow<B9xLocalShutdownTimerState> = _localShutdownTimerState.asStateFlow()
    private val redMagicPostFlash = RedMagicPostFlashReconnect()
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
            runCatching { preferences.migrateIfNeeded(340) }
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

    private val gattClient = B9xGattClient(
        appContext,
        { state -> onConnectionState(state) },
        { frame -> onFrame(frame) },
        { reason -> onTransportError(reason) },
        { onGattEvent() },
        { result -> onFirmwareRevision(result) }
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
                        demoMode = false,
                        lightMessage = null
                    )
                    requestBr62CoreState()
                    scheduleBr62InitialSync()
                }
                state.contains("非 BR62") || state.contains("不完整") || state.contains("失败") -> {
                    _connectionState.value = BleConnectionState.ERROR
                    _deviceState.value = _deviceState.value.copy(
                        connected = false,
                        demoMode = false,
                        lightMessage = state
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
                        demoMode = false,
                        runMode = null,
                        gear = null,
                        br62Mode = null,
                        br62Level = null,
                        br62Wallpaper = null,
                        br62Saver = null,
                        fanSpeed = null,
                        fanRpm = null,
                        pumpOn = false,
                        powerOn = null,
                        coolerTemperature = null,
                        phoneTemperature = null,
                        waterTemperature = null,
                        chargePowerWatts = null,
                        batteryPercent = null,
                        protectionReason = null,
                        overheatWarning = false,
                        supplyVoltageMilliV = null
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
    val br52LightingReadback: StateFlow<Br52LightingReadback.Snapshot> =
        _br52LightingReadback.asStateFlow()
    private var br52PreOverclock = 2 to 0
    private var br52LastLight: List<ByteArray> = emptyList()
    private var br52SendingLight: List<ByteArray> = emptyList()
    private val br52FailedLightSignatures = LinkedHashSet<String>()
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

    private val legacy52Client = BlackSharkLegacyBleManager(appContext, object : BlackSharkLegacyBleManager.Listener {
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
                            demoMode = false,
                            lightMessage = null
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
                            demoMode = false,
                            lightMode = null,
                            coolerTemperature = null,
                            phoneTemperature = null,
                            waterTemperature = null,
                            chargePowerWatts = null,
                            batteryPercent = null,
                            protectionReason = null,
                            supplyVoltageMilliV = null,
                            lightMessage = if (failed) {
                                state
                            } else {
                                null
                            }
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
                                        message = state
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
                    _deviceState.value = _deviceState.value.copy(lightMessage = detail)
                }
                // The in-flight frames and signature are cleared whatever the outcome, so the next
                // write starts clean.
                br52SendingLight = emptyList()
                br52SendingOwnedSignature = null
                // Read the lighting state back once the write has settled.
                handler.postDelayed({
                    // Readiness is checked again when the 150 ms delay fires, because the link may
                    // have dropped in between.
                    if (isBr52Device() && legacy52Client.isReady()) {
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
                scope.launch { handleBr52DisconnectEvidence(status, ageMs, rxAgeMs, evidence) }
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

    private val redMagicClient = RedMagicBleManager(appContext)
    private val redMagicPowerPolicy = RedMagicPowerPolicy()
    private val redMagicDesktopStore = RedMagicDesktopMode.Store(appContext)
    private val redMagicDesktopSync = RedMagicDesktopMode.Sync()
    private val _redMagicDesktopState = MutableStateFlow(RedMagicDesktopMode.UiState())
    val redMagicDesktopState: StateFlow<RedMagicDesktopMode.UiState> = _redMagicDesktopState.asStateFlow()
    val redMagicControls = RedMagicControlStore(appContext)
    private var redMagicState = RedMagicState()
    private var redMagicPreOverclockManualPreset: Int? = 4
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
                    _deviceState.value = _deviceState.value.copy(
                        chargeCurrentMilliA = null,
                        chargeVoltageMilliV = null
                    )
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
                        demoMode = false,
                        powerEvidence = null,
                        lightMessage = null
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
                        demoMode = false,
                        powerOn = null,
                        lightMessage = normalized
                    )
                    _connectionPopupState.value =
                        _connectionPopupState.value.copy(
                            phase = B9xConnectionPopupPhase.FAILED,
                            message = normalized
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
                        demoMode = false,
                        runMode = null,
                        gear = null,
                        coolerTemperature = null,
                        phoneTemperature = null,
                        waterTemperature = null,
                        chargePowerWatts = null,
                        batteryPercent = null,
                        protectionReason = null,
                        overheatWarning = false,
                        supplyVoltageMilliV = null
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
            _deviceState.value = _deviceState.value.copy(lightMessage = "红魔 ${shortUuid.orEmpty()}：${reason.orEmpty()}")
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

    private var br62ModeConfirmationAfter = Long.MAX_VALUE
    private var br62WallpaperConfirmationAfter = Long.MAX_VALUE
    private var br62SaverConfirmationAfter = Long.MAX_VALUE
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
    private var lastBrandLightSignature = ""
    private var lastRedMagicLightSelectionKey = ""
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
}
