/*
 * Hosts the whole app in one activity. onCreate applies the refresh-rate and gesture-bar window
 * policies, then reads the integrity result held by B9xApplication. When that check failed, it
 * shows only the blocked screen and skips everything else, including the refresh onResume would
 * start. Otherwise it requests the Bluetooth runtime permissions, builds the controls once from
 * the activity-scoped view model and composes the start-up cover around B9xApp. File pickers and
 * permission requests are activity-result launchers registered as fields, so they exist before the
 * activity starts, and their callbacks pass picked uris to import, upload, flash or settings
 * functions in lifecycleScope coroutines. Each island retry method clears its own public pending
 * flag before acting, so one request follows each time a flag is set.
 */
package com.b9x.controller

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.b9x.controller.activation.B9xActivationActivity
import com.b9x.controller.activation.B9xIndependentActivation
import com.b9x.controller.i18n.AppLanguage
import com.b9x.controller.i18n.UiStrings
import com.b9x.controller.redmagic.RedMagicFirmwareFlashBridge
import com.b9x.controller.redmagic.RedMagicTelinkOtaService
import com.b9x.controller.service.B9xHyperOsIslandSupport
import com.b9x.controller.service.B9xNativeIslandSupport
import com.b9x.controller.service.B9xShizukuManager
import com.b9x.controller.ui.AppUpdateViewModel
import com.b9x.controller.ui.B9xApp
import com.b9x.controller.ui.B9xControls
import com.b9x.controller.ui.BinghuanStartup
import com.b9x.controller.ui.IntegrityBlockedScreen
import com.b9x.controller.ui.MainViewModel
import com.b9x.controller.ui.prepareRedMagicFirmwareImageSuspend
import java.io.File
import kotlinx.coroutines.launch

/**
 * The launcher activity. It builds the controls the screens hand on (the *Ref, *Reference and
 * *Action classes beside it), the pickers for media and settings files, and the start-up cover.
 * When the integrity check of B9xApplication failed, only the blocked screen is shown.
 */
class MainActivity : ComponentActivity() {
    /**
     * Both view models come from viewModels(), so each is created lazily on first access and,
     * being scoped to this activity, outlives a configuration change that recreates it.
     */
    private val viewModel: MainViewModel by viewModels()
    private val updateViewModel: AppUpdateViewModel by viewModels()
    /**
     * Compose state rather than a plain Boolean: the LaunchedEffect in showApp lists
     * permissionsGranted.value among its keys, so a permission result that flips it reruns
     * EnsureBackgroundServiceIfNeeded.
     */
    private val permissionsGranted = mutableStateOf(false)

    /**
     * Public flags. retryPendingSuperIslandPermission and retryPendingNativeIslandPermission each
     * reset their own flag to false before doing anything, so a later call without a new request
     * returns at once.
     */
    var pendingSuperIslandPermissionRequest = false
    var pendingNativeIslandPermissionRequest = false

    /**
     * The granted map the contract returns is ignored and the state is recomputed with
     * hasRuntimePermissions, so it turns true only when every requested permission is held; SCAN
     * granted but CONNECT denied leaves it false.
     */
    private val bluetoothPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        permissionsGranted.value = hasRuntimePermissions()
    }
    /**
     * Whether the user grants or denies, this callback only schedules
     * retryPendingNativeIslandPermissionAfterDelay; the outcome itself is not read here.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        lifecycleScope.launch { retryPendingNativeIslandPermissionAfterDelay() }
    }
    /**
     * OpenDocument returns null when the user backs out of the picker, so a cancelled pick does
     * nothing; the import runs in lifecycleScope and is cancelled if the activity is destroyed
     * first.
     */
    private val pickBackground = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) lifecycleScope.launch { ApplyBackgroundUriAction(viewModel, uri, this@MainActivity)() }
    }
    private val pickDeviceImage = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) lifecycleScope.launch { applyDeviceImageUri(viewModel, uri, this@MainActivity) }
    }
    private val pickPopupBackground = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) lifecycleScope.launch { ApplyConnectionPopupBackgroundUriAction(viewModel, uri, this@MainActivity)() }
    }
    private val pickPopupDeviceImage = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) lifecycleScope.launch { applyConnectionPopupDeviceImageUri(viewModel, uri, this@MainActivity) }
    }
    /**
     * Unlike the other media pickers, this uri goes straight to the view model, with no coroutine
     * launched and no copy made by this activity.
     */
    private val pickBr62Wallpaper = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) viewModel.uploadBr62StaticWallpaper(uri)
    }
    /**
     * The device address is read when the pick returns, not when the picker opened, so a device
     * that disconnected meanwhile leaves it null and the picked file is dropped without any
     * message.
     */
    private val pickFirmwareImage = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val address = viewModel.deviceState.value.address
        if (uri != null && address != null) lifecycleScope.launch {
            // The preparation is wrapped in prepareRedMagicFirmwareImageSuspend, which yields a
            // Result. On success the prepared image goes to RedMagicTelinkOtaService.start, and a
            // false return from that shows flashRefused. Any failure shows the generic
            // import-failed toast.
            prepareRedMagicFirmwareImageSuspend { RedMagicFirmwareFlashBridge.prepare(this@MainActivity, uri) }
                .onSuccess { if (!RedMagicTelinkOtaService.start(this@MainActivity, address, it)) flashRefused(this@MainActivity) }
                .onFailure { mediaImportFailed(this@MainActivity) }
        }
    }
    /**
     * CreateDocument asks the user for a target with the JSON MIME type; the suggested file name
     * is the one passed to launch in controls.
     */
    private val exportDocument = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) lifecycleScope.launch { exportSettings(this@MainActivity, uri, viewModel) }
    }
    private val importDocument = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) lifecycleScope.launch { importSettingsFromUri(viewModel, this@MainActivity, uri) }
    }

    override fun attachBaseContext(base: Context) {
        // attachBaseContext runs before onCreate, so every resource this activity resolves goes
        // through the context returned by AppLanguage.wrapLegacy.
        super.attachBaseContext(AppLanguage.wrapLegacy(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both window policies run before the integrity check, so they also apply when only the
        // blocked screen is shown.
        ApplyRefreshRatePolicyOnCreate()
        ApplyImmersiveGestureBarOnStartup()
        val app = application as B9xApplication
        val integrity = app.integrityResult
        // Returning here skips the permission request and the controls entirely; onResume checks
        // the same result and skips its refresh as well.
        if (!integrity.ok) {
            setContent { IntegrityBlockedScreen(integrity.reason) }
            return
        }
        // Read synchronously first so the first composition already sees the current grant; the
        // request below only runs when something is missing, and its callback updates the same
        // state.
        permissionsGranted.value = hasRuntimePermissions()
        if (!permissionsGranted.value) bluetoothPermissions.launch(runtimePermissions())
        // savedInstanceState is null only on a fresh start, so a recreation such as a rotation
        // shows the app at once without the start-up cover.
        showApp(playStartup = savedInstanceState == null)
    }

    /** The controls the screens hand on, each bound to the view model or this activity. */
    private fun controls(vm: MainViewModel) = B9xControls(
        connect = ConnectRef(vm),
        disconnect = DisconnectReference(vm),
        forgetDevice = ForgetDeviceRef(vm),
        refresh = RefreshRef(vm),
        refreshDetails = RefreshDetailsRef(vm),
        confirmConnectionPopup = ConfirmConnectionPopupRef(vm),
        dismissConnectionPopup = DismissConnectionPopupReference(vm),
        startDeviceDiscovery = StartDeviceDiscoveryRef(vm),
        stopDeviceDiscovery = { StopDeviceDiscoveryAction(vm) },
        connectDiscoveredDevice = { ConnectDiscoveredDeviceAction(vm, it) },
        selectSavedDevice = { SelectSavedDeviceAction(vm, it) },
        setDefaultSavedDevice = { SetDefaultSavedDeviceAction(vm, it) },
        renameSavedDevice = { id, name -> RenameSavedDeviceAction(vm, id, name) },
        forgetSavedDeviceById = { ForgetSavedDeviceByIdAction(vm, it) },
        setManualPreset = SetManualPresetRef(vm),
        setRunMode = SetRunModeRef(vm),
        setModeParameters = SetModeParametersRef(vm),
        setSmartPreset = SetSmartPresetRef(vm),
        setCustomCurve = SetCustomCurveRef(vm),
        setQuickMode = SetQuickModeRef(vm),
        setRedMagicPower = SetRedMagicPowerReference(vm),
        setFreezeMode = SetFreezeModeRef(vm),
        setColdProtection = SetColdProtectionRef(vm),
        setTimedShutdown = SetTimedShutdownRef(vm),
        setLight = SetLightRef(vm),
        setLedConfig = SetLedConfigRef(vm),
        setBr62LcdState = SetBr62LcdStateRef(vm),
        setBr62LcdWallpaper = SetBr62LcdWallpaperRef(vm),
        setBr62LcdSaverParams = SetBr62LcdSaverParamsRef(vm),
        setSoftwareThermalMode = SetSoftwareThermalModeReference(vm),
        setSoftwareThermalTargets = SetSoftwareThermalTargetsReference(vm),
        setSoftwareThermalLightProfile = SetSoftwareThermalLightProfileReference(vm),
        setAutoReconnect = SetAutoReconnectRef(vm),
        setAutoRestoreMode = SetAutoRestoreModeReference(vm),
        setDeviceChannel = SetDeviceChannelReference(vm),
        setDemoModeEnabled = SetDemoModeEnabledReference(vm),
        setAutomationMaster = SetAutomationMasterReference(vm),
        setChargingAutomationEnabled = SetChargingAutomationEnabledReference(vm),
        setChargingTarget = SetChargingTargetReference(vm),
        setChargingRestoreOnUnplug = SetChargingRestoreOnUnplugReference(vm),
        setChargingShutdownOnUnplugIfAutoStarted = SetChargingShutdownOnUnplugIfAutoStartedReference(vm),
        setChargingFullShutdownEnabled = SetChargingFullShutdownEnabledReference(vm),
        setChargingFullShutdownDelayMinutes = SetChargingFullShutdownDelayMinutesRef(vm),
        setGameAutomationEnabled = SetGameAutomationEnabledRef(vm),
        setGamePackages = SetGamePackagesRef(vm),
        setGameTarget = SetGameTargetRef(vm),
        setBatteryAutomationEnabled = SetBatteryAutomationEnabledRef(vm),
        setBatteryThresholds = SetBatteryThresholdsRef(vm),
        setBatteryTarget = SetBatteryTargetRef(vm),
        setManualOverrideSeconds = SetManualOverrideSecondsRef(vm),
        clearManualOverride = ClearManualOverrideRef(vm),
        setDarkMode = SetDarkModeRef(vm),
        setAccentPreset = SetAccentPresetRef(vm),
        setCustomAccentArgb = SetCustomAccentArgbRef(vm),
        setHomeCardAlpha = SetHomeCardAlphaRef(vm),
        setLiquidAppearance = SetLiquidAppearanceRef(vm),
        setHomeContent = SetHomeContentReference(vm),
        setBackgroundPreset = SetBackgroundPresetReference(vm),
        setReduceMotion = SetReduceMotionReference(vm),
        setStartupAnimationDurationMs = SetStartupAnimationDurationMsRef(vm),
        setMotionSettings = SetMotionSettingsReference(vm),
        setOrientationMode = SetOrientationModeRef(vm),
        setOverclockWarningAcknowledged = SetOverclockWarningAcknowledgedRef(vm),
        setEnhancedNotification = SetEnhancedNotificationReference(vm),
        setDisconnectSurfaceBehavior = SetDisconnectSurfaceBehaviorReference(vm),
        setBackgroundStablePriority = SetBackgroundStablePriorityReference(vm),
        setSurfaceDisplay = SetSurfaceDisplayReference(vm),
        setConnectionPopup = SetConnectionPopupReference(vm),
        selectActivationMethod = SelectActivationMethodReference(this),
        pickBackground = { pickBackground.launch(arrayOf("image/*", "video/*")) },
        pickDeviceImage = { pickDeviceImage.launch(arrayOf("image/*")) },
        pickPopupBackground = { pickPopupBackground.launch(arrayOf("image/*", "video/*")) },
        pickPopupDeviceImage = { pickPopupDeviceImage.launch(arrayOf("image/*")) },
        pickBr62Wallpaper = { pickBr62Wallpaper.launch(arrayOf("image/*")) },
        pickFirmwareImage = { pickFirmwareImage.launch(arrayOf("*/*")) },
        exportSettings = { exportDocument.launch("b9x-settings.json") },
        importSettings = { importDocument.launch(arrayOf("application/json", "text/*")) },
    )

    /** Sets the app's content: the start-up cover, then the app with its controls. */
    internal fun showApp(playStartup: Boolean) {
        val vm = viewModel
        // Built once per showApp call, outside setContent, so recomposition keeps passing the same
        // controls object instead of creating a new one.
        val controls = controls(vm)
        setContent {
            // collectAsStateWithLifecycle collects only while the activity is at least STARTED, so
            // these states pause in the background and pick up the flows' latest values on return.
            val settings = vm.settings.collectAsStateWithLifecycle()
            val deviceState = vm.deviceState.collectAsStateWithLifecycle()
            val connectionState = vm.connectionState.collectAsStateWithLifecycle()
            val localTimer = vm.localShutdownTimerState.collectAsStateWithLifecycle()
            // Each new message the repository leaves for the user is shown once (a recreated activity keeps the one shown).
            val message = deviceState.value.lastError
            // rememberSaveable keeps the last shown message in the saved state, so the same
            // lastError is not toasted again after the activity is recreated.
            var shownMessage by rememberSaveable { mutableStateOf<String?>(null) }
            LaunchedEffect(message) {
                // Blank messages never toast, but shownMessage is still set to them. So "A" shows,
                // then a blank value clears it, and a later "A" shows again. "A" followed directly
                // by "A" does not re-key the effect.
                if (!message.isNullOrBlank() && message != shownMessage) Toast.makeText(this@MainActivity, UiStrings.text(message), Toast.LENGTH_SHORT).show()
                shownMessage = message
            }
            // A snapshot of the settings at first composition. The start-up cover reads this copy,
            // so changes to the live settings while the cover plays do not restyle it.
            val startupSettings = remember { mutableStateOf(settings.value) }
            // True from the start when no cover plays; otherwise false until LoadStartupSettings
            // returns inside the effect below.
            var settingsReady by remember { mutableStateOf(!playStartup) }
            // Keyed on Unit, so it runs once when this content enters composition and is not
            // restarted by recomposition.
            LaunchedEffect(Unit) {
                LoadStartupSettings(playStartup, startupSettings)
                settingsReady = true
            }
            // Runs again only when orientationMode changes, not on every settings emission.
            LaunchedEffect(settings.value.orientationMode) { ApplyOrientationModeFromSettings(settings) }
            // Reruns when the settings, the connected flag, the connection state, the permission
            // grant or the local timer's active flag changes. A change to any one restarts
            // EnsureBackgroundServiceIfNeeded with the current values.
            LaunchedEffect(settings.value, deviceState.value.connected, connectionState.value, permissionsGranted.value, localTimer.value.active) {
                EnsureBackgroundServiceIfNeeded(vm, settings, deviceState, connectionState, permissionsGranted, localTimer)
            }
            val startup = startupSettings.value
            BinghuanStartup(
                play = playStartup,
                darkMode = startup.darkMode,
                settingsReady = settingsReady,
                durationMs = startup.startupAnimationDurationMs,
                animationEnabled = startup.animationEnabled,
                reduceMotion = startup.reduceMotion,
            ) {
                B9xApp(vm, controls, updateViewModel.checker)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val app = application as B9xApplication
        // The same integrity gate as in onCreate: when the check failed, no refresh is launched.
        if (!app.integrityResult.ok) return
        // Runs on every resume, including the first one right after onCreate, and is handed the
        // application's repository.
        lifecycleScope.launch { resumeRefresh(app.repository, this@MainActivity, app) }
    }

    private fun runtimePermissions(): Array<String> = buildList {
        // From API level S (31) the scan and connect permissions are asked for; on older levels
        // only fine location is. Either branch adds at least one entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add(Manifest.permission.BLUETOOTH_SCAN)
            add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }.toTypedArray()

    /**
     * Every permission in the list must be granted; a single denial makes the whole check false.
     */
    private fun hasRuntimePermissions(): Boolean = runtimePermissions().all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    /** Asks the display for its highest refresh rate at the current resolution. */
    fun applyRefreshRatePolicy() {
        // The window manager's display: the activity's base context is a language-wrapped one.
        @Suppress("DEPRECATION") val display = windowManager.defaultDisplay
        // Without a current mode nothing is changed.
        val current = display?.mode ?: return
        // Only modes at the current physical resolution are candidates. For example, with a
        // current mode of 1080x2400 at 60 Hz, modes at 60, 90 and 120 Hz at that size and 144 Hz
        // only at 720p, the 120 Hz mode is picked. maxByOrNull keeps the first of equal rates.
        val best = display.supportedModes
            .filter { it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight }
            .maxByOrNull { it.refreshRate } ?: return
        // The changed attributes are assigned back to window.attributes; that assignment is what
        // makes the window apply the new preferredDisplayModeId.
        window.attributes = window.attributes.also { it.preferredDisplayModeId = best.modeId }
    }

    /** Draws behind the system bars and hides the gesture bar until the user swipes it in. */
    fun applyImmersiveGestureBar(enabled: Boolean) {
        // When enabled, the decor no longer fits system windows, so content draws edge to edge
        // under the bars.
        WindowCompat.setDecorFitsSystemWindows(window, !enabled)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        if (enabled) {
            // With this behaviour, a swipe shows the navigation bar temporarily and it hides again
            // afterwards.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.navigationBars())
        } else {
            // Disabling only shows the bar again; the swipe behaviour set earlier is left in
            // place.
            controller.show(WindowInsetsCompat.Type.navigationBars())
        }
    }

    /** "landscape", "portrait" or anything else for the system's choice. */
    fun applyOrientationMode(mode: String) {
        // The sensor variants let the screen turn to either side of the chosen orientation; any
        // other string hands the choice back to the system.
        requestedOrientation = when (mode) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    fun selectActivationMethod(method: String) {
        // The method is recorded with B9xIndependentActivation first, then the activation screen
        // opens carrying the same value in the "method" extra.
        B9xIndependentActivation.selectMethod(method)
        startActivity(Intent(this, B9xActivationActivity::class.java).putExtra("method", method))
    }

    /** Asks Shizuku for the permission the Super Island helper needs, once per pending request. */
    fun retryPendingSuperIslandPermission() {
        // The flag is cleared before anything else, so a second call without a new request returns
        // here.
        if (!pendingSuperIslandPermissionRequest) return
        pendingSuperIslandPermissionRequest = false
        // A request goes to B9xShizukuManager only when the service is running and the permission
        // is missing. In every other case, such as already granted or not running, the enable step
        // is completed with a refresh instead.
        if (B9xHyperOsIslandSupport.isShizukuRunning() && !B9xHyperOsIslandSupport.hasShizukuPermission()) {
            B9xShizukuManager.requestPermission(this, SHIZUKU_REQUEST_CODE)
        } else {
            lifecycleScope.launch { CompleteSuperIslandEnableRefresh() }
        }
    }

    /** Asks for the notification permission that promoted (island) notifications need. */
    fun retryPendingNativeIslandPermission() {
        if (!pendingNativeIslandPermissionRequest) return
        pendingNativeIslandPermissionRequest = false
        // From API level TIRAMISU (33), POST_NOTIFICATIONS is a runtime permission. When it is
        // missing it is requested, and the request's callback schedules the delayed retry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else if (!B9xNativeIslandSupport.canPostPromoted(this)) {
            // The permission is held but promoted notifications are not allowed, so the app's
            // notification settings page opens; runCatching keeps a device without that screen
            // from crashing the activity.
            runCatching { startActivity(Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName)) }
        } else {
            // Everything is already allowed, so only the delayed retry runs.
            lifecycleScope.launch { retryPendingNativeIslandPermissionAfterDelay() }
        }
    }

    companion object {
        /**
         * Request code passed along with the permission request so its result can be matched to
         * it.
         */
        private const val SHIZUKU_REQUEST_CODE = 7301

        /**
         * Copies a picked file into the app's files under [name] (replacing an earlier one) and
         * returns its file uri, or null when the copy fails.
         */
        fun importPickedImage(activity: Activity, uri: Uri, name: String): String? = runCatching {
            // Files go to filesDir/media, created on demand; a second import with the same name
            // overwrites the first.
            val target = File(File(activity.filesDir, "media").apply { mkdirs() }, name)
            // A null stream makes the whole function return null through a non-local return out of
            // the runCatching block; any thrown error becomes null through getOrNull.
            activity.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { input.copyTo(it) }
            } ?: return null
            // The v parameter carries the file's modification time, so a replaced file under the
            // same name yields a different uri string, such as a file uri ending in
            // media/bg.jpg?v=12345.
            Uri.fromFile(target).buildUpon().appendQueryParameter("v", target.lastModified().toString()).build().toString()
        }.getOrNull()

        fun mediaImportFailed(activity: Activity) {
            // The fixed source text goes through UiStrings.text before it is shown as a short
            // toast.
            Toast.makeText(activity, UiStrings.text("文件导入失败"), Toast.LENGTH_SHORT).show()
        }

        /** A firmware flash the repository refused to start: the user is told what it needs. */
        fun flashRefused(activity: Activity) {
            val repository = (activity.application as B9xApplication).repository
            // The requirement text comes from the application's repository and is shown as a long
            // toast.
            Toast.makeText(activity, UiStrings.text(repository.redMagicFirmwareFlashRequirement), Toast.LENGTH_LONG).show()
        }
    }
}
