package com.b9x.controller.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.b9x.controller.automation.B9xSoftwareThermalMode
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xLedMode
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.data.preferences.normalized
import com.b9x.controller.redmagic.RedMagicBleManager
import com.b9x.controller.redmagic.RedMagicFirmwareLight
import com.b9x.controller.redmagic.RedMagicLegacyLight
import com.b9x.controller.redmagic.RedMagicLightingPriority
import com.b9x.controller.redmagic.RedMagicLightingStore
import com.b9x.controller.redmagic.RedMagicOtaGate
import com.b9x.controller.redmagic.RedMagicSoftwareControl
import com.b9x.controller.redmagic.RedMagicState
import com.b9x.controller.redmagic.RedMagicStatusLight
import com.b9x.controller.service.B9xConnectionService
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@Suppress("DEPRECATION")
class B9xRepository(
    context: Context,
    private val settings: StateFlow<B9xUserSettings>,
) {
    private val appContext = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val _connectionState = MutableStateFlow(BleConnectionState.CLOSED)
    private val _deviceState = MutableStateFlow(B9xDeviceState())
    private val redMagicClient = RedMagicBleManager(appContext)
    private var redMagicState = RedMagicState()

    private var lastRedMagicLightSelectionKey: String? = null
    private var lastBrandLightSignature: String? = null
    private var brandLightApplying = false
    private var lastRedMagicAppliedLightConfig: RedMagicLightingStore.Config? = null
    private var lightRetry = 0
    private var lightVerifyRunnable: Runnable? = null
    private var redMagicLightScene: Pair<String, String>? = null
    private var redMagicSwitchKey: Pair<Int, Int>? = null
    private var redMagicLastDetailRead = 0L

    private fun redMagicLightingSelection(): RedMagicLightingPriority.Selection {
        val modeId = activeLogicalLightModeId()
        val store = redMagicLightingStore()
        // The remembered scene only counts for the device it was set on.
        val scene = redMagicLightScene?.takeIf { it.first == _deviceState.value.address }?.second
        val policy = store.policy()
        val modeLightExists = independentLightProfileFor(modeId)?.normalized()?.customEnabled == true
        return RedMagicLightingPriority.resolve(
            policy,
            scene,
            modeId,
            modeLightExists,
            store::config
        )
    }

    private fun redMagicModeOwnsLighting(): Boolean =
        redMagicLightingSelection().source == RedMagicLightingPriority.Source.MODE

    fun currentRedMagicLightingSource(): String {
        // Returns an empty label for other backends and legacy channels.
        if (!activeBackendIsRedMagic() || RedMagicLegacyLight.isLegacy(settings.value.deviceChannel)) return ""
        val selection = redMagicLightingSelection()
        val label = when (selection.source) {
            RedMagicLightingPriority.Source.GRADIENT -> when (redMagicLightingStore().policy()) {
                "temperature" -> "电池温度变色"
                "state" -> "制冷档位变色"
                else -> "自由变频温度变色"
            }
            RedMagicLightingPriority.Source.SCENE -> when (selection.slot) {
                "charging" -> "充电随动场景"
                "game" -> "游戏场景"
                else -> "电池联动场景"
            }
            RedMagicLightingPriority.Source.MODE,
            RedMagicLightingPriority.Source.SAVED_MODE -> "模式独立灯效"
            RedMagicLightingPriority.Source.NORMAL -> "普通灯效"
            RedMagicLightingPriority.Source.DEVICE -> "设备当前灯效"
        }
        val suffix = when {
            // A missing connection is reported ahead of the write-safety state.
            !_deviceState.value.ready -> " · 待连接"
            !redMagicLightingWriteSafe() -> " · 待散热器开机"
            else -> ""
        }
        return label + suffix
    }

    fun redMagicLightingStore(): RedMagicLightingStore {
        // In demo mode, or when no saved device exists, the store is keyed by the live device
        // address.
        val address = settings.value.takeUnless { it.demoModeEnabled }
            ?.let { activeSavedDevice()?.bleAddress }
            ?: _deviceState.value.address
        return RedMagicLightingStore(appContext, address)
    }

    fun currentRedMagicAppliedLightConfig(): RedMagicLightingStore.Config? = lastRedMagicAppliedLightConfig

    fun redMagicExtendedLightConsentGranted(): Boolean = redMagicLightingStore().consentGranted()

    fun grantRedMagicExtendedLightConsent(): Boolean = redMagicLightingStore()
        .grantConsent()
        .also { granted -> if (granted) refreshRedMagicExtendedLightCapability() }

    fun setRedMagicLightingPolicy(policy: String): Boolean {
        if (!activeBackendIsRedMagic() || RedMagicLegacyLight.isLegacy(selectedRedMagicChannel())) return false
        if (!redMagicLightingStore().setPolicy(policy)) return false
        invalidateRedMagicOwnedLight()
        if (policy in setOf("normal", "linked")) applyIndependentModeLight(activeLogicalLightModeId(), 120L, true)
        B9xConnectionService.requestInProcessRefresh(true)
        return true
    }

    fun refreshRedMagicExtendedLightCapability() {
        if (!activeBackendIsRedMagic() || !redMagicClient.isReady()) return
        redMagicLastDetailRead = 0L
        redMagicClient.requestCoreState()
        // Requested again once after 320 ms, but only if the client is still ready and RedMagic is
        // still the backend.
        handler.postDelayed({
            if (redMagicClient.isReady() && activeBackendIsRedMagic()) redMagicClient.requestCoreState()
        }, 320L)
        // Clearing the signature makes the next linked refresh write again, even when the config
        // is unchanged.
        lastBrandLightSignature = ""
        B9xConnectionService.requestInProcessRefresh(true)
    }

    fun refreshBrandLinkedLighting(
        owner: String,
        target: Int,
        batteryC: Float?,
    ) {
        // The scene is recorded before the guards below, so the next selection still sees it when
        // this write is skipped.
        redMagicLightScene = _deviceState.value.address to owner
        if (
            RedMagicLegacyLight.isLegacy(settings.value.deviceChannel) ||
            !isRedMagicDevice() ||
            !redMagicClient.isReady() ||
            !redMagicLightWriteSafe() ||
            redMagicSwitchKey != null ||
            RedMagicOtaGate.isReserved()
        ) return
        val store = redMagicLightingStore()
        val selection = redMagicLightingSelection()
        if (
            RedMagicFirmwareLight.deferNormalCacheReplay(_deviceState.value.firmwareVersion) &&
            selection.source == RedMagicLightingPriority.Source.NORMAL
        ) return
        val selectionKey =
            _deviceState.value.address + "|" + selection.source + "|" + selection.slot + "|" + activeLogicalLightModeId()
        // When the source, slot, mode or device changes, the previously owned light is invalidated
        // before anything new is written.
        if (selectionKey != lastRedMagicLightSelectionKey) {
            invalidateRedMagicOwnedLight()
            lastRedMagicLightSelectionKey = selectionKey
        }
        // The mode light is handled by its own path and never reaches the signature check.
        if (selection.source == RedMagicLightingPriority.Source.MODE) {
            applyIndependentModeLight(activeLogicalLightModeId(), 120L)
            return
        }
        val sceneSlot = selection.slot ?: return
        val config = when (store.policy()) {
            "temperature" -> {
                val phases = store.config("batteryGradient").colors
                    .takeIf { it.size == 5 } ?: RedMagicStatusLight.batteryDefaults
                // Without a battery temperature nothing is written and the signature stays as it
                // was.
                val temperature = batteryC ?: return
                val statusConfig = store.config("status")
                statusConfig.copy(
                    mode = B9xLedMode.ALWAYS_ON.raw,
                    colors = listOf(RedMagicStatusLight.battery(temperature, phases))
                )
            }
            "state" -> {
                val endpoints = store.config("levelGradient").colors
                    .takeIf { it.size == 2 } ?: listOf(0x4387E8, 0xFF3B30)
                val statusLevel = when {
                    // Overclock is checked first, so it wins over smart mode and gets level 11,
                    // above the smart range.
                    redMagicState.overclock == true -> 11
                    redMagicState.smart == true ->
                        (((((redMagicState.rpm ?: 0) - 300) / 6200f) * 9f).roundToInt() + 1)
                            .coerceIn(1, 10)
                    else -> (redMagicState.manualIndex ?: 0) + 1
                }
                val statusConfig = store.config("status")
                statusConfig.copy(
                    mode = B9xLedMode.ALWAYS_ON.raw,
                    colors = listOf(RedMagicStatusLight.level(statusLevel, endpoints))
                )
            }
            "freeTemperature" -> {
                val softwareTarget = settings.value.softwareThermalMode
                val writingFreeFrequency = softwareTarget == B9xSoftwareThermalMode.FREE_FREQUENCY.targetId || target == 0x66
                // Only applies while free frequency is the saved software mode or the target is
                // 0x66. Otherwise nothing is written.
                if (!writingFreeFrequency) return
                val curve = RedMagicSoftwareControl.parseCurve(settings.value.redMagicSoftwareCurve)
                val endpoints = store.config("freeGradient").colors
                    .takeIf { it.size == 2 } ?: listOf(0x4387E8, 0xFF3B30)
                val temperature = _deviceState.value.coldTemperature ?: return
                val statusConfig = store.config("status")
                statusConfig.copy(
                    mode = B9xLedMode.ALWAYS_ON.raw,
                    colors = listOf(
                        RedMagicStatusLight.freeTemperature(
                            temperature,
                            curve.temperatures.first(),
                            curve.temperatures.last(),
                            endpoints,
                        )
                    )
                )
            }
            else -> store.config(sceneSlot)
        }
        // A signature holds the address, slot and full config, so an unchanged result is not
        // rewritten. It always contains "|", so setting the stored signature to "" forces the next
        // refresh to write.
        val signature = _deviceState.value.address + "|" + sceneSlot + "|" + config
        if (signature == lastBrandLightSignature) return
        // Modes 301..308 and 400 are only written with consent on firmware that supports them.
        val hardwareGradient = config.mode in 301..308 || config.mode == 400
        if (hardwareGradient &&
            (!store.consentGranted() ||
                !RedMagicFirmwareLight.selectable(selectedRedMagicChannel(), _deviceState.value.firmwareVersion))
        ) return

        // Set only while the writes run. The finally block clears it even if a write throws.
        brandLightApplying = true
        try {
            if (!config.on) {
                setLightEnabled(false)
            } else {
                // Turns the switch on first, and only when it is not already on.
                if (!_deviceState.value.ledSwitchChecked) setLightEnabled(true)
                setLedConfig(config.mode, config.speed, config.colors, config.brightness, false)
            }
            // Stored only after the writes return, so a throwing write is retried on the next
            // refresh.
            lastBrandLightSignature = signature
        } finally {
            brandLightApplying = false
        }
    }

    fun previewRedMagicLighting(config: RedMagicLightingStore.Config) {
        if (!activeBackendIsRedMagic()) return
        brandLightApplying = true
        try {
            setLedConfig(config.mode, config.speed, config.colors, config.brightness, false)
        } finally {
            brandLightApplying = false
            // Clears the signature so the next linked refresh writes over the preview.
            lastBrandLightSignature = ""
        }
    }

}
