package com.b9x.controller.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xLedMode
import com.b9x.controller.blacksharklegacy.BlackSharkLegacyBleManager
import com.b9x.controller.blacksharklegacy.Br52LightingReadback
import com.b9x.controller.blacksharklegacy.Br52Protocol
import com.b9x.controller.blacksharklegacy.Br52StateParser
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicBleManager
import com.b9x.controller.redmagic.RedMagicDesktopMode
import com.b9x.controller.redmagic.RedMagicLightingStore
import com.b9x.controller.redmagic.RedMagicPowerPolicy
import com.b9x.controller.redmagic.RedMagicPowerWritePolicy
import com.b9x.controller.redmagic.RedMagicState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class B9xRepository(
    private val context: Context,
    private val scope: CoroutineScope,
    private val platformBridge: AndroidPlatformBridge,
) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A read that fails with IOException yields empty preferences, so every setting falls back to
     * its default below; any other error is rethrown.
     */
    private val dataStore = context.b9xDataStore.data.catch { error ->
        if (error is IOException) emit(emptyPreferences()) else throw error
    }
    /**
     * Started eagerly so settings.value is usable at once; until the first read completes it holds
     * B9xUserSettings() defaults.
     */
    private val settings: StateFlow<B9xUserSettings> = dataStore.map { prefs ->
        B9xUserSettings(
            holdToPair = prefs[KEY_HOLD_TO_PAIR] ?: false,
            pairGraceEnabled = prefs[KEY_PAIR_GRACE_ENABLED] ?: true,
            keepAliveEnabled = prefs[KEY_KEEP_ALIVE_ENABLED] ?: true,
            autoReconnectEnabled = prefs[KEY_AUTO_RECONNECT_ENABLED] ?: true,
            demoModeEnabled = prefs[KEY_DEMO_MODE_ENABLED] ?: false,
            broadcastModeHost = prefs[KEY_BROADCAST_MODE_HOST] ?: false,
            hideSystemKeyboard = prefs[KEY_HIDE_SYSTEM_KEYBOARD] ?: false,
            volumeMin = prefs[KEY_VOLUME_MIN] ?: 0,
            volumeMax = prefs[KEY_VOLUME_MAX] ?: 8,
            volumeStep = prefs[KEY_VOLUME_STEP] ?: 0,
            layout = prefs[KEY_LAYOUT] ?: "",
            disableVibration = prefs[KEY_DISABLE_VIBRATION] ?: -1,
            factoryToolsUnlocked = prefs[KEY_FACTORY_TOOLS_UNLOCKED] ?: false,
        )
    }.stateIn(scope, SharingStarted.Eagerly, B9xUserSettings())

    private val _connectionState = MutableStateFlow(BleConnectionState.IDLE)
    private val _deviceState = MutableStateFlow(B9xDeviceState())
    private val _legacy52State = MutableStateFlow(Br52StateParser.State())
    private val br52LightReadback = Br52LightingReadback()
    private val _br52LightingReadback = MutableStateFlow(Br52LightingReadback.Snapshot())
    private var br52LastLight: List<ByteArray>? = null
    private var br52SendingLight: List<ByteArray>? = null
    private var br52ManualLightOwner: Pair<String, Int>? = null
    private val br52FailedLightSignatures = mutableSetOf<String>()
    private var br52SendingOwnedSignature: String? = null
    private val _br52LightMessage = MutableStateFlow<String?>(null)
    private val legacy52Client = BlackSharkLegacyBleManager(
        context,
        scope,
        { _deviceState.value.ready },
        { _connectionState.value },
    )
    private var br52PendingMode: Pair<Int, Int>? = null
    private var br52ModeWriteConfirmed = false
    private var br52ModeGeneration = 0L
    private var br52TableWriteConfirmed = false
    private var br52TableGeneration = 0L
    private val redMagicClient = RedMagicBleManager(context, scope, platformBridge)
    private var lastRedMagicAppliedLightConfig: RedMagicLightingStore.Config? = null
    private val redMagicPowerPolicy = RedMagicPowerPolicy(System::currentTimeMillis)
    private val redMagicDesktopStore = RedMagicDesktopMode.Store(context, scope)
    private val redMagicDesktopSync = RedMagicDesktopMode.Sync()
    private val _redMagicDesktopState = MutableStateFlow(
        RedMagicDesktopMode.UiState(RedMagicDesktopMode.DesiredState(), RedMagicDesktopMode.Phase.IDLE))
    val redMagicDesktopState: StateFlow<RedMagicDesktopMode.UiState> = _redMagicDesktopState.asStateFlow()
    private var redMagicState = RedMagicState()
    private var redMagicDesktopRetry: Runnable? = null
    private var redMagicDesktopSession = 0L
    private var redMagicDesktopFirmwareRevision: String? = null
    private var redMagicDesktopObservedLightMode: Int? = null
    private var redMagicDesktopMasterOffSent = false
    private var redMagicExtendedPresentationMode: Int? = null

    // Queries the mode again while a mode write of this generation on this device is still pending.
    private fun queryPendingBr52Mode(generation: Long, address: String?) {
        // The generation and address checks make a delayed callback from an older mode write, or
        // from a device since replaced, do nothing.
        if (generation == br52ModeGeneration && address == _deviceState.value.address && isBr52Device() &&
            br52PendingMode != null
        ) {
            br52Send(Br52Protocol.queryMode(), true)
        }
    }

    // Drops an unconfirmed mode write and shows the mode and gear the device last reported.
    private fun expireBr52PendingMode(generation: Long, address: String?) {
        if (generation == br52ModeGeneration && address == _deviceState.value.address && isBr52Device() &&
            br52PendingMode != null
        ) {
            br52PendingMode = null
            // Only mode wires 2 and 3 map to a mode index (0 and 1). The gear index exists only
            // when modeWire is 4 and is zero-based, e.g. gearWire 3 gives index 2.
            val modeIndex = when (_legacy52State.value.modeWire) {
                2 -> 0
                3 -> 1
                else -> null
            }
            val gearIndex = _legacy52State.value.gearWire
                ?.takeIf { _legacy52State.value.modeWire == 4 }
                ?.let { it - 1 }
            _deviceState.value = _deviceState.value.copy(
                br52Mode = null,
                br52Gear = null,
                br52ModeIndex = modeIndex,
                br52GearIndex = gearIndex,
                br52ModeRequested = null,
                error = "5 Pro 未确认所选模式，请重试")
        }
    }

    fun br52SoftwareLevelSatisfied(level: Int): Boolean {
        if (!isBr52Device() || br52ThermalPauseReason() != null) return false
        if (level !in 1..5) return false
        val pending = br52PendingMode
        // While a write is pending, the level counts as satisfied as soon as it was requested as
        // (4, level), before the device reports it.
        return if (pending != null) pending == (4 to level) else _legacy52State.value.modeWire == 4 && _legacy52State.value.gearWire == level
    }

    fun applyBr52SoftwareLevel(level: Int): Boolean =
        if (level in 1..5 && _legacy52State.value.modeWire != 0 && br52ThermalPauseReason() == null) requestBr52Mode(4, level)
        else false

    fun sendLegacyLightingFrames(frames: List<ByteArray>, owned: Boolean = false): Boolean {
        if (!isBr52Device() || _connectionState.value != BleConnectionState.READY || frames.isEmpty()) return false
        // A single frame with a command other than 1, or one failing transmit validation, rejects
        // the whole batch before anything is sent.
        if (frames.any { Br52Protocol.cmd(it) != 1 || !Br52Protocol.isTransmitFrameValid(it) }) return false
        // Demo mode applies frames locally with no BLE traffic; only batches holding a frame
        // longer than 5 bytes replace the last light.
        if (settings.value.demoModeEnabled) {
            frames.forEach(::applyBr52DemoFrame)
            if (!owned) br52ManualLightOwner = _deviceState.value.address to activeLogicalLightModeId()
            if (frames.any { it.size > 5 }) br52LastLight = frames.map { it.copyOf() }
            return true
        }
        if (legacy52Client.isLightingTransferBusy()) {
            _br52LightMessage.value = "灯效正在发送，请等待完成后重试"
            return false
        }
        // Returns false after starting macro preparation, so the caller has to resend once
        // macroReady is true.
        if (frames.any { Br52Protocol.isMacroFrame(it) } && !legacy52Client.macroReady) {
            legacy52Client.ensureMacroCapacity()
            _br52LightMessage.value = "正在准备魔方灯效传输，请稍后重试"
            return false
        }
        // A manual (non-owned) send discards the owned signature and the failed-signature set, so
        // earlier failures stop blocking.
        if (!owned) {
            br52SendingOwnedSignature = null
            br52FailedLightSignatures.clear()
        }
        // Copies keep the stored batch unaffected if the caller later changes its arrays.
        br52SendingLight = frames.map { it.copyOf() }
        if (!legacy52Client.enqueueBatch(frames)) {
            _deviceState.value = _deviceState.value.copy(error = "灯效队列忙或蓝牙 MTU 不足，请重新连接后重试")
            return false
        }
        // Readback is reset only after the batch was accepted, so a rejected send keeps the
        // previous snapshot.
        _br52LightingReadback.value = br52LightReadback.reset()
        if (!owned) br52ManualLightOwner = _deviceState.value.address to activeLogicalLightModeId()
        _br52LightMessage.value = "正在发送灯效，等待设备确认"
        return true
    }

    fun br52ThermalPauseReason(): String? =
        if (!isBr52Device()) null
        else when {
            // Order matters: a pending or confirmed table request pauses thermal control first; an
            // unknown table state (null) also pauses it.
            _deviceState.value.br52TableRequested == true || _legacy52State.value.tableEnabled == true -> "桌面模式已开启，温控已暂停"
            _legacy52State.value.tableEnabled == null -> "等待桌面模式状态，温控暂未启动"
            else -> null
        }

    fun refreshBr52Lighting(): Boolean {
        // && binds tighter than ||, so a busy lighting transfer blocks the refresh only outside
        // demo mode.
        if (!isBr52Device() || !_deviceState.value.ready || !settings.value.demoModeEnabled && legacy52Client.isLightingTransferBusy()) return false
        if (settings.value.demoModeEnabled) {
            br52LightReadback.reset()
            _br52LightingReadback.value = br52LightReadback.accept(_legacy52State.value)
            return true
        }
        _br52LightingReadback.value = br52LightReadback.reset()
        return br52Send(Br52Protocol.queryLight(), true)
    }

    fun setLegacyTable(enabled: Boolean) {
        if (!isBr52Device() || !_deviceState.value.ready) return
        // Enabling the table drops queued mode writes and bumps the mode generation, so pending
        // mode query and expiry callbacks become no-ops.
        if (enabled) {
            legacy52Client.cancelQueuedModes()
            br52ModeGeneration++
            br52PendingMode = null
            br52ModeWriteConfirmed = false
            _deviceState.value = _deviceState.value.copy(br52Mode = null, br52Gear = null)
        }
        // A new generation invalidates the timeout posted by any earlier table request.
        val generation = (++br52TableGeneration)
        br52TableWriteConfirmed = false
        // If the write is not sent, no request is recorded and no query follows.
        if (!br52Send(Br52Protocol.setTable(enabled), true)) return
        if (!settings.value.demoModeEnabled) {
            _deviceState.value = _deviceState.value.copy(br52TableRequested = enabled)
            val address = _deviceState.value.address
            // Clears the request with an error if it is still set 10 s later for the same device
            // and generation.
            handler.postDelayed({
                if (generation == br52TableGeneration && address == _deviceState.value.address && isBr52Device() &&
                    _deviceState.value.br52TableRequested != null
                ) _deviceState.value = _deviceState.value.copy(
                    br52TableRequested = null,
                    error = "桌面模式未确认，请重新读取设备状态")
            }, 10_000L)
        }
        br52Send(Br52Protocol.queryTable(), true)
    }

    fun setLegacyProtectionThreshold(celsius: Int) {
        // Accepts -20..0 inclusive; anything else sends nothing. The readback query is sent only
        // after the write was.
        if (celsius !in -20..0 || !br52Send(Br52Protocol.setProtectionThreshold(celsius), true)) return
        br52Send(Br52Protocol.queryProtectionThreshold(), true)
    }

    private fun resetRedMagicDesktopSession(preserveUnknown: Boolean = false) {
        // Must be read before release() below, which would change the phase.
        val preserveAuthorization = preserveUnknown && redMagicDesktopSync.phase == RedMagicDesktopMode.Phase.UNKNOWN
        redMagicDesktopSession++
        redMagicDesktopFirmwareRevision = null
        redMagicDesktopObservedLightMode = null
        redMagicDesktopMasterOffSent = false
        lastRedMagicAppliedLightConfig = null
        redMagicExtendedPresentationMode = null
        redMagicDesktopRetry?.let(handler::removeCallbacks)
        redMagicDesktopRetry = null
        if (!preserveAuthorization) redMagicDesktopSync.release()
        // Desktop lighting is disallowed on every reset, even when authorization is kept.
        redMagicClient.setDesktopLightingAllowed(false)
        _redMagicDesktopState.value =
            RedMagicDesktopMode.UiState(redMagicDesktopStore.desired(_deviceState.value.address), redMagicDesktopSync.phase)
        _deviceState.value = _deviceState.value.copy(redMagicDesktopLightingAllowed = false)
    }

    private fun redMagicDesktopSupported(): Boolean =
        isRedMagic8ProDevice() && RedMagicDesktopMode.isSupported(
            selectedRedMagicChannel(),
            if (settings.value.demoModeEnabled) _deviceState.value.firmwareVersion
                else redMagicDesktopFirmwareRevision)

    /**
     * powered must be exactly false; an unknown (null) power state fails, as does a power
     * transition in progress.
     */
    private fun redMagicDesktopLightWriteSafe(): Boolean =
        redMagicDesktopSupported() && redMagicDesktopSync.applied &&
            (if (settings.value.demoModeEnabled) _deviceState.value.redMagicPowered else redMagicState.powered) == false &&
            !redMagicPowerPolicy.isStarting(System.currentTimeMillis()) &&
            !redMagicPowerPolicy.isStopping(System.currentTimeMillis())

    private fun redMagicLightingWriteSafe(): Boolean = redMagicLightWriteSafe() || redMagicDesktopLightWriteSafe()

    /**
     * Desktop-only permission is narrower: every packet must pass the desktop-safe check.
     */
    private fun redMagicLightingPacketsAllowed(packets: List<ByteArray>): Boolean {
        if (redMagicLightWriteSafe()) return true
        return redMagicDesktopLightWriteSafe() && packets.all {
            RedMagicPowerWritePolicy.isDesktopSafeLight("1013", it)
        }
    }

    fun redMagicDesktopEffectSupported(): Boolean? {
        // A mode observed from the device wins. Outside demo mode, with nothing observed, support
        // is unknown (null).
        val mode = redMagicDesktopObservedLightMode ?: if (!settings.value.demoModeEnabled) null else when (val mode = _deviceState.value.ledMode) {
            B9xLedMode.FLOW.raw -> 1
            B9xLedMode.BREATH.raw -> 3
            B9xLedMode.ALWAYS_ON.raw -> 4
            B9xLedMode.GRADIENT.raw -> 2
            in RED_MAGIC_DESKTOP_STATIC_MIN..RED_MAGIC_DESKTOP_STATIC_MAX -> mode
            RED_MAGIC_AUDIO_VISUALIZATION -> RED_MAGIC_AUDIO_VISUALIZATION
            else -> null
        } ?: return null
        // GRADIENT maps to 2, which is not in the set, so it reports false rather than null.
        return mode in setOf(1, 3, 4) ||
            mode in RED_MAGIC_DESKTOP_STATIC_MIN..RED_MAGIC_DESKTOP_STATIC_MAX ||
            mode == RED_MAGIC_AUDIO_VISUALIZATION
    }

    companion object {
        private const val RED_MAGIC_AUDIO_VISUALIZATION = 400
        private const val RED_MAGIC_DESKTOP_STATIC_MIN = 301
        private const val RED_MAGIC_DESKTOP_STATIC_MAX = 308
        /**
         * Key names are the stored identifiers; renaming one loses the saved value for existing
         * installs.
         */
        private val KEY_HOLD_TO_PAIR = booleanPreferencesKey("hold_to_pair")
        private val KEY_PAIR_GRACE_ENABLED = booleanPreferencesKey("pair_grace_enabled")
        private val KEY_KEEP_ALIVE_ENABLED = booleanPreferencesKey("keep_alive_enabled")
        private val KEY_AUTO_RECONNECT_ENABLED = booleanPreferencesKey("auto_reconnect_enabled")
        private val KEY_DEMO_MODE_ENABLED = booleanPreferencesKey("demo_mode_enabled")
        private val KEY_BROADCAST_MODE_HOST = booleanPreferencesKey("broadcast_mode_host")
        private val KEY_HIDE_SYSTEM_KEYBOARD = booleanPreferencesKey("hide_system_keyboard")
        private val KEY_VOLUME_MIN = intPreferencesKey("volume_min")
        private val KEY_VOLUME_MAX = intPreferencesKey("volume_max")
        private val KEY_VOLUME_STEP = intPreferencesKey("volume_step")
        private val KEY_LAYOUT = stringPreferencesKey("layout")
        private val KEY_DISABLE_VIBRATION = intPreferencesKey("disable_vibration")
        private val KEY_FACTORY_TOOLS_UNLOCKED = booleanPreferencesKey("factory_tools_unlocked")
    }
}
