package com.b9x.controller.data

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationManagerCompat
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.blacksharklegacy.BlackSharkLegacyBleManager
import com.b9x.controller.blacksharklegacy.Br52Protocol
import com.b9x.controller.ble.B9xGattClient
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.ble.BleScanner
import com.b9x.controller.br62.Br62BleManager
import com.b9x.controller.br62.Br62Protocol
import com.b9x.controller.data.preferences.B9xSavedDevice
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicBleManager
import com.b9x.controller.redmagic.RedMagicPostFlashReconnect
import com.b9x.controller.redmagic.RedMagicProtocol
import com.b9x.controller.service.B9xConnectionOverlayController
import com.b9x.controller.ui.B9xConnectionPopupUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class B9xRepository(private val context: Context) {
    private data class ActiveOtaTarget(
        val model: FlydigiCoolerModel,
        val backendLabel: String,
        val displayName: String
    )

    private val appContext = context.applicationContext
    private val settingsStore = UserSettingsStore(appContext)
    private val adapter: BluetoothAdapter = (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val scanner = BleScanner(adapter)
    private val gattClient = B9xGattClient(appContext)
    private val redMagicClient = RedMagicBleManager(appContext)
    private val br62Client = Br62BleManager(appContext)
    private val legacy52Client = BlackSharkLegacyBleManager(appContext)
    private val redMagicPostFlash = RedMagicPostFlashReconnect()
    private val protocol = B9xProtocol()
    private val runtimePermissions = B9xRuntimePermissions(appContext)
    /**
     * Until the store emits, settings.value is a default B9xUserSettings(), so reads made during
     * construction can see defaults.
     */
    private val settings: StateFlow<B9xUserSettings> = settingsStore.settings.stateIn(CoroutineScope(SupervisorJob() + Dispatchers.Main), SharingStarted.Eagerly, B9xUserSettings())
    private val _connectionState = MutableStateFlow(BleConnectionState.IDLE)
    private val _deviceState = MutableStateFlow(B9xDeviceState())
    private val _logs = MutableStateFlow(B9xRuntimeLog.currentEntries())
    /**
     * The warning shows only when connection notifications are off in settings and notifications
     * are also disabled for the app at system level.
     */
    private val _notifyPermissionWarningVisible = MutableStateFlow(
        !settings.value.connectionNotificationsEnabled &&
            !NotificationManagerCompat.from(appContext).areNotificationsEnabled()
    )
    private val _otaControlState = MutableStateFlow(B9xOtaControlState())
    private val _connectionPopupState = MutableStateFlow(B9xConnectionPopupUiState())
    private val connectionOverlay = B9xConnectionOverlayController(
        context = appContext,
        onSelectChannel = { channel, silent -> switchChannel(channel, silent) },
        onRequestLedSync = { controlLedSync(true) }
    )
    /**
     * Timeouts, fallbacks and overlay changes are posted to the main looper, so they run on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val otaPrepTimeoutMs = 12000L
    private var scanTimeoutRunnable: Runnable? = null
    private var reconnectRunnable: Runnable? = null
    private var reconnectAttempt = 0
    private var userRequestedDisconnect = false
    private var pendingNotificationRequests = 0
    private var otaOriginalChannel: String? = null
    private var otaPrepTimeoutRunnable: Runnable? = null
    private var otaFlashInProgress = false
    private var otaTargetSnapshot: Br62OtaTargetSnapshot? = null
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
    private var readyPopupPresentedForSession = false
    private var customizerUiPermissionGrantedForSession = false
    private var readyUiPresentedForSession = false
    private var popupPresentationSuppressedUntilElapsedMs = 0L
    private var popupPresentationSuppressedAddress: String? = null
    private var popupPresenceConfirmedAddress: String? = null
    private var popupPresenceConfirmedAtElapsedMs = 0L
    private var externalPopupActive = false
    private var fastSavedConnectAddress: String? = null
    private var fastSavedConnectFallbackRunnable: Runnable? = null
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

    fun preferenceStore(): UserSettingsStore = settingsStore

    fun logs(): StateFlow<List<B9xLogEntry>> = _logs

    fun connectionState(): StateFlow<BleConnectionState> = _connectionState

    fun connectionPopupState(): Flow<B9xConnectionPopupUiState> {
        // The transform writes back to _connectionPopupState, which triggers this combine again;
        // on that pass visible is already false and ready is true, so it falls through and emits
        // popup unchanged.
        return combine(_connectionPopupState, _deviceState, _connectionState) { popup, state, connectionState ->
            val ready = popup.ready ||
                state.connected ||
                state.syncState is B9xSyncState.Synced ||
                connectionState == BleConnectionState.SYNCED
            // Runs at most once per session because readyPopupPresentedForSession is set first.
            // The first ready signal grants the session RGB customization, and the overlay hide
            // and log are posted to the main looper.
            if (ready && !readyPopupPresentedForSession) {
                readyPopupPresentedForSession = true
                customizerUiPermissionGrantedForSession = true
                readyUiPresentedForSession = true
                _connectionPopupState.value = popup.copy(
                    visible = false,
                    message = "功能界面已就绪",
                    ready = true,
                    canCustomizeRgb = true
                )
                handler.post {
                    connectionOverlay.hide()
                    val initialTargetHint = otaPrepareTargetHint ?: state.displayName
                    B9xRuntimeLog.append("首次功能界面入口授权：允许自定义 RGB 初始灯效 / ${initialTargetHint.ifBlank { "未记录目标" }}")
                }
                // Returning the freshly written value means this emission already carries ready =
                // true instead of the stale popup.
                return@combine _connectionPopupState.value
            }
            if (ready && popup.visible) {
                _connectionPopupState.value = popup.copy(
                    visible = false,
                    message = "功能界面已就绪",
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

    fun notifyPermissionWarningVisible(): StateFlow<Boolean> = _notifyPermissionWarningVisible

    fun otaControlState(): StateFlow<B9xOtaControlState> = _otaControlState

    fun hasSavedDevices() = settings.value.hasSavedDevice()

    val savedDevicesSnapshot: List<B9xSavedDevice>
        get() = settings.value.savedDevices

    val connectionPopupAddress: String?
        get() = _connectionPopupState.value.address

    val activeDeviceModelSnapshot: FlydigiCoolerModel
        get() = activeCoolerModel(settings.value)

    /**
     * Customization is allowed by the session grant once a ready UI was presented, or by the
     * device or popup RGB flags. The address argument does not affect the result.
     */
    fun canCustomizeRgbEffects(address: String?): Boolean {
        val popupAddress = address?.takeIf { it.isNotBlank() } ?: connectionPopupAddress ?: _deviceState.value.address ?: settings.value.lastDeviceAddress
        return (customizerUiPermissionGrantedForSession && (readyUiPresentedForSession || readyPopupPresentedForSession)) || _deviceState.value.canWriteRgb || _connectionPopupState.value.canCustomizeRgb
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
}
