package com.b9x.controller.data

import android.os.Handler
import android.os.Looper
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.b9x.model.FlydigiDeviceProfiles
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.ble.BleScanner
import com.b9x.controller.ble.ConnectionPopupSession
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.service.B9xConnectionOverlayController
import com.b9x.controller.service.B9xConnectionService
import com.b9x.controller.ui.B9xConnectionPopupUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class B9xRepository {
    private val handler = Handler(Looper.getMainLooper())
    private val preferences = B9xPreferences(B9xApplication.instance)
    val settings: StateFlow<B9xUserSettings> = preferences.settings

    val scanner = BleScanner(
        context       = B9xApplication.instance,
        allowGeneric  = { preferences.settings.value.allowGenericBleDiscovery }
    )
    private val connectionOverlay = B9xConnectionOverlayController()
    private val connectionPopupSession = ConnectionPopupSession()
    private val _connectionState = MutableStateFlow(BleConnectionState.DISCONNECTED)

    private val _connectionPopupState = MutableStateFlow(B9xConnectionPopupUiState())
    private val _deviceState = MutableStateFlow(B9xDeviceState())
    private val _freezeDesired = MutableStateFlow(true)
    private var externalPopupActive = false
    private var demoTelemetryRunnable: Runnable? = null
    private var demoGeneration = 0L
    private var br62ModeGeneration = 0L
    private var br62WallpaperGeneration = 0L
    private var br62SaverGeneration = 0L
    private var br62PendingSid: Int? = null
    private var br62PendingMode: Pair<Int, Int>? = null

    private var br62PendingSaver: Triple<Boolean, Boolean, Boolean>? = null
    private var userRequestedDisconnect = false
    private var bleRecoveryGeneration = 0L

    fun disconnect() {
        resetRedMagicDesktopSession()
        cancelRedMagicPostFlashReconnect()
        connectionPopupSession.begin()
        bleRecoveryGeneration++
        setUserDisconnectLock(true, "用户主动断开")
        cancelFastSavedConnectFallback()
        val usingDemo = settings.value.demoModeEnabled
        // The demo path returns early. It leaves the scanner, the physical backend and the br62
        // pending values untouched, and clears fewer fields than a real disconnect.
        if (usingDemo) {
            B9xRuntimeLog.append("宣传演示：断开虚拟设备")
            demoGeneration++
            demoTelemetryRunnable?.let(handler::removeCallbacks)
            demoTelemetryRunnable = null
            _connectionPopupState.value = B9xConnectionPopupUiState()
            _connectionState.value = BleConnectionState.DISCONNECTED
            _deviceState.value = _deviceState.value.copy(
                handshakeValid = false,
                linkAuthenticated = false,
                batteryMillivolts = null,
                charging = null,
                rgbEditorSummary = null,
            )
            B9xConnectionService.requestInProcessRefresh()
            return
        }
        // Every pending br62 value is dropped and each generation bumped, so nothing queued
        // survives this session.
        br62ModeGeneration++
        br62WallpaperGeneration++
        br62SaverGeneration++
        br62PendingSid = null
        br62PendingMode = null
        br62PendingSaver = null

        B9xRuntimeLog.append("用户请求断开")
        // 最终的 hide() 包进 handler.post,延后到当前消息之后执行。
        dismissInteractiveConnection()
        handler.post { connectionOverlay.hide() }
        externalPopupActive = false
        // Set before the scanner and the physical backend are stopped, so it is already true
        // during teardown.
        userRequestedDisconnect = true
        cancelReconnect()
        cancelDeferredRefreshes()
        scanner.stop()
        disconnectPhysicalBackend()
        _connectionState.value = BleConnectionState.DISCONNECTED
        // Only B8X drops the freeze request on disconnect; other models keep it.
        if (deviceProfile().model == FlydigiCoolerModel.B8X) {
            _freezeDesired.value = false
        }
        _deviceState.value = _deviceState.value.copy(
            handshakeValid = false,
            linkAuthenticated = false,
            screenInfo = null,
            batteryPercent = null,
            batteryMillivolts = null,
            charging = null,
            hardwareMode = null,
            logicalMode = null,
            modeSourceLabel = null,
            stableMacLastByte = null,
            automationState = null,
        )
        B9xConnectionService.requestInProcessRefresh()
    }

    // ---- 忘记已保存设备 ----

    /**
     * 从 [B9xUserSettings.savedDevices] 里删除指定设备。
     * - [deviceId] 为 null 时取当前 activeDeviceId;
     * - 若被删设备的地址与当前连接地址相同,或它就是当前活跃条目 → 先 [disconnect];
     * - 自动选新的 activeDeviceId + defaultDeviceId;
     * - 新活跃条目的地址、名称、channel 一起回填到设置。
     */
    fun forgetSavedDevice(deviceId: String? = settings.value.activeDeviceId) {
        // Every decision below reads this snapshot, taken before disconnect() can run. The
        // updateSettings lambda applies its copy to the live value instead.
        val snapshot = settings.value
        val targetId = deviceId ?: snapshot.activeDeviceId
        val targetDevice = snapshot.savedDevices.firstOrNull { it.id == targetId }
        // 当前正连着的就是待删除的设备 → 先断开,别留"半路"链路。
        if (targetDevice != null &&
            (_deviceState.value.address.equals(targetDevice.bleAddress, ignoreCase = true) ||
                snapshot.activeDeviceId == targetDevice.id)
        ) {
            disconnect()
        }
        val remain = snapshot.savedDevices.filter { it.id != targetId }
        // Keeps the default if it survives, else the first remaining entry, else null when the
        // list is empty. Example: saved A, B, C with default B; forgetting B gives A.
        val fallbackActive = snapshot.defaultDeviceId?.takeIf { id -> remain.any { it.id == id } }
            ?: remain.firstOrNull()?.id
        // The active entry keeps its id when it survives. Example: active A, forgetting C leaves A
        // active, so the device scope does not change.
        val newActiveId = if (snapshot.activeDeviceId?.let { id -> remain.any { it.id == id } } == true) {
            snapshot.activeDeviceId
        } else {
            fallbackActive
        }
        val newActiveDevice = remain.firstOrNull { it.id == newActiveId }
        val deviceScopeChanged = snapshot.activeDeviceId != newActiveId
        // A channel of "auto" never overrides the stored channel; the current deviceChannel is
        // kept.
        val newChannel = newActiveDevice?.channel?.takeIf { it != "auto" } ?: snapshot.deviceChannel
        val newProfile = FlydigiDeviceProfiles.fromChannel(newChannel)
        updateSettings { current ->
            val step1 = current.copy(
                savedDevices = remain,
                activeDeviceId = newActiveId,
                defaultDeviceId = fallbackActive,
                activeBleAddress = newActiveDevice?.bleAddress,
                activeDeviceName = newActiveDevice?.name,
                deviceChannel = newActiveDevice?.channel?.takeIf { it != "auto" } ?: current.deviceChannel,
                hardwareMode = newActiveDevice?.logicalMode ?: -1,
            )
            // Device-scoped fields are reset only when the active id actually changes.
            val scopedCurrent = if (deviceScopeChanged) {
                resetDeviceScopedFields(step1)
            } else {
                step1
            }
            val channelSanitized = sanitizeAutomationTargetsForProfile(scopedCurrent, newProfile)
            // Profiles without freeze support always end with freezeDesired false.
            if (!newProfile.supportsFreeze) {
                channelSanitized.copy(
                    freezeDesired = false,
                )
            } else channelSanitized
        }
        // A new active device goes through the scope reload. When nothing remains, newActiveId is
        // null, so only the removal is persisted and profile safety is skipped.
        if (newActiveId != null && deviceScopeChanged) {
            persistAndReloadDeviceScope(newActiveId, { preferences.forgetDevice(targetId) }) {
                persistDeviceProfileSafety(newProfile)
            }
        } else {
            persistSetting { preferences.forgetDevice(targetId) }
            if (newActiveId != null) persistDeviceProfileSafety(newProfile)
        }
        // The handshake flags are cleared even when no disconnect happened. The name and address
        // become null if no device remains.
        _deviceState.value = _deviceState.value.copy(
            deviceName = newActiveDevice?.name,
            address = newActiveDevice?.bleAddress,
            hardwareMac = newActiveDevice?.hardwareMac,
            handshakeValid = false,
            linkAuthenticated = false,
        )
    }

    fun setAutoReconnect(enabled: Boolean) {
        updateSettings { it.copy(autoReconnect = enabled) }
        persistSetting { preferences.setAutoReconnect(enabled) }
        // Turning the option off cancels a pending reconnect; turning it on starts nothing here.
        if (!enabled) cancelReconnect()
    }

}
