package com.b9x.controller.data

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Handler
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.blacksharklegacy.Br52BondRecovery
import com.b9x.controller.ble.B9xGattClient
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.ble.BleScanner
import com.b9x.controller.data.preferences.B9xConnectionPopupSettings
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.ui.B9xConnectionPopupPhase
import com.b9x.controller.ui.B9xConnectionPopupUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class B9xRepository {
    private var initialSyncGeneration = 0L
    private var userRequestedDisconnect = false
    private val handler: Handler
    private val settings: StateFlow<B9xUserSettings>
    private val adapter: BluetoothAdapter
    private val scanner: BleScanner
    private val _connectionState: MutableStateFlow<BleConnectionState>
    private val _connectionPopupState: MutableStateFlow<B9xConnectionPopupUiState>
    private val _deviceState: MutableStateFlow<B9xDeviceState>
    private val gattClient: B9xGattClient
    private val br52BondRecovery: Br52BondRecovery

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
            error = null
        )
        val enabled = settings.value.connectionPopup.enabled
        _connectionPopupState.value = B9xConnectionPopupUiState(
            visible = enabled,
            phase = B9xConnectionPopupPhase.FOUND,
            deviceName = deviceName,
            address = device.address,
            alreadyPaired = alreadyPaired,
            message = if (rediscovered) "已重新识别保存设备" else "已发现设备"
        )
        // With the popup turned off nobody could confirm, so confirming here keeps the connection
        // going.
        if (autoConfirm || !enabled) {
            confirmInteractiveConnection()
        }
    }

    private fun onInteractiveScanFailed(errorCode: Int) {
        _connectionState.value = BleConnectionState.ERROR
        _deviceState.value = _deviceState.value.copy(error = "BLE 扫描失败：$errorCode")
        _connectionPopupState.value = B9xConnectionPopupUiState()
    }

    private fun onInteractiveScanTimedOut() {
        _connectionState.value = BleConnectionState.IDLE
        _deviceState.value = _deviceState.value.copy(error = "12 秒内未发现兼容的散热器")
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
                message = "正在连接 ${popup.deviceName ?: fallbackDeviceName()}…"
            )
            var connectError: Throwable? = null
            // getRemoteDevice throws on a malformed address. Any failure here, including from the
            // connect call, is shown as FAILED in the popup.
            runCatching {
                val device = adapter.getRemoteDevice(address)
                val resolvedName = popup.deviceName
                _deviceState.value = _deviceState.value.copy(deviceName = resolvedName, address = address, error = null)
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
                _deviceState.value = _deviceState.value.copy(error = message)
                _connectionPopupState.value = popup.copy(
                    visible = popup.visible && settings.value.connectionPopup.enabled,
                    phase = B9xConnectionPopupPhase.FAILED,
                    message = message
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
                        showExternalConnectionPopup(name, address, popup, activeState)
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
            _deviceState.value = _deviceState.value.copy(error = "蓝牙未开启")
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
            _deviceState.value = _deviceState.value.copy(error = "当前没有可恢复的已保存设备")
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
            externalDeviceSelected(popup, savedAddress, autoConfirm, device, rediscovered)
        }
        val onScanFailed: (Int) -> Unit = { errorCode -> externalScanFailed(errorCode) }
        val onScanDone: () -> Unit = { externalScanDone() }

        if (savedAddressRaw != null) {
            scanSavedDeviceCandidate(savedAddressRaw, onDeviceFound, onScanFailed, onScanDone)
        } else {
            scanner.start(
                null,
                acceptedDeviceNames(),
                acceptedDeviceServiceUuids(),
                { device -> externalDeviceDiscovered(onDeviceFound, device) },
                onScanFailed,
                onScanDone
            )
        }
    }
}
