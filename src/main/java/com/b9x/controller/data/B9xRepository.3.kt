package com.b9x.controller.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xUserSettings
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the in-memory settings and persists changes in the background. Readers see a change at
 * once, before it reaches disk.
 */
class B9xRepository(context: Context) {
    private var settingsHydrated = false
    private val preferences = B9xPreferences(context.applicationContext)
    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope, so later writes still
     * run. Work starts on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val handler = Handler(Looper.getMainLooper())
    // Serialises the settings writes.
    private val settingsWriteMutex = Mutex()
    private val settingsHydrationLock = Any()
    private val settingsHydratedSignal = CompletableDeferred<Unit>()

    /**
     * Holds default values until stored settings are applied, so early readers see defaults rather
     * than saved values.
     */
    private val _settings = kotlinx.coroutines.flow.MutableStateFlow(B9xUserSettings())
    val settings: kotlinx.coroutines.flow.StateFlow<B9xUserSettings> = _settings.asStateFlow()

    private fun safeBooleanPref(prefs: android.content.SharedPreferences, key: String, default: Boolean): Boolean {
        // 读取失败时删除损坏的键并返回默认值。
        return runCatching { prefs.getBoolean(key, default) }.getOrElse {
            // The removal is wrapped too, so a failing edit cannot escape. The caller always gets
            // the default.
            runCatching { prefs.edit().remove(key).apply() }
            default
        }
    }

    /**
     * Suspends until the hydration signal completes. After that it returns immediately.
     */
    suspend fun awaitSettingsHydrated() {
        settingsHydratedSignal.await()
    }

    private val preHydrationTransforms = mutableListOf<B9xUserSettings.() -> B9xUserSettings>()

    private fun updateSettings(transform: B9xUserSettings.() -> B9xUserSettings) {
        // The lock makes the hydration check, the read, the transform and the write one step.
        // Without it, two concurrent updates could each read the same value and one change would
        // be lost.
        synchronized(settingsHydrationLock) {
            // 水合前的变换另行记录。
            if (!settingsHydrated) preHydrationTransforms.add(transform)
            // The transform still takes effect on the current value right away, even when it is
            // also recorded.
            val updated = _settings.value.transform()
            _settings.value = updated
        }
    }

    private fun persistSetting(write: suspend () -> Unit) {
        scope.launch {
            // A failed write is dropped silently. The in-memory value set earlier is not rolled
            // back.
            runCatching {
                // Only one write touches the preferences at a time, so two writes never
                // interleave.
                settingsWriteMutex.withLock {
                    write()
                }
            }
        }
    }

    /**
     * The field list must match mergeDeviceScopedFields. A field missing from one list would be
     * reset but not restored, or restored but not reset.
     */
    private fun resetDeviceScopedFields(source: B9xUserSettings): B9xUserSettings {
        val defaults = B9xUserSettings()
        return source.copy(
            autoRestoreMode = defaults.autoRestoreMode,
            overclockMemoryEnabled = defaults.overclockMemoryEnabled,
            rememberedSmartPreset = defaults.rememberedSmartPreset,
            rememberedSmartPresetExplicit = defaults.rememberedSmartPresetExplicit,
            rememberedManualPreset = defaults.rememberedManualPreset,
            rememberedCustomCurve = defaults.rememberedCustomCurve,
            rememberedB8xExpertTargetC = defaults.rememberedB8xExpertTargetC,
            rememberedB8xExpertWindRpm = defaults.rememberedB8xExpertWindRpm,
            automationMaster = defaults.automationMaster,
            chargingAutomationEnabled = defaults.chargingAutomationEnabled,
            chargingTargetMode = defaults.chargingTargetMode,
            chargingTargetPreset = defaults.chargingTargetPreset,
            chargingRestoreOnUnplug = defaults.chargingRestoreOnUnplug,
            chargingShutdownOnUnplugIfAutoStarted = defaults.chargingShutdownOnUnplugIfAutoStarted,
            chargingFullShutdownEnabled = defaults.chargingFullShutdownEnabled,
            chargingFullShutdownDelayMinutes = defaults.chargingFullShutdownDelayMinutes,
            gameAutomationEnabled = defaults.gameAutomationEnabled,
            gamePackages = defaults.gamePackages,
            gameTargetMode = defaults.gameTargetMode,
            gameTargetPreset = defaults.gameTargetPreset,
            batteryAutomationEnabled = defaults.batteryAutomationEnabled,
            batteryHotThreshold = defaults.batteryHotThreshold,
            batteryRecoverThreshold = defaults.batteryRecoverThreshold,
            batteryTargetMode = defaults.batteryTargetMode,
            batteryTargetPreset = defaults.batteryTargetPreset,
            batteryControlTargetC = defaults.batteryControlTargetC,
            batteryControlUpperC = defaults.batteryControlUpperC,
            batteryControlResponsePercent = defaults.batteryControlResponsePercent,
            coolerControlTargetC = defaults.coolerControlTargetC,
            redMagicSoftwareCurve = defaults.redMagicSoftwareCurve,
            batteryThermalLight = defaults.batteryThermalLight,
            coolerThermalLight = defaults.coolerThermalLight,
            smartModeLight = defaults.smartModeLight,
            manualModeLight = defaults.manualModeLight,
            expertModeLight = defaults.expertModeLight,
            customModeLight = defaults.customModeLight,
            overclockModeLight = defaults.overclockModeLight,
            softwareSavedCurve = defaults.softwareSavedCurve,
            softwareBaseMode = defaults.softwareBaseMode,
            softwareBasePreset = defaults.softwareBasePreset,
            manualOverrideSeconds = defaults.manualOverrideSeconds,
        )
    }

    /**
     * Takes only the device-scoped fields from scoped; every other field keeps its value from
     * base.
     */
    private fun mergeDeviceScopedFields(base: B9xUserSettings, scoped: B9xUserSettings): B9xUserSettings {
        return base.copy(
            autoRestoreMode = scoped.autoRestoreMode,
            overclockMemoryEnabled = scoped.overclockMemoryEnabled,
            rememberedSmartPreset = scoped.rememberedSmartPreset,
            rememberedSmartPresetExplicit = scoped.rememberedSmartPresetExplicit,
            rememberedManualPreset = scoped.rememberedManualPreset,
            rememberedCustomCurve = scoped.rememberedCustomCurve,
            rememberedB8xExpertTargetC = scoped.rememberedB8xExpertTargetC,
            rememberedB8xExpertWindRpm = scoped.rememberedB8xExpertWindRpm,
            automationMaster = scoped.automationMaster,
            chargingAutomationEnabled = scoped.chargingAutomationEnabled,
            chargingTargetMode = scoped.chargingTargetMode,
            chargingTargetPreset = scoped.chargingTargetPreset,
            chargingRestoreOnUnplug = scoped.chargingRestoreOnUnplug,
            chargingShutdownOnUnplugIfAutoStarted = scoped.chargingShutdownOnUnplugIfAutoStarted,
            chargingFullShutdownEnabled = scoped.chargingFullShutdownEnabled,
            chargingFullShutdownDelayMinutes = scoped.chargingFullShutdownDelayMinutes,
            gameAutomationEnabled = scoped.gameAutomationEnabled,
            gamePackages = scoped.gamePackages,
            gameTargetMode = scoped.gameTargetMode,
            gameTargetPreset = scoped.gameTargetPreset,
            batteryAutomationEnabled = scoped.batteryAutomationEnabled,
            batteryHotThreshold = scoped.batteryHotThreshold,
            batteryRecoverThreshold = scoped.batteryRecoverThreshold,
            batteryTargetMode = scoped.batteryTargetMode,
            batteryTargetPreset = scoped.batteryTargetPreset,
            batteryControlTargetC = scoped.batteryControlTargetC,
            batteryControlUpperC = scoped.batteryControlUpperC,
            batteryControlResponsePercent = scoped.batteryControlResponsePercent,
            coolerControlTargetC = scoped.coolerControlTargetC,
            redMagicSoftwareCurve = scoped.redMagicSoftwareCurve,
            batteryThermalLight = scoped.batteryThermalLight,
            coolerThermalLight = scoped.coolerThermalLight,
            smartModeLight = scoped.smartModeLight,
            manualModeLight = scoped.manualModeLight,
            expertModeLight = scoped.expertModeLight,
            customModeLight = scoped.customModeLight,
            overclockModeLight = scoped.overclockModeLight,
            softwareSavedCurve = scoped.softwareSavedCurve,
            softwareBaseMode = scoped.softwareBaseMode,
            softwareBasePreset = scoped.softwareBasePreset,
            manualOverrideSeconds = scoped.manualOverrideSeconds,
        )
    }

    private fun persistAndReloadDeviceScope(
        expectedDeviceId: String,
        write: suspend () -> Unit,
        onApplied: (() -> Unit)? = null
    ) {
        scope.launch {
            val result = runCatching {
                // The reload stays inside the lock, so it sees this write and no other write can
                // land between them.
                settingsWriteMutex.withLock {
                    write()
                    // 写盘后重读持久化的设置
                    preferences.settings.first()
                }
            }
            // If the write or the reload throws, nothing is merged and onApplied is never called.
            result.getOrNull()?.let { reloaded ->
                // 当前设备已切换时，不回注旧设备的配置
                if (settings.value.activeDeviceId != expectedDeviceId) return@launch
                // Merging onto the live value, not the reloaded one, keeps changes made to
                // non-device fields while the write was running.
                updateSettings {
                    sanitizeAutomationTargetsForProfile(mergeDeviceScopedFields(this, reloaded))
                }
                // Logs only the last 8 characters of the id, or the whole id when it is shorter.
                B9xRuntimeLog.append("设备独立配置：已恢复 ${expectedDeviceId.takeLast(8)}")
                // Posting queues the callback on the main looper, so it runs after this update has
                // been published.
                onApplied?.let { handler.post(it) }
            }
        }
    }

}
