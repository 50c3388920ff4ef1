/*
 * Turns a cooler's B9xDeviceState into short display strings: metric values, mode labels and
 * accent colours, for full, compact and always-on-display layouts. Every entry point first
 * resolves the presentation channel with resolvedPresentationChannel. That channel decides which
 * metrics are shown (metricSupported), how output and wind levels are formatted, and which
 * per-family mode-label builder runs. The mode text comes from modeLabel, compactModeLabel or
 * expandedModeLabel; all three run the same early checks and follow the rule that target modes
 * 0..4 read values back from the device scene rather than from requested values. Text passes
 * through the caller's translate function, and "{0}" placeholders are filled only after
 * translation.
 */
package com.b9x.controller.service

import com.b9x.controller.automation.AutomationOwner
import com.b9x.controller.automation.B9xSoftwareThermalMode
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.b9x.model.FlydigiDeviceProfiles
import com.b9x.controller.data.preferences.B9xUserSettings
import java.util.Locale
import kotlin.math.abs

/**
 * Holds no mutable state; every result depends only on the arguments, so calls may come in any
 * order.
 */
object B9xPresentationFormatter {
    /**
     * Key-to-label pairs in display order. "connection" has no entry, so label falls back to the
     * key itself for it.
     */
    val metricItems = listOf(
        "mode" to "当前模式",
        "cooler" to "背夹温度",
        "hot" to "热端温度",
        "fan" to "风扇转速",
        "output" to "制冷强度",
        "wind" to "风扇强度",
        "target" to "目标温度",
        "battery" to "电池温度"
    )

    /**
     * Linear lookup; an unknown key is returned unchanged as its own label.
     */
    fun label(key: String): String = metricItems.firstOrNull { it.first == key }?.second ?: key

    @JvmOverloads
    fun value(
        key: String,
        state: B9xDeviceState,
        owner: AutomationOwner,
        batteryTemperature: Float?,
        freezeActive: Boolean,
        compact: Boolean = false,
        activeTargetMode: Int = -1,
        translate: (String) -> String = { it }
    ): String {
        // Until the device is ready, only the connection key has a meaningful value; every other
        // key yields "--" before any profile lookup.
        if (!state.ready && key != "connection") return "--"
        val requestedChannel = resolvedPresentationChannel(state)
        val profile = FlydigiDeviceProfiles.fromChannel(requestedChannel)
        val br62 = CoolerDeviceCatalog.isBr62(requestedChannel)
        val powerOutput = usesPowerOutput(requestedChannel)
        // A key the resolved channel cannot show is replaced by the mode. A stored order that
        // includes, say, "wind" on a channel that hides it therefore still renders something.
        val safeKey = if (metricSupported(requestedChannel, key)) key else "mode"
        val result = when (safeKey) {
            "mode" -> if (compact) {
                compactModeLabel(state, owner, freezeActive, activeTargetMode, translate)
            } else {
                modeLabel(state, owner, freezeActive, activeTargetMode, translate)
            }
            "cooler" -> formatTemp(state.coldTemperature) ?: "--℃"
            "hot" -> state.hotTemperature?.let { "${it}℃" } ?: "--℃"
            "battery" -> formatTemp(batteryTemperature) ?: "--℃"
            "fan" -> if (compact && state.rpm >= 1000) String.format(Locale.US, "%.1fk", state.rpm / 1000f) else "${state.rpm}RPM"
            "output" -> if (br62 || powerOutput) "${state.coldRunLevel} W" else profile.formatColdRunLevel(state.coldRunLevel)
            "wind" -> profile.formatWindRunLevel(state.windRunLevel)
            "target" -> state.targetTemperature?.toInt()?.let { "${it}℃" } ?: "--℃"
            "connection" -> translate(
                when {
                    // ready is checked first, then connected, so a link that is up but not yet
                    // ready gets the middle label.
                    state.ready -> "已连接"
                    state.connected -> "同步中"
                    else -> "未连接"
                }
            )
            else -> "--"
        }
        // Mode and connection strings were already translated by their builders, so only the other
        // values pass through translate here; this avoids translating twice.
        val translated = if (safeKey == "mode" || safeKey == "connection") result else translate(result)
        // Compact non-mode values lose all spaces and are cut to 8 characters, so "12 W" becomes
        // "12W".
        return if (compact && safeKey != "mode" && safeKey != "connection") {
            translated.replace(" ", "").take(8)
        } else {
            translated
        }
    }

    @JvmOverloads
    fun labelledValue(
        key: String,
        state: B9xDeviceState,
        owner: AutomationOwner,
        batteryTemperature: Float?,
        freezeActive: Boolean,
        activeTargetMode: Int = -1,
        translate: (String) -> String = { it }
    ): String {
        // On power-telemetry channels the output metric gets the power label instead of its usual
        // one, matching the watt value that value returns.
        val localizedLabel = translate(
            if (key == "output" && usesPowerOutput(resolvedPresentationChannel(state))) "功率" else label(key)
        )
        // Always uses the full, non-compact value, because compact is left at its default.
        return "$localizedLabel ${value(key, state, owner, batteryTemperature, freezeActive, activeTargetMode = activeTargetMode, translate = translate)}"
    }

    @JvmOverloads
    fun detail(
        order: String,
        state: B9xDeviceState,
        owner: AutomationOwner,
        batteryTemperature: Float?,
        freezeActive: Boolean,
        separator: String = " · ",
        activeTargetMode: Int = -1,
        translate: (String) -> String = { it }
    ): String {
        val requestedChannel = resolvedPresentationChannel(state)
        // The order string is comma separated. Blanks, unsupported keys and repeats are dropped,
        // and at most three keys remain, so "fan, mode,fan,,hot,target" yields fan, mode and hot.
        return order.split(",")
            .map { it.trim() }
            .filter { it.isNotBlank() && metricSupported(requestedChannel, it) }
            .distinct()
            .take(3)
            .joinToString(separator) {
                labelledValue(it, state, owner, batteryTemperature, freezeActive, activeTargetMode, translate)
            }
            .ifBlank { value("connection", state, owner, batteryTemperature, freezeActive, activeTargetMode = activeTargetMode, translate = translate) }
    }

    @JvmOverloads
    fun compactDetail(
        order: String,
        state: B9xDeviceState,
        owner: AutomationOwner,
        batteryTemperature: Float?,
        freezeActive: Boolean,
        activeTargetMode: Int = -1,
        translate: (String) -> String = { it }
    ): String {
        // Shorter labels than metricItems; label is only the fallback for keys missing here.
        val shortLabels = mapOf(
            "mode" to "模式",
            "cooler" to "背夹",
            "hot" to "热端",
            "fan" to "转速",
            "output" to "制冷",
            "wind" to "风扇",
            "target" to "目标",
            "battery" to "电池",
            "connection" to "连接"
        )
        val requestedChannel = resolvedPresentationChannel(state)
        // Same key filtering as detail: trimmed, supported, distinct, first three.
        return order.split(",")
            .map { it.trim() }
            .filter { it.isNotBlank() && metricSupported(requestedChannel, it) }
            .distinct()
            .take(3)
            .map { key ->
                val modeOverride = if (key == "mode") {
                    // The mode key uses the expanded label, which carries the automation name,
                    // rather than the modeLabel text that value would give.
                    expandedModeLabel(state, owner, freezeActive, activeTargetMode, translate)
                } else {
                    null
                }
                // Every other key gets its full, non-compact metric text.
                val modeValue = modeOverride ?: value(key, state, owner, batteryTemperature, freezeActive, activeTargetMode = activeTargetMode, translate = translate)
                val localizedLabel = translate(
                    if (key == "output" && usesPowerOutput(resolvedPresentationChannel(state))) "功率" else (shortLabels[key] ?: label(key))
                )
                // An untranslated label is glued to the value; a translated one gets a space.
                if (key == "mode" || key == "connection") modeValue else if (localizedLabel == (if (key == "output" && usesPowerOutput(resolvedPresentationChannel(state))) "功率" else (shortLabels[key] ?: label(key)))) "$localizedLabel$modeValue" else "$localizedLabel $modeValue"
            }
            .filter { it.isNotBlank() }
            .joinToString("｜")
            .ifBlank { value("connection", state, owner, batteryTemperature, freezeActive, activeTargetMode = activeTargetMode, translate = translate) }
    }

    /**
     * Mode text for wide layouts. Not-ready, desk-lighting and powered-off states short-circuit;
     * otherwise fullBaseModeLabel is joined to the owner's automation name with "&".
     */
    @JvmOverloads
    fun expandedModeLabel(
        state: B9xDeviceState,
        owner: AutomationOwner,
        freezeActive: Boolean,
        activeTargetMode: Int = -1,
        translate: (String) -> String = { it }
    ): String {
        // Before the device is ready no mode is known, so the connection-stage text is returned
        // instead.
        if (!state.ready) return translate(if (state.connected) "同步中" else "未连接")
        if (redMagicDesktopLighting(state)) return translate("散热已关闭 · 桌搭灯光")
        if (redMagicPoweredOff(state)) return translate("关闭")
        val base = fullBaseModeLabel(state, freezeActive, activeTargetMode, translate)
        val automation = when (owner) {
            AutomationOwner.GAME -> "🎮游戏联动"
            AutomationOwner.BATTERY -> "🔋电池联动"
            AutomationOwner.CHARGING -> "⚡️充电联动"
            else -> null
        }
        // Owners other than the three automation kinds add nothing. Otherwise the suffix is
        // translated on its own, because fullBaseModeLabel has already translated the base.
        return if (automation.isNullOrBlank()) base else "$base&${translate(automation)}"
    }

    @JvmOverloads
    fun aodValue(
        key: String,
        state: B9xDeviceState,
        owner: AutomationOwner,
        batteryTemperature: Float?,
        freezeActive: Boolean,
        activeTargetMode: Int = -1,
        translate: (String) -> String = { it }
    ): String {
        // When not ready, only the connection key has text, capped at 24 characters like every
        // other result here.
        if (!state.ready) {
            return if (key == "connection") value(key, state, owner, batteryTemperature, freezeActive, activeTargetMode = activeTargetMode, translate = translate).take(24) else "--"
        }
        // The desk-lighting and powered-off checks come before the mode label, so they win over
        // any run mode.
        if (key == "mode" && redMagicDesktopLighting(state)) return translate("桌搭灯光")
        if (key == "mode" && redMagicPoweredOff(state)) return translate("关闭")
        return if (key == "mode") {
            // Always uses the compact mode label, so an automation owner appears only as a
            // trailing emoji.
            compactModeLabel(state, owner, freezeActive, activeTargetMode, translate).take(24)
        } else {
            // compact stays false, so the value keeps its spaces and only the 24-character cap
            // applies.
            value(key, state, owner, batteryTemperature, freezeActive, activeTargetMode = activeTargetMode, translate = translate).take(24)
        }
    }

    /**
     * A custom colour overrides the preset. Presets are clamped to 0..4, so 7 acts as 4 and -1 as
     * 0, and 0 gives the default colour.
     */
    fun accentArgb(settings: B9xUserSettings): Int = settings.customAccentArgb ?: when (settings.accentPreset.coerceIn(0, 4)) {
        1 -> 0xFF00AFC1.toInt()
        2 -> 0xFF7A5CF5.toInt()
        3 -> 0xFFEF5DA8.toInt()
        4 -> 0xFF2AA96B.toInt()
        else -> 0xFF1685F8.toInt()
    }

    /**
     * The glow colour is the same value as the accent colour.
     */
    fun glowArgb(settings: B9xUserSettings): Int = accentArgb(settings)

    fun sceneStateForPresentation(
        state: B9xDeviceState,
        activeTargetMode: Int
    ): B9xDeviceState {
        // Outside target modes 0..4 the same state instance is returned untouched.
        if (!usesSceneReadback(state, activeTargetMode)) {
            return state
        }
        val channel = resolvedPresentationChannel(state)
        // Under scene readback, the scene-reported presets and the active BR52 curve are cleared.
        // The reported smart preset survives only on isBlackShark channels, and the reported
        // manual preset only on isBlackShark or isRedMagic channels.
        return state.copy(
            sceneReportedSmartPreset = null,
            sceneReportedManualPreset = null,
            reportedSmartPreset = if (CoolerDeviceCatalog.isBlackShark(channel)) state.reportedSmartPreset else null,
            reportedManualPreset = if (
                CoolerDeviceCatalog.isBlackShark(channel) || CoolerDeviceCatalog.isRedMagic(channel)
            ) {
                state.reportedManualPreset
            } else {
                null
            },
            activeBr52Curve = null,
        )
    }

    // Target modes 0..4 show the values read back from the device scene.
    private fun usesSceneReadback(state: B9xDeviceState, activeTargetMode: Int): Boolean {
        // The range is inclusive. -1, the default for callers without a target mode, falls outside
        // it and turns readback off.
        return activeTargetMode in 0..4
    }

    private fun presentationRunMode(
        state: B9xDeviceState,
        activeTargetMode: Int = -1
    ): B9xRunMode {
        // Under scene readback the device's reported runMode is shown as is.
        if (usesSceneReadback(state, activeTargetMode)) {
            return state.runMode
        }
        val sceneMode = activeTargetMode
            .takeIf { it in setOf(0, 1, 2, 3, 4) }
            ?.let(B9xRunMode::fromRaw)
            ?.takeUnless { it == B9xRunMode.NONE }
        // Otherwise a desired mode wins over a pending one, and either wins over the reported
        // runMode, so a requested change shows before the device reports it.
        val raw = sceneMode ?: state.desiredRunMode ?: state.pendingRunMode ?: state.runMode
        val baseChannel = CoolerDeviceCatalog.baseChannel(resolvedPresentationChannel(state))
        // On the b9x base channel EXPERIMENTAL_SMART is displayed as SMART; other channels keep
        // it.
        return if (baseChannel == "b9x" && raw == B9xRunMode.EXPERIMENTAL_SMART) B9xRunMode.SMART else raw
    }

    // The channel inferred from the advertised name wins when it differs from the configured one.
    fun resolvedPresentationChannel(state: B9xDeviceState): String {
        // A configured "auto" or unsupported channel counts as no configured channel.
        val requestedChannel = state.deviceChannel
            .takeUnless { it == "auto" }
            ?.takeIf(FlydigiDeviceProfiles::isSupportedChannel)
        // The name-derived channel is discarded when its base channel is "auto".
        val inferredChannel = FlydigiDeviceProfiles.channelForAdvertisedName(state.deviceName)
            ?.takeUnless { CoolerDeviceCatalog.baseChannel(it) == "auto" }
        return when {
            // Example: a configured channel with base A and a name that infers base B gives the
            // inferred channel. If both share a base, the configured variant is kept.
            inferredChannel != null && (
                requestedChannel == null ||
                    CoolerDeviceCatalog.baseChannel(requestedChannel) != CoolerDeviceCatalog.baseChannel(inferredChannel)
                ) -> inferredChannel
            // When nothing could be inferred from the name, the configured channel stands. With
            // neither, the raw deviceChannel is returned, which may be "auto".
            requestedChannel != null -> requestedChannel
            inferredChannel != null -> inferredChannel
            else -> state.deviceChannel
        }
    }

    /**
     * True when the channel's profile reports power telemetry; output is then shown in watts and
     * given the power label.
     */
    private fun usesPowerOutput(channel: String): Boolean {
        val profile = FlydigiDeviceProfiles.fromChannel(channel)
        return profile.supportsPowerTelemetry
    }

    fun islandProgressPercent(state: B9xDeviceState, metric: String): Int {
        // Progress is 0 unless the device is both connected and ready.
        if (!state.connected || !state.ready) {
            return 0
        }
        if (metric == "output") {
            val profile = FlydigiDeviceProfiles.fromChannel(resolvedPresentationChannel(state))
            // A profile that can map the level to a percentage decides; otherwise the level is
            // scaled against 175.
            profile.coldRunLevelPercent(state.coldRunLevel)?.let { return it }
            val denominator = 175f
            // Example: level 70 gives 70 / 175 × 100 = 40; levels above 175 clamp to 100 and
            // negatives to 0.
            return (state.coldRunLevel.coerceIn(0, 175) / denominator * 100f).toInt().coerceIn(0, 100)
        }
        val maximumRpm = 6000f
        // Any metric other than output measures fan speed against 6000 RPM: 4500 gives 75, 7000
        // clamps to 100, and negatives give 0.
        return (state.rpm.coerceAtLeast(0) / maximumRpm * 100f).toInt().coerceIn(0, 100)
    }

    private fun metricSupported(channel: String, key: String): Boolean {
        // Channels flagged by hidesLegacyRedMagicRpmPower never show fan, output or wind, whatever
        // the profile says.
        if (CoolerDeviceCatalog.hidesLegacyRedMagicRpmPower(channel) && key in setOf("fan", "output", "wind")) return false
        // Beyond that rule, only isLegacyBlackShark channels restrict keys. There each telemetry
        // key follows the profile flags, wind is never shown, and unlisted keys such as mode stay
        // available.
        if (!CoolerDeviceCatalog.isLegacyBlackShark(channel)) return true
        val profile = FlydigiDeviceProfiles.fromChannel(channel)
        return when (key) {
            "output" -> profile.supportsPowerTelemetry
            "target" -> profile.supportsSoftwareCoolerTarget
            "fan" -> profile.supportsRpmTelemetry
            "hot" -> profile.supportsHotTemperatureTelemetry
            "wind" -> false
            else -> true
        }
    }

    private fun overclockLabel(state: B9xDeviceState): String =
        CoolerDeviceCatalog.overclockTitle(
            resolvedPresentationChannel(state)
        )

    /**
     * Requires redMagicPowered to be exactly false; null does not count as off.
     */
    private fun redMagicPoweredOff(state: B9xDeviceState): Boolean =
        CoolerDeviceCatalog.isRedMagic(
            resolvedPresentationChannel(state)
        ) &&
            state.redMagicPowered == false

    /**
     * Applies only to the redmagic_8_pro base channel, and only to a connected, ready device that
     * is powered off with redMagicDesktopLighting set.
     */
    private fun redMagicDesktopLighting(state: B9xDeviceState): Boolean =
        state.connected && state.ready &&
            CoolerDeviceCatalog.baseChannel(resolvedPresentationChannel(state)) == "redmagic_8_pro" &&
            state.redMagicPowered == false && state.redMagicDesktopLighting

    private fun redMagicManualLabel(
        state: B9xDeviceState,
        compact: Boolean,
        translate: (String) -> String,
        activeTargetMode: Int = -1
    ): String {
        val channel = resolvedPresentationChannel(state)
        val baseChannel = CoolerDeviceCatalog.baseChannel(channel)
        // Readback uses the reported manual preset, otherwise the requested one. Presets outside
        // 0..9 are dropped and the rest are shown one-based, so 2 appears as 3 and 12 shows no
        // number.
        val confirmedPreset = if (usesSceneReadback(state, activeTargetMode)) {
            state.reportedManualPreset
        } else {
            state.manualPresetRequested
        }?.takeIf { it in 0..9 }?.plus(1)
        return when (baseChannel) {
            "redmagic_5_pro", "redmagic_6_pro", "redmagic_6_pro_plus" -> if (compact) {
                // The {0} placeholder is filled after translation, so a translated template can
                // place the number anywhere. Without a valid preset, the plain label is used.
                confirmedPreset?.let { translate("手动{0}档").replace("{0}", it.toString()) } ?: translate("手动")
            } else {
                confirmedPreset?.let { translate("手动档位 {0}档").replace("{0}", it.toString()) } ?: translate("手动档位")
            }
            "redmagic_8_pro" -> if (compact) {
                confirmedPreset?.let { translate("手动{0}档").replace("{0}", it.toString()) } ?: translate("手动")
            } else {
                confirmedPreset?.let { translate("手动档位 {0}档").replace("{0}", it.toString()) } ?: translate("手动档位")
            }
            else -> translate(if (compact) "手动" else "手动档位")
        }
    }

    private fun br62Base(state: B9xDeviceState, activeTargetMode: Int = -1): String {
        // Under readback the reported run mode and smart preset are used; otherwise the desired,
        // then pending, then reported values.
        val mode = if (usesSceneReadback(state, activeTargetMode)) {
            state.runMode
        } else {
            state.desiredRunMode ?: state.pendingRunMode ?: state.runMode
        }
        return when (mode) {
            B9xRunMode.SMART -> when (
                if (usesSceneReadback(state, activeTargetMode)) {
                    state.reportedSmartPreset
                } else {
                    state.smartPresetDisplayed
                }
            ) {
                // Only smart presets 0 and 1 have names. Any other value, including null, shows
                // the label also used for a connected device that is not ready.
                0 -> "智享"
                1 -> "静音"
                else -> "同步中"
            }
            // Strings here are untranslated; callers pass the result through translate.
            B9xRunMode.MANUAL -> "自定义"
            B9xRunMode.OVERCLOCK -> "超频"
            else -> "关闭"
        }
    }

    private fun legacyBlackSharkBase(
        state: B9xDeviceState,
        activeTargetMode: Int = -1
    ): String {
        val profile = FlydigiDeviceProfiles.fromChannel(resolvedPresentationChannel(state))
        val mode = if (usesSceneReadback(state, activeTargetMode)) {
            state.runMode
        } else {
            state.desiredRunMode ?: state.pendingRunMode ?: state.runMode
        }
        return when (mode) {
            B9xRunMode.SMART -> {
                val selectedPreset = if (usesSceneReadback(state, activeTargetMode)) {
                    state.reportedSmartPreset
                } else {
                    state.smartPresetDisplayed
                }
                // The smart label is looked up by preset id. When none matches, readback shows the
                // not-ready label; otherwise the profile's first preset label is used, or a fixed
                // fallback when the profile has no presets.
                profile.smartPresets.firstOrNull { it.id == selectedPreset }?.label
                    ?: if (usesSceneReadback(state, activeTargetMode)) "同步中" else profile.smartPresets.firstOrNull()?.label ?: "智能"
            }
            B9xRunMode.MANUAL -> "自定义"
            B9xRunMode.OVERCLOCK -> "超频"
            // Unlike br62Base, NONE has its own label here, and any unlisted mode falls back to
            // the not-ready label.
            B9xRunMode.NONE -> "关闭"
            else -> "同步中"
        }
    }

    private fun fullBaseModeLabel(
        state: B9xDeviceState,
        freezeActive: Boolean,
        activeTargetMode: Int,
        translate: (String) -> String
    ): String {
        // Under scene readback the device's freezeMode replaces the caller's freeze flag.
        val effectiveFreezeActive = if (usesSceneReadback(state, activeTargetMode)) state.freezeMode else freezeActive
        if (redMagicDesktopLighting(state)) return translate("散热已关闭 · 桌搭灯光")
        if (redMagicPoweredOff(state)) return translate("关闭")
        // BR52 table mode, whether reported or only requested, overrides everything below. An
        // active software thermal target only changes which of the two labels is shown.
        if (
            CoolerDeviceCatalog.baseChannel(resolvedPresentationChannel(state)) == "br52" &&
            (state.br52TableMode == true || state.br52TableRequested == true)
        ) {
            return translate(
                if (B9xSoftwareThermalMode.fromTargetId(activeTargetMode) != B9xSoftwareThermalMode.NONE) {
                    "桌面·温控暂停"
                } else {
                    "桌面模式"
                }
            )
        }
        val softwareThermal = B9xSoftwareThermalMode.fromTargetId(activeTargetMode)
        val displayedHardwareMode = presentationRunMode(state, activeTargetMode)
        val channel = resolvedPresentationChannel(state)
        val redMagic = CoolerDeviceCatalog.isRedMagic(channel)
        // Manual mode on isRedMagic channels gets preset-numbered text, but only when no software
        // thermal target and no freeze is active.
        if (softwareThermal == B9xSoftwareThermalMode.NONE && !effectiveFreezeActive && redMagic && displayedHardwareMode == B9xRunMode.MANUAL) {
            return redMagicManualLabel(state, compact = false, translate = translate, activeTargetMode = activeTargetMode)
        }
        // A software thermal target names the mode. Otherwise the order of checks matters:
        // isLegacyBlackShark first, then freeze or OVERCLOCK, then isBr62, then SMART on
        // isRedMagic, then the run mode's displayName.
        val base = when (softwareThermal) {
            B9xSoftwareThermalMode.FREE_FREQUENCY -> "自由变频"
            B9xSoftwareThermalMode.BATTERY_TARGET -> "电池温控"
            B9xSoftwareThermalMode.COOLER_TARGET -> "目标温控"
            else -> when {
                CoolerDeviceCatalog.isLegacyBlackShark(channel) -> if (effectiveFreezeActive) "超频" else legacyBlackSharkBase(state, activeTargetMode)
                // Freeze and OVERCLOCK share one label; isRedMagic channels take the catalog's
                // overclockTitle.
                effectiveFreezeActive || displayedHardwareMode == B9xRunMode.OVERCLOCK -> if (redMagic) overclockLabel(state) else "超频模式"
                CoolerDeviceCatalog.isBr62(channel) -> br62Base(state, activeTargetMode)
                displayedHardwareMode == B9xRunMode.SMART && redMagic -> "智能温控"
                displayedHardwareMode != B9xRunMode.NONE -> displayedHardwareMode.displayName
                else -> "关闭"
            }
        }
        // Translated once here; the manual-label path above returns text that redMagicManualLabel
        // has already translated.
        return translate(base)
    }

    private fun compactModeLabel(
        state: B9xDeviceState,
        owner: AutomationOwner,
        freezeActive: Boolean,
        activeTargetMode: Int,
        translate: (String) -> String
    ): String {
        // Under readback the device's freezeMode decides, as in fullBaseModeLabel.
        val effectiveFreezeActive = if (usesSceneReadback(state, activeTargetMode)) state.freezeMode else freezeActive
        if (redMagicDesktopLighting(state)) return translate("桌搭灯光")
        if (redMagicPoweredOff(state)) return translate("关闭")
        if (
            CoolerDeviceCatalog.baseChannel(resolvedPresentationChannel(state)) == "br52" &&
            (state.br52TableMode == true || state.br52TableRequested == true)
        ) {
            return translate(
                if (B9xSoftwareThermalMode.fromTargetId(activeTargetMode) != B9xSoftwareThermalMode.NONE) {
                    "桌面·温控暂停"
                } else {
                    "桌面模式"
                }
            )
        }
        val softwareThermal = B9xSoftwareThermalMode.fromTargetId(activeTargetMode)
        val displayedHardwareMode = presentationRunMode(state, activeTargetMode)
        val channel = resolvedPresentationChannel(state)
        val base = if (softwareThermal == B9xSoftwareThermalMode.NONE && !effectiveFreezeActive && CoolerDeviceCatalog.isRedMagic(channel) && displayedHardwareMode == B9xRunMode.MANUAL) {
            redMagicManualLabel(state, compact = true, translate = translate, activeTargetMode = activeTargetMode)
        } else {
            translate(
                when (softwareThermal) {
                    B9xSoftwareThermalMode.FREE_FREQUENCY -> "自由"
                    B9xSoftwareThermalMode.BATTERY_TARGET -> "电池"
                    B9xSoftwareThermalMode.COOLER_TARGET -> "目标"
                    else -> when {
                        CoolerDeviceCatalog.isLegacyBlackShark(channel) -> if (effectiveFreezeActive) "超频" else legacyBlackSharkBase(state, activeTargetMode)
                        // Here every channel, not only isRedMagic ones, uses the catalog's
                        // overclockTitle.
                        effectiveFreezeActive || displayedHardwareMode == B9xRunMode.OVERCLOCK -> overclockLabel(state)
                        CoolerDeviceCatalog.isBr62(channel) -> br62Base(state, activeTargetMode)
                        displayedHardwareMode == B9xRunMode.SMART -> "智能"
                        displayedHardwareMode == B9xRunMode.MANUAL -> "固定"
                        displayedHardwareMode == B9xRunMode.CUSTOM -> "变频"
                        displayedHardwareMode == B9xRunMode.EXPERIMENTAL_SMART -> "专家"
                        // A non-NONE mode without a compact name shows "--", which also suppresses
                        // the automation emoji below.
                        displayedHardwareMode != B9xRunMode.NONE -> "--"
                        else -> "关闭"
                    }
                }
            )
        }
        val automation = when (owner) {
            AutomationOwner.GAME -> "🎮"
            AutomationOwner.BATTERY -> "🔋"
            AutomationOwner.CHARGING -> "⚡️"
            else -> null
        }
        // Example: a SMART base with a GAME owner gives the label, then "&", then the game emoji.
        return if (automation.isNullOrBlank() || base == "--") base else "$base&$automation"
    }

    private fun modeLabel(
        state: B9xDeviceState,
        owner: AutomationOwner,
        freezeActive: Boolean,
        activeTargetMode: Int,
        translate: (String) -> String
    ): String {
        val effectiveFreezeActive = if (usesSceneReadback(state, activeTargetMode)) state.freezeMode else freezeActive
        if (redMagicDesktopLighting(state)) return translate("桌搭灯光")
        if (redMagicPoweredOff(state)) return translate("关闭")
        if (
            CoolerDeviceCatalog.baseChannel(resolvedPresentationChannel(state)) == "br52" &&
            (state.br52TableMode == true || state.br52TableRequested == true)
        ) {
            return translate(
                if (B9xSoftwareThermalMode.fromTargetId(activeTargetMode) != B9xSoftwareThermalMode.NONE) {
                    "桌面·温控暂停"
                } else {
                    "桌面模式"
                }
            )
        }
        val softwareThermal = B9xSoftwareThermalMode.fromTargetId(activeTargetMode)
        // A software thermal target returns early with its own owner suffix set, in which BATTERY
        // maps to a different word than in the hardware branch below.
        if (softwareThermal != B9xSoftwareThermalMode.NONE) {
            val automationSuffix = when (owner) {
                AutomationOwner.GAME -> "·游戏"
                AutomationOwner.BATTERY -> "·联动"
                AutomationOwner.CHARGING -> "·充电"
                else -> ""
            }
            // The leading dot is stripped before translate and added back, so translators see only
            // the word.
            val localizedSuffix = automationSuffix.takeIf { it.isNotBlank() }
                ?.let { "·${translate(it.removePrefix("·"))}" }
            return "${translate(softwareThermal.displayName)}${localizedSuffix ?: ""}"
        }
        // Freeze returns the overclock title without any automation suffix.
        if (effectiveFreezeActive) return translate(overclockLabel(state))
        val displayedHardwareMode = presentationRunMode(state, activeTargetMode)
        val channel = resolvedPresentationChannel(state)
        val redMagic = CoolerDeviceCatalog.isRedMagic(channel)
        // Manual mode on isRedMagic channels skips the translate below, because
        // redMagicManualLabel translates its own text.
        val base = if (redMagic && displayedHardwareMode == B9xRunMode.MANUAL) {
            redMagicManualLabel(state, compact = false, translate = translate, activeTargetMode = activeTargetMode)
        } else {
            translate(
                when {
                    CoolerDeviceCatalog.isLegacyBlackShark(channel) -> legacyBlackSharkBase(state, activeTargetMode)
                    CoolerDeviceCatalog.isBr62(channel) -> br62Base(state, activeTargetMode)
                    redMagic && displayedHardwareMode == B9xRunMode.SMART -> "智能温控"
                    redMagic && displayedHardwareMode == B9xRunMode.OVERCLOCK -> overclockLabel(state)
                    else -> displayedHardwareMode.displayName
                }
            )
        }
        // The suffix is appended to every hardware-mode label, including the manual-preset text.
        val automationSuffix = when (owner) {
            AutomationOwner.GAME -> "·游戏"
            AutomationOwner.BATTERY -> "·温控"
            AutomationOwner.CHARGING -> "·充电"
            else -> ""
        }
        val localizedSuffix = automationSuffix.takeIf { it.isNotBlank() }
            ?.let { "·${translate(it.removePrefix("·"))}" }
        return "$base${localizedSuffix ?: ""}"
    }

    /**
     * Values close to a whole number drop the decimal: 35.02 gives "35℃" and 35.4 gives "35.4℃".
     * null passes through, so callers can supply "--℃".
     */
    private fun formatTemp(value: Float?): String? = value?.let {
        val rounded = it.toInt()
        // toInt truncates toward zero, so -0.03 prints as 0℃, while -2.5 keeps its decimal.
        if (abs(it - rounded) < 0.05f) "${rounded}℃" else String.format(Locale.US, "%.1f℃", it)
    }
}
