package com.b9x.controller.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.br62.Br62BleManager
import com.b9x.controller.br62.Br62MacroStore
import com.b9x.controller.br62.Br62ModeLighting
import com.b9x.controller.br62.Br62Protocol
import com.b9x.controller.data.preferences.B9xThermalLightProfile
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.data.preferences.normalized
import com.b9x.controller.redmagic.RedMagicFirmwareLight
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class B9xRepository private constructor(private val appContext: Context) {

    private val handler = Handler(Looper.getMainLooper())

    private val settingsStore = B9xSettingsStore(appContext)

    private val br62Client = Br62BleManager(appContext.applicationContext)

    val settings: StateFlow<B9xUserSettings> = settingsStore.settings
    private val _connectionState = MutableStateFlow(BleConnectionState.DISCONNECTED)


    private val _deviceState = MutableStateFlow(B9xDeviceState())


    private var independentLightRunnable: Runnable? = null
    private var lastIndependentLightSignature: String? = null
    private var lastIndependentLightAppliedAtElapsedMs: Long = 0L
    private var independentLightGeneration: Long = 0L
    private var lastBr62LightOwner: Pair<String, Int>? = null
    private var br62PendingMode: Pair<Int, Int>? = null
    private var brandLightApplying = false

    private fun applyBr62IndependentModeLight(mode: Int, delayMs: Long, force: Boolean) {
        if (_connectionState.value != BleConnectionState.READY) return
        if (activeLogicalLightModeId() != mode) return
        val ownerKey = _deviceState.value.address to mode
        // Switching device or mode forgets the last signature, cancels any pending send and bumps
        // the generation, so callbacks from the previous owner fail stillOwner().
        if (lastBr62LightOwner != ownerKey) {
            lastBr62LightOwner = ownerKey
            lastIndependentLightSignature = null
            independentLightRunnable?.let(handler::removeCallbacks)
            independentLightRunnable = null
            independentLightGeneration += 1L
        }
        val config = br62ModeLightingStore().load(mode)
        if (!config.independentEnabled) return

        val address = _deviceState.value.address

        val macro = if (config.kind == Br62ModeLighting.Kind.MACRO) {
            Br62MacroStore(appContext, address).listSaved().firstOrNull { it.id == config.macroId }
        } else null
        // A deleted macro stops here without recording a signature, so a later call retries once a
        // macro is chosen again.
        if (config.kind == Br62ModeLighting.Kind.MACRO && macro == null) {
            _deviceState.value = _deviceState.value.copy(
                error = "此模式的魔方配置已删除，请重新选择灯效"
            )
            return
        }

        // Macro frames are part of the signature, so editing a saved macro triggers a resend even
        // when the mode config itself is unchanged.
        val signature = "$address|$mode|$config|${macro?.frames}"
        if (!force && signature == lastIndependentLightSignature) return
        independentLightRunnable?.let(handler::removeCallbacks)
        // Bumping the generation makes any earlier scheduled apply, and its completion callbacks,
        // drop out through stillOwner().
        independentLightGeneration += 1L
        val generationForSend = independentLightGeneration
        val changedAt = SystemClock.elapsedRealtime()

        // True while this device, mode and configuration still own the light.
        fun stillOwner(): Boolean = generationForSend == independentLightGeneration &&
                _deviceState.value.address == address && activeBackendIsBr62() &&
                _connectionState.value == BleConnectionState.READY && activeLogicalLightModeId() == mode &&
                br62ModeLightingStore().load(mode) == config

        fun apply() {
            if (!stillOwner()) return
            // Demo mode only mirrors the choice into device state; nothing is sent. OFF, MACRO and
            // STANDARD map to light modes 3, 2 and 0.
            if (settings.value.demoModeEnabled) {
                _deviceState.value = _deviceState.value.copy(
                    ledSwitchChecked = config.kind != Br62ModeLighting.Kind.OFF,
                    lightPowerOn = null,
                    lightModeText = null,
                    lightMode = when (config.kind) {
                        Br62ModeLighting.Kind.OFF -> 3
                        Br62ModeLighting.Kind.MACRO -> 2
                        Br62ModeLighting.Kind.STANDARD -> 0
                    }
                )
                lastIndependentLightSignature = signature
                return
            }
            // While another transfer holds the link, this retries every 200 ms, measured from the
            // original request, and gives up after 30 s with an error.
            if (br62PendingMode != null || br62Client.isExclusiveTransferBusy()) {
                if (SystemClock.elapsedRealtime() - changedAt < 30_000L) {
                    handler.postDelayed({ apply() }, 200L)
                } else {
                    _deviceState.value = _deviceState.value.copy(
                        error = "独立灯效等待黑鲨传输超时，请重试"
                    )
                }
                return
            }
            val ok = when (config.kind) {
                Br62ModeLighting.Kind.STANDARD -> {
                    br62Client.enqueueVerifiedBatch(
                        packets = Br62ModeLighting.standardPackets(config),
                        onComplete = {
                            if (stillOwner()) lastIndependentLightSignature = signature
                        },
                        onFailure = {
                            if (stillOwner()) {
                                lastIndependentLightSignature = null
                                _deviceState.value = _deviceState.value.copy(error = "黑鲨独立标准灯效确认失败")
                            }
                        }
                    )
                }
                Br62ModeLighting.Kind.MACRO -> sendBr62Macro(
                    frames = macro!!.frames,
                    persist = false,
                    reportError = false,
                    onComplete = {
                        if (stillOwner()) {
                            lastIndependentLightSignature = signature
                            // Read the lighting mode back once the macro has been sent.
                            br62Client.enqueueVerifiedWrite(Br62Protocol.queryLightingMode())
                        }
                    },
                    onFailure = {
                        if (stillOwner()) {
                            lastIndependentLightSignature = null
                            _deviceState.value = _deviceState.value.copy(error = "黑鲨独立魔方灯效发送失败，请重试")
                        }
                    }
                )
                Br62ModeLighting.Kind.OFF -> br62Client.enqueueVerifiedWrite(Br62Protocol.setLightingMode(3))
            }
            // ok only means the writes were queued. The signature is recorded now, and the failure
            // callbacks clear it so the next call sends again.
            if (ok) {
                lastIndependentLightSignature = signature
                _deviceState.value = _deviceState.value.copy(
                    lightPowerOn = config.kind != Br62ModeLighting.Kind.OFF,
                    error = null
                )
            }
        }

        val runnable = Runnable {
            // Cleared before apply() so a retry inside apply() is not mistaken for this pending
            // runnable.
            independentLightRunnable = null
            apply()
        }
        independentLightRunnable = runnable
        // A negative delay is clamped to 0, so the apply is posted to run as soon as possible.
        handler.postDelayed(runnable, delayMs.coerceAtLeast(0L))
    }

    private fun applyThermalLightProfileOwned(
        ownerMode: Int,
        generation: Long,
        profile: B9xThermalLightProfile,
        signature: String,
    ) {
        // A call from an older generation or another mode is dropped silently.
        if (generation != independentLightGeneration || activeLogicalLightModeId() != ownerMode) return
        val thermal = profile.normalized()
        if (!thermal.customEnabled || _connectionState.value != BleConnectionState.READY) return
        if (activeBackendIsRedMagic() && (!redMagicLightWriteSafe() || !redMagicModeOwnsLighting())) return
        if (!thermal.lightOn) {
            // The previous flag is restored rather than set to false, so a nested apply keeps the
            // outer value, even if the write throws.
            val previous = brandLightApplying
            brandLightApplying = true
            try { setLightEnabled(false) } finally { brandLightApplying = previous }
            // Turning the light off counts as a successful apply for this signature.
            lastIndependentLightSignature = signature
            lastIndependentLightAppliedAtElapsedMs = SystemClock.elapsedRealtime()
            return
        }

        // Palette size depends on backend and mode: firmware capacity for RedMagic modes 301..308,
        // 16 for RedMagic mode 400, otherwise 8.
        val maxColorCount = if (activeBackendIsRedMagic() && thermal.mode in 301..308) {
            RedMagicFirmwareLight.paletteCapacity(_deviceState.value.firmwareVersion)
        } else {
            if (activeBackendIsRedMagic() && thermal.mode == 400) 16 else 8
        }
        // Unparsable entries are dropped, so " 1,x, 2" gives [1, 2]. If nothing survives, red,
        // green and blue are used.
        val colors = thermal.colors.split(',')
            .mapNotNull { it.trim().toIntOrNull() }
            .take(maxColorCount)
            .ifEmpty { listOf(0xFF0000, 0x00FF00, 0x0000FF) }

        // Checks ownership again because this may run 80 ms later, after a mode or connection
        // change.
        fun applyConfigIfStillOwner() {
            if (generation != independentLightGeneration ||
                _connectionState.value != BleConnectionState.READY ||
                activeLogicalLightModeId() != ownerMode ||
                (activeBackendIsRedMagic() && (!redMagicLightWriteSafe() || !redMagicModeOwnsLighting()))
            ) return
            val previous = brandLightApplying
            brandLightApplying = true
            try {
                setLedConfig(thermal.mode, thermal.speed, colors, thermal.brightness, thermal.colorful)
            } finally {
                brandLightApplying = previous
            }
            lastIndependentLightSignature = signature
            lastIndependentLightAppliedAtElapsedMs = SystemClock.elapsedRealtime()
        }

        // When the switch is off, the light is turned on first and the effect follows after 80 ms.
        if (!_deviceState.value.ledSwitchChecked) {
            val previous = brandLightApplying
            brandLightApplying = true
            try { setLightEnabled(true) } finally { brandLightApplying = previous }
            // Give the light-on write a short head start before applying the effect.
            handler.postDelayed(::applyConfigIfStillOwner, 80L)
            return
        }
        applyConfigIfStillOwner()
    }

    /** Applies [profile] to the connected controller's light. */
    fun applyThermalLightProfile(profile: B9xThermalLightProfile) {
        val thermal = profile.normalized()
        if (!thermal.customEnabled || _connectionState.value != BleConnectionState.READY) return
        if (!thermal.lightOn) {
            setLightEnabled(false)
            return
        }

        val maxColorCount = if (activeBackendIsRedMagic() && thermal.mode in 301..308) {
            RedMagicFirmwareLight.paletteCapacity(_deviceState.value.firmwareVersion)
        } else {
            if (activeBackendIsRedMagic() && thermal.mode == 400) 16 else 8
        }
        val colors = thermal.colors.split(',')
            .mapNotNull { it.trim().toIntOrNull() }
            .take(maxColorCount)
            .ifEmpty { listOf(0xFF0000, 0x00FF00, 0x0000FF) }

        // Turn the light on first and apply the effect shortly after.
        if (!_deviceState.value.ledSwitchChecked) {
            setLightEnabled(true)
            // Unlike the owned path, only the connection is rechecked before the delayed write.
            handler.postDelayed({
                if (_connectionState.value == BleConnectionState.READY) {
                    setLedConfig(thermal.mode, thermal.speed, colors, thermal.brightness, thermal.colorful)
                }
            }, 80L)
        } else {
            setLedConfig(thermal.mode, thermal.speed, colors, thermal.brightness, thermal.colorful)
        }
    }

}
