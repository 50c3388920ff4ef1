package com.b9x.controller.data

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.b9x.model.FlydigiDeviceProfiles
import com.b9x.controller.blacksharklegacy.BlackSharkLegacyBleManager
import com.b9x.controller.blacksharklegacy.Br52BondRecovery
import com.b9x.controller.blacksharklegacy.Br52LightingReadback
import com.b9x.controller.blacksharklegacy.Br52LightingStore
import com.b9x.controller.blacksharklegacy.Br52ModeLighting
import com.b9x.controller.blacksharklegacy.Br52StateParser
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.ble.BleScanner
import com.b9x.controller.ble.FirmwareRevisionReadResult
import com.b9x.controller.ble.FirmwareRevisionReadStatus
import com.b9x.controller.br62.Br62Protocol
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.service.B9xConnectionOverlayController
import com.b9x.controller.service.B9xConnectionService
import com.b9x.controller.ui.B9xConnectionPopupPhase
import com.b9x.controller.ui.B9xConnectionPopupUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class B9xRepository(context: Context) {
    internal val appContext = context.applicationContext
    internal val handler = Handler(Looper.getMainLooper())
    private var lastIndependentLightSignature: String? = null
    private var independentLightRunnable: Runnable? = null
    private var independentLightGeneration = 0L
    private var br52ManualLightOwner: Pair<String?, Int>? = null

    private val _settings: MutableStateFlow<B9xUserSettings>
    private val settings: StateFlow<B9xUserSettings>
    private val scanner: BleScanner
    private val connectionOverlay: B9xConnectionOverlayController
    internal val _connectionState: MutableStateFlow<BleConnectionState>
    private val _connectionPopupState: MutableStateFlow<B9xConnectionPopupUiState>
    internal val _deviceState: MutableStateFlow<B9xDeviceState>
    private val _legacy52State: MutableStateFlow<Br52StateParser.State>
    private val legacy52Client: BlackSharkLegacyBleManager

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

    private var br52PendingMode: Pair<Int, Int>? = null
    private var br52SendingOwnedSignature: String? = null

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

    private val br52BondRecovery: Br52BondRecovery
    private val br52BondErrorText: String

    /**
     * Bond blocking only applies on API 36 and above, outside demo mode, for BR52 devices.
     */
    private fun br52BondReconnectBlocked(address: String? = settings.value.lastDeviceAddress): Boolean =
        Build.VERSION.SDK_INT >= 36 && !settings.value.demoModeEnabled && isBr52Device() &&
            br52BondRecovery.blocked(address)

    private fun showBr52BondError() {
        _connectionState.value = BleConnectionState.ERROR
        _deviceState.value = _deviceState.value.copy(
            firmwareText = br52BondErrorText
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
                    _deviceState.value = _deviceState.value.copy(firmwareText = null)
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
                        detailText = br52BondErrorText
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

    val br52Mtu: StateFlow<Int>
    private val _br52LightMessage: MutableStateFlow<String?>
    private val br52FailedLightSignatures = mutableSetOf<String>()
    val br52LightMessage: StateFlow<String?>
    val legacy52State: StateFlow<Br52StateParser.State>
    val br52LightingReadback: StateFlow<Br52LightingReadback.Snapshot?>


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

    val isLegacyBlackSharkDevice: Boolean get() = isBr52Device()

}
