package com.b9x.controller.data

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Handler
import com.b9x.controller.automation.B9xSoftwareThermalMode
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.b9x.protocol.B9xCommand
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.redmagic.RedMagicBleManager
import com.b9x.controller.redmagic.RedMagicControlStore
import com.b9x.controller.redmagic.RedMagicPowerPolicy
import com.b9x.controller.redmagic.RedMagicProtocol
import com.b9x.controller.redmagic.RedMagicState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class B9xRepository {
    internal lateinit var _connectionState: MutableStateFlow<BleConnectionState>
    internal lateinit var _deviceState: MutableStateFlow<B9xDeviceState>

    internal lateinit var appContext: Context
    internal lateinit var handler: Handler
    private lateinit var settings: StateFlow<B9xUserSettings>
    private lateinit var redMagicControls: RedMagicControlStore
    internal lateinit var redMagicClient: RedMagicBleManager
    private lateinit var redMagicPowerPolicy: RedMagicPowerPolicy
    private lateinit var redMagicState: RedMagicState

    private var lastBrandLightSignature = ""
    private var lastIndependentLightSignature: String? = null
    private var independentLightRunnable: Runnable? = null
    private var independentLightGeneration = 0L
    private var ledConfigDispatchRunnable: Runnable? = null
    private var pendingLedConfigCommand: B9xCommand.SetLedConfig? = null
    private var redMagicPowerTransportTransaction = 0L
    private var redMagicRunningShadowTransaction: Long? = null
    internal var redMagic5ProSmartGeneration = 0
    private var redMagicExplicitPowerOffUntilMs = 0L
    private var redMagicManualIntentGeneration = 0L
    private var redMagicModePowerAnchorGeneration = 0L
    private var redMagicPowerRestoreGeneration = 0L
    private var redMagicSwitchKey: Pair<Int, Int>? = null
    private var userModeIntentGeneration = 0L

    val isRedMagicDevice: Boolean get() = activeBackendIsRedMagic()
    val isBr62Device: Boolean get() = activeBackendIsBr62()
    val isRedMagic8ProDevice: Boolean
        get() = activeBackendIsRedMagic() &&
            CoolerDeviceCatalog.baseChannel(selectedRedMagicChannel()) == "redmagic_8_pro"

    fun shouldPauseRedMagicTemperatureSampling(): Boolean =
        activeBackendIsRedMagic() && redMagicControls.pauseTelemetryWhenOff() &&
            (_deviceState.value.redMagicPowered == false || redMagicState.powered == false)

    fun setPauseRedMagicTemperatureWhenOff(enabled: Boolean) {
        redMagicControls.setPauseTelemetryWhenOff(enabled)
        // The temperature reading is cleared only when pausing actually applies right now.
        if (!enabled || !activeBackendIsRedMagic() ||
            (_deviceState.value.redMagicPowered != false && redMagicState.powered != false)
        ) {
            requestRealtimeState()
            return
        }
        resetRedMagicTemperatureSources()
        _deviceState.value = _deviceState.value.copy(phoneTempC = null)
        requestRealtimeState()
    }

    // Re-applies the remembered run mode once the cooler reports power-on, unless a newer intent superseded it.
    private fun restoreRememberedRedMagicModeIfCurrent(
        restoreGeneration: Long,
        modeIntentGeneration: Long,
        manualIntentGeneration: Long,
        mode: B9xRunMode,
        manualLevel: Int,
        source: String,
        modeCode: Int,
    ) {
        // Every check must still hold after power-on. The manual-intent generation matters only
        // while a manual intent is active.
        if (restoreGeneration == redMagicPowerRestoreGeneration && activeBackendIsRedMagic() &&
            redMagicClient.isReady &&
            _connectionState.value == BleConnectionState.READY &&
            redMagicState.powered == true &&
            settings.value.softwareThermalMode == B9xSoftwareThermalMode.NONE.targetId &&
            redMagicSwitchKey == null && userModeIntentGeneration == modeIntentGeneration &&
            (activeRedMagicManualIntent() == null || redMagicManualIntentGeneration == manualIntentGeneration)
        ) {
            val requested = when (mode) {
                // && short-circuits, so an unsupported channel sends no mode write and logs
                // nothing.
                B9xRunMode.SMART ->
                    RedMagicProtocol.supportsSmartChannel(selectedRedMagicChannel()) &&
                        requestRedMagicMode(1, anchorPower = false)
                B9xRunMode.OVERCLOCK ->
                    RedMagicProtocol.supportsOverclockChannel(selectedRedMagicChannel()) &&
                        requestRedMagicMode(3, anchorPower = false)
                else -> requestRedMagicMode(2, manualLevel, false)
            }
            if (requested) {
                // The manual level is logged 1-based: manualLevel 0 is shown as manual=1.
                B9xRuntimeLog.append("红魔开机恢复档位：$source -> mode=$modeCode manual=${1 + manualLevel}")
            }
        }
    }

    private fun anchorRedMagicPowerForModeTransition(reason: String): Boolean {
        if (!activeBackendIsRedMagic() || _connectionState.value != BleConnectionState.READY ||
            !redMagicClient.isReady || !redMagicClient.has("1011")
        ) return false
        // On the 8 Pro no ON anchor is written; the result is just whether the policy already
        // reports control running.
        if (isRedMagic8ProDevice) return redMagicPowerPolicy.controlRunning(System.currentTimeMillis())
        armRedMagicModeTransitionGuard()
        // The captured generation lets a newer anchor cancel this one's delayed second ON.
        val generation = ++redMagicModePowerAnchorGeneration
        if (!redMagicClient.enqueueWrite("1011", RedMagicProtocol.powerOn())) {
            _deviceState.value = _deviceState.value.copy(statusMessage = "$reason：散热器 ON 锚点发送失败")
            return false
        }
        redMagicPowerPolicy.intent(true, System.currentTimeMillis())
        _deviceState.value = _deviceState.value.copy(redMagicPowered = true, statusMessage = null)
        // Second ON as a fallback in case the first anchor was swallowed during the mode switch.
        handler.postDelayed({
            if (generation == redMagicModePowerAnchorGeneration && activeBackendIsRedMagic() &&
                redMagicClient.isReady &&
                System.currentTimeMillis() > redMagicExplicitPowerOffUntilMs
            ) {
                val state = _deviceState.value
                val thermalActive =
                    settings.value.softwareThermalMode != B9xSoftwareThermalMode.NONE.targetId
                val modeActive = state.desiredRunMode !in setOf(null, B9xRunMode.NONE) ||
                    state.runMode !in setOf(B9xRunMode.NONE, B9xRunMode.UNKNOWN)
                if (thermalActive || modeActive || state.freezeRequested == true) {
                    redMagicClient.enqueueWrite("1011", RedMagicProtocol.powerOn())
                    B9xRuntimeLog.append("红魔模式切换电源锚点：$reason 二次ON兜底")
                }
            }
        }, 320L)
        return true
    }

    internal fun selectedRedMagicChannel(): String {
        // Demo mode uses the configured channel without checking that it is a known Red Magic
        // channel.
        if (settings.value.demoModeEnabled) return CoolerDeviceCatalog.baseChannel(settings.value.deviceChannel)
        for (channel in listOf(activeSavedDevice()?.channel, settings.value.deviceChannel)) {
            val base = CoolerDeviceCatalog.baseChannel(channel)
            if (CoolerDeviceCatalog.isRedMagic(base) && RedMagicProtocol.isKnownChannel(base)) {
                return base
            }
        }
        // With no known Red Magic channel saved, the channel is inferred from the device name.
        return RedMagicProtocol.channelFromName(
            _deviceState.value.deviceName ?: settings.value.lastDeviceName,
        )
    }

    private fun selectedRedMagicDisplayName(): String =
        CoolerDeviceCatalog.displayTitle(selectedRedMagicChannel()).takeIf {
            // A display title equal to the channel itself is treated as having no catalog title.
            it != selectedRedMagicChannel()
        } ?: RedMagicProtocol.displayNameFromChannel(selectedRedMagicChannel())

    internal fun activeBackendIsRedMagic(): Boolean {
        if (settings.value.demoModeEnabled) return CoolerDeviceCatalog.isRedMagic(settings.value.deviceChannel)
        // A saved channel of "auto" decides nothing and falls through to the settings and name
        // checks.
        activeSavedDevice()?.channel?.takeIf { it != "auto" }?.let {
            return CoolerDeviceCatalog.isRedMagic(it)
        }
        if (CoolerDeviceCatalog.isRedMagic(settings.value.deviceChannel)) return true
        val displayName = _deviceState.value.deviceName ?: settings.value.lastDeviceName
        if (RedMagicProtocol.looksLikeRedMagicName(displayName)) return true
        return false
    }

    private fun redMagicLightWriteSafe(): Boolean {
        // Light writes need an explicit powered == true; null blocks them too.
        if (redMagicState.powered != true) return false
        // Channels without the new telemetry skip the running-shadow checks.
        if (!RedMagicProtocol.supportsNewTelemetryChannel(selectedRedMagicChannel())) return true
        val now = System.currentTimeMillis()
        return redMagicRunningShadowTransaction == null &&
            redMagicPowerPolicy.controlRunning(now) && redMagicPowerPolicy.runningShadowAligned()
    }

    private fun invalidateRedMagicOwnedLight() {
        // Bumping the generation makes already-posted light callbacks stale. Clearing both
        // signatures stops the next light request from being treated as a duplicate.
        independentLightGeneration++
        independentLightRunnable?.let(handler::removeCallbacks)
        independentLightRunnable = null
        ledConfigDispatchRunnable?.let(handler::removeCallbacks)
        ledConfigDispatchRunnable = null
        pendingLedConfigCommand = null
        lastIndependentLightSignature = null
        lastBrandLightSignature = ""
    }

    private fun cancelRedMagicShadowSync() { redMagicRunningShadowTransaction = null }

    private fun syncRedMagicRunningShadow(): Boolean {
        // An in-flight transaction counts as synced, so a second power transaction is never
        // started on top of it.
        if (redMagicRunningShadowTransaction != null) return true
        if (!isRedMagic8ProDevice || !redMagicClient.isReady ||
            !redMagicPowerPolicy.needsRunningShadowSync(System.currentTimeMillis())
        ) return false
        // Pending light work is dropped before the power write so that stale light commands are
        // not sent during the sync.
        invalidateRedMagicOwnedLight()
        redMagicPowerTransportTransaction = redMagicClient.beginPowerTransaction()
        redMagicRunningShadowTransaction = redMagicPowerTransportTransaction
        if (!redMagicClient.enqueuePowerWrite(RedMagicProtocol.powerOn())) {
            // If the ON write cannot be queued, the transaction marker is cleared, so a later call
            // can retry.
            cancelRedMagicShadowSync()
            return false
        }
        B9xRuntimeLog.append("红魔实机已运行：先同步旧Hall=03到02，确认前暂停模式与灯光恢复")
        return true
    }

    private fun stopRedMagic5ProSmartLoop() { redMagic5ProSmartGeneration++ }

    /**
     * The battery broadcast is sticky, so registering with a null receiver only returns the last
     * intent. The temperature extra is in tenths of a degree, so 315 becomes 31.5f. A missing
     * extra (Int.MIN_VALUE) or any thrown error gives null.
     */
    internal fun phoneBatteryTemperatureC(): Float? = runCatching {
        appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            ?.takeIf { it != Int.MIN_VALUE }
            ?.let { it / 10f }
    }.getOrNull()

    private fun startRedMagic5ProSmartLoop() {
        // Bumping the generation before capturing it makes any loop posted earlier see a mismatch
        // on its next run and stop.
        stopRedMagic5ProSmartLoop()
        val generation = redMagic5ProSmartGeneration
        handler.post(object : Runnable {
            override fun run() {
                // Returning here does not re-post, so once the channel, backend or client changes,
                // the loop ends and has to be started again.
                if (generation != redMagic5ProSmartGeneration ||
                    CoolerDeviceCatalog.baseChannel(selectedRedMagicChannel()) !=
                    RedMagicProtocol.CHANNEL_5_PRO ||
                    !activeBackendIsRedMagic() || !redMagicClient.isReady
                ) return
                // Temperature is pushed and the hall value read only in mode 3 while powered and
                // not paused. The loop keeps re-posting either way.
                if (_deviceState.value.redMagicMode == 3 &&
                    redMagicState.powered == true &&
                    !shouldPauseRedMagicTemperatureSampling()
                ) {
                    // The phone temperature is withheld while any MCU overheat-protect flag is
                    // set, but the hall read still goes out.
                    if (_deviceState.value.mcuOverheatProtectFlags == 0) {
                        phoneBatteryTemperatureC()?.toInt()?.let {
                            redMagicClient.enqueueWrite(
                                RedMagicProtocol.CHAR_WRITE_B,
                                RedMagicProtocol.internalTemperature(it),
                            )
                        }
                    }
                    redMagicClient.enqueueRead(RedMagicProtocol.CHAR_HALL_READ)
                }
                handler.postDelayed(this, RedMagicProtocol.REDMAGIC_5_PRO_PHONE_TEMP_INTERVAL_MS)
            }
        })
    }

    private fun enqueueRedMagicBundle(vararg writes: Pair<String, ByteArray>): Boolean {
        // While an 8 Pro running-shadow sync is pending or needed, no bundle is sent, so mode or
        // light writes cannot interleave with it.
        if (isRedMagic8ProDevice && (redMagicRunningShadowTransaction != null ||
                redMagicPowerPolicy.needsRunningShadowSync(System.currentTimeMillis()))
        ) return false
        // Every characteristic is checked before anything is queued, so one unknown UUID writes
        // nothing. An empty bundle counts as failure.
        if (!redMagicClient.isReady || writes.isEmpty() ||
            writes.any { !redMagicClient.has(it.first) }
        ) return false
        writes.forEach { (uuid, value) ->
            if (!redMagicClient.enqueueWrite(uuid, value)) return false
        }
        return true
    }
}
