package com.b9x.controller.data

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.b9x.controller.R
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.protocol.B9xCommand
import com.b9x.controller.blacksharklegacy.BlackSharkLegacyBleManager
import com.b9x.controller.blacksharklegacy.Br52BondRecovery
import com.b9x.controller.blacksharklegacy.Br52LightingReadback
import com.b9x.controller.blacksharklegacy.Br52StateParser
import com.b9x.controller.ble.B9xGattClient
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.ble.BleScanner
import com.b9x.controller.ble.ConnectionPopupSession
import com.b9x.controller.br62.Br62BleManager
import com.b9x.controller.br62.Br62State
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicBleManager
import com.b9x.controller.redmagic.RedMagicControlStore
import com.b9x.controller.redmagic.RedMagicDesktopMode
import com.b9x.controller.redmagic.RedMagicLightingStore
import com.b9x.controller.redmagic.RedMagicPostFlashReconnect
import com.b9x.controller.redmagic.RedMagicPostFlashVerification
import com.b9x.controller.redmagic.RedMagicPowerPolicy
import com.b9x.controller.redmagic.RedMagicState
import com.b9x.controller.service.B9xConnectionOverlayController
import com.b9x.controller.ui.B9xConnectionPopupUiState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Holds the connection, device and per-controller state behind read-only StateFlows. Properties
 * initialize top to bottom, so any field built from another field must stay declared below it.
 */
class B9xRepository(context: Context) {
    private val appContext: Context = context.applicationContext
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope or its siblings.
     * Main.immediate runs a launch in place when already on the main thread instead of posting it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Runnables posted here run on the main looper, the same thread the scope uses.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val preferences = B9xPreferences(appContext)
    /**
     * The preference file names are stored on the device; renaming either one leaves earlier saved
     * values unread.
     */
    private val localTimerPrefs = context.getSharedPreferences("b9x_local_shutdown_timer", Context.MODE_PRIVATE)
    private val protocolCalibrationPrefs =
        context.getSharedPreferences("b9x_protocol_calibration", Context.MODE_PRIVATE)
    private val _settings = MutableStateFlow(B9xUserSettings())
    val settings = _settings.asStateFlow()
    private val settingsHydrationLock = Any()
    private var settingsHydrated = false

    /**
     * A CompletableDeferred completes at most once, so later complete calls are ignored and return
     * false.
     */
    private val settingsHydratedSignal = CompletableDeferred<Unit>()

    // Settings transforms queued before the stored settings are hydrated.
    private val preHydrationTransforms = mutableListOf<(B9xUserSettings) -> B9xUserSettings>()

    /**
     * Mutex is not reentrant: a coroutine that already holds it and calls lock again suspends
     * forever.
     */
    private val settingsWriteMutex = Mutex()

    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val adapter = bluetoothManager.adapter
    /**
     * A bound function reference, so the scanner checks the permission each time it calls it
     * rather than reading a value fixed at construction.
     */
    private val scanner = BleScanner(appContext, adapter, ::bluetoothPermissionReflectionAllowed)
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

    private val _connectionState = MutableStateFlow(BleConnectionState())
    val connectionState = _connectionState.asStateFlow()

    private val _connectionPopupState = MutableStateFlow(B9xConnectionPopupUiState())
    val connectionPopupState = _connectionPopupState.asStateFlow()

    private val _discoveredDevices = MutableStateFlow<List<B9xDiscoveredDevice>>(emptyList())
    val discoveredDevices = _discoveredDevices.asStateFlow()
    private val _deviceDiscoveryActive = MutableStateFlow(false)
    val deviceDiscoveryActive = _deviceDiscoveryActive.asStateFlow()
    private val _deviceState = MutableStateFlow(B9xDeviceState())
    val deviceState = _deviceState.asStateFlow()
    private var pendingFastModeUpdate: FastModeUpdate? = null
    private var fastModeDispatchRunnable: Runnable? = null
    private var fastModeGeneration = 0L
    private var fastModeVerifyRunnable: Runnable? = null

    private val _freezeDesired = MutableStateFlow(false)
    val freezeDesired = _freezeDesired.asStateFlow()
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
    private val _localShutdownTimerState = MutableStateFlow(B9xLocalShutdownTimerState())
    val localShutdownTimerState = _localShutdownTimerState.asStateFlow()

    private var localTimerRunnable: Runnable? = null
    private var localTimerShutdownRetry = 0

    /**
     * Uses handler, which must already be initialized above.
     */
    private val redMagicPostFlash = RedMagicPostFlashReconnect(handler)
    private var redMagicPostFlashRunnable: Runnable? = null
    val redMagicFlashVerification = RedMagicPostFlashVerification(handler)
    private val _redMagicFlashNotice = MutableStateFlow<RedMagicPostFlashVerification.Notice?>(null)
    val redMagicFlashNotice = _redMagicFlashNotice.asStateFlow()
    private val gattClient = B9xGattClient(appContext)
    private val br62Client = Br62BleManager(appContext)
    private var br62State: Br62State? = null
    private var br62PreOverclockMode = -1
    private var br62PreOverclockLevel = -1
    private val br62Listener = object : Br62BleManager.Listener {}
    private val _legacy52State = MutableStateFlow(Br52StateParser.State())
    val legacy52State = _legacy52State.asStateFlow()
    private val br52LightReadback = Br52LightingReadback()
    /**
     * Reads br52LightReadback, so it has to stay below that property.
     */
    private val _br52LightingReadback = MutableStateFlow(br52LightReadback.initialSnapshot())
    val br52LightingReadback = _br52LightingReadback.asStateFlow()

    private var br52ModeGeneration = 0L
    private var br52ModeWriteConfirmed = false
    private var br52PendingMode: Pair<Int, Int>? = null
    private var br62ModeGeneration = 0L
    private var br62SaverGeneration = 0L
    private var br62WallpaperGeneration = 0L
    private var br52TableGeneration = 0L
    private var br52TableWriteConfirmed = false
    private var br52PreOverclock: Pair<Int, Int>? = null
    private var br62PendingMode: Pair<Int, Int>? = null
    private var br62PendingSid: Int? = null
    private var br62PendingSaver: Triple<Boolean, Boolean, Boolean>? = null
    private var br52LastPoll = 0L
    private var br52LastTablePoll = 0L
    private var br52LastLight: MutableList<ByteArray>? = null
    private var br52SendingLight: MutableList<ByteArray>? = null
    private var br52SendingOwnedSignature: String? = null
    /**
     * A linked set drops duplicate signatures and keeps first-insertion order, so a signature that
     * fails twice appears only once.
     */
    private val br52FailedLightSignatures = linkedSetOf<String>()
    private var br62SceneLightOwner: Pair<String, Int>? = null
    private var br52ManualLightOwner: Pair<String, Int>? = null

    private var lastBr62LightOwner: Pair<String, Int>? = null
    private var br62ModeConfirmationAfter = 0L
    private var br62WallpaperConfirmationAfter = 0L
    private var br62SaverConfirmationAfter = 0L
    /**
     * The text is resolved once at construction and does not follow a later locale change.
     */
    private val _br52LightMessage = MutableStateFlow(context.getString(R.string.br52_light_idle))
    val br52LightMessage = _br52LightMessage.asStateFlow()
    /**
     * Starts at 23, the default ATT MTU before any negotiation, which leaves 20 bytes of payload
     * per write.
     */
    private val _br52Mtu = MutableStateFlow(23)
    val br52Mtu = _br52Mtu.asStateFlow()
    /**
     * A BR52 bond failure stops automatic reconnect, bumps bleRecoveryGeneration and then
     * disconnects with keepAutomaticReconnect = false, so this teardown does not queue another
     * reconnect.
     */
    private val br52BondRecovery = Br52BondRecovery(handler) {
        stopAutomaticReconnect()
        bleRecoveryGeneration++
        gattClient.disconnect(keepAutomaticReconnect = false)
    }
    /**
     * Resolved once here, like the BR52 light message above.
     */
    private val br52BondErrorText = context.getString(R.string.bond_error_br52)
    private val legacy52Client = BlackSharkLegacyBleManager(appContext)
    private val br52SecurityReceiver = bluetoothDiagnosticReceiver(publicDiagnostic = true) { _, message -> appendLog(message) }
    private val redMagicClient = RedMagicBleManager(appContext)
    private val redMagicPowerPolicy = RedMagicPowerPolicy(handler)

    /**
     * The desktop-mode store shares the protocol calibration preference file.
     */
    private val redMagicDesktopStore = RedMagicDesktopMode.Store(protocolCalibrationPrefs)
    private val redMagicDesktopSync = RedMagicDesktopMode.Sync(redMagicDesktopStore)
    /**
     * The first UI state comes from the sync object at construction, so the store and sync must be
     * built before this line.
     */
    private val _redMagicDesktopState = MutableStateFlow(redMagicDesktopSync.uiState())
    val redMagicDesktopState = _redMagicDesktopState.asStateFlow()
    private var redMagicDesktopFirmwareRevision: String? = null
    private var redMagicDesktopMasterOffSent = false
    private var redMagicDesktopObservedLightMode: Int? = null
    private var redMagicDesktopRetry: Runnable? = null
    private var redMagicDesktopSession = 0L
    private val redMagicControls = RedMagicControlStore(appContext)
    private var redMagicState: RedMagicState? = null
    private var redMagicPreOverclockManualPreset = -1
    private var redMagic5ProSmartGeneration = 0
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

    private val redMagicListener = object : RedMagicBleManager.Listener {}

    /**
     * Entries are lowercase and set lookup is exact. A name matches only if it equals an entry
     * character for character, so mixed-case names need lowercasing first.
     */
    private val redMagic5ProNames = setOf("rm5p", "red magic", "red magic 1")
    private val redMagic6ProNames = setOf("rm6p", "red magic 2", "ability")
    private val redMagic6ProPlusNames = setOf("rm6pp", "rm6+")
    private val redMagic8ProNames = setOf("rm8p", "red magic 3", "red magic 3 pro", "magic 3")
    private val redMagicKnownNames = setOf(
        "rm7p", "rm7", "rm9", "rm10", "rm11",
        "red magic 7", "red magic 9", "red magic 10", "red magic 11")
    private val br62KnownNames = setOf("xpro")

    private var brandLightApplying = false
    private var lastBrandLightSignature = ""
    private var lastRedMagicLightSelectionKey = ""
    private var redMagicLightScene: Pair<String, String>? = null
    private var lastRedMagicAppliedLightConfig: RedMagicLightingStore.Config? = null
    private var pendingLedConfigCommand: B9xCommand.SetLedConfig? = null
    private var ledConfigDispatchRunnable: Runnable? = null
    private var independentLightGeneration = 0L
    private var independentLightRunnable: Runnable? = null
    private var lastIndependentLightAppliedAtElapsedMs = 0L
    private var lastIndependentLightSignature: String? = null


    private val portableAuxPrefs = listOf(
        "b9x_magic_features",
        "b9x_android_lighting",
    )
}
