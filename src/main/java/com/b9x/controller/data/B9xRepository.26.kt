package com.b9x.controller.data

import android.os.Handler
import android.os.Looper
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.FlydigiDeviceProfiles
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicOtaGate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class B9xRepository private constructor(
    private val preferences: B9xPreferences
) {
    /**
     * Eagerly started so settings.value is usable at once; it holds defaults until preferences
     * first emit.
     */
    private val settings: StateFlow<B9xUserSettings> = preferences.settings.stateIn(
        scope = kotlinx.coroutines.GlobalScope,
        started = SharingStarted.Eagerly,
        initialValue = com.b9x.controller.data.preferences.B9xUserSettings()
    )
    private var savedSelectionGeneration: Long = 0L
    private val handler = Handler(Looper.getMainLooper())
    private val _deviceState = MutableStateFlow(B9xDeviceState())

    private fun restoreSavedDeviceIdentity() {
        if (
            settings.value.demoModeEnabled
        ) {
            return
        }

        val selectedDevice = activeSavedDevice() ?: return

        val autoSavedSelection = selectedDevice.channel == "auto"

        // Skips "auto" selections, running connection attempts, and cases where channel and
        // thermal mode already match.
        if (
            autoSavedSelection ||
            connectionAttemptActive() ||
            (
                settings.value.deviceChannel == selectedDevice.channel &&
                    settings.value.softwareThermalMode == selectedDevice.logicalMode
            )
        ) {
            return
        }

        val profile = FlydigiDeviceProfiles.fromChannel(
            selectedDevice.channel
        )

        updateSettings { current ->
            sanitizeAutomationTargetsForProfile(
                current.copy(
                    deviceAddress = selectedDevice.bleAddress,
                    deviceName = selectedDevice.name,
                    deviceChannel = selectedDevice.channel,
                    softwareThermalMode = selectedDevice.logicalMode
                ),
                profile
            )
        }

        persistSetting {
            preferences.setActiveSavedDevice(selectedDevice.id)
        }
    }

    fun selectSavedDevice(
        deviceId: String,
        connectNow: Boolean = true
    ) {
        // Selection is ignored entirely while the OTA gate is reserved.
        if (RedMagicOtaGate.isReserved()) return
        val selectedDevice = settings.value.savedDevices.firstOrNull {
            it.id == deviceId
        } ?: return
        // Each selection bumps this counter so a delayed connect from an earlier selection can see
        // it is stale and skip itself.
        val selectionGeneration = ++savedSelectionGeneration
        val wasConnected = _deviceState.value.connected ||
            connectionAttemptActive()
        if (wasConnected) disconnect()
        if (connectNow) {
            clearUserDisconnectLockForExplicitConnect("用户选择保存设备")
        }
        val current = settings.value
        val switchingIdentity = current.activeDeviceId != selectedDevice.id
        // A 320 ms gap after disconnecting an active or pending link before reconnecting; with no
        // prior connection the connect is posted with no delay.
        val connectionDelayMs = if (wasConnected) 320L else 0L
        val profile = FlydigiDeviceProfiles.fromChannel(
            if (selectedDevice.channel != "auto") selectedDevice.channel else current.deviceChannel
        )
        updateSettings { source ->
            val selected = source.copy(
                deviceAddress = selectedDevice.bleAddress,
                deviceName = selectedDevice.name,
                deviceChannel = if (selectedDevice.channel != "auto") {
                    selectedDevice.channel
                } else {
                    source.deviceChannel
                },
                activeDeviceId = selectedDevice.id,
                softwareThermalMode = selectedDevice.logicalMode
            )
            // Device-scoped fields are reset only when the active device id changes; reselecting
            // the same device keeps them.
            val identitySafe = if (switchingIdentity) resetDeviceScopedFields(selected) else selected
            val sanitized = sanitizeAutomationTargetsForProfile(identitySafe, profile)
            // Profiles without freeze support always end with freezeEnabled false, whatever was
            // saved.
            if (profile.supportsFreeze) {
                sanitized
            } else {
                sanitized.copy(
                    freezeEnabled = false
                )
            }
        }
        val finishConnection = {
            persistDeviceProfileSafety(profile)
            if (connectNow) {
                handler.postDelayed({
                    // Skip the delayed connect if another selection happened meanwhile.
                    if (
                        selectionGeneration == savedSelectionGeneration &&
                        settings.value.activeDeviceId == selectedDevice.id
                    ) {
                        clearUserDisconnectLockForExplicitConnect("保存设备选择延迟连接")
                        connectSavedDevice()
                    }
                }, connectionDelayMs)
            }
        }
        // On an identity switch, finishConnection runs only once the device scope has been
        // persisted and reloaded for the expected id; otherwise it runs right after the write is
        // queued.
        if (switchingIdentity) {
            persistAndReloadDeviceScope(
                expectedDeviceId = selectedDevice.id,
                write = {
                    preferences.setActiveSavedDevice(selectedDevice.id)
                },
                onApplied = finishConnection
            )
        } else {
            persistSetting {
                preferences.setActiveSavedDevice(
                    selectedDevice.id
                )
            }
            finishConnection()
        }
        // The state shows the chosen device as fully disconnected even when connectNow is false.
        _deviceState.value = _deviceState.value.copy(
            channel = selectedDevice.channel,
            connected = false,
            connecting = false,
            deviceName = selectedDevice.name,
            mac = selectedDevice.bleAddress,
            hardwareMac = selectedDevice.hardwareMac,
            reconnecting = false
        )
    }

    fun setDefaultSavedDevice(deviceId: String) {
        val devices = settings.value.savedDevices
        // Unknown ids are ignored, so the default always names a saved device.
        if (devices.isEmpty() || devices.none { it.id == deviceId }) return
        updateSettings { current ->
            current.copy(defaultSavedDeviceId = deviceId)
        }
        persistSetting {
            preferences.setDefaultSavedDevice(deviceId)
        }
    }

    fun renameSavedDevice(
        deviceId: String,
        nickname: String?
    ) {
        val devices = settings.value.savedDevices
        if (devices.isEmpty() || devices.none { it.id == deviceId }) return
        // Nickname is trimmed and cut to 24 characters, and a blank result becomes null. For
        // example, "  Pad  " becomes "Pad" and "   " becomes null.
        val normalizedNickname = nickname?.trim()
            ?.take(24)
            ?.takeIf { it.isNotBlank() }
        updateSettings { current ->
            current.copy(
                savedDevices = current.savedDevices.map { device ->
                    if (device.id == deviceId) {
                        device.copy(
                            nickname = normalizedNickname
                        )
                    } else {
                        device
                    }
                }
            )
        }
        persistSetting {
            preferences.renameSavedDevice(
                deviceId,
                normalizedNickname
            )
        }
    }

}
