/*
 * Runs the cooler's scene automation. Each tick reads battery temperature, plug state and
 * percentage, the foreground app and the device state from the repository, and picks one owner by
 * a fixed priority. It then either sends a hardware mode and preset or runs a software loop that
 * maps a measured temperature to a cooling level. User commands, software-mode switches and owner
 * changes bump two generation counters, and every deferred callback (for example one waiting for
 * the device to really leave overclock) re-checks them so that stale work is dropped. The device
 * mode found when a scene starts is kept and then restored or released when the scene ends, and
 * the result is published as AutomationRuntimeState through a StateFlow.
 */
package com.b9x.controller.automation

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.b9x.model.FlydigiDeviceProfiles
import com.b9x.controller.b9x.protocol.B9xProtocol
import com.b9x.controller.br62.Br62ModeLighting
import com.b9x.controller.data.B9xRepository
import com.b9x.controller.data.B9xRuntimeLog
import com.b9x.controller.redmagic.AutomaticCoolingLevelController
import com.b9x.controller.redmagic.BatteryAutoBoostPolicy
import com.b9x.controller.redmagic.RedMagicChargingPowerSession
import com.b9x.controller.redmagic.RedMagicSoftwareControl
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val ACCESSIBILITY_FOREGROUND_CONFIRM_MS = 2_500L

private const val PAUSED_FOREGROUND_GRACE_MS = 2_800L

private const val FOREGROUND_SHORT_HOLD_MS = 1_400L

private const val GAME_SCENE_RELEASE_GRACE_MS = 2_800L

private const val GAME_RELEASE_MISS_SAMPLES = 3

/**
 * Keeps all automation bookkeeping in plain mutable fields; the public methods and the callbacks
 * they hand to the repository read and write the same fields.
 */
class B9xAutomationEngine(
    context: Context,
    private val repository: B9xRepository,
) {
    private val appContext = context.applicationContext
    /**
     * Main-looper handler used only to schedule the demo presentation samples.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Every write goes through copy on the current value, so fields a step does not touch keep
     * what an earlier step or method published.
     */
    private val _state = MutableStateFlow(AutomationRuntimeState())
    val state: StateFlow<AutomationRuntimeState> = _state.asStateFlow()

    /**
     * Game scene latch: it is set once a listed package is confirmed in front, and kept through
     * short gaps until resolveGameSceneActive sees enough misses, the screen goes off, or the
     * package is removed from the list.
     */
    private var gameSceneLatched = false
    private var gameScenePackage: String? = null
    private var gameSceneLastConfirmedAtElapsedMs = 0L
    private var gameSceneMissSamples = 0
    /**
     * Set when the user acts during an active game scene; the scene then stops owning the cooler
     * until the game scene is released and tick clears the flag.
     */
    private var gameUserTakeover = false
    /**
     * Hysteresis latch for the battery scene, set at the hot threshold and cleared at the recover
     * threshold; batteryUserTakeover blocks the scene while the latch holds.
     */
    private var batteryHotLatched = false
    private var batteryUserTakeover = false
    /**
     * Charging full-shutdown state. closeArmed means the battery was seen below 100% in this plug
     * session, and completed or suppressed block further shutdowns until unplug. The timer fields
     * describe a pending shutdown the engine started itself: hardware-owned when the device counts
     * it down, with its deadline in wall-clock milliseconds.
     */
    private var chargingFullCloseArmed = false
    private var chargingFullShutdownCompleted = false
    private var chargingFullShutdownSuppressed = false
    private var chargingFullTimerOwned = false
    private var chargingFullTimerHardwareOwned = false
    private var chargingFullTimerDeadlineMs = 0L
    /**
     * Elapsed-realtime moment before which the RedMagic software loop skips its next write; 0
     * means there is no wait.
     */
    private var redMagicNextControlAt = 0L
    /**
     * True while the engine, not the user, put the device into overclock, so the engine knows it
     * must leave that state itself before writing another mode.
     */
    private var automationFreezeOwned = false
    /**
     * Snapshot of the device mode, preset and nine-level curve taken when a scene session begins;
     * it is used to restore or discard that mode when the scene ends.
     */
    private var baseMode: B9xRunMode? = null
    private var basePreset = -1
    private var baseCurve: List<Int> = emptyList()
    /**
     * Last foreground package and when it was seen, reused for FOREGROUND_HOLD_MS when a query
     * finds nothing newer; lastUsageQueryAt is the wall-clock end of the previous usage-event
     * query.
     */
    private var lastForegroundPackage: String? = null
    private var lastForegroundObservedAtElapsedMs = 0L
    private var lastUsageQueryAt = 0L
    /**
     * Activity visibility built from usage events: packages resumed and not yet stopped, with
     * their latest resume and pause timestamps. lastAnyResumed records the newest resume of any
     * package.
     */
    private val visibleActivityPackages = linkedSetOf<String>()
    private val visibleActivityLastResumed = linkedMapOf<String, Long>()
    private val visibleActivityLastPaused = linkedMapOf<String, Long>()
    private var lastAnyResumedPackage: String? = null
    private var lastAnyResumedAtMs = 0L
    /**
     * Key "OWNER:mode:preset" of the last scene target written successfully; null forces the next
     * tick to write again.
     */
    private var lastAppliedKey: String? = null
    /**
     * Owner chosen by the scene rules alone on the previous tick, before the freeze and
     * manual-pause overrides; a change ends software ownership.
     */
    private var lastPhysicalOwner = AutomationOwner.NONE
    private var automationSessionActive = false
    private var lastFreezeActive = false
    /**
     * Last level the software loop wrote and the mode it wrote it for; -1 and NONE force a fresh
     * write on the next pass.
     */
    private var softwareLastLevel = -1
    private var softwareLastMode = B9xSoftwareThermalMode.NONE
    /**
     * Generation counters. softwareOwnershipGeneration grows whenever software control must be set
     * up again, and userIntentGeneration grows with each user command; callbacks compare the value
     * they captured against these to drop stale work.
     */
    private var softwareOwnershipGeneration = 0L
    private var userIntentGeneration = 0L
    private var softwareDeviceAddress: String? = null
    private var lastAutomationDeviceReady = false
    private var lastAutomationDeviceAddress: String? = null
    /**
     * Wall-clock end of the manual pause. tick turns it into remaining seconds and reports MANUAL
     * while the pause lasts and a scene exists.
     */
    private var manualOverrideUntilMs = 0L
    /**
     * Set when a scene drove a software mode, so restoreBaseMode rewrites the saved custom curve
     * that the software loop replaced.
     */
    private var sceneSoftwareUsed = false
    private val batteryBandController = B9xBatteryBandController()
    private val br62ThermalController = Br62ThermalController()
    private val chargingPowerSession = RedMagicChargingPowerSession()
    /**
     * Last external-off generation and powered flag seen; both are null until the first tick, so
     * the first observation counts as no change.
     */
    private var lastObservedRedMagicExternalOffGeneration: Long? = null
    private var lastObservedRedMagicPowered: Boolean? = null
    private var lastPlugged = false
    private var demoPresentationRunnable: Runnable? = null
    private var demoPresentationTick = 0

    /**
     * Cancels any earlier demo loop first, so at most one is pending. Disabling publishes one real
     * battery and cooler sample at once. Enabling cycles the eight fixed temperatures every 1.1 s;
     * the tick wraps at 24, a multiple of eight, so the sequence repeats evenly (tick 9 → index 1
     * → 30.1 ℃).
     */
    fun setDemoPresentationEnabled(enabled: Boolean) {
        demoPresentationRunnable?.let(handler::removeCallbacks)
        demoPresentationRunnable = null
        if (!enabled) {
            // Battery temperature is hidden while the repository pauses RedMagic temperature
            // sampling, which matches what tick publishes.
            val (fallbackBatteryTemp, plugged) = readBattery()
            _state.value = _state.value.copy(
                batteryTemperature = fallbackBatteryTemp.takeUnless { repository.shouldPauseRedMagicTemperatureSampling() },
                coolerTemperature = repository.deviceState.value.coldTemperature,
                charging = plugged,
            )
            return
        }

        val temperatureSequence = floatArrayOf(30.0f, 30.1f, 30.2f, 30.1f, 30.0f, 29.9f, 30.0f, 30.1f)
        demoPresentationTick = 0
        fun applySample() {
            val observedBatteryTemperatureC = temperatureSequence[demoPresentationTick % temperatureSequence.size]
            _state.value = _state.value.copy(
                batteryTemperature = observedBatteryTemperatureC,
                coolerTemperature = repository.deviceState.value.coldTemperature,
                charging = false,
                lastAction = if (_state.value.owner == AutomationOwner.NONE) "宣传演示" else _state.value.lastAction,
            )
        }
        applySample()
        val runnable = object : Runnable {
            override fun run() {
                // The setting is read on each run, so turning demo mode off in settings ends the
                // loop even if this method is not called again.
                if (!repository.settings.value.demoModeEnabled) return
                demoPresentationTick = (demoPresentationTick + 1) % 24
                applySample()
                handler.postDelayed(this, 1_100L)
            }
        }
        demoPresentationRunnable = runnable
        handler.postDelayed(runnable, 1_100L)
    }

    /**
     * Marks any active scene as taken over by the user, then bumps userIntentGeneration and
     * returns the new value. Any later call makes every callback holding this value stale, so only
     * the newest user command reaches the device.
     */
    private fun beginUserIntent(label: String, preserveSecondaryPreset: Boolean = false): Long {
        markActiveSceneUserTakeover(label)
        userIntentGeneration += 1L
        val generation = userIntentGeneration
        repository.beginUserModeIntent(label, preserveSecondaryPreset)
        return generation
    }

    /**
     * Only scenes that are both active and enabled are marked, each once. When one changes, the
     * scene's base snapshot is dropped without being restored, so the mode the user chose stays in
     * place. Clearing powerOwned keeps unplug from powering the RedMagic device off on the user's
     * behalf.
     */
    private fun markActiveSceneUserTakeover(reason: String) {
        val settings = repository.settings.value
        var changed = false
        if (gameSceneLatched && settings.gameAutomationEnabled && !gameUserTakeover) {
            gameUserTakeover = true
            changed = true
        }
        if (batteryHotLatched && settings.batteryAutomationEnabled && !batteryUserTakeover) {
            batteryUserTakeover = true
            changed = true
        }
        if (lastPlugged && settings.chargingAutomationEnabled && !chargingPowerSession.userTakeover) {
            chargingPowerSession.userTakeover = true
            chargingPowerSession.powerOwned = false
            changed = true
        }
        if (!changed) return

        sceneSoftwareUsed = false
        automationFreezeOwned = false
        resetAutomationSession()
        lastAppliedKey = null
        B9xRuntimeLog.append("场景联动：用户接管本次会话 · $reason")
    }

    /**
     * True only when the device is a RedMagic one and the repository reports it authoritatively
     * powered off.
     */
    private fun redMagicPowerOffNow(state: B9xDeviceState = repository.deviceState.value): Boolean =
        repository.isRedMagicDevice() && repository.isRedMagicAuthoritativelyPoweredOff()

    /**
     * Bumping the generation makes every pending software-controller callback stale. Resetting the
     * cached level and mode, both controllers and the scene light owner forces the next controller
     * pass to compute and write from scratch.
     */
    private fun invalidateSoftwareOwnership(reason: String): Long {
        repository.cancelRedMagicSoftwareRefresh()
        softwareOwnershipGeneration += 1L
        softwareLastLevel = -1
        softwareLastMode = B9xSoftwareThermalMode.NONE
        redMagicNextControlAt = 0L
        batteryBandController.reset()
        br62ThermalController.reset()
        repository.setBr62SceneLightOwner(null)
        B9xRuntimeLog.append("软件温控owner：generation=$softwareOwnershipGeneration；$reason")
        return softwareOwnershipGeneration
    }

    private fun userIntentCurrent(generation: Long): Boolean = generation == userIntentGeneration

    private fun softwareOwnerCurrent(generation: Long): Boolean = generation == softwareOwnershipGeneration

    /**
     * Shows MANUAL with no software level, target or active mode before any deferred device work
     * finishes.
     */
    private fun publishManualModeTakeover() {
        _state.value = _state.value.copy(
            owner = AutomationOwner.MANUAL,
            thermalLevel = 0,
            thermalTargetC = null,
            activeTargetMode = -1,
        )
    }

    /**
     * With a software thermal mode selected there is no pause: the deadline is cleared and nothing
     * is published. Otherwise the pause length is clamped to 10–600 s (a setting of 5 gives 10 s,
     * 900 gives 600 s) and counted against the wall clock.
     */
    fun markManualOverride() {
        val active = B9xSoftwareThermalMode.fromTargetId(repository.settings.value.softwareThermalMode)
        if (active != B9xSoftwareThermalMode.NONE) {
            manualOverrideUntilMs = 0L
            return
        }
        val seconds = repository.settings.value.manualOverrideSeconds.coerceIn(10, 600)
        manualOverrideUntilMs = System.currentTimeMillis() + seconds * 1000L
        lastAppliedKey = null
        _state.value = _state.value.copy(
            owner = AutomationOwner.MANUAL,
            manualOverrideRemainingSeconds = seconds,
            lastAction = "用户手动操作，自动化暂停 $seconds 秒",
        )
    }

    /**
     * Ends the pause and forces the next tick to send its target again.
     */
    fun clearManualOverride() {
        manualOverrideUntilMs = 0L
        lastAppliedKey = null
    }

    /**
     * Selecting the mode already set does nothing and bumps no generation. In demo mode the state
     * is published at once with no device work. Otherwise, leaving NONE first saves the device's
     * current mode as the software session, and only when the device is ready. Switching to NONE
     * restores that session, while switching to a target mode only stores the mode and leaves the
     * first level to the next tick.
     */
    fun setUserSoftwareMode(mode: B9xSoftwareThermalMode) {
        val previousMode = B9xSoftwareThermalMode.fromTargetId(repository.settings.value.softwareThermalMode)
        if (mode == previousMode) return
        val generation = beginUserIntent(
            label = "软件温控：${mode.displayName}",
            preserveSecondaryPreset = false,
        )
        repository.setDesiredRunModeForPresentation(null)
        val softwareGeneration = invalidateSoftwareOwnership(
            "用户切换 ${previousMode.displayName} → ${mode.displayName}",
        )
        if (repository.settings.value.demoModeEnabled) {
            manualOverrideUntilMs = 0L
            lastAppliedKey = null
            automationFreezeOwned = false
            sceneSoftwareUsed = false
            repository.setSoftwareThermalSession("", -1, -1)
            // In demo mode, entering a software mode first leaves any overclock, whether it is
            // desired, active in firmware or only requested.
            if (mode != B9xSoftwareThermalMode.NONE &&
                (
                    repository.freezeDesiredActive ||
                        repository.freezeFirmwareActive() ||
                        repository.deviceState.value.freezeRequested != null
                    )
            ) {
                repository.setFreezeEnabled(false)
            }
            // Dropped if a newer user command or an ownership change arrived while overclock was
            // being turned off.
            if (!userIntentCurrent(generation) || !softwareOwnerCurrent(softwareGeneration)) return
            repository.setSoftwareThermalMode(mode.targetId)
            _state.value = if (mode == B9xSoftwareThermalMode.NONE) {
                _state.value.copy(
                    owner = AutomationOwner.MANUAL,
                    thermalLevel = 0,
                    thermalTargetC = null,
                    activeTargetMode = -1,
                    lastAction = "宣传演示 · 已退出软件温控",
                )
            } else {
                _state.value.copy(
                    owner = when (mode) {
                        B9xSoftwareThermalMode.BATTERY_TARGET -> AutomationOwner.SOFTWARE_BATTERY
                        B9xSoftwareThermalMode.FREE_FREQUENCY -> AutomationOwner.SOFTWARE_FREE
                        else -> AutomationOwner.SOFTWARE_TARGET
                    },
                    thermalLevel = 0,
                    thermalTargetC = when (mode) {
                        B9xSoftwareThermalMode.BATTERY_TARGET -> repository.settings.value.batteryControlTargetC
                        B9xSoftwareThermalMode.COOLER_TARGET -> repository.settings.value.coolerControlTargetC
                        else -> null
                    },
                    activeTargetMode = mode.targetId,
                    lastAction = "宣传演示 · ${mode.displayName}",
                )
            }
            B9xRuntimeLog.append("宣传演示：软件模式即时切换 ${previousMode.displayName} → ${mode.displayName}")
            return
        }
        if (previousMode == B9xSoftwareThermalMode.NONE && mode != B9xSoftwareThermalMode.NONE) {
            if (repository.deviceState.value.ready) {
                captureSoftwareSessionIfNeeded()
            }
            // Non-RedMagic devices leave a user-desired overclock before software control starts;
            // RedMagic devices keep it here.
            if (!repository.isRedMagicDevice() && repository.freezeDesiredActive) {
                repository.setFreezeEnabled(false)
            }
        }
        if (!userIntentCurrent(generation) || !softwareOwnerCurrent(softwareGeneration)) return
        manualOverrideUntilMs = 0L
        lastAppliedKey = null
        // The cleared level and target are published before the session is restored, so no old
        // software level shows while the saved mode is written back.
        if (mode == B9xSoftwareThermalMode.NONE) {
            _state.value = _state.value.copy(
                thermalLevel = 0,
                thermalTargetC = null,
                activeTargetMode = -1,
            )
            repository.setSoftwareThermalMode(mode.targetId)
            restoreSoftwareSession(
                expectedUserGeneration = generation,
                expectedSoftwareGeneration = softwareGeneration,
            )
        } else {
            // Publishes the owner and mode now; the level stays as it was until the next tick runs
            // the controller with a temperature.
            _state.value = _state.value.copy(
                owner = when (mode) {
                    B9xSoftwareThermalMode.BATTERY_TARGET -> AutomationOwner.SOFTWARE_BATTERY
                    B9xSoftwareThermalMode.FREE_FREQUENCY -> AutomationOwner.SOFTWARE_FREE
                    else -> AutomationOwner.SOFTWARE_TARGET
                },
                activeTargetMode = mode.targetId,
                lastAction = "${mode.displayName}已开启 · 等待温度",
            )
            repository.setSoftwareThermalMode(mode.targetId)
        }
    }

    /**
     * Handled like any user command: active scenes are taken over, software output is invalidated
     * and a manual pause starts, but the selected software mode setting stays. The status reports
     * whether the repository accepted the power request.
     */
    fun runManualRedMagicPowerAction(enabled: Boolean) {
        val generation = beginUserIntent("红魔电源=${if (enabled) "ON" else "OFF"}", preserveSecondaryPreset = false)
        val softwareGeneration = invalidateSoftwareOwnership("用户操作红魔电源，保留软件模式")
        sceneSoftwareUsed = false
        automationFreezeOwned = false
        lastAppliedKey = null
        markManualOverride()
        if (!userIntentCurrent(generation) || !softwareOwnerCurrent(softwareGeneration)) return
        val accepted = repository.setRedMagicPower(enabled)
        _state.value = _state.value.copy(
            lastAction = if (accepted) {
                "红魔电源${if (enabled) "开启确认中" else "关闭"} · 保留所选模式"
            } else {
                "红魔电源操作未接受"
            },
        )
    }

    /**
     * Runs a user's hardware action only after anything that would fight it is cleared. The
     * branches run in this order: demo mode acts at once; RedMagic and BR62/BR52 devices drop any
     * software mode and act directly; other devices with no software mode first wait for the
     * device to leave automation or user overclock; with a software mode active, the saved session
     * is restored and the action runs as its follow-up. Every path runs the action through
     * guardManualAction, so a newer command drops it.
     */
    fun runManualHardwareAction(
        desiredMode: B9xRunMode? = null,
        preserveSecondaryPreset: Boolean = false,
        action: () -> Unit,
    ) {
        val generation = beginUserIntent(
            label = desiredMode?.let { "手动硬件模式：${it.displayName}" } ?: "手动硬件模式",
            preserveSecondaryPreset = preserveSecondaryPreset,
        )
        // Lets the presentation show the requested mode before the device confirms it.
        desiredMode?.let(repository::setDesiredRunModeForPresentation)
        val softwareGeneration = invalidateSoftwareOwnership("手动硬件模式接管")
        publishManualModeTakeover()
        fun executeIfCurrent() = guardManualAction(generation, softwareGeneration, action)
        val softwareMode = B9xSoftwareThermalMode.fromTargetId(repository.settings.value.softwareThermalMode)
        if (repository.settings.value.demoModeEnabled) {
            if (softwareMode != B9xSoftwareThermalMode.NONE) {
                repository.setSoftwareThermalMode(B9xSoftwareThermalMode.NONE.targetId)
                repository.setSoftwareThermalSession("", -1, -1)
            }
            automationFreezeOwned = false
            sceneSoftwareUsed = false
            if (
                repository.freezeDesiredActive ||
                repository.freezeFirmwareActive() ||
                repository.deviceState.value.freezeRequested != null
            ) {
                repository.setFreezeEnabled(false)
            }
            if (!userIntentCurrent(generation) || !softwareOwnerCurrent(softwareGeneration)) return
            markManualOverride()
            executeIfCurrent()
            _state.value = _state.value.copy(
                owner = AutomationOwner.MANUAL,
                activeTargetMode = -1,
                lastAction = "宣传演示 · ${desiredMode?.displayName ?: "手动模式"}即时切换",
            )
            B9xRuntimeLog.append(
                "宣传演示：手动硬件模式即时执行 generation=$generation " +
                    "target=${desiredMode?.displayName ?: "参数调整"}",
            )
            return
        }
        if (repository.isRedMagicDevice()) {
            if (softwareMode != B9xSoftwareThermalMode.NONE) {
                repository.setSoftwareThermalMode(B9xSoftwareThermalMode.NONE.targetId)
                repository.setSoftwareThermalSession("", -1, -1)
            }
            automationFreezeOwned = false
            sceneSoftwareUsed = false
            softwareLastLevel = -1
            softwareLastMode = B9xSoftwareThermalMode.NONE
            repository.setBr62SceneLightOwner(null)
            lastAppliedKey = null
            markManualOverride()
            // The action runs only if nothing newer arrived, but MANUAL is published either way.
            if (userIntentCurrent(generation) && softwareOwnerCurrent(softwareGeneration)) executeIfCurrent()
            _state.value = _state.value.copy(
                owner = AutomationOwner.MANUAL,
                thermalLevel = 0,
                thermalTargetC = null,
                activeTargetMode = -1,
                lastAction = desiredMode?.let { "红魔手动模式 → ${redMagicModeLabel(it)}" } ?: "红魔手动控制",
            )
            return
        }
        if (repository.isBr62Device() || repository.isBr52Device()) {
            if (softwareMode != B9xSoftwareThermalMode.NONE) {
                repository.setSoftwareThermalMode(B9xSoftwareThermalMode.NONE.targetId)
                repository.setSoftwareThermalSession("", -1, -1)
            }
            automationFreezeOwned = false
            sceneSoftwareUsed = false
            softwareLastLevel = -1
            softwareLastMode = B9xSoftwareThermalMode.NONE
            repository.setBr62SceneLightOwner(null)
            lastAppliedKey = null
            markManualOverride()
            if (userIntentCurrent(generation) && softwareOwnerCurrent(softwareGeneration)) executeIfCurrent()
            _state.value = _state.value.copy(
                owner = AutomationOwner.MANUAL,
                thermalLevel = 0,
                thermalTargetC = null,
                activeTargetMode = -1,
                lastAction = desiredMode?.let { "黑鲨手动模式 → ${it.displayName}" } ?: "黑鲨手动控制",
            )
            return
        }
        if (softwareMode == B9xSoftwareThermalMode.NONE) {
            markManualOverride()
            val current = repository.deviceState.value
            // This check only picks the label passed to the overclock exit and the status text.
            val isB9x = FlydigiDeviceProfiles.fromChannel(repository.settings.value.deviceChannel).model ==
                FlydigiCoolerModel.B9X
            val actionLabel = if (isB9x) "B9X手动硬件模式" else "手动硬件模式"
            // Overclock entered by automation and no longer wanted by the user is left through the
            // automation path. The action is deferred until the device really leaves overclock,
            // and runs only if no newer user command arrived.
            if (automationFreezeOwned && !repository.freezeDesiredActive) {
                lastAppliedKey = null
                repository.exitAutomationFreezeThen(
                    label = actionLabel,
                    action = {
                        if (userIntentCurrent(generation)) {
                            automationFreezeOwned = false
                            executeIfCurrent()
                        }
                    },
                )
                _state.value = _state.value.copy(lastAction = "正在等待设备真实退出自动超频")
                return
            }
            // No overclock is desired, active in firmware or pending, so the action can run at
            // once.
            if (
                !repository.freezeDesiredActive &&
                !repository.freezeFirmwareActive() &&
                current.freezeRequested == null
            ) {
                executeIfCurrent()
                return
            }
            lastAppliedKey = null
            // Otherwise the user's own overclock is left first and the action follows.
            repository.exitUserFreezeThen(
                label = actionLabel,
                action = ::executeIfCurrent,
            )
            _state.value = _state.value.copy(
                lastAction = if (isB9x) "正在安全退出超频，随后执行最新模式" else "正在等待设备真实退出超频",
            )
            return
        }
        // A software mode is active: the mode is cleared, the manual pause dropped, and
        // restoreSoftwareSession runs the action once the saved session is handled.
        repository.setSoftwareThermalMode(B9xSoftwareThermalMode.NONE.targetId)
        manualOverrideUntilMs = 0L
        restoreSoftwareSession(
            afterRestore = ::executeIfCurrent,
            expectedUserGeneration = generation,
            expectedSoftwareGeneration = softwareGeneration,
        )
    }

    /**
     * Runs the action only when both generations still match the values taken when the command
     * began; otherwise it logs that a stale manual action was dropped.
     */
    private fun guardManualAction(generation: Long, softwareGeneration: Long, action: () -> Unit) {
        if (userIntentCurrent(generation) && softwareOwnerCurrent(softwareGeneration)) action()
        else B9xRuntimeLog.append("模式owner：丢弃旧手动动作 generation=$generation")
    }

    /**
     * RedMagic channels use the catalogue's overclock title; other channels use a fixed label.
     */
    private fun manualOverclockLabel(): String =
        if (CoolerDeviceCatalog.isRedMagic(repository.settings.value.deviceChannel)) {
            CoolerDeviceCatalog.overclockTitle(repository.settings.value.deviceChannel)
        } else {
            "超频体验"
        }

    /**
     * Turns user overclock on or off. Demo, RedMagic and BR62/BR52 devices drop any software mode
     * and switch directly. Other devices switch directly when no software mode is set; otherwise
     * they restore the saved software session first and switch afterwards.
     */
    fun runManualFreezeAction(enabled: Boolean) {
        val generation = beginUserIntent(
            label = "手动Freeze=${if (enabled) "ON" else "OFF"}",
            preserveSecondaryPreset = false,
        )
        repository.setDesiredRunModeForPresentation(null)
        val softwareGeneration = invalidateSoftwareOwnership("手动Freeze接管")
        publishManualModeTakeover()
        val softwareMode = B9xSoftwareThermalMode.fromTargetId(repository.settings.value.softwareThermalMode)
        if (repository.settings.value.demoModeEnabled) {
            if (softwareMode != B9xSoftwareThermalMode.NONE) {
                repository.setSoftwareThermalMode(B9xSoftwareThermalMode.NONE.targetId)
                repository.setSoftwareThermalSession("", -1, -1)
            }
            automationFreezeOwned = false
            sceneSoftwareUsed = false
            markManualOverride()
            lastAppliedKey = null
            if (!userIntentCurrent(generation) || !softwareOwnerCurrent(softwareGeneration)) return
            repository.setFreezeEnabled(enabled)
            _state.value = _state.value.copy(
                owner = AutomationOwner.MANUAL,
                activeTargetMode = -1,
                lastAction = (if (enabled) "宣传演示 · 即时开启" else "宣传演示 · 即时退出") +
                    manualOverclockLabel(),
            )
            B9xRuntimeLog.append("宣传演示：Freeze即时切换=${if (enabled) "ON" else "OFF"}")
            return
        }
        if (repository.isRedMagicDevice() || repository.isBr62Device() || repository.isBr52Device()) {
            if (softwareMode != B9xSoftwareThermalMode.NONE) {
                repository.setSoftwareThermalMode(B9xSoftwareThermalMode.NONE.targetId)
                repository.setSoftwareThermalSession("", -1, -1)
            }
            automationFreezeOwned = false
            sceneSoftwareUsed = false
            lastAppliedKey = null
            markManualOverride()
            if (!userIntentCurrent(generation) || !softwareOwnerCurrent(softwareGeneration)) return
            repository.setFreezeEnabled(enabled)
            _state.value = _state.value.copy(
                lastAction = (if (enabled) "手动开启" else "手动退出") + manualOverclockLabel(),
            )
            return
        }
        markManualOverride()
        lastAppliedKey = null
        fun applyManualFreeze() {
            if (!userIntentCurrent(generation) || !softwareOwnerCurrent(softwareGeneration)) return
            repository.setFreezeEnabled(enabled)
            _state.value = _state.value.copy(lastAction = (if (enabled) "手动开启" else "手动退出") + manualOverclockLabel())
        }
        // This direct path checks only the user generation before switching.
        if (softwareMode == B9xSoftwareThermalMode.NONE) {
            if (userIntentCurrent(generation)) repository.setFreezeEnabled(enabled)
            _state.value = _state.value.copy(lastAction = (if (enabled) "手动开启" else "手动退出") + manualOverclockLabel())
        } else {
            repository.setSoftwareThermalMode(B9xSoftwareThermalMode.NONE.targetId)
            manualOverrideUntilMs = 0L
            restoreSoftwareSession(
                afterRestore = ::applyManualFreeze,
                expectedUserGeneration = generation,
                expectedSoftwareGeneration = softwareGeneration,
            )
        }
    }

    /**
     * Resetting both controllers and the cached level makes the new thresholds take effect on the
     * next tick, even if the computed level would be unchanged.
     */
    fun setSoftwareTargets(batteryLowerC: Float, coolerTargetC: Float, batteryUpperC: Float, responsePercent: Int) {
        repository.setSoftwareThermalTargets(batteryLowerC, coolerTargetC, batteryUpperC, responsePercent)
        batteryBandController.reset()
        br62ThermalController.reset()
        softwareLastLevel = -1
        lastAppliedKey = null
    }

    /**
     * One automation step. It reads inputs, updates the game, battery and charging latches, and
     * runs the charging-full shutdown bookkeeping. It then picks the scene owner by the priority
     * GAME > BATTERY > CHARGING, lets freeze and the manual pause override that owner, and
     * publishes the result. After that at most one branch acts: RedMagic power-on or waiting,
     * freeze, global software mode, scene end, pause, reconnect, or applying the scene's hardware
     * or software target.
     */
    fun tick() {
        val settings = repository.settings.value
        val now = System.currentTimeMillis()
        val (tempC, plugged) = readBattery()
        val batteryPercent = readBatteryPercent()
        val deviceState = repository.deviceState.value
        val coldTempC = deviceState.coldTemperature
        // A session boundary is a change of the ready flag or, while ready, a new address; cached
        // targets from the old device are dropped so the new device is written from scratch.
        val deviceIdentityChanged = deviceState.ready != lastAutomationDeviceReady ||
            (deviceState.ready && deviceState.address != lastAutomationDeviceAddress)
        if (deviceIdentityChanged) {
            lastAppliedKey = null
            softwareLastLevel = -1
            // Automation-owned overclock is forgotten when the device goes away.
            if (!deviceState.ready) automationFreezeOwned = false
            B9xRuntimeLog.append(
                "场景联动：设备会话边界 ready=${deviceState.ready} " +
                    "address=${deviceState.address.orEmpty()}，清除旧目标缓存",
            )
            lastAutomationDeviceReady = deviceState.ready
            lastAutomationDeviceAddress = deviceState.address
        }
        val usageGranted = hasUsageStatsAccess()
        // Splits on comma, newline or semicolon and drops blanks, so "a, b;\nc;;" gives {a, b, c}.
        val games = settings.gamePackages.split(',', '\n', ';').map { it.trim() }.filter { it.isNotBlank() }.toSet()
        // Usage events are queried only when game automation is on and usage access is granted.
        val gameForeground = if (settings.automationMaster && settings.gameAutomationEnabled && usageGranted) currentForegroundPackage(arena = games) else null
        // Hysteresis: with a hot threshold of 42 and a recover threshold of 38, 42.0 sets the
        // latch, 40 keeps it and 38 releases it. A missing temperature leaves the latch unchanged.
        // Both edges clear the user takeover, so a new hot episode is handled again.
        if (settings.batteryAutomationEnabled) {
            if (tempC != null) {
                if (!batteryHotLatched && tempC >= settings.batteryHotThreshold) {
                    batteryHotLatched = true
                    batteryUserTakeover = false
                }
                if (batteryHotLatched && tempC <= settings.batteryRecoverThreshold) {
                    batteryHotLatched = false
                    batteryUserTakeover = false
                }
            }
        } else {
            batteryHotLatched = false
            batteryUserTakeover = false
        }
        val gameSceneCandidate = settings.automationMaster && settings.gameAutomationEnabled
        val gameActive = resolveGameSceneActive(
            enabled = gameSceneCandidate,
            games = games,
            observedForeground = gameForeground,
            usageGranted = usageGranted,
        )
        // A game takeover lasts only while the game scene stays active.
        if (!gameActive) gameUserTakeover = false
        val gameAvailable = gameActive && !gameUserTakeover
        // While a game is latched, its package is reported even if the current query showed
        // something else.
        val fgPkg = if (gameActive) gameScenePackage ?: gameForeground else gameForeground
        // Plug edges are compared against lastPlugged, which is updated only after this block.
        val startedChargingSession = plugged && !lastPlugged
        val unpluggedChargingSession = !plugged && lastPlugged
        // A new plug session records whether the RedMagic device was off (null when the power
        // state is unknown). Full shutdown is armed only if the battery is below 100%, so plugging
        // in a full phone does not switch the cooler off at once.
        if (startedChargingSession) {
            chargingPowerSession.begin(
                powerOff = if (repository.isRedMagicHardwarePowerKnown()) redMagicPowerOffNow(deviceState) else null,
            )
            chargingFullShutdownCompleted = false
            chargingFullShutdownSuppressed = false
            chargingFullCloseArmed = batteryPercent < 100
            B9xRuntimeLog.append(
                "充电随动：新插电会话，联动前电源=${if (chargingPowerSession.startedFromOff) "OFF" else "ON/未知"}",
            )
        }
        // Unplugging cancels an engine-owned hardware shutdown unless a user timer is active. It
        // powers a RedMagic device back off only if this session powered it on and the user did
        // not take over, and it resets all plug-session state.
        if (unpluggedChargingSession) {
            if (
                chargingFullTimerOwned &&
                chargingFullTimerHardwareOwned &&
                !repository.hasActiveLocalShutdownTimer()
            ) {
                repository.cancelChargingFullHardwareShutdown()
            }
            chargingFullTimerOwned = false
            chargingFullTimerHardwareOwned = false
            chargingFullTimerDeadlineMs = 0L
            if (
                chargingPowerSession.powerOwned &&
                !chargingPowerSession.userTakeover &&
                settings.chargingShutdownOnUnplugIfAutoStarted &&
                repository.isRedMagicDevice() &&
                repository.deviceState.value.ready
            ) {
                repository.setRedMagicPower(false)
                _state.value = _state.value.copy(lastAction = "充电结束 · 恢复联动前关闭状态")
            }
            chargingPowerSession.userTakeover = false
            chargingPowerSession.startedFromOff = false
            chargingPowerSession.powerOwned = false
            chargingPowerSession.startAttempt = 0
            chargingPowerSession.nextRetryAtMs = 0L
            chargingFullShutdownCompleted = false
            chargingFullShutdownSuppressed = false
            chargingFullCloseArmed = false
        }
        // Called on every plugged tick while the RedMagic power state is known, not only at
        // plug-in.
        if (plugged && repository.isRedMagicHardwarePowerKnown()) {
            chargingPowerSession.captureInitialPower(redMagicPowerOffNow(deviceState))
        }
        // A battery seen below 100% while plugged arms the full shutdown, including after plugging
        // in full and draining.
        if (plugged && batteryPercent < 100) chargingFullCloseArmed = true
        lastPlugged = plugged
        val observedRedMagicPowered = if (repository.isRedMagicDevice()) {
            !redMagicPowerOffNow(deviceState)
        } else {
            null
        }
        // The first observation only sets the baseline; after that, any change in the repository's
        // external-off generation counts as an external power-off.
        val externalOffGeneration = repository.redMagicExternalOffGeneration()
        val externalOffObserved =
            lastObservedRedMagicExternalOffGeneration?.let { it != externalOffGeneration } ?: false
        lastObservedRedMagicExternalOffGeneration = externalOffGeneration
        // On RedMagic devices, an external off or a flip of the powered state invalidates software
        // ownership, so the next level is written again.
        if (repository.isRedMagicDevice()) {
            if (externalOffObserved) {
                invalidateSoftwareOwnership("红魔电源会话变化，重新确认软件输出")
                lastAppliedKey = null
            } else {
                val previousPowered = lastObservedRedMagicPowered
                if (previousPowered != null && previousPowered != observedRedMagicPowered) {
                    invalidateSoftwareOwnership("红魔电源会话变化，重新确认软件输出")
                    lastAppliedKey = null
                }
            }
        }
        // Devices matched by isRedMagic8ProDevice count only the external-off generation; other
        // devices also count an observed powered-to-off flip.
        val powerChangedExternallyToOff =
            externalOffObserved ||
                (
                    !repository.isRedMagic8ProDevice() &&
                        lastObservedRedMagicPowered == true &&
                        observedRedMagicPowered == false
                    )
        // A power-off seen while any scene is live, and not caused by the engine's own full
        // shutdown, is taken as the user ending that scene.
        if (
            powerChangedExternallyToOff &&
            !chargingFullShutdownCompleted &&
            (gameActive || batteryHotLatched || plugged)
        ) {
            markActiveSceneUserTakeover("检测到红魔物理/外部关机")
        }
        lastObservedRedMagicPowered = observedRedMagicPowered
        // A user's local shutdown timer wins: any engine-owned timer is released and full shutdown
        // is suppressed until unplug.
        if (repository.hasActiveLocalShutdownTimer()) {
            if (chargingFullTimerOwned) {
                if (chargingFullTimerHardwareOwned) repository.cancelChargingFullHardwareShutdown()
                chargingFullTimerOwned = false
                chargingFullTimerHardwareOwned = false
                chargingFullTimerDeadlineMs = 0L
            }
            chargingFullShutdownSuppressed = true
        }
        // Turning charging automation or full shutdown off releases an engine-owned timer, unless
        // a user timer is running.
        if (
            (!settings.chargingAutomationEnabled || !settings.chargingFullShutdownEnabled) &&
            chargingFullTimerOwned &&
            !repository.hasActiveLocalShutdownTimer()
        ) {
            if (chargingFullTimerHardwareOwned) repository.cancelChargingFullHardwareShutdown()
            chargingFullTimerOwned = false
            chargingFullTimerHardwareOwned = false
            chargingFullTimerDeadlineMs = 0L
        }

        // True while the game scene or the battery hot scene may own the cooler; it blocks
        // charging-full shutdown and cancels any engine-owned shutdown timer.
        val batteryHot = gameAvailable || (batteryHotLatched && !batteryUserTakeover)
        if (batteryHot && chargingFullTimerOwned && !repository.hasActiveLocalShutdownTimer()) {
            if (chargingFullTimerHardwareOwned) repository.cancelChargingFullHardwareShutdown()
            chargingFullTimerOwned = false
            chargingFullTimerHardwareOwned = false
            chargingFullTimerDeadlineMs = 0L
        }

        // When the deadline is reached, a hardware timer is taken as finished on the device. The
        // RedMagic software path instead tries to power off, and if the request is refused it
        // retries 2 s later.
        if (
            chargingFullTimerOwned &&
            chargingFullTimerDeadlineMs > 0L &&
            now >= chargingFullTimerDeadlineMs
        ) {
            if (chargingFullTimerHardwareOwned) {
                chargingFullShutdownCompleted = true
                chargingPowerSession.powerOwned = false
                _state.value = _state.value.copy(
                    lastAction = "手机已充满 · 设备端定时关机完成",
                )
            } else if (repository.isRedMagicDevice()) {
                val applied = repository.setRedMagicPower(false)
                if (applied) {
                    chargingFullShutdownCompleted = true
                    chargingPowerSession.powerOwned = false
                    _state.value = _state.value.copy(
                        lastAction = "手机已充满 · 红魔散热器已自动关机",
                    )
                } else {
                    chargingFullTimerDeadlineMs = now + 2_000L
                }
            }
            // Completion disarms the shutdown and clears the timer and the target cache;
            // chargingAvailable then keeps the charging scene off.
            if (chargingFullShutdownCompleted) {
                chargingFullCloseArmed = false
                chargingFullTimerOwned = false
                chargingFullTimerHardwareOwned = false
                chargingFullTimerDeadlineMs = 0L
                lastAppliedKey = null
            }
        }
        // A direct RedMagic shutdown needs the phone plugged in and the device ready, powered on
        // and not taken over by the user.
        val redMagicChargingShutdownAvailable =
            repository.isRedMagicDevice() &&
                plugged &&
                !chargingPowerSession.userTakeover &&
                repository.deviceState.value.ready &&
                !redMagicPowerOffNow()
        // Full shutdown fires at most once per plug session. It needs charging automation and full
        // shutdown enabled, the battery at 100% after being armed, a usable shutdown path, and no
        // hot scene. There must also be no completed, suppressed or engine-owned shutdown and no
        // user timer.
        if (
            settings.chargingAutomationEnabled &&
            settings.chargingFullShutdownEnabled &&
            plugged &&
            chargingFullCloseArmed &&
            batteryPercent >= 100 &&
            (repository.supportsHardwareTimedShutdown() || redMagicChargingShutdownAvailable) &&
            !batteryHot &&
            !chargingFullShutdownCompleted &&
            !chargingFullShutdownSuppressed &&
            !chargingFullTimerOwned &&
            !repository.hasActiveLocalShutdownTimer()
        ) {
            // RedMagic devices switch off at once. A refused request becomes an engine-owned
            // software timer due in 2 s, which the deadline block above retries.
            if (redMagicChargingShutdownAvailable) {
                val applied = repository.setRedMagicPower(false)
                if (applied) {
                    chargingFullShutdownCompleted = true
                    chargingFullCloseArmed = false
                    chargingPowerSession.powerOwned = false
                    lastAppliedKey = null
                    _state.value = _state.value.copy(
                        lastAction = "手机已充满 · 红魔散热器已自动关机",
                    )
                } else {
                    chargingFullTimerOwned = true
                    chargingFullTimerHardwareOwned = false
                    chargingFullTimerDeadlineMs = now + 2_000L
                    _state.value = _state.value.copy(
                        lastAction = "手机已充满 · 红魔自动关机重试中",
                    )
                }
            } else if (repository.supportsHardwareTimedShutdown()) {
                // The delay is clamped to 1–240 minutes, and the repository returns the delay it
                // actually armed; for 30 minutes the deadline is now + 1,800,000 ms. If nothing is
                // armed, no state changes and a later tick tries again.
                val delayMinutes = settings.chargingFullShutdownDelayMinutes.coerceIn(1, 240)
                val armedDelay = repository.armChargingFullHardwareShutdown(delayMinutes)
                if (armedDelay != null) {
                    chargingFullTimerOwned = true
                    chargingFullTimerHardwareOwned = true
                    chargingFullTimerDeadlineMs = now + armedDelay * 60_000L
                    _state.value = _state.value.copy(
                        lastAction = "手机已充满 · ${armedDelay}分钟后设备端关机",
                    )
                }
            }
        }
        // A completed full shutdown keeps both the battery and the charging scene from owning the
        // cooler.
        val batteryAvailable = settings.automationMaster && settings.batteryAutomationEnabled && batteryHotLatched && !batteryUserTakeover && !chargingFullShutdownCompleted
        val chargingAvailable = settings.automationMaster && settings.chargingAutomationEnabled && plugged && !chargingPowerSession.userTakeover && !chargingFullShutdownCompleted
        // With the master switch off the owner is NONE; otherwise the priority is GAME, then
        // BATTERY, then CHARGING.
        val nextOwner = when {
            !settings.automationMaster -> AutomationOwner.NONE
            gameAvailable -> AutomationOwner.GAME
            batteryAvailable -> AutomationOwner.BATTERY
            chargingAvailable -> AutomationOwner.CHARGING
            else -> AutomationOwner.NONE
        }
        val previousPhysicalOwner = lastPhysicalOwner
        // A change of scene owner ends the manual pause, forces a rewrite and invalidates software
        // output.
        if (nextOwner != previousPhysicalOwner) {
            manualOverrideUntilMs = 0L
            lastAppliedKey = null
            invalidateSoftwareOwnership("物理联动owner切换 ${previousPhysicalOwner.label} → ${nextOwner.label}")
            lastPhysicalOwner = nextOwner
        }
        val softwareMode = B9xSoftwareThermalMode.fromTargetId(settings.softwareThermalMode)
        // Saves the device's mode as the software session when a software mode is set but no
        // session has been saved yet.
        if (softwareMode != B9xSoftwareThermalMode.NONE && settings.softwareSavedCurve.isBlank() && repository.deviceState.value.ready) {
            captureSoftwareSessionIfNeeded()
        }
        // The scene target is a (mode, preset) pair from settings; the mode may also be a software
        // thermal mode target id.
        val eventTarget = when (nextOwner) {
            AutomationOwner.GAME -> settings.gameTargetMode to settings.gameTargetPreset
            AutomationOwner.BATTERY -> settings.batteryTargetMode to settings.batteryTargetPreset
            AutomationOwner.CHARGING -> settings.chargingTargetMode to settings.chargingTargetPreset
            else -> null
        }
        val eventSoftwareMode = eventTarget?.let { B9xSoftwareThermalMode.fromTargetId(it.first) } ?: B9xSoftwareThermalMode.NONE
        // User overclock takes over only when neither the global mode nor the scene target is a
        // software mode and automation did not enter the overclock itself. When it turns on, the
        // base snapshot is dropped, so the scene's end does not restore over it.
        val freezePolicyActive = softwareMode == B9xSoftwareThermalMode.NONE &&
            eventSoftwareMode == B9xSoftwareThermalMode.NONE &&
            !automationFreezeOwned &&
            (repository.freezeDesiredActive || repository.freezeFirmwareActive())
        if (freezePolicyActive != lastFreezeActive) {
            lastAppliedKey = null
            if (freezePolicyActive) resetAutomationSession()
            lastFreezeActive = freezePolicyActive
        }
        // Cleared on every tick before any branch runs.
        repository.setFreezeAutomationOverride(false)
        // Whole seconds left in the manual pause, never negative: 4,500 ms left gives 4.
        val remaining = ((manualOverrideUntilMs - now).coerceAtLeast(0L) / 1000L).toInt()
        // Published owner: FREEZE first, then MANUAL while the pause runs and a scene exists, then
        // the scene owner, then the global software mode.
        val currentOwner = when {
            freezePolicyActive -> AutomationOwner.FREEZE
            remaining > 0 && nextOwner != AutomationOwner.NONE -> AutomationOwner.MANUAL
            nextOwner != AutomationOwner.NONE -> nextOwner
            softwareMode == B9xSoftwareThermalMode.BATTERY_TARGET -> AutomationOwner.SOFTWARE_BATTERY
            softwareMode == B9xSoftwareThermalMode.COOLER_TARGET -> AutomationOwner.SOFTWARE_TARGET
            softwareMode == B9xSoftwareThermalMode.FREE_FREQUENCY -> AutomationOwner.SOFTWARE_FREE
            else -> AutomationOwner.NONE
        }
        _state.value = _state.value.copy(
            owner = currentOwner,
            charging = plugged,
            batteryTemperature = tempC.takeUnless { repository.shouldPauseRedMagicTemperatureSampling() },
            coolerTemperature = coldTempC,
            foregroundPackage = fgPkg,
            usageAccessGranted = usageGranted,
            batteryHotLatched = batteryHotLatched,
            manualOverrideRemainingSeconds = remaining,
        )

        // While the RedMagic cooler is off nothing else is attempted this tick. The charging
        // session decides whether another power-on attempt is allowed and counts the attempts,
        // shown as n/3.
        if (repository.isRedMagicDevice() && redMagicPowerOffNow()) {
            if (
                chargingPowerSession.mayStart(
                    now = now,
                    chargingOwner = currentOwner == AutomationOwner.CHARGING,
                    master = settings.automationMaster,
                    fullShutdown = chargingFullShutdownCompleted,
                    pending = repository.isRedMagicPowerTransitionPending(),
                )
            ) {
                val startRequested = repository.setRedMagicPower(true)
                chargingPowerSession.recordAttempt(now, startRequested)
                _state.value = _state.value.copy(
                    lastAction = if (startRequested) {
                        "充电随动 · 自动开机确认中 (${chargingPowerSession.startAttempt}/3)"
                    } else {
                        "充电随动 · 自动开机请求失败 (${chargingPowerSession.startAttempt}/3)"
                    },
                )
            } else {
                _state.value = _state.value.copy(
                    lastAction = "${currentOwner.label}：散热器已关闭，等待开机许可或确认",
                )
            }
            return
        }

        // A ready RedMagic device not yet confirmed as running gets a state refresh and no output
        // this tick.
        if (
            repository.isRedMagicDevice() &&
            repository.deviceState.value.ready &&
            !repository.isRedMagicRunningForAutomaticControl()
        ) {
            repository.requestRealtimeState()
            _state.value = _state.value.copy(
                thermalLevel = 0,
                thermalTargetC = null,
                activeTargetMode = -1,
                lastAction = "红魔：等待实机运行确认",
            )
            return
        }

        // Under user overclock the engine only drops its session and does not restore the base
        // mode, so overclock stays.
        if (currentOwner == AutomationOwner.FREEZE) {
            repository.setFreezeAutomationOverride(false)
            val sessionEnded = previousPhysicalOwner != AutomationOwner.NONE || automationSessionActive
            if (automationSessionActive) resetAutomationSession()
            lastAppliedKey = null
            _state.value = _state.value.copy(
                thermalLevel = 0,
                thermalTargetC = null,
                activeTargetMode = -1,
                lastAction = if (sessionEnded) "联动结束 → 恢复${manualOverclockLabel()}" else _state.value.lastAction,
            )
            return
        }

        // With no scene but a global software mode, any scene session is dropped without a restore
        // and the controller runs with the global mode.
        if (nextOwner == AutomationOwner.NONE && softwareMode != B9xSoftwareThermalMode.NONE) {
            if (automationSessionActive) resetAutomationSession()
            repository.setBr62SceneLightOwner(null)
            runSoftwareController(
                mode = softwareMode,
                batteryTempC = tempC,
                coldTempC = coldTempC,
                sourceLabel = softwareMode.displayName,
            )
            return
        }

        // With no owner at all, an open scene session ends. After a full shutdown the old mode is
        // not restored; after charging, the unplug-restore setting decides; after any other scene,
        // autoRestoreMode decides.
        if (currentOwner == AutomationOwner.NONE) {
            repository.setFreezeAutomationOverride(false)
            val restoringCharging = previousPhysicalOwner == AutomationOwner.CHARGING
            if (automationSessionActive) {
                when {
                    chargingFullShutdownCompleted -> {
                        clearBaseMode("充满关机 · 保持关闭，不恢复旧模式")
                    }
                    restoringCharging && settings.chargingRestoreOnUnplug -> {
                        restoreBaseMode()
                    }
                    restoringCharging -> {
                        clearBaseMode("充电结束 · 保持当前模式")
                    }
                    settings.autoRestoreMode -> {
                        restoreBaseMode()
                    }
                    else -> {
                        clearBaseMode("联动结束 · 保持当前模式")
                    }
                }
            }
            lastAppliedKey = null
            _state.value = _state.value.copy(thermalLevel = 0, thermalTargetC = null, activeTargetMode = -1)
            return
        }

        // With the master switch off or the manual pause running there is no output; during the
        // pause the software fields are cleared.
        if (!settings.automationMaster || currentOwner == AutomationOwner.MANUAL) {
            if (currentOwner == AutomationOwner.MANUAL) _state.value = _state.value.copy(thermalLevel = 0, thermalTargetC = null, activeTargetMode = -1)
            return
        }
        // A disconnected device is asked to reconnect, and the tick ends without output.
        if (!repository.deviceState.value.ready) {
            repository.ensureConnectedForAutomation()
            _state.value = _state.value.copy(lastAction = "${currentOwner.label}：等待散热器连接")
            return
        }
        val deviceMode = repository.deviceState.value.runMode
        val activeChargingStartOwner =
            currentOwner == AutomationOwner.CHARGING &&
                chargingPowerSession.startedFromOff
        val redMagicSoftwareController =
            repository.isRedMagicDevice() &&
                eventSoftwareMode != B9xSoftwareThermalMode.NONE &&
                deviceMode == B9xRunMode.OVERCLOCK
        // The base mode is captured only when the device reports a mode that can be restored (or a
        // RedMagic overclock under a software target), when a session is already open, or when
        // charging powered the device on itself. Otherwise a state refresh is requested and the
        // tick waits.
        val eventSafeMode = activeChargingStartOwner || automationSessionActive || deviceMode in setOf(
            B9xRunMode.SMART,
            B9xRunMode.MANUAL,
            B9xRunMode.CUSTOM,
        ) || redMagicSoftwareController
        if (!eventSafeMode) {
            // Wait for the device's real mode before capturing the base mode.
            repository.requestRealtimeState()
            _state.value = _state.value.copy(lastAction = "${currentOwner.label}：等待联动前模式回读")
            return
        }
        // When charging started the device from off, no base is captured and no session opens, so
        // the scene's end has nothing to restore or clear.
        if (!activeChargingStartOwner) captureBaseModeIfNeeded()
        val target = eventTarget
        if (target != null) {
            val eventSoftwareMode = B9xSoftwareThermalMode.fromTargetId(target.first)
            // BR62/BR52 devices hand the mode light to the scene, using the software target id or
            // a light id derived from the hardware target.
            if (repository.isBr62Device() || repository.isBr52Device()) {
                val sourceId = if (eventSoftwareMode != B9xSoftwareThermalMode.NONE) {
                    target.first
                } else {
                    Br62ModeLighting.modeId(
                        software = -1,
                        hardwareMode = target.first,
                        smartPreset = target.second,
                        overclock = target.first == B9xRunMode.OVERCLOCK.raw,
                    )
                }
                repository.setBr62SceneLightOwner(sourceId)
                repository.applyIndependentModeLight(sourceId, 120L)
            }
            // A scene that targets a software mode runs the controller; sceneSoftwareUsed makes
            // the later restore rewrite the saved custom curve.
            if (eventSoftwareMode != B9xSoftwareThermalMode.NONE) {
                sceneSoftwareUsed = true
                runSoftwareController(
                    mode = eventSoftwareMode,
                    batteryTempC = tempC,
                    coldTempC = coldTempC,
                    sourceLabel = "${currentOwner.label} → ${eventSoftwareMode.displayName}",
                )
                return
            }
            // The same owner, mode and preset give the same key, so an unchanged target is written
            // once and afterwards only checked.
            val key = "${currentOwner.name}:${target.first}:${target.second}"
            if (key != lastAppliedKey) {
                B9xRuntimeLog.append(
                    "场景联动：准备应用 owner=${currentOwner.name} pkg=${fgPkg.orEmpty()} target=${targetLabel(target.first, target.second)}",
                )
            }
            // The target is also sent again when the key is unchanged but physicalTargetSatisfied
            // reports that the device no longer shows it.
            if (key != lastAppliedKey || !physicalTargetSatisfied(target.first, target.second)) {
                if (key == lastAppliedKey) {
                    B9xRuntimeLog.append(
                        "场景联动：owner/配置未变但设备状态偏离，重新下发 ${targetLabel(target.first, target.second)}",
                    )
                    lastAppliedKey = null
                }
                // Leaving automation overclock for a non-overclock target waits for the real exit.
                // The deferred write re-reads settings and runs only if both generations, the
                // published owner, the target and the master switch are all unchanged.
                if (automationFreezeOwned && target.first != B9xRunMode.OVERCLOCK.raw) {
                    softwareLastLevel = -1
                    lastAppliedKey = null
                    val userGeneration = userIntentGeneration
                    val softwareGeneration = softwareOwnershipGeneration
                    if (
                        repository.exitAutomationFreezeThen(
                            label = "联动切换到${targetLabel(target.first, target.second)}",
                            action = {
                                val current = repository.settings.value
                                val currentTarget = when (currentOwner) {
                                    AutomationOwner.GAME -> current.gameTargetMode to current.gameTargetPreset
                                    AutomationOwner.BATTERY -> current.batteryTargetMode to current.batteryTargetPreset
                                    AutomationOwner.CHARGING -> current.chargingTargetMode to current.chargingTargetPreset
                                    else -> null
                                }
                                if (
                                    userIntentCurrent(userGeneration) &&
                                    softwareOwnerCurrent(softwareGeneration) &&
                                    state.value.owner == currentOwner &&
                                    currentTarget == target &&
                                    current.automationMaster
                                ) {
                                    automationFreezeOwned = false
                                    applySceneHardwareTarget(target, key, currentOwner)
                                }
                            },
                        )
                    ) {
                        _state.value = _state.value.copy(
                            lastAction = "正在等待设备真实退出自动超频",
                        )
                    } else {
                        // If the exit request itself is refused, nothing is written this tick.
                        _state.value = _state.value.copy(
                            lastAction = "自动超频退出请求失败；已阻止后续模式",
                        )
                    }
                    return
                }
                applySceneHardwareTarget(target, key, currentOwner)
                return
            }
        }
    }

    /**
     * On failure the cache key stays null so the next tick retries, and the device's actual run
     * mode is shown as active.
     */
    private fun applySceneHardwareTarget(
        target: Pair<Int, Int>,
        cacheKey: String,
        owner: AutomationOwner,
    ) {
        if (!applyTarget(target.first, target.second)) {
            lastAppliedKey = null
            _state.value = _state.value.copy(
                thermalLevel = 0,
                thermalTargetC = null,
                activeTargetMode = repository.deviceState.value.runMode.raw,
            )
            return
        }
        lastAppliedKey = cacheKey
        _state.value = _state.value.copy(
            thermalLevel = 0,
            thermalTargetC = null,
            activeTargetMode = target.first,
            lastAction = "${owner.label} → ${targetLabel(target.first, target.second)}",
        )
    }

    /**
     * Runs once per software session, because a non-blank saved curve means one is already stored.
     * BR62/BR52 and RedMagic devices store a marker string with the mode and preset. Other devices
     * store their nine-level custom curve, or the default, as "a,b,…". A mode that cannot be
     * restored falls back to SMART, or to MANUAL on RedMagic.
     */
    private fun captureSoftwareSessionIfNeeded() {
        if (repository.settings.value.softwareSavedCurve.isNotBlank()) return
        val state = repository.deviceState.value
        val savedMode: B9xRunMode
        val savedPreset: Int
        val savedCurve: String
        if (repository.isBr62Device() || repository.isBr52Device()) {
            savedMode = state.runMode
                .takeIf { it in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.OVERCLOCK) }
                ?: B9xRunMode.SMART
            savedPreset = if (savedMode == B9xRunMode.SMART) {
                state.smartPresetDisplayed
            } else {
                currentManualPresetIndex(state).coerceIn(0, 4)
            }
            savedCurve = "br62"
        } else if (repository.isRedMagicDevice()) {
            val baseMode = state.runMode
                .takeIf { it in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.OVERCLOCK) }
                ?: B9xRunMode.MANUAL
            savedMode = baseMode
            savedPreset = if (baseMode == B9xRunMode.MANUAL) {
                currentManualPresetIndex(state).coerceAtLeast(0)
            } else {
                -1
            }
            savedCurve = "redmagic"
        } else {
            val curve = state.customModeLevels.takeIf { it.size == 9 } ?: B9xProtocol.DEFAULT_CUSTOM_LEVELS
            savedCurve = curve.joinToString(",")
            val baseMode = state.runMode
                .takeIf { it in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.CUSTOM) }
                ?: B9xRunMode.SMART
            savedMode = baseMode
            savedPreset = when (savedMode) {
                B9xRunMode.SMART -> {
                    val requested = state.smartPresetDisplayed
                    requested
                }
                B9xRunMode.MANUAL -> currentManualPresetIndexOrNull(state) ?: -1
                else -> -1
            }
        }
        repository.setSoftwareThermalSession(
            savedCurve = savedCurve,
            baseMode = savedMode.raw,
            basePreset = savedPreset,
        )
    }

    /**
     * Non-numbers are dropped, exactly nine values are needed, and each is clamped to 1..8, so
     * "0,9,3,3,3,3,3,3,3" gives 1,8,3,…. A marker string gives the default curve.
     */
    private fun parseSavedCurve(raw: String): List<Int> {
        val parsed = raw.split(',').mapNotNull { it.trim().toIntOrNull() }
        return if (parsed.size == 9) parsed.map { it.coerceIn(1, 8) } else B9xProtocol.DEFAULT_CUSTOM_LEVELS
    }

    /**
     * Writes the saved session's mode back when software control ends, or runs afterRestore
     * instead. Marker devices are handled directly. Other devices first leave any overclock, then
     * remember the saved curve and select the saved mode again. Both generation values are
     * compared before each device write.
     */
    private fun restoreSoftwareSession(
        afterRestore: (() -> Unit)? = null,
        expectedUserGeneration: Long = userIntentGeneration,
        expectedSoftwareGeneration: Long = softwareOwnershipGeneration,
    ) {
        val session = repository.settings.value
        val savedMode = B9xRunMode.fromRaw(session.softwareBaseMode)
        val savedPreset = session.softwareBasePreset
        if (
            session.softwareSavedCurve in setOf("redmagic", "br62") ||
            repository.isRedMagicDevice() ||
            repository.isBr62Device() ||
            repository.isBr52Device()
        ) {
            softwareLastLevel = -1
            softwareLastMode = B9xSoftwareThermalMode.NONE
            repository.setBr62SceneLightOwner(null)
            lastAppliedKey = null
            // For a stale restore, local caches are reset but the saved session is kept.
            if (
                !userIntentCurrent(expectedUserGeneration) ||
                !softwareOwnerCurrent(expectedSoftwareGeneration)
            ) {
                return
            }
            repository.setSoftwareThermalSession("", -1, -1)
            // With a follow-up action the saved mode is not written; the action replaces it, and a
            // manual pause protects it.
            if (afterRestore != null) {
                markManualOverride()
                afterRestore()
                return
            }
            // SMART presets are clamped to 0..1 on BR62/BR52 and become 0 elsewhere. OVERCLOCK is
            // entered again. Any other mode restores a manual preset clamped to 0..9.
            when (savedMode) {
                B9xRunMode.SMART -> repository.setSmartPreset(
                    if (repository.isBr62Device() || repository.isBr52Device()) {
                        savedPreset.coerceIn(0, 1)
                    } else {
                        0
                    },
                    false,
                )
                B9xRunMode.OVERCLOCK -> repository.setFreezeEnabled(true)
                else -> repository.setManualPreset(savedPreset.coerceIn(0, 9), false)
            }
            return
        }
        val savedCurve = parseSavedCurve(session.softwareSavedCurve)
        softwareLastLevel = -1
        softwareLastMode = B9xSoftwareThermalMode.NONE
        lastAppliedKey = null
        val current = repository.deviceState.value

        fun stillCurrent(): Boolean =
            userIntentCurrent(expectedUserGeneration) &&
                softwareOwnerCurrent(expectedSoftwareGeneration)

        fun continueAfterFreezeIfCurrent() {
            if (!stillCurrent()) {
                B9xRuntimeLog.append(
                    "软件温控owner：旧恢复动作失效 user=$expectedUserGeneration software=$expectedSoftwareGeneration",
                )
                return
            }
            // Stores the curve without selecting CUSTOM, so the user's curve is kept whatever mode
            // follows.
            repository.rememberCustomCurveOnly(savedCurve)
            if (afterRestore != null) {
                clearSoftwareSession()
                markManualOverride()
                if (stillCurrent()) afterRestore()
                return
            }
            when (savedMode) {
                B9xRunMode.MANUAL -> {
                    clearSoftwareSession()
                    if (stillCurrent()) repository.setManualPreset(savedPreset.coerceAtLeast(0), false)
                }
                // For CUSTOM the saved session is cleared only once the device confirms the curve,
                // so an unconfirmed restore keeps it.
                B9xRunMode.CUSTOM -> repository.setCustomCurve(
                    levels = savedCurve,
                    applyModeLight = true,
                    rememberSelection = false,
                    onConfirmed = {
                        if (stillCurrent()) clearSoftwareSession()
                    },
                )
                else -> {
                    clearSoftwareSession()
                    if (stillCurrent()) repository.setSmartPreset(savedPreset, false)
                }
            }
        }

        fun restoreAfterFreeze() {
            if (!stillCurrent()) return
            automationFreezeOwned = false
            continueAfterFreezeIfCurrent()
        }

        // Overclock that is owned, active or pending must be left first. B8X devices with a
        // follow-up action use the user exit; all others use the automation exit. A refused exit
        // keeps the saved session and reports the failure.
        if (automationFreezeOwned || current.freezeMode || current.freezeRequested != null) {
            val accepted = if (afterRestore != null && repository.isB8xDevice()) {
                repository.exitUserFreezeThen(
                    label = "B8X手动接管软件温控会话",
                    action = ::restoreAfterFreeze,
                )
            } else {
                repository.exitAutomationFreezeThen(
                    label = "恢复软件温控会话",
                    action = ::restoreAfterFreeze,
                )
            }
            if (!accepted) {
                _state.value = _state.value.copy(lastAction = "软件温控恢复失败：无法安全退出超频")
                return
            }
            return
        }
        continueAfterFreezeIfCurrent()
    }

    private fun clearSoftwareSession() {
        repository.setSoftwareThermalSession("", -1, -1)
    }

    /**
     * Maps one temperature sample to a cooling level and writes it, either for the global software
     * mode or for a scene's software target. The generation, published owner and settings are
     * captured first, and ownerStillCurrent re-checks them before every device write, so a pass
     * started for an old owner writes nothing. BR62/BR52, RedMagic and other devices each use
     * their own controller and output.
     */
    private fun runSoftwareController(
        mode: B9xSoftwareThermalMode,
        batteryTempC: Float?,
        coldTempC: Float?,
        sourceLabel: String,
    ) {
        val generation = softwareOwnershipGeneration
        val expectedSettingMode = B9xSoftwareThermalMode.fromTargetId(
            repository.settings.value.softwareThermalMode,
        )
        // The owner published when the pass starts decides whether a scene or the global mode
        // controls it.
        val expectedEventOwner = _state.value.owner
        val eventOwnerControls = expectedEventOwner in setOf(
            AutomationOwner.BATTERY,
            AutomationOwner.GAME,
            AutomationOwner.CHARGING,
        )
        // For a scene owner, the global setting must stay as it was and the scene's target must
        // still equal this mode; for the global mode, the setting must still be this mode.
        val expectedBaseMode = if (eventOwnerControls) {
            null
        } else {
            expectedSettingMode
        }
        val expectedActualMode = mode
        fun ownerStillCurrent(): Boolean {
            if (!softwareOwnerCurrent(generation)) return false
            val currentSettingMode = B9xSoftwareThermalMode.fromTargetId(
                repository.settings.value.softwareThermalMode,
            )
            return if (eventOwnerControls) {
                val currentEventMode = when (expectedEventOwner) {
                    AutomationOwner.BATTERY -> repository.settings.value.batteryTargetMode
                    AutomationOwner.GAME -> repository.settings.value.gameTargetMode
                    AutomationOwner.CHARGING -> repository.settings.value.chargingTargetMode
                    else -> -1
                }
                _state.value.owner == expectedEventOwner &&
                    currentSettingMode == expectedSettingMode &&
                    currentEventMode == expectedActualMode.targetId
            } else {
                currentSettingMode == expectedBaseMode &&
                    expectedActualMode == expectedSettingMode
            }
        }
        if (!ownerStillCurrent()) return
        // Publish the controlling mode before the device readiness is checked.
        _state.value = _state.value.copy(activeTargetMode = expectedActualMode.targetId)
        if (!repository.deviceState.value.ready) {
            repository.ensureConnectedForAutomation()
            _state.value = _state.value.copy(
                activeTargetMode = expectedActualMode.targetId,
                lastAction = "$sourceLabel：等待散热器连接",
            )
            return
        }

        // The repository may report a reason to pause BR52 control; the reason is shown and the
        // level is reset so control starts fresh.
        if (repository.isBr52Device()) {
            repository.br52ThermalPauseReason()?.let { reason ->
                softwareLastLevel = -1
                _state.value = _state.value.copy(
                    thermalLevel = 0,
                    activeTargetMode = expectedActualMode.targetId,
                    lastAction = reason,
                )
                return
            }
        }

        val settings = repository.settings.value
        val redMagicControl = repository.isRedMagicDevice()
        // The battery target reads battery temperature; the cooler target and free frequency read
        // the cooler's cold-side temperature.
        val samples = if (expectedActualMode == B9xSoftwareThermalMode.BATTERY_TARGET) {
            batteryTempC
        } else {
            coldTempC
        }
        val target = when (expectedActualMode) {
            B9xSoftwareThermalMode.BATTERY_TARGET -> settings.batteryControlTargetC
            B9xSoftwareThermalMode.COOLER_TARGET -> settings.coolerControlTargetC
            else -> null
        }
        // A missing, NaN or infinite sample produces a waiting message and no output.
        if (samples == null || !samples.isFinite()) {
            _state.value = _state.value.copy(
                thermalTargetC = target,
                activeTargetMode = expectedActualMode.targetId,
                lastAction = "$sourceLabel：等待${if (expectedActualMode == B9xSoftwareThermalMode.BATTERY_TARGET) "电池" else "背夹"}温度",
            )
            return
        }

        // A new mode or a new device address resets every controller, the boost policy and the
        // RedMagic throttle.
        if (softwareLastMode != expectedActualMode || softwareDeviceAddress != repository.deviceState.value.address) {
            softwareDeviceAddress = repository.deviceState.value.address
            redMagicNextControlAt = 0L
            AutomaticCoolingLevelController.Owner.entries.forEach(AutomaticCoolingLevelController::reset)
            BatteryAutoBoostPolicy.reset()
            softwareLastMode = expectedActualMode
            softwareLastLevel = -1
            batteryBandController.reset()
            br62ThermalController.reset()
        }
        if (repository.isBr62Device() || repository.isBr52Device()) {
            // Free frequency has no BR62/BR52 output.
            if (expectedActualMode == B9xSoftwareThermalMode.FREE_FREQUENCY) return
            val now = SystemClock.elapsedRealtime()
            val br62Level = when (expectedActualMode) {
                B9xSoftwareThermalMode.BATTERY_TARGET -> br62ThermalController.batteryLevel(
                    temp = samples,
                    lower = settings.batteryControlTargetC,
                    upper = settings.batteryControlUpperC,
                    response = settings.batteryControlResponsePercent,
                    now = now,
                )
                B9xSoftwareThermalMode.COOLER_TARGET -> br62ThermalController.coolerLevel(
                    temp = samples,
                    target = settings.coolerControlTargetC,
                    now = now,
                )
                else -> return
            }
            if (!ownerStillCurrent()) return
            // The scene light follows the software mode only when a scene owns control; under the
            // global mode the light owner is cleared.
            repository.setBr62SceneLightOwner(expectedActualMode.targetId.takeIf { eventOwnerControls })
            // The level is written only when it changed or the device does not hold it.
            val br62LevelAccepted =
                br62Level == softwareLastLevel &&
                    if (repository.isBr52Device()) {
                        repository.br52SoftwareLevelSatisfied(br62Level)
                    } else {
                        repository.br62SoftwareLevelSatisfied(br62Level)
                    }
            if (!br62LevelAccepted) {
                val accepted = if (repository.isBr52Device()) {
                    repository.applyBr52SoftwareLevel(br62Level)
                } else {
                    repository.applyBr62SoftwareLevel(br62Level)
                }
                if (!accepted) {
                    _state.value = _state.value.copy(
                        lastAction = "$sourceLabel：黑鲨档位下发失败",
                    )
                    return
                }
                softwareLastLevel = br62Level
            }
            repository.applyIndependentModeLight(expectedActualMode.targetId, 120L)
            _state.value = _state.value.copy(
                owner = if (eventOwnerControls) {
                    _state.value.owner
                } else if (expectedActualMode == B9xSoftwareThermalMode.BATTERY_TARGET) {
                    AutomationOwner.SOFTWARE_BATTERY
                } else {
                    AutomationOwner.SOFTWARE_TARGET
                },
                thermalLevel = br62Level,
                thermalTargetC = target,
                activeTargetMode = expectedActualMode.targetId,
                lastAction = String.format(
                    Locale.US,
                    "%s · %.1f℃ / %.1f℃ · %d档",
                    sourceLabel,
                    samples,
                    target ?: 0f,
                    br62Level,
                ),
            )
            return
        }
        if (redMagicControl) {
            val now = SystemClock.elapsedRealtime()
            // Skips the pass while the next control time is at most 6 s away, and ignores a time
            // further ahead: with now at 10,000 ms and next at 13,000 ms the pass is skipped, but
            // with next at 20,000 ms it runs.
            if (
                now < redMagicNextControlAt &&
                redMagicNextControlAt - now <= 6_000L
            ) {
                return
            }
            // A device reported as explicitly unpowered gets no write.
            if (repository.deviceState.value.redMagicPowered == false) return
            // Whether the floating boost above the normal levels is allowed for this mode.
            val floating = repository.redMagicBoostEnabled(expectedActualMode.targetId)
            val owner = when (expectedActualMode) {
                B9xSoftwareThermalMode.BATTERY_TARGET ->
                    AutomaticCoolingLevelController.Owner.BATTERY_AUTO
                B9xSoftwareThermalMode.COOLER_TARGET ->
                    AutomaticCoolingLevelController.Owner.COOLER_TARGET
                else ->
                    AutomaticCoolingLevelController.Owner.CPU_AUTO
            }
            val demand: Float
            val urgentBoost: Boolean
            when (expectedActualMode) {
                // Battery target: the base level comes from the measured and target temperatures,
                // and the boost policy may raise it and sets when the loop runs next. Its
                // zero-based index becomes a level by adding one.
                B9xSoftwareThermalMode.BATTERY_TARGET -> {
                    val baseLevel = RedMagicSoftwareControl.batteryTargetLevel(
                        measuredC = samples,
                        targetC = settings.batteryControlTargetC,
                        currentLevel = softwareLastLevel,
                    )
                    val boosted = BatteryAutoBoostPolicy.decide(
                        measuredC = samples,
                        targetC = settings.batteryControlTargetC,
                        baseNormalIndex = baseLevel - 1,
                        boostEnabled = floating,
                        nowMs = now,
                    )
                    urgentBoost = boosted.urgentBoost
                    redMagicNextControlAt = now + boosted.loopDelayMs
                    demand = (boosted.requestedIndex + 1).toFloat()
                }
                B9xSoftwareThermalMode.FREE_FREQUENCY -> {
                    demand = RedMagicSoftwareControl.freeFrequencyDemand(
                        RedMagicSoftwareControl.parseCurve(settings.redMagicSoftwareCurve),
                        samples,
                    )
                    urgentBoost = false
                }
                // Cooler target: level 11 is requested when boost is allowed, the base level is at
                // least 10, and either the target is at most 5 ℃ with the sample at least 1 ℃
                // above it (urgent), or the sample is at least 9 ℃ above the target. With target 5
                // and sample 6.2 the request is urgent and gives 11; with target 30 and sample
                // 39.5 the delta of 9.5 gives 11.
                B9xSoftwareThermalMode.COOLER_TARGET -> {
                    val baseLevel = RedMagicSoftwareControl.coolerTargetLevel(
                        measuredC = samples,
                        targetC = settings.coolerControlTargetC,
                        currentLevel = softwareLastLevel,
                    )
                    val delta = samples - settings.coolerControlTargetC
                    urgentBoost = floating && baseLevel >= 10 && settings.coolerControlTargetC <= 5.0f && delta >= 1.0f
                    demand = if (floating && baseLevel >= 10 && (urgentBoost || delta >= 9.0f)) {
                        11.0f
                    } else {
                        baseLevel.toFloat()
                    }
                }
                else -> return
            }
            // The shared level controller smooths the demand per owner and gives the level to
            // write.
            val resolvedLevel = AutomaticCoolingLevelController.resolve(
                owner,
                demand,
                floating,
                urgentBoost,
                now,
            ).outputLevel
            val levelSatisfied = repository.redMagicSoftwareLevelSatisfied(resolvedLevel)
            // The level is written when it changed or the device does not show it; a refused write
            // waits 650 ms before the next try.
            if (resolvedLevel != softwareLastLevel || !levelSatisfied) {
                if (!ownerStillCurrent()) return
                if (!repository.applyRedMagicSoftwareLevel(resolvedLevel)) {
                    redMagicNextControlAt = now + 650L
                    _state.value = _state.value.copy(
                        lastAction = "$sourceLabel：红魔档位下发失败",
                    )
                    return
                }
                softwareLastLevel = resolvedLevel
            }
            // Level 11 is the overclock level, so automation owns the overclock while that level
            // is output.
            automationFreezeOwned = resolvedLevel == 11
            val levelText = if (resolvedLevel == 11) {
                CoolerDeviceCatalog.overclockTitle(settings.deviceChannel)
            } else {
                "${resolvedLevel}档"
            }
            _state.value = _state.value.copy(
                owner = if (eventOwnerControls) {
                    expectedEventOwner
                } else {
                    when (expectedActualMode) {
                        B9xSoftwareThermalMode.BATTERY_TARGET -> AutomationOwner.SOFTWARE_BATTERY
                        B9xSoftwareThermalMode.FREE_FREQUENCY -> AutomationOwner.SOFTWARE_FREE
                        else -> AutomationOwner.SOFTWARE_TARGET
                    }
                },
                thermalLevel = resolvedLevel,
                thermalTargetC = target,
                activeTargetMode = expectedActualMode.targetId,
                lastAction = if (target == null) {
                    String.format(
                        Locale.US,
                        "%s · %.1f℃ · %s",
                        sourceLabel,
                        samples,
                        levelText,
                    )
                } else {
                    String.format(
                        Locale.US,
                        "%s · %.1f℃ / %.1f℃ · %s",
                        sourceLabel,
                        samples,
                        target,
                        levelText,
                    )
                },
            )
            return
        }
        // On other devices, free frequency and a missing target produce no output.
        if (expectedActualMode == B9xSoftwareThermalMode.FREE_FREQUENCY || target == null) return
        val level = when (expectedActualMode) {
            // The battery target uses the band controller with lower and upper bounds and a
            // response; overclock level 9 is allowed only for B9X profiles that support both a
            // custom curve and freeze.
            B9xSoftwareThermalMode.BATTERY_TARGET ->
                batteryBandController.update(
                    temperatureC = samples,
                    lowerC = settings.batteryControlTargetC,
                    upperC = settings.batteryControlUpperC,
                    responsePercent = settings.batteryControlResponsePercent,
                    nowElapsedMs = SystemClock.elapsedRealtime(),
                    allowOverclock =
                        FlydigiDeviceProfiles.fromChannel(settings.deviceChannel).let {
                            it.supportsCustomCurve && it.supportsFreeze &&
                                it.model == FlydigiCoolerModel.B9X
                        },
                ).level
            // The cooler target uses the fixed delta table.
            B9xSoftwareThermalMode.COOLER_TARGET -> decideCoolerTargetLevel(samples, target)
            else -> return
        }

        // A freeze switch shown on the device that the user does not want is treated as
        // automation-owned, so leaving level 9 will exit it.
        if (!repository.freezeDesiredActive &&
            repository.deviceState.value.freezeSwitchChecked
        ) {
            automationFreezeOwned = true
        }
        val outputSatisfied = softwareThermalOutputSatisfied(level)
        // Resend only when the level changed or the device no longer holds it.
        if (level != softwareLastLevel || !outputSatisfied) {
            if (level == softwareLastLevel) {
                B9xRuntimeLog.append("软件温控：目标档位=$level 未在设备状态中保持，重新下发 · $sourceLabel")
            }
            if (!ownerStillCurrent()) return
            // Level 9 is expressed as automation overclock instead of a curve; entering it is
            // skipped when the firmware already reports overclock.
            if (level == 9) {
                if (!repository.freezeFirmwareActive() && !repository.setAutomationFreezeEnabled(true)) {
                    _state.value = _state.value.copy(
                        lastAction = "$sourceLabel：自动超频档进入失败",
                    )
                    return
                }
                automationFreezeOwned = true
                softwareLastLevel = level
                repository.applyIndependentModeLight(expectedActualMode.targetId, 120L)
            } else {
                // Leaving level 9 or any overclock waits for the real exit, then writes a flat
                // curve of nine equal values (level 3 gives [3,3,3,3,3,3,3,3,3]). The cached level
                // is set only once that write is done.
                if (automationFreezeOwned || repository.deviceState.value.freezeRequested != null || repository.freezeFirmwareActive()) {
                    if (
                        !repository.exitAutomationFreezeThen(
                            label = "$sourceLabel：退出超频档",
                            action = {
                                if (ownerStillCurrent()) {
                                    automationFreezeOwned = false
                                    repository.setCustomCurve(List(9) { level }, false, false)
                                    if (ownerStillCurrent()) {
                                        softwareLastLevel = level
                                        repository.applyIndependentModeLight(
                                            expectedActualMode.targetId,
                                            120L,
                                        )
                                    }
                                }
                            },
                        )
                    ) {
                        _state.value = _state.value.copy(
                            lastAction = "$sourceLabel：退出超频档失败",
                        )
                        return
                    }
                    _state.value = _state.value.copy(
                        lastAction = "$sourceLabel：等待设备真实退出超频档",
                    )
                    return
                } else {
                    if (!ownerStillCurrent()) return
                    // The flat curve is written directly, and ownership is checked again before
                    // the cache and the light are updated.
                    repository.setCustomCurve(List(9) { level }, false, false)
                    if (!ownerStillCurrent()) return
                    softwareLastLevel = level
                    repository.applyIndependentModeLight(expectedActualMode.targetId, 120L)
                }
            }
        }
        // The battery target shows the band midpoint as its target: lower 35 and upper 39 give 37.
        _state.value = _state.value.copy(
            thermalLevel = level,
            thermalTargetC = if (expectedActualMode == B9xSoftwareThermalMode.BATTERY_TARGET) {
                (settings.batteryControlTargetC + settings.batteryControlUpperC) / 2f
            } else {
                target
            },
            activeTargetMode = expectedActualMode.targetId,
            lastAction = String.format(
                Locale.US,
                "%s · %.1f℃ / %.1f℃ · %s",
                sourceLabel,
                samples,
                target,
                if (level == 9) "超频" else "${level}档",
            ),
        )
    }

    /**
     * Captured once per scene session. A mode that cannot be restored leaves baseMode null, except
     * RedMagic overclock. The preset comes from the SMART or MANUAL state, and the curve falls
     * back to the default when the device does not report nine levels.
     */
    private fun captureBaseModeIfNeeded() {
        if (automationSessionActive) return
        val state = repository.deviceState.value
        baseMode = state.runMode.takeIf { it in setOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.CUSTOM) }
            ?: state.runMode.takeIf {
                repository.isRedMagicDevice() && it == B9xRunMode.OVERCLOCK
            }
        basePreset = when (state.runMode) {
            B9xRunMode.SMART -> state.smartPresetDisplayed
            B9xRunMode.MANUAL -> currentManualPresetIndex(state)
            else -> -1
        }
        baseCurve = state.customModeLevels.takeIf { it.size == 9 } ?: B9xProtocol.DEFAULT_CUSTOM_LEVELS
        automationSessionActive = true
    }

    /**
     * If the scene used a software mode, which overwrote the custom curve with flat levels, the
     * saved curve is written first, selecting CUSTOM only when that was the base. The hardware
     * mode then follows without a second curve write. Any overclock is left first; if leaving it
     * is refused, the restore is blocked and the session kept.
     */
    private fun restoreBaseMode() {
        val mode = baseMode
        val curve = baseCurve
        val softwareSession = sceneSoftwareUsed
        sceneSoftwareUsed = false
        softwareLastLevel = -1
        softwareLastMode = B9xSoftwareThermalMode.NONE

        fun continueRestore() {
            if (softwareSession && curve.size == 9 && FlydigiDeviceProfiles.fromChannel(repository.settings.value.deviceChannel).supportsCustomCurve) {
                repository.setCustomCurve(curve, mode == B9xRunMode.CUSTOM, false) {
                    if (mode == B9xRunMode.CUSTOM) {
                        _state.value = _state.value.copy(lastAction = "联动结束 → 恢复 ${mode.displayName}")
                        resetAutomationSession()
                    } else restoreBaseHardwareMode(mode, restoreCustomCurve = false)
                }
            } else {
                restoreBaseHardwareMode(mode, restoreCustomCurve = true)
            }
        }

        fun restoreAfterFreeze() {
            automationFreezeOwned = false
            continueRestore()
        }

        val current = repository.deviceState.value
        if (!automationFreezeOwned && !current.freezeMode && current.freezeRequested == null) {
            continueRestore()
        } else if (!repository.exitAutomationFreezeThen(
                label = "联动结束恢复基础模式",
                action = ::restoreAfterFreeze,
            )
        ) {
            _state.value = _state.value.copy(lastAction = "联动结束：无法安全退出超频，已阻止恢复模式")
        }
    }

    /**
     * A null mode just ends the session. A MANUAL base with no known preset selects MANUAL mode
     * without a preset, and OVERCLOCK is entered again only on RedMagic devices.
     */
    private fun restoreBaseHardwareMode(
        mode: B9xRunMode?,
        restoreCustomCurve: Boolean,
    ) {
        if (mode != null) {
            when (mode) {
                B9xRunMode.SMART -> repository.setSmartPreset(basePreset, false)
                B9xRunMode.MANUAL -> if (basePreset >= 0) {
                    repository.setManualPreset(basePreset, false)
                } else {
                    repository.setRunMode(B9xRunMode.MANUAL.raw, false)
                }
                B9xRunMode.OVERCLOCK -> if (repository.isRedMagicDevice()) {
                    repository.setFreezeEnabled(true)
                }
                B9xRunMode.CUSTOM -> if (restoreCustomCurve) {
                    repository.setCustomCurve(baseCurve, rememberSelection = false)
                }
                else -> Unit
            }
            _state.value = _state.value.copy(lastAction = "联动结束 → 恢复 ${mode.displayName}")
            resetAutomationSession()
        } else {
            _state.value = _state.value.copy(lastAction = "联动结束")
            resetAutomationSession()
        }
    }

    /**
     * Ends the scene session but keeps the current device mode. Any overclock that is owned,
     * active or pending is exited first, and the session ends only after that exit completes.
     */
    private fun clearBaseMode(action: String) {
        fun clearLocalSession() {
            _state.value = _state.value.copy(lastAction = action)
            resetAutomationSession()
        }

        val current = repository.deviceState.value
        if (!automationFreezeOwned && !current.freezeMode && current.freezeRequested == null) {
            clearLocalSession()
            return
        }
        if (!repository.exitAutomationFreezeThen(
                label = "$action：释放自动超频",
                action = {
                    automationFreezeOwned = false
                    clearLocalSession()
                },
            )
        ) {
            _state.value = _state.value.copy(lastAction = "$action：超频退出失败")
        }
    }

    /**
     * Forgets the base snapshot and the light owner; the device mode is not touched.
     */
    private fun resetAutomationSession() {
        repository.setBr62SceneLightOwner(null)
        baseMode = null
        basePreset = -1
        baseCurve = emptyList()
        automationSessionActive = false
    }

    /**
     * Automation never enters overclock on B8X devices; an accepted overclock request marks the
     * overclock as automation-owned.
     */
    private fun applyTarget(mode: Int, preset: Int): Boolean {
        if (
            mode == B9xRunMode.OVERCLOCK.raw &&
            repository.isB8xDevice()
        ) {
            _state.value = _state.value.copy(
                lastAction = "B8X 安全限制：自动化禁止进入超频体验",
            )
            return false
        }
        val accepted = repository.requestSceneHardwareTarget(mode, preset)
        if (accepted && mode == B9xRunMode.OVERCLOCK.raw) {
            automationFreezeOwned = true
        }
        if (!accepted && mode == B9xRunMode.OVERCLOCK.raw) {
            _state.value = _state.value.copy(lastAction = "自动超频进入失败")
        }
        return accepted
    }

    /**
     * Level 9 is satisfied by requested or firmware overclock. Levels 1..8 are satisfied by
     * CUSTOM, pending or running, with all nine curve values equal to the level. A disconnected
     * device or any other level is never satisfied.
     */
    private fun softwareThermalOutputSatisfied(level: Int): Boolean {
        val state = repository.deviceState.value
        if (!state.ready) return false
        if (level == 9) {
            return state.freezeRequested == true || repository.freezeFirmwareActive()
        }
        return when (level) {
            in 1..8 -> when {
                state.pendingRunMode == B9xRunMode.CUSTOM &&
                    state.customModeLevels.size == 9 &&
                    state.customModeLevels.all { it == level } -> true
                state.runMode != B9xRunMode.CUSTOM -> false
                state.customModeLevels.size == 9 -> state.customModeLevels.all { it == level }
                else -> false
            }
            else -> false
        }
    }

    /**
     * The repository's native check wins when it gives an answer. Otherwise SMART and MANUAL count
     * as satisfied when the same preset is requested and still being written, or when the device
     * runs that mode with the preset (for MANUAL, matched by telemetry). CUSTOM needs only the
     * mode, and OVERCLOCK needs requested or firmware overclock.
     */
    private fun physicalTargetSatisfied(mode: Int, preset: Int): Boolean {
        val state = repository.deviceState.value
        if (!state.ready) return false
        repository.nativeSceneHardwareTargetSatisfied(mode, preset)?.let { return it }
        return when (mode) {
            B9xRunMode.SMART.raw -> {
                val profile = FlydigiDeviceProfiles.fromChannel(repository.settings.value.deviceChannel)
                val requested = state.smartPresetRequested
                (requested == preset && (
                    state.pendingRunMode == B9xRunMode.SMART ||
                        repository.scenePresetWritePending(B9xRunMode.SMART, preset)
                    )) || (
                    state.runMode == B9xRunMode.SMART &&
                        if (profile.smartPresets.isEmpty()) {
                            // On a profile with no smart presets, any preset matches.
                            true
                        } else {
                            state.smartPreset == preset
                        }
                    )
            }
            B9xRunMode.MANUAL.raw -> {
                val requested = state.manualPresetRequested
                (requested == preset && (
                    state.pendingRunMode == B9xRunMode.MANUAL ||
                        repository.scenePresetWritePending(B9xRunMode.MANUAL, preset)
                    )) || strictManualPresetMatches(state, preset)
            }
            B9xRunMode.CUSTOM.raw -> {
                state.pendingRunMode == B9xRunMode.CUSTOM || state.runMode == B9xRunMode.CUSTOM
            }
            B9xRunMode.OVERCLOCK.raw -> state.freezeRequested == true || repository.freezeFirmwareActive()
            else -> false
        }
    }

    /**
     * Compares live wind and cold levels with the preset's values, using tolerances of 300/5 on
     * B8X and 250/2 elsewhere. A profile with no cooling data, no preset list or no such preset
     * counts as a match.
     */
    private fun strictManualPresetMatches(
        state: B9xDeviceState,
        presetIndex: Int,
    ): Boolean {
        if (state.runMode != B9xRunMode.MANUAL) return false
        val profile = FlydigiDeviceProfiles.fromChannel(repository.settings.value.deviceChannel)
        val cooling = profile.cooling ?: return true
        val presets = cooling.manualPresets ?: return true
        val preset = presets.getOrNull(presetIndex) ?: return true
        val maxWind = if (profile.model == FlydigiCoolerModel.B8X) 300 else 250
        val maxCold = if (profile.model == FlydigiCoolerModel.B8X) 5 else 2
        return preset.matchesTelemetry(
            wind = state.windLevel,
            cold = state.coldLevel,
            windTolerance = maxWind,
            coldTolerance = maxCold,
        )
    }

    /**
     * A requested preset wins, clamped to 0..4 on BR62 and 0..9 elsewhere. Otherwise the result is
     * the first profile preset whose wind level is within 250 of either its normal or its
     * overclock wind and whose cold level is within 2; wind 1,200 against a preset wind of 1,000
     * matches. The result is null when no preset matches.
     */
    private fun currentManualPresetIndexOrNull(state: B9xDeviceState): Int? {
        state.manualPresetRequested?.let { requested ->
            return if (CoolerDeviceCatalog.isBr62(repository.settings.value.deviceChannel)) {
                requested.coerceIn(0, 4)
            } else {
                requested.coerceIn(0, 9)
            }
        }
        val cooling = FlydigiDeviceProfiles.fromChannel(repository.settings.value.deviceChannel).cooling
        return cooling?.manualPresets?.indexOfFirst { preset ->
            val matchesManualWind = kotlin.math.abs(state.windLevel - preset.windLevel) <= 250 ||
                kotlin.math.abs(state.windLevel - preset.windLevelOverclock) <= 250
            val matchesCold = kotlin.math.abs(state.coldLevel - preset.coldLevel) <= 2
            matchesManualWind && matchesCold
        }?.takeIf { it >= 0 }
    }

    /**
     * Falls back to the remembered manual preset, with the same clamps.
     */
    private fun currentManualPresetIndex(state: B9xDeviceState): Int {
        currentManualPresetIndexOrNull(state)?.let { return it }
        val rememberedPreset = repository.settings.value.rememberedManualPreset
        return if (CoolerDeviceCatalog.isBr62(repository.settings.value.deviceChannel)) {
            rememberedPreset.coerceIn(0, 4)
        } else {
            rememberedPreset.coerceIn(0, 9)
        }
    }

    private fun redMagicModeLabel(mode: B9xRunMode): String =
        when (mode) {
            B9xRunMode.SMART -> "智能温控"
            B9xRunMode.MANUAL -> "手动档位"
            B9xRunMode.OVERCLOCK -> CoolerDeviceCatalog.overclockTitle(repository.settings.value.deviceChannel)
            B9xRunMode.CUSTOM -> "自由变频"
            B9xRunMode.NONE -> "关闭"
            else -> mode.displayName
        }

    /**
     * Display label for a scene target. BR62 channels have their own label set. Elsewhere,
     * non-RedMagic SMART uses the profile's label for the preset, then the first preset's label,
     * then a generic label.
     */
    private fun targetLabel(mode: Int, preset: Int): String {
        val profile = FlydigiDeviceProfiles.fromChannel(repository.settings.value.deviceChannel)
        val isRedMagic = repository.isRedMagicDevice()
        if (CoolerDeviceCatalog.isBr62(repository.settings.value.deviceChannel)) {
            return when {
                mode == B9xRunMode.SMART.raw -> if (preset == 1) "静音" else "智享"
                mode == B9xRunMode.MANUAL.raw -> "自定义 ${preset.coerceIn(0, 4) + 1}档"
                mode == B9xRunMode.OVERCLOCK.raw -> "超频"
                mode == B9xSoftwareThermalMode.BATTERY_TARGET.targetId -> "电池温控"
                mode == B9xSoftwareThermalMode.COOLER_TARGET.targetId -> "目标温控"
                else -> "智享"
            }
        }
        return when {
            mode == B9xRunMode.SMART.raw -> if (isRedMagic) "智能温控" else {
                val smartPresetLabel = profile.smartPresets.firstOrNull { it.id == preset }?.label
                    ?: profile.smartPresets.firstOrNull()?.label
                smartPresetLabel?.let { "智能·$it" } ?: "智能变频"
            }
            mode == B9xRunMode.MANUAL.raw -> if (isRedMagic) {
                "手动档位 ${preset.coerceIn(0, 9) + 1}档"
            } else {
            "固定·${profile.cooling?.manualPresets?.getOrNull(preset.coerceAtLeast(0))?.label ?: "固定功率"}"
            }
            mode == B9xRunMode.OVERCLOCK.raw -> if (isRedMagic) {
                CoolerDeviceCatalog.overclockTitle(repository.settings.value.deviceChannel)
            } else "超频模式"
            mode == B9xRunMode.CUSTOM.raw -> "自由变频"
            mode == B9xSoftwareThermalMode.FREE_FREQUENCY.targetId -> "自由变频"
            mode == B9xSoftwareThermalMode.BATTERY_TARGET.targetId -> "电池温控"
            mode == B9xSoftwareThermalMode.COOLER_TARGET.targetId -> "目标温控"
            else -> if (isRedMagic) "智能温控" else "智能变频"
        }
    }

    /**
     * Reads the sticky battery broadcast. The percent is level × 100 / scale, clamped to 0..100,
     * so 45 of 50 gives 90; the result is −1 when no level is reported.
     */
    private fun readBatteryPercent(): Int {
        val intent = runCatching {
            appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100)?.coerceAtLeast(1) ?: 100
        return if (level >= 0) (level * 100 / scale).coerceIn(0, 100) else -1
    }

    /**
     * The broadcast reports tenths of a degree, so 315 gives 31.5 ℃. The temperature is null when
     * absent, and any nonzero plug type counts as plugged.
     */
    private fun readBattery(): Pair<Float?, Boolean> {
        val intent = runCatching {
            appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        val temperature = intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            ?.takeIf { it != Int.MIN_VALUE }
            ?.div(10f)
        val plugged = (intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        return temperature to plugged
    }

    /**
     * Keeps the game scene latched until it has gone unconfirmed for several samples and a
     * minimum time, the screen turns off, or the latched game is removed from the list.
     */
    private fun resolveGameSceneActive(
        enabled: Boolean,
        games: Set<String>,
        observedForeground: String?,
        usageGranted: Boolean,
    ): Boolean {
        // Feature off, no usage access or an empty list releases the latch at once.
        if (!enabled || !usageGranted || games.isEmpty()) {
            if (gameSceneLatched) {
                B9xRuntimeLog.append("场景联动：释放游戏owner（功能关闭/权限不可用/应用列表为空）")
            }
            gameSceneLatched = false
            gameScenePackage = null
            gameSceneLastConfirmedAtElapsedMs = 0L
            gameSceneMissSamples = 0
            return false
        }
        val powerManager = appContext.getSystemService(PowerManager::class.java)
        // Screen off releases the latch at once.
        if (powerManager != null && !powerManager.isInteractive) {
            if (gameSceneLatched) {
                B9xRuntimeLog.append("场景联动：息屏释放游戏owner=${gameScenePackage.orEmpty()}")
            }
            gameSceneLatched = false
            gameScenePackage = null
            gameSceneLastConfirmedAtElapsedMs = 0L
            gameSceneMissSamples = 0
            return false
        }

        val now = SystemClock.elapsedRealtime()
        // The usage result counts only if it is a listed game, and the accessibility signal only
        // if it is fresh (at most 2.5 s old) and listed; the usage result wins when both exist.
        val usageForeground = observedForeground?.takeIf { it in games }
        val accessibilitySignal = B9xForegroundAppSignal.snapshot()
        val accessibilityForeground = accessibilitySignal
            .packageName
            ?.takeIf { accessibilitySignal.ageMs(now) <= FOREGROUND_SIGNAL_FRESH_MS && it in games }
        val confirmed = usageForeground ?: accessibilityForeground

        // A confirmation refreshes the latch and resets the miss count.
        if (confirmed != null) {
            if (!gameSceneLatched || gameScenePackage != confirmed) {
                B9xRuntimeLog.append("场景联动：确认游戏前台=$confirmed")
            }
            gameSceneLatched = true
            gameScenePackage = confirmed
            gameSceneLastConfirmedAtElapsedMs = now
            gameSceneMissSamples = 0
            return true
        }

        if (!gameSceneLatched) return false
        if (games.none { it == gameScenePackage }) {
            B9xRuntimeLog.append("场景联动：已锁定应用已从列表移除=${gameScenePackage.orEmpty()}")
            gameSceneLatched = false
            gameScenePackage = null
            gameSceneLastConfirmedAtElapsedMs = 0L
            gameSceneMissSamples = 0
            return false
        }

        // Release needs both 3 misses and 2.8 s since the last confirmation. If a game is
        // confirmed at 0 s and ticks come each second, the misses at 1, 2 and 3 s release it on
        // the third. With ticks every 0.5 s, the third miss at 1.5 s is too early, so release
        // waits until 3 s.
        gameSceneMissSamples += 1
        val sampleGapMs = now - gameSceneLastConfirmedAtElapsedMs
        if (gameSceneMissSamples >= GAME_EXIT_CONFIRM_SAMPLES &&
            sampleGapMs >= GAME_EXIT_CONFIRM_MIN_MS
        ) {
            B9xRuntimeLog.append(
                "场景联动：连续未确认释放游戏owner=${gameScenePackage.orEmpty()} " +
                    "misses=$gameSceneMissSamples age=${sampleGapMs}ms " +
                    "foreground=${observedForeground.orEmpty()}",
            )
            gameSceneLatched = false
            gameScenePackage = null
            gameSceneLastConfirmedAtElapsedMs = 0L
            gameSceneMissSamples = 0
            return false
        }
        return true
    }

    /**
     * Stable system or permission overlays which should not take ownership away
     * from the game that was already in the foreground before they appeared.
     */
    private fun isTransientForegroundPackage(packageName: String?): Boolean =
        packageName != null && (
            packageName == appContext.packageName ||
                packageName == "com.android.systemui" ||
                packageName == "com.google.android.permissioncontroller" ||
                packageName == "com.android.permissioncontroller"
            )

    private companion object {
        /** Consecutive unconfirmed samples before a latched game scene is released. */
        const val GAME_EXIT_CONFIRM_SAMPLES = 3

        /** Minimum time since the last confirmation before a latched game scene is released. */
        const val GAME_EXIT_CONFIRM_MIN_MS = 2_800L

        /** Maximum age of a foreground signal that still counts as current. */
        const val FOREGROUND_SIGNAL_FRESH_MS = 2_500L

        /** How long the last observed foreground package is reused when nothing newer is found. */
        const val FOREGROUND_HOLD_MS = 1_400L

        /** Grace period for a paused game activity after another app has resumed. */
        const val VISIBLE_ARENA_OVERLAY_GRACE_MS = 2_800L
    }

    /**
     * Delegates to B9xUsageAccess with the application context.
     */
    fun hasUsageStatsAccess(): Boolean = B9xUsageAccess.isGranted(appContext)

    /**
     * Returns the best guess at the foreground package, trying in order a fresh listed game from
     * the accessibility signal, a visible listed game activity, the newest resumed package from
     * usage events, and then any fresh accessibility package. When none is found, the last package
     * is held for 1.4 s. Screen off clears all tracking and the accessibility signal.
     */
    private fun currentForegroundPackage(arena: Set<String> = emptySet()): String? {
        val powerManager = appContext.getSystemService(PowerManager::class.java)
        if (powerManager != null && !powerManager.isInteractive) {
            lastForegroundPackage = null
            lastForegroundObservedAtElapsedMs = 0L
            visibleActivityPackages.clear()
            visibleActivityLastResumed.clear()
            visibleActivityLastPaused.clear()
            lastAnyResumedPackage = null
            lastAnyResumedAtMs = 0L
            B9xForegroundAppSignal.clear()
            return null
        }
        val usageStatsManager = appContext.getSystemService(UsageStatsManager::class.java)
        val now = SystemClock.elapsedRealtime()
        // Without the service, only the held package can be returned.
        if (usageStatsManager == null) {
            return lastForegroundPackage
                ?.takeIf { now - lastForegroundObservedAtElapsedMs <= FOREGROUND_HOLD_MS }
        }
        val currentTimeMillis = System.currentTimeMillis()
        // The first query looks back 12 hours to build the visibility maps; later queries start
        // 1.5 s before the previous end, so events near the boundary are not lost.
        val queryStartTime = if (lastUsageQueryAt == 0L) {
            currentTimeMillis - 12L * 60L * 60L * 1000L
        } else {
            (lastUsageQueryAt - 1_500L).coerceAtLeast(0L)
        }
        // A failed query also falls back to the held package and does not advance
        // lastUsageQueryAt.
        val events = runCatching {
            usageStatsManager.queryEvents(queryStartTime, currentTimeMillis)
        }.getOrNull()
            ?: return lastForegroundPackage
                ?.takeIf { now - lastForegroundObservedAtElapsedMs <= FOREGROUND_HOLD_MS }

        val event = UsageEvents.Event()
        var newestForeground: String? = null
        var newestForegroundTime = Long.MIN_VALUE
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            val packageName = event.packageName ?: continue
            // From API 29 (Q), activity resume, pause and stop events track visibility; older
            // versions only see MOVE_TO_FOREGROUND, so the visibility maps stay empty there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                when (event.eventType) {
                    // A resume marks the package visible, clears its pause and may become the
                    // newest foreground; on equal timestamps the later event in the stream wins.
                    UsageEvents.Event.ACTIVITY_RESUMED -> {
                        visibleActivityPackages += packageName
                        visibleActivityLastResumed[packageName] = event.timeStamp
                        visibleActivityLastPaused.remove(packageName)
                        if (event.timeStamp >= newestForegroundTime) {
                            newestForegroundTime = event.timeStamp
                            newestForeground = packageName
                        }
                        if (event.timeStamp >= lastAnyResumedAtMs) {
                            lastAnyResumedAtMs = event.timeStamp
                            lastAnyResumedPackage = packageName
                        }
                    }
                    UsageEvents.Event.ACTIVITY_PAUSED -> {
                        visibleActivityLastPaused[packageName] = event.timeStamp
                    }
                    // A stopped activity leaves all three visibility maps.
                    UsageEvents.Event.ACTIVITY_STOPPED -> {
                        visibleActivityPackages -= packageName
                        visibleActivityLastResumed -= packageName
                        visibleActivityLastPaused -= packageName
                    }
                }
            } else if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                if (event.timeStamp >= newestForegroundTime) {
                    newestForegroundTime = event.timeStamp
                    newestForeground = packageName
                }
                if (event.timeStamp >= lastAnyResumedAtMs) {
                    lastAnyResumedAtMs = event.timeStamp
                    lastAnyResumedPackage = packageName
                }
            }
        }
        lastUsageQueryAt = currentTimeMillis

        val accessibilitySignal = B9xForegroundAppSignal.snapshot()
        val accessibilityPackage = accessibilitySignal
            .packageName
            ?.takeIf {
                accessibilitySignal.ageMs(now) <= FOREGROUND_SIGNAL_FRESH_MS
            }
        val accessibilityArena = accessibilityPackage?.takeIf { it in arena }

        // A fresh signal from another app that is no overlay means the games were left.
        val leftForOtherApp =
            accessibilityPackage != null &&
                accessibilityPackage !in arena &&
                !isTransientForegroundPackage(accessibilityPackage)

        // A visible game stays a candidate unless the user left for another app. If it paused and
        // another package resumed afterwards, it still counts when that package is a transient
        // overlay or the pause is at most 2.8 s old. The candidate resumed most recently wins.
        val activityArena = arena.asSequence()
            .filter { it in visibleActivityPackages }
            .filter { !leftForOtherApp }
            .filter { candidate ->
                val pausedAt = visibleActivityLastPaused[candidate]
                if (pausedAt != null && lastAnyResumedAtMs > pausedAt && lastAnyResumedPackage != candidate) {
                    isTransientForegroundPackage(lastAnyResumedPackage) ||
                        currentTimeMillis - pausedAt <= VISIBLE_ARENA_OVERLAY_GRACE_MS
                } else {
                    true
                }
            }
            .maxByOrNull { candidate ->
                visibleActivityLastResumed[candidate] ?: Long.MIN_VALUE
            }

        // The newest usage-event package is ignored if it is a game the user has left.
        val usageForeground = newestForeground
            ?.takeUnless { leftForOtherApp && it in arena }
        val foreground =
            accessibilityArena
                ?: activityArena
                ?: usageForeground
                ?: accessibilityPackage
        // Finding a package refreshes the hold; otherwise the old package is held for 1.4 s and
        // dropped once that time runs out.
        if (foreground != null) {
            lastForegroundPackage = foreground
            lastForegroundObservedAtElapsedMs = now
        } else {
            val held = lastForegroundPackage
                ?.takeIf { now - lastForegroundObservedAtElapsedMs <= FOREGROUND_HOLD_MS }
            if (held == null) lastForegroundPackage = null
            return held
        }
        return foreground
    }

    /**
     * Maps how far the cold side is above the target to a level, skipping levels 4 and 6: a delta
     * of 5.5 gives 5, a delta of 0.3 or a sample below target gives 1, and a delta above 10 gives
     * 9, which runSoftwareController writes as overclock.
     */
    private fun decideCoolerTargetLevel(coldCoreTempC: Float, targetC: Float): Int {
        val delta = coldCoreTempC - targetC
        return when {
            delta <= 1f -> 1
            delta <= 2f -> 2
            delta <= 4f -> 3
            delta <= 6f -> 5
            delta <= 8f -> 7
            delta <= 10f -> 8
            else -> 9
        }
    }
}
