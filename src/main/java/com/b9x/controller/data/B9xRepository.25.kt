package com.b9x.controller.data

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.protocol.B9xUuids
import com.b9x.controller.blacksharklegacy.Br52BondRecovery
import com.b9x.controller.blacksharklegacy.Br52Protocol
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.ble.BleScanner
import com.b9x.controller.br62.Br62Protocol
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicOtaGate
import com.b9x.controller.service.B9xConnectionOverlayController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// This file shows one slice of the B9xRepository class: the BLE scan, saved-device
// reconnect and discovered-device connect paths, and how they update device state.
// Members used here but declared elsewhere in the class:
//   private fun isBluetoothEnabledSafe(): Boolean
//   private fun br52BondReconnectBlocked(s: String? = null): Boolean
//   private fun observedDeviceName(device: BluetoothDevice): String?
//   private fun connectPhysicalDevice(device: BluetoothDevice)
//   private fun fallbackDeviceName(): String
//   private fun channelForDeviceName(name: String): String
//   private fun rememberActiveDeviceBinding(address: String, name: String, s2: String? = null, s3: String? = null)
//   private fun rememberExplicitNewDevice(address: String, name: String)
//   private fun markPopupPresenceConfirmed(address: String)
//   private fun isConnectionPopupPresentationSuppressed(address: String?): Boolean
//   private fun presentDirectConnectionPopupIfEnabled(deviceName: String, address: String, reason: String)
//   fun connectSavedDevice(): Boolean
//   fun disconnect()
//   private fun scheduleReconnectIfNeeded()
//   private fun cancelReconnect()
class B9xRepository {
    private var bleRecoveryGeneration: Long = 0
    private var reconnectAttempt: Int = 0
    private var userRequestedDisconnect = false
    private val settings: StateFlow<B9xUserSettings>
    private val adapter: BluetoothAdapter
    private val scanner: BleScanner
    private val connectionOverlay: B9xConnectionOverlayController
    private val _connectionState: MutableStateFlow<BleConnectionState>
    private val _discoveredDevices: MutableStateFlow<List<B9xDiscoveredDevice>>
    private val _deviceDiscoveryActive: MutableStateFlow<Boolean>
    private val _deviceState: MutableStateFlow<B9xDeviceState>
    private val br52BondRecovery: Br52BondRecovery
    private val redMagicKnownNames: Set<String>
    private val br62KnownNames: Set<String>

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

    /** Saved-device scan callback: the scan failed with the given error code. */
    private fun connectSavedDeviceFailed(code: Int) {
        _connectionState.value = BleConnectionState.ERROR
        _deviceState.value = _deviceState.value.copy(statusText = "BLE 扫描失败：$code")
        scheduleReconnectIfNeeded()
    }

    /** Saved-device scan callback: the scan timed out without seeing the saved device. */
    private fun connectSavedDeviceNotFound() {
        _connectionState.value = BleConnectionState.IDLE
        // No fallback to another device of the same model, so the wrong unit is never joined when
        // several are nearby.
        _deviceState.value = _deviceState.value.copy(statusText = "未找到当前保存设备；为避免多设备误连，未自动连接其他同型号设备")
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
        _deviceState.value = _deviceState.value.copy(statusText = "自动化没有可用的默认/活动保存设备")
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
            _deviceState.value = _deviceState.value.copy(statusText = "蓝牙未开启")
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
                _deviceState.value = _deviceState.value.copy(statusText = "BLE 扫描失败：$code")
            },
            {
                _deviceDiscoveryActive.value = false
                if (!_deviceState.value.connected) _connectionState.value = BleConnectionState.IDLE
                if (_discoveredDevices.value.isEmpty()) _deviceState.value = _deviceState.value.copy(statusText = "附近没有发现兼容的散热器")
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
            _deviceState.value = _deviceState.value.copy(statusText = "连接设备失败：${throwable.message ?: "未知错误"}")
        }
    }

}
