package com.b9x.controller.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import com.b9x.controller.automation.B9xSoftwareThermalMode
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.i18n.UiStrings
import com.b9x.controller.redmagic.RedMagicBleManager
import com.b9x.controller.redmagic.RedMagicControlStore
import com.b9x.controller.redmagic.RedMagicDesktopMode
import com.b9x.controller.redmagic.RedMagicModeMemoryPolicy
import com.b9x.controller.redmagic.RedMagicOtaGate
import com.b9x.controller.redmagic.RedMagicPowerPolicy
import com.b9x.controller.redmagic.RedMagicProtocol
import com.b9x.controller.redmagic.RedMagicState
import com.b9x.controller.service.B9xConnectionService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class B9xRepository private constructor(context: Context) {

    internal val appContext = context.applicationContext
    internal val handler = Handler(Looper.getMainLooper())
    private val preferences: B9xPreferences
    private val settings: StateFlow<B9xUserSettings>
    internal val _deviceState = MutableStateFlow(B9xDeviceState())
    internal val redMagicClient = RedMagicBleManager(appContext, handler)
    private val redMagicPowerPolicy = RedMagicPowerPolicy()
    private var redMagicState: RedMagicState
    private var lastBrandLightSignature: String = ""
    private var settingsHydrated = false
    private var redMagicAuthoritativeOffLatched = false
    private var redMagicSupplyWarnedAt = 0L
    private var redMagicSwitchKey: Pair<Int, Int>? = null
    private var redMagicSwitchGeneration = 0L
    private var redMagicModeTransitionUntilMs = 0L
    private var redMagicExplicitPowerOffUntilMs = 0L
    private var redMagicModePowerAnchorGeneration = 0L
    private var redMagicModeRestoreTarget: B9xRunMode? = null
    private val redMagicDesktopStore = RedMagicDesktopMode.Store(
        appContext.getSharedPreferences("redmagic_desktop_mode", Context.MODE_PRIVATE)
    )
    private val redMagicDesktopSync = RedMagicDesktopMode.Sync()
    private val _redMagicDesktopState = MutableStateFlow(RedMagicDesktopMode.UiState())
    private var redMagicDesktopSession = 0L
    private var redMagicDesktopRetry: Runnable? = null
    private var redMagicDesktopObservedLightMode: Int? = null
    private var redMagicDesktopMasterOffSent = false
    private var redMagicManualIntentLevel: Int? = null
    private var redMagicManualIntentUntilMs = 0L
    private var redMagicManualIntentGeneration = 0L

    val redMagicControls: RedMagicControlStore

    private fun publishRedMagicDesktopState() {
        val value = _deviceState.value
        val redMagicDesktopSupported = redMagicDesktopSupported()
        // This needs redMagicPowered to be exactly false. An unknown (null) power state never
        // shows desktop lighting.
        val desktopLighting = value.connected && value.ready && redMagicDesktopSupported && redMagicDesktopSync.applied &&
            value.redMagicPowered == false &&
            value.ledSwitchChecked &&
            redMagicDesktopEffectSupported() == true &&
            (!redMagicLightingStore().hasConfig() || redMagicLightingStore().config().on)
        // An unknown power state leaves the cooling observation as it was.
        redMagicState.powered?.let { redMagicClient.observeCoolingStopped(!it) }
        redMagicClient.setDesktopLightingAllowed(value.ready && redMagicDesktopSupported && redMagicDesktopSync.applied)
        _redMagicDesktopState.value = RedMagicDesktopMode.UiState(
            redMagicDesktopStore.desired(value.address),
            redMagicDesktopSync.phase,
            redMagicDesktopSupported,
            desktopLighting,
        )
        // The state is rewritten and a refresh requested only when the flag actually changes.
        if (value.redMagicDesktopLighting != desktopLighting) {
            _deviceState.value = value.copy(redMagicDesktopLighting = desktopLighting)
            B9xConnectionService.requestInProcessRefresh(true)
        }
    }

    private fun enforceRedMagicDesktopMasterOff() {
        if (settings.value.demoModeEnabled) return
        // While redMagicDesktopMasterOffSent stays set, the light-off packet is not sent again.
        if (redMagicDesktopMasterOffSent || !redMagicDesktopLightWriteSafe()) return
        // This only acts when a stored lighting config says off but the device still reports its
        // LEDs enabled.
        if (!redMagicLightingStore().hasConfig() || redMagicLightingStore().config().on || redMagicState.ledEnabled != true) return
        val off = RedMagicProtocol.lightOff()
        if (!redMagicLightingPacketsAllowed(listOf(off))) return
        if (!redMagicClient.enqueueLightingBatch(listOf(off))) return
        // State changes only after the batch is accepted, so a rejected enqueue is attempted again
        // on the next call.
        redMagicDesktopMasterOffSent = true
        redMagicDesktopObservedLightMode = 6
        _deviceState.value = _deviceState.value.copy(ledSwitchChecked = false, ledEnabled = false)
        publishRedMagicDesktopState()
    }

    private fun synchronizeRedMagicDesktopMode() {
        if (!isRedMagic8ProDevice()) {
            // On other devices the session is reset only while stale desktop state is still
            // visible.
            if (_redMagicDesktopState.value.supported || _deviceState.value.redMagicDesktopLighting) {
                resetRedMagicDesktopSession()
            }
            return
        }
        val value = _deviceState.value
        val address = value.address
        // While disconnected or not ready, state is still published so desktop lighting drops out
        // of the UI.
        if (!value.connected || !value.ready) {
            publishRedMagicDesktopState()
            return
        }
        redMagicDesktopSync.enter(address, redMagicDesktopSession, redMagicDesktopStore.desired(address))
        publishRedMagicDesktopState()
        enforceRedMagicDesktopMasterOff()
        if (value.connected && value.ready && redMagicDesktopSupported() &&
            !RedMagicOtaGate.isReserved() &&
            (settings.value.demoModeEnabled || redMagicClient.isReady())
        ) {
            // take returns null when there is nothing to send, which ends this pass. Publishing
            // right after a ticket is taken lets the UI show the in-flight phase.
            val ticket = redMagicDesktopSync.take(SystemClock.elapsedRealtime()) ?: return
            publishRedMagicDesktopState()
            if (settings.value.demoModeEnabled) {
                // Demo mode has no hardware, so the write counts as applied at once.
                redMagicDesktopSync.finish(ticket.token, ticket.enabled, true, SystemClock.elapsedRealtime())
                publishRedMagicDesktopState()
                return
            }
            // A refused enqueue counts as a non-ambiguous failure, so it takes the delayed-retry
            // path.
            if (!redMagicClient.enqueueDesktopMode(ticket.enabled, ticket.token)) {
                finishRedMagicDesktopWrite(ticket.enabled, ticket.token, false, false)
            }
        }
    }

    private fun finishRedMagicDesktopWrite(
        enabled: Boolean,
        token: Long,
        success: Boolean,
        ambiguous: Boolean,
    ) {
        // If the sync rejects this result, nothing below runs, so no retry is scheduled and the
        // master-off is not re-checked.
        if (!redMagicDesktopSync.finish(token, enabled, success, SystemClock.elapsedRealtime(), ambiguous)) return
        publishRedMagicDesktopState()
        if (success) {
            enforceRedMagicDesktopMasterOff()
        }
        // Any pending retry is cancelled first, so at most one retry is ever queued.
        redMagicDesktopRetry?.let(handler::removeCallbacks)
        // An ambiguous result is not retried automatically. Success and plain failure both resync
        // after 360 ms.
        if (ambiguous) {
            redMagicDesktopRetry = null
            return
        }
        redMagicDesktopRetry = Runnable {
            synchronizeRedMagicDesktopMode()
        }.also { handler.postDelayed(it, 360L) }
    }

    fun setRedMagicDesktopEnabled(enabled: Boolean): Boolean {
        // Returns false without touching any state when the device is unsupported, has no address,
        // or the store refuses the request.
        if (!isRedMagic8ProDevice() || !_deviceState.value.ready || !redMagicDesktopSupported()) return false
        val address = _deviceState.value.address ?: return false
        if (!redMagicDesktopStore.request(address, enabled)) return false
        redMagicDesktopSync.enter(address, redMagicDesktopSession, redMagicDesktopStore.desired(address))
        redMagicDesktopSync.request(enabled)
        synchronizeRedMagicDesktopMode()
        return true
    }

    fun retryRedMagicDesktopSync() {
        // An UNKNOWN phase triggers a BLE reconnect instead of resending the desired state.
        if (redMagicDesktopSync.phase == RedMagicDesktopMode.Phase.UNKNOWN) {
            recoverBleConnection()
            return
        }
        redMagicDesktopStore.desired(_deviceState.value.address)?.let(redMagicDesktopSync::request)
        synchronizeRedMagicDesktopMode()
    }

    private fun migrateRedMagicDesktopHomeEntry() {
        if (!settingsHydrated || !isRedMagic8ProDevice()) return
        val preferences = appContext.getSharedPreferences("redmagic_desktop_mode", Context.MODE_PRIVATE)
        if (preferences.getBoolean("home_entry_migrated", false)) return
        // The flag is committed before the settings change, so this runs at most once even if
        // setHomeContent fails. A failed commit leaves the migration for a later call.
        if (!preferences.edit().putBoolean("home_entry_migrated", true).commit()) return
        val current = settings.value
        // The desktop entry is only appended when the list is exactly this default. Customised
        // lists are left unchanged.
        if (current.homeQuickFeatures != "light,protection,timer") return
        setHomeContent(
            current.homeMetricOrder,
            current.homeQuickFeatures + ",desktop",
            current.homeSections,
        )
    }

    fun redMagicBoostEnabled(mode: Int): Boolean {
        return deviceProfile().supportsFreeze && redMagicControls.boostEnabled(_deviceState.value.address, mode)
    }

    fun setRedMagicBoostEnabled(mode: Int, enabled: Boolean) {
        redMagicControls.setBoostEnabled(_deviceState.value.address, mode, enabled && deviceProfile().supportsFreeze)
    }

    private fun showRedMagicSupplyWarning(toast: Boolean = true) {
        _deviceState.value = _deviceState.value.copy(powerWarning = "功率不足，请重新插拔散热器或更换充电头。")
        val now = System.currentTimeMillis()
        // powerWarning is set on every call, but the toast is throttled to one per 5 s by
        // wall-clock time.
        if (!toast || now - redMagicSupplyWarnedAt < 5_000L) return
        redMagicSupplyWarnedAt = now
        handler.post {
            Toast.makeText(appContext, UiStrings.text("功率不足，请重新插拔散热器或更换充电头。"), Toast.LENGTH_LONG).show()
        }
    }

    private fun activeRedMagicManualIntent(now: Long = System.currentTimeMillis()): Int? {
        val intended = redMagicManualIntentLevel ?: return null
        // The intent stays valid up to and including redMagicManualIntentUntilMs. After that it
        // reads as null, but the level itself is not cleared.
        if (now > redMagicManualIntentUntilMs) return null
        return intended
    }

    private fun ownRedMagicManualIntent(level: Int, holdMs: Long = 8_000L) {
        redMagicManualIntentLevel = level.coerceIn(0, 9)
        redMagicManualIntentUntilMs = System.currentTimeMillis() + holdMs
        // The generation rises on every call, even when the level is unchanged, so a newer intent
        // is always distinguishable from an older one.
        redMagicManualIntentGeneration += 1L
    }

    /**
     * On 8 Pro devices this reads the latched flag. Elsewhere an unknown power state never counts
     * as off.
     */
    fun isRedMagicAuthoritativelyPoweredOff(): Boolean =
        activeBackendIsRedMagic() && if (isRedMagic8ProDevice()) redMagicAuthoritativeOffLatched else redMagicState.powered == false

    fun isRedMagicHardwarePowerKnown(): Boolean =
        activeBackendIsRedMagic() && if (isRedMagic8ProDevice()) redMagicPowerPolicy.displayOn != null else redMagicState.powered != null

    fun redMagicExternalOffGeneration(): Long = redMagicPowerPolicy.externalOffGeneration

    fun isRedMagicPowerTransitionPending(): Boolean {
        return activeBackendIsRedMagic() &&
            (redMagicPowerPolicy.isStarting(System.currentTimeMillis()) || redMagicPowerPolicy.isStopping(System.currentTimeMillis()))
    }

    /**
     * Demo mode always counts as running.
     */
    fun isRedMagicRunningForAutomaticControl(): Boolean =
        activeBackendIsRedMagic() && (
            settings.value.demoModeEnabled ||
                if (isRedMagic8ProDevice()) redMagicPowerPolicy.controlRunning(System.currentTimeMillis())
                else redMagicState.powered == true
            )

    private fun armRedMagicModeTransitionGuard(durationMs: Long = 6_000L) {
        if (!isRedMagic8ProDevice()) return
        redMagicExplicitPowerOffUntilMs = 0L
        // maxOf only ever extends the guard, so a shorter call never cuts an active window. Any
        // explicit power-off window is dropped in favour of the mode change.
        redMagicModeTransitionUntilMs = maxOf(redMagicModeTransitionUntilMs, System.currentTimeMillis() + durationMs)
    }

    private fun clearRedMagicTransitionGuards() {
        cancelRedMagicSoftwareRefresh()
        lastBrandLightSignature = ""
        // These generations are incremented rather than reset, so a previously captured value
        // never matches again.
        redMagicSwitchGeneration += 1L
        redMagicSwitchKey = null
        redMagicModeTransitionUntilMs = 0L
        redMagicExplicitPowerOffUntilMs = 0L
        redMagicModePowerAnchorGeneration += 1L
    }

    private fun rememberRedMagicHardwareState(reason: String, state: B9xDeviceState = _deviceState.value) {
        // Nothing is remembered while a software thermal mode is active.
        if (!activeBackendIsRedMagic() || settings.value.softwareThermalMode != B9xSoftwareThermalMode.NONE.targetId) return
        val address = state.address ?: settings.value.lastDeviceAddress ?: return
        val raw = RedMagicModeMemoryPolicy.choose(
            state.desiredRunMode?.raw,
            redMagicModeRestoreTarget?.raw,
            state.runMode.raw,
            redMagicState.overclock,
            redMagicState.smart,
            redMagicState.powered ?: state.redMagicPowered,
        ) ?: return
        val mode = B9xRunMode.fromRaw(raw) ?: return
        // On the new telemetry channel the preset comes from the app's recent intent. Otherwise it
        // comes from the device-reported manualIndex. Either way it is clamped to 0..9.
        val manual = if (RedMagicProtocol.supportsNewTelemetryChannel(selectedRedMagicChannel())) {
            (activeRedMagicManualIntent() ?: state.manualPresetRequested ?: settings.value.rememberedManualPreset).coerceIn(0, 9)
        } else {
            (redMagicState.manualIndex ?: state.manualPresetRequested ?: settings.value.rememberedManualPreset).coerceIn(0, 9)
        }
        redMagicControls.rememberHardwareState(address, mode.raw, manual)
        if (mode == B9xRunMode.MANUAL && settings.value.rememberedManualPreset != manual) {
            updateSettings { it.copy(rememberedManualPreset = manual) }
            persistSetting { preferences.setRememberedManualPreset(manual) }
        }
        // The preset is logged 1-based, so index 2 appears as level 3.
        B9xRuntimeLog.append("红魔档位记忆：$reason -> ${mode.displayName}${if (mode == B9xRunMode.MANUAL) " ${manual + 1}档" else ""}")
    }
}
