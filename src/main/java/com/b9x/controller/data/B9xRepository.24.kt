package com.b9x.controller.data

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.ble.BleScanner
import com.b9x.controller.data.preferences.B9xConnectionPopupSettings
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicPostFlashReconnect
import com.b9x.controller.service.B9xConnectionOverlayController
import com.b9x.controller.ui.B9xConnectionPopupPhase
import com.b9x.controller.ui.B9xConnectionPopupUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// This file shows part of the class B9xRepository: the part that starts BLE scans
// and connections, handles saved devices, and shows the connection popup.
// Members of the class used here but declared in other parts:
//   private fun isBluetoothEnabledSafe(): Boolean
//   private fun br52BondReconnectBlocked(String? = null): Boolean
//   private fun showBr52BondError()
//   private fun observedDeviceName(device: BluetoothDevice): String?
//   private fun connectPhysicalDevice(device: BluetoothDevice)
//   private fun startDemoSession(showPopup: Boolean, autoConfirm: Boolean)
//   private fun acceptedDeviceNames(): Set<String>
//   private fun acceptedDeviceServiceUuids(Boolean = false): Set<String>
//   private fun fallbackDeviceName(): String
//   private fun validSavedAddress(address: String?): String?
//   private fun channelForDeviceName(name: String?): String
//   private fun rememberActiveDeviceBinding(address: String, name: String?, String? = null, String? = null)
//   private fun rememberExplicitNewDevice(address: String, name: String?)
//   private fun savedDeviceMatchesChannel(): Boolean
//   private fun savedDeviceTrustedForFastConnect(): Boolean
//   private fun scanSavedDeviceCandidate(savedAddress: String, onFound: (BluetoothDevice, Boolean) -> Unit, onError: (Int) -> Unit, onTimeout: () -> Unit)
//   private fun startFastSavedGattConnection(savedAddress: String, reason: String): Boolean
//   private fun clearPopupPresenceConfirmation()
//   private fun markPopupPresenceConfirmed(address: String)
//   private fun presentDirectConnectionPopupIfEnabled(deviceName: String?, address: String, reason: String)
//   fun confirmInteractiveConnection()
//   fun dismissInteractiveConnection()
//   private fun connectionAttemptActive(): Boolean
//   private fun restoreSavedDeviceIdentity()
//   private fun scheduleReconnectIfNeeded()
//   fun cancelRedMagicPostFlashReconnect()
//   private fun cancelReconnect()
class B9xRepository private constructor(context: Context) {
    private var userRequestedDisconnect = false
    private var externalPopupActive = false

    private val handler = Handler(Looper.getMainLooper())
    private val settings: StateFlow<B9xUserSettings> = TODO()

    private val scanner: BleScanner = TODO()
    private val connectionOverlay = B9xConnectionOverlayController(context.applicationContext)
    private var reconnectAttempt = 0

    private val _connectionState = MutableStateFlow<BleConnectionState>(BleConnectionState.IDLE)

    private val _connectionPopupState = MutableStateFlow(B9xConnectionPopupUiState())

    private val _deviceState = MutableStateFlow(B9xDeviceState.demo())
    private val redMagicPostFlash: RedMagicPostFlashReconnect = TODO()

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
            connectedName = deviceName,
            connectedAddress = device.address,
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
                serviceUuids = acceptedDeviceServiceUuids(),
                onFound = { device ->
                    scanner.stop()
                    reconnectAttempt = 0
                    val observedDeviceName = observedDeviceName(device)
                    markPopupPresenceConfirmed(device.address)
                    _deviceState.value = _deviceState.value.copy(
                        connectedName = observedDeviceName,
                        connectedAddress = device.address,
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
                    connectedName = observedDeviceName,
                    connectedAddress = device.address,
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

}
