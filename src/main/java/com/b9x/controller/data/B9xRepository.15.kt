package com.b9x.controller.data

import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.SystemClock
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.blacksharklegacy.BlackSharkLegacyBleManager
import com.b9x.controller.blacksharklegacy.Br52BondRecovery
import com.b9x.controller.blacksharklegacy.Br52LightingReadback
import com.b9x.controller.blacksharklegacy.Br52StateParser
import com.b9x.controller.ble.B9xGattClient
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.ble.BleDeviceIdentity
import com.b9x.controller.ble.BleScanner
import com.b9x.controller.ble.ConnectionPopupSession
import com.b9x.controller.br62.Br62BleManager
import com.b9x.controller.br62.Br62Protocol
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicBleManager
import com.b9x.controller.redmagic.RedMagicControlStore
import com.b9x.controller.redmagic.RedMagicOtaGate
import com.b9x.controller.redmagic.RedMagicPowerPolicy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class B9xRepository {

    private var br52LastPoll = 0L
    private var br52ManualLightOwner: Pair<String, Int>? = null
    private var br52ModeGeneration = 0L
    private var br52PendingMode: Pair<Int, Int>? = null
    private var br52SendingOwnedSignature: String? = null
    private var br62ModeGeneration = 0L
    private var br62PendingMode: Pair<Int, Int>? = null
    private var initialSyncGeneration = 0L
    private var lastIndependentLightSignature: String? = null
    private var readyPopupPresentedForSession = false
    private var redMagicLastDetailRead = 0L
    private var redMagicLastTelemetryRead = 0L
    private var redMagicModeRestoreTarget: B9xRunMode? = null
    private var redMagicPowerRestoreGeneration = 0L
    private var redMagicSupplyLimit: Int? = null
    private var redMagicSupplyWarnedAt = 0L
    private val handler: Handler
    private val preferences: B9xPreferences
    private val settings: StateFlow<B9xUserSettings>
    private val scanner: BleScanner
    private val connectionPopupSession: ConnectionPopupSession
    private val _connectionState: MutableStateFlow<BleConnectionState>
    private val _deviceState: MutableStateFlow<B9xDeviceState>
    private val _freezeDesired: MutableStateFlow<Boolean>
    private val gattClient: B9xGattClient
    private val br62Client: Br62BleManager
    private val _legacy52State: MutableStateFlow<Br52StateParser.State>
    private val br52LightReadback: Br52LightingReadback
    private val _br52LightingReadback: MutableStateFlow<Br52LightingReadback.Snapshot>
    private var br52LastLight: List<ByteArray>
    private var br52SendingLight: List<ByteArray>
    private val _br52Mtu: MutableStateFlow<Int>
    private val br52BondRecovery: Br52BondRecovery
    private val legacy52Client: BlackSharkLegacyBleManager
    private val redMagicClient: RedMagicBleManager
    private val redMagicPowerPolicy: RedMagicPowerPolicy
    private val redMagicControls: RedMagicControlStore
    private var br62ModeConfirmationAfter = 0L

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
                deviceModel = null,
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
            savedRunMode = desiredRunMode,
            desiredTableMode = desiredTableMode,
            savedManualLevel = desiredSavedLevel,
            status = null,
            freezeDesired = desiredFreeze
        )
        requestBr62ModeAttempt(
            expected = expected,
            requestedAt = SystemClock.elapsedRealtime(),
            workMode = normalizedMode,
            level = normalizedLevel,
            generation = generation,
            expectedAddress = expectedAddress,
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
            runMode = null,
            savedRunMode = null,
            desiredTableMode = null,
            savedManualLevel = null,
            freezeDesired = null,
            status = message
        )
    }
}
