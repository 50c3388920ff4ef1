package com.b9x.controller.data

import android.bluetooth.BluetoothAdapter
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xLedMode
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.b9x.model.FlydigiDeviceProfile
import com.b9x.controller.b9x.model.FlydigiDeviceProfiles
import com.b9x.controller.b9x.model.FlydigiDeviceVariants
import com.b9x.controller.b9x.protocol.B9xCommand
import com.b9x.controller.b9x.protocol.B9xUuids
import com.b9x.controller.blacksharklegacy.Br52Protocol
import com.b9x.controller.br62.Br62Protocol
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicProtocol
import com.b9x.controller.service.B9xConnectionService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.UUID

class B9xRepository(
    private val settingsRepository: B9xSettingsRepository,
    private val redMagic5ProNames: Set<String>,
    private val redMagic6ProNames: Set<String>,
    private val redMagic6ProPlusNames: Set<String>,
    private val redMagic8ProNames: Set<String>,
    private val redMagicKnownNames: Set<String>,
    private val br62KnownNames: Set<String>,
) {
    private val settings: StateFlow<B9xUserSettings> = settingsRepository.settings

    private val _deviceState: MutableStateFlow<B9xDeviceState> = MutableStateFlow(B9xDeviceState())

    // In demo mode there is no device, so commands are applied directly to the local state.
    private fun applyDemoCommand(command: B9xCommand) {
        // Outside demo mode this does nothing; real devices report their own state.
        if (!settings.value.demoModeEnabled) return
        val p = deviceProfile()
        val s = _deviceState.value
        _deviceState.value = when (command) {
            is B9xCommand.SetFanLevel -> s.copy(
                windLevel = command.level, maxManualWindLevel = command.level,
            )

            is B9xCommand.SetColdLevel -> s.copy(
                coldLevel = command.level, maxManualColdLevel = command.level,
            )

            is B9xCommand.SetWindEnabled -> s.copy(
                windLevel = if (command.enabled) s.windLevel else 0,
            )

            is B9xCommand.SetColdEnabled -> s.copy(
                coldLevel = if (command.enabled) s.coldLevel else 0,
            )

            is B9xCommand.SetRunModeConfig -> {
                val mode = B9xRunMode.fromRaw(command.mode)
                val modes = FlydigiDeviceVariants.supportedLedModes(
                    p,
                    FlydigiDeviceVariants.resolve(settings.value.deviceChannel, s.appearanceId, s.deviceName),
                    mode,
                )
                // Keep the current LED mode if the new run mode still supports it, else take the
                // first supported one; with no supported modes the old ledMode value stays.
                val led = modes.firstOrNull { it == B9xLedMode.fromRaw(s.ledMode) }
                    ?: modes.firstOrNull()
                s.copy(
                    runMode = mode, coldLevel = command.coldLevel,
                    windLevel = command.windLevel,
                    maxManualColdLevel = command.coldLevel,
                    maxManualWindLevel = command.windLevel,
                    targetTemperature = command.targetTemperature,
                    ledMode = led?.raw ?: s.ledMode,
                    operateMode = null,
                    lastError = null,
                )
            }

            is B9xCommand.SetQuickMode -> if (p.supportsQuickMode) s.copy(quickMode = command.mode) else s
            B9xCommand.LightOn -> if (p.supportsLedControl) s.copy(
                lightBrightness = 255,
                lightOn = true,
                pendingLightChange = null,
            ) else s

            B9xCommand.LightOff -> if (p.supportsLedControl) s.copy(
                lightBrightness = 0,
                lightOn = false,
                pendingLightChange = null,
            ) else s

            is B9xCommand.SetLedConfig -> {
                // The LED config applies only if its mode is allowed for the current run mode;
                // otherwise the state is unchanged.
                if (p.supportsLedControl && FlydigiDeviceVariants.supportedLedModes(
                        p,
                        FlydigiDeviceVariants.resolve(settings.value.deviceChannel, s.appearanceId, s.deviceName),
                        s.runMode,
                    ).any { it.raw == command.mode }
                ) {
                    s.copy(
                        ledMode = command.mode,
                        ledSpeed = command.speed,
                        ledBrightness = command.brightness.coerceIn(0, 100),
                        ledColor = command.colors,
                        ledRainbow = command.colorful
                    )
                } else s
            }

            is B9xCommand.SetColdProtection -> if (p.supportsProtection) s.copy(
                coldProtectionEnabled = command.enabled,
            ) else s

            is B9xCommand.SetFreezeMode -> if (p.supportsFreeze) s.copy(
                freezeModeEnabled = command.enabled,
                pendingFreezeChange = null,
            ) else s
            is B9xCommand.SetTimedShutdown ->
                if (p.supportsHardwareTimedShutdown) s.copy(
                    timedShutdownEnabled = command.enabled,
                    timedShutdownOneShot = !command.repeat,
                    timedShutdownRemainingSeconds = if (command.enabled) command.totalMinutes * 60 else 0,
                    timedShutdownRemainingMinutes = if (command.enabled) command.totalMinutes else 0,
                ) else s

            is B9xCommand.SetCustomCurve -> if (p.supportsCustomCurve) s.copy(
                runMode = B9xRunMode.CUSTOM,
                operateMode = null, curveLevels = command.levels, modeParameters = s.modeParameters + (B9xRunMode.CUSTOM.raw to command.levels)
            ) else s

            // These commands read or send raw data, so the local state stays as it is.
            B9xCommand.RequestRealtimeState,
            is B9xCommand.ReadModeParameters,
            B9xCommand.ReadMac, B9xCommand.ReadTemperatureHistory,
            is B9xCommand.ReadLedParameters, B9xCommand.ReadTimedShutdown, is B9xCommand.Raw -> s
        }.copy(lastRealtimeUpdateAt = System.currentTimeMillis(), lastError = null)
        // Runs only after the new state is stored.
        B9xConnectionService.requestInProcessRefresh()
    }

    private fun deviceProfile(): FlydigiDeviceProfile {
        // Demo mode uses the configured channel only; otherwise the active saved device's channel
        // wins unless it is "auto".
        val profileChannel = if (settings.value.demoModeEnabled) {
            settings.value.deviceChannel
        } else {
            activeSavedDevice()?.channel
                ?.takeIf { it != "auto" }
                ?: settings.value.deviceChannel
        }
        val profile = FlydigiDeviceProfiles.fromChannel(profileChannel)
        // For an unselected model, try in turn the channel for the current or last device name,
        // the active saved device and the default saved device, skipping "auto" at each step.
        if (profile.model != FlydigiCoolerModel.UNSELECTED) return profile
        val currentSettings = settings.value
        val currentDeviceName = _deviceState.value.deviceName
            ?: currentSettings.lastDeviceName
        return FlydigiDeviceProfiles.fromChannel(
            channelForDeviceName(currentDeviceName)
                ?.takeIf { it != "auto" }
                ?: activeSavedDevice(currentSettings)?.channel?.takeIf { it != "auto" }
                ?: currentSettings.savedDevices
                    .firstOrNull { it.id == currentSettings.defaultDeviceId }
                    ?.channel?.takeIf { it != "auto" },
        )
    }

    private fun acceptedDeviceNames(): Set<String> =
        when (FlydigiCoolerModel.fromChannel(settings.value.deviceChannel)) {
            FlydigiCoolerModel.B6X -> B9xUuids.B6X_NAMES
            FlydigiCoolerModel.B7X -> B9xUuids.B7X_NAMES
            FlydigiCoolerModel.B8X -> B9xUuids.B8X_NAMES
            FlydigiCoolerModel.BLACKSHARK_5_PRO -> Br52Protocol.SCAN_NAMES
            FlydigiCoolerModel.BLACKSHARK_6_PRO -> br62KnownNames
            FlydigiCoolerModel.REDMAGIC_5_PRO -> redMagic5ProNames
            FlydigiCoolerModel.REDMAGIC_6_PRO -> redMagic6ProNames
            FlydigiCoolerModel.REDMAGIC_6_PRO_PLUS -> redMagic6ProPlusNames
            FlydigiCoolerModel.REDMAGIC_8_PRO -> redMagic8ProNames
            FlydigiCoolerModel.B9X -> B9xUuids.B9X_NAMES
            // With no model selected, any known cooler name is accepted.
            FlydigiCoolerModel.UNSELECTED -> B9xUuids.SUPPORTED_NAMES + br62KnownNames + Br52Protocol.SCAN_NAMES + redMagicKnownNames
        }

    private fun acceptedDeviceServiceUuids(
        exactSavedAddress: Boolean = false,
    ): Set<UUID> =
        when {
            // The br52 and RedMagic service filters apply only when matching an exact saved
            // address; Br62 and "auto" always get the Br62 service.
            CoolerDeviceCatalog.baseChannel(settings.value.deviceChannel) == "br52" &&
                exactSavedAddress -> setOf(Br52Protocol.SERVICE)
            CoolerDeviceCatalog.isBr62(settings.value.deviceChannel) -> setOf(Br62Protocol.SERVICE)
            CoolerDeviceCatalog.isRedMagic(settings.value.deviceChannel) && exactSavedAddress ->
                setOf(RedMagicProtocol.ADVERTISEMENT_SERVICE)
            settings.value.deviceChannel == "auto" -> setOf(Br62Protocol.SERVICE)
            else -> emptySet()
        }

    private fun fallbackDeviceName(): String =
        when (FlydigiCoolerModel.fromChannel(settings.value.deviceChannel)) {
            FlydigiCoolerModel.B6X -> "Flydigi B6X"
            FlydigiCoolerModel.B7X -> "Flydigi B7X"
            FlydigiCoolerModel.B8X -> "Flydigi B8X"
            FlydigiCoolerModel.BLACKSHARK_5_PRO -> "Black Shark MagCooler 5pro"
            FlydigiCoolerModel.BLACKSHARK_6_PRO -> "Black Shark MagCooler 6Pro"
            FlydigiCoolerModel.REDMAGIC_5_PRO -> "RM Magcooler 5pro"
            FlydigiCoolerModel.REDMAGIC_6_PRO -> "RM Magcooler 6"
            FlydigiCoolerModel.REDMAGIC_6_PRO_PLUS -> "PA1246"
            FlydigiCoolerModel.REDMAGIC_8_PRO -> "RM Magcooler 8pro"
            FlydigiCoolerModel.B9X -> "Flydigi B9X"
            // With no model selected, use the last device name, else a fixed label.
            FlydigiCoolerModel.UNSELECTED -> settings.value.lastDeviceName ?: "散热器"
        }

    private fun validSavedAddress(address: String?): String? =
        address?.trim()
            ?.takeIf { runCatching { BluetoothAdapter.checkBluetoothAddress(it) }.getOrDefault(false) }
}
