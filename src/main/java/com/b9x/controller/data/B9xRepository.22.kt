package com.b9x.controller.data

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import com.b9x.controller.B9xApplication
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.ble.BleScanner
import com.b9x.controller.ble.ConnectionPopupSession
import com.b9x.controller.data.preferences.B9xConnectionPopupSettings
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.service.B9xConnectionOverlayController
import com.b9x.controller.ui.B9xConnectionPopupPhase
import com.b9x.controller.ui.B9xConnectionPopupUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class B9xRepository(
    context: Context,
    private val settingsRepository: B9xSettingsRepository,
) {
    private var externalPopupActive = false
    private var readyPopupPresentedForSession = false
    private var userRequestedDisconnect = false
    private val appContext = context.applicationContext
    private val handler: Handler
    private val settings: StateFlow<B9xUserSettings>
    private val scanner: BleScanner
    private val connectionOverlay: B9xConnectionOverlayController
    private val connectionPopupSession: ConnectionPopupSession
    private val _connectionState: MutableStateFlow<BleConnectionState>
    private val _connectionPopupState: MutableStateFlow<B9xConnectionPopupUiState>
    private val _deviceState: MutableStateFlow<B9xDeviceState>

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
                text = "$name 已连接",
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
                    text = "正在连接 $name…",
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
                    text = "正在连接 $name…",
                )
                B9xRuntimeLog.append("交互连接：接管已确认在场的 $currentConnectionState")
                return
            }
        }
        cancelReconnect()
        userRequestedDisconnect = false
        if (!isBluetoothEnabledSafe()) {
            _deviceState.value = _deviceState.value.copy(
                statusText = "蓝牙未开启",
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
                statusText = "当前没有可恢复的已保存设备",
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
            val name = device.displayName
            appendUiLog("扫描命中：$name")
            _deviceState.value = _deviceState.value.copy(
                deviceName = name,
                address = device.address,
                statusText = if (savedDevice) "已找到已保存设备，正在恢复" else "已发现贝爷，正在连接",
            )
            if (!popup.enabled) {
                connectToDevice(device)
                return
            }
            // No confirmation step: the connection starts at once and the popup shows connecting.
            if (autoConfirm || !popup.confirmEnabled) {
                _connectionState.value = BleConnectionState.CONNECTING
                presentDirectConnectionPopupIfEnabled(name, device.address, if (savedDevice) "SAVED_FOUND" else "FOUND")
                connectToDevice(device)
                return
            }
            // Otherwise the device is parked until the user confirms from the FOUND popup.
            pendingDevice = device
            pendingAutoConnect = false
            _connectionPopupState.value = B9xConnectionPopupUiState(
                visible = true,
                phase = B9xConnectionPopupPhase.FOUND,
                deviceName = name,
                address = device.address,
                savedDevice = savedDevice,
                text = if (savedDevice) "发现已保存设备，点击连接" else "发现贝爷",
            )
        }

        fun onError(error: Int) {
            scanner.stop()
            _connectionPopupState.value = B9xConnectionPopupUiState()
            clearPopupPresenceConfirmation()
            externalPopupActive = false
            connectionOverlay.hide()
            _connectionState.value = BleConnectionState.ERROR
            appendUiLog("扫描启动失败：$error")
            _deviceState.value = _deviceState.value.copy(statusText = bleScanErrorText(error))
        }

        // A timeout resets the attempt and returns to IDLE, whereas a scan start error ends in
        // ERROR.
        fun onTimeout() {
            scanner.stop()
            _connectionPopupState.value = B9xConnectionPopupUiState()
            clearPopupPresenceConfirmation()
            externalPopupActive = false
            connectionOverlay.hide()
            connectionAttempt = BleConnectionAttempt()
            _connectionState.value = BleConnectionState.IDLE
            _deviceState.value = _deviceState.value.copy(
                isConnected = false,
                statusText = "未找到双轮贝爷，已停止扫描",
            )
        }

        // With a saved address only the targeted candidate scan runs; the open name/UUID scan is
        // skipped.
        if (savedAddress != null) {
            scanSavedDeviceCandidate(savedAddress, ::onFound, ::onError, ::onTimeout)
            return
        }

        scanner.start(
            targetName = null,
            acceptedNames = acceptedDeviceNames(),
            serviceUuids = acceptedDeviceServiceUuids(),
            // The open scan reports a single device; it is handed on as not saved
            onFound = { device -> onFound(device, false) },
            onError = ::onError,
            onTimeout = ::onTimeout,
        )
    }
}
