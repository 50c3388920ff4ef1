/*
 * Routes a page id to its Compose screen: the device home page, the settings root with search,
 * per-device mode, light, protection and timer pages, and the settings sub-pages. Device pages
 * pick a BR62, legacy BlackShark or RedMagic variant, or a generic one, from the resolved device
 * channel. Settings and device state come from the view model's flows. Edits go out through
 * B9xControls callbacks, the view model or the repository. The row helpers at the end draw every
 * row and tag it with settingsSearchAnchor under its untranslated title. Sliders and text fields
 * keep a local draft keyed on the stored value and send it only when the slider is let go or Save
 * is pressed.
 */
package com.b9x.controller.ui

import android.content.Intent
import android.provider.Settings
import android.net.Uri
import android.widget.ImageView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.b9x.controller.B9xApplication
import com.b9x.controller.B9xBranding
import com.b9x.controller.BuildConfig
import com.b9x.controller.activation.LocalB9xActivationRequest
import com.b9x.controller.automation.B9xSoftwareThermalMode
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.b9x.model.FlydigiDeviceProfiles
import com.b9x.controller.data.B9xRuntimeLog
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.i18n.UiStrings
import com.b9x.controller.redmagic.RedMagicFirmwareLight
import com.b9x.controller.redmagic.RedMagicFirmwareLightEntryPolicy
import com.b9x.controller.redmagic.RedMagicLegacyLight
import com.b9x.controller.redmagic.RedMagicLightingStore
import com.b9x.controller.service.B9xPresentationFormatter
import kotlin.math.roundToInt
import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.basic.Switch
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** Draws [page]: a root, a device page or one of the settings pages SettingsSearchIndex names. */
@Composable
internal fun B9xPage(
    page: String,
    isRoot: Boolean,
    vm: MainViewModel,
    controls: B9xControls,
    dark: Boolean,
    onNavigate: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Both flows are collected with the lifecycle, so the page recomposes whenever stored settings
    // or the device state change.
    val settings by vm.settings.collectAsStateWithLifecycle()
    val state by vm.deviceState.collectAsStateWithLifecycle()
    // Keyed on page only, so the refresh runs once per page switch and not on every state update;
    // it gets the state as it was when the page changed.
    LaunchedEffect(page) { refreshOnPageChange(page, controls.refreshDetails, state, controls.refresh) }
    // A null back action tells B9xPageColumn that the page has no back affordance, which is the
    // case for root pages.
    val back = if (isRoot) null else onBack
    // "automation" gets its title here; every other page id is looked up in SettingsSearchIndex.
    val title = if (page == "automation") "自动化" else SettingsSearchIndex.pageTitle(page)
    // The stored channel wins unless it is "auto", in which case the connected device's channel is
    // used; e.g. a stored "auto" and a device reporting a BR62 channel give the BR62 variants
    // below.
    val channel = settings.deviceChannel.takeIf { it != "auto" } ?: state.deviceChannel
    // Each branch that depends on the device checks the channel in a fixed order, BR62 or legacy
    // BlackShark first, and falls back to the generic page.
    when (page) {
        "device" -> HomePage(vm, controls, settings, state, dark, onNavigate)
        "settings" -> B9xPageColumn("设置", dark, null) {
            // Picking a search hit navigates to an encoded destination that carries both the page
            // and the anchor of the matched row.
            SettingsSearch(SettingsSearchIndex.entries(settings)) { entry ->
                onNavigate(SettingsSearchDestination.encode(entry.page, entry.anchor))
            }
            // One row per SettingsRootPages entry, in list order, titled by the search index.
            SettingsRootPages.forEach { id -> B9xNavRow(SettingsSearchIndex.pageTitle(id), { onNavigate(id) }) }
        }
        "language_settings" -> LanguageSettingsPage(dark)
        "mode" -> if (CoolerDeviceCatalog.isBr62(channel)) {
            // The BR62 page has its own layout; the trailing block adds its lighting card and
            // links to the light, protection and screen pages.
            Br62ModePage(state, settings.rememberedManualPreset, MiuixTheme.colorScheme.primary, controls.setSmartPreset, controls.setManualPreset, controls.setRunMode, settings.softwareThermalMode) {
                Br62ModeLightingCard(state)
                listOf("light", "protection", "br62_screen").forEach { id -> B9xNavRow(SettingsSearchIndex.pageTitle(id), { onNavigate(id) }) }
            }
        } else B9xPageColumn(title, dark, back) {
            // The generic mode page is shared by every non-BR62 channel; legacy BlackShark adds
            // its own mode-light card below it.
            ModeControls(vm, controls, settings, state, channel, onNavigate)
            if (CoolerDeviceCatalog.isLegacyBlackShark(channel)) Br52IndependentModeLightCard(state)
        }
        "light" -> if (CoolerDeviceCatalog.isLegacyBlackShark(channel)) Br52LightPage(state)
        else if (CoolerDeviceCatalog.isBr62(channel)) Br62LightPage(state)
        else B9xPageColumn(title, dark, back) {
            // The basic LED controls always show here; the extended RedMagic block is added only
            // for RedMagic channels that RedMagicLegacyLight does not class as legacy.
            LightControls(controls, state)
            if (CoolerDeviceCatalog.isRedMagic(channel) && !RedMagicLegacyLight.isLegacy(channel)) RedMagicLightControls(state, channel, controls.refreshDetails) { onNavigate("firmware") }
        }
        "protection" -> if (CoolerDeviceCatalog.isLegacyBlackShark(channel)) Br52ProtectionPage(state, controls.setColdProtection)
        else if (CoolerDeviceCatalog.isBr62(channel)) Br62ProtectionPage(state, controls.setColdProtection)
        else B9xPageColumn(title, dark, back) { SwitchRow("防冷凝保护", state.coldProtectionActive, controls.setColdProtection) }
        "timer" -> {
            // The local shutdown timer has its own flow, read only on this page.
            val timer by vm.localShutdownTimerState.collectAsStateWithLifecycle()
            when {
                // Only the BR62 timer page is given the remaining seconds; the BR52 page gets only
                // the device state.
                CoolerDeviceCatalog.isBr62(channel) -> Br62TimerPage(state, timer.remainingSeconds, controls.setTimedShutdown)
                CoolerDeviceCatalog.isLegacyBlackShark(channel) -> Br52TimerPage(state, controls.setTimedShutdown)
                else -> B9xPageColumn(title, dark, back) { TimerControls(controls, timer.active, timer.remainingSeconds) }
            }
        }
        "curve" -> B9xPageColumn(title, dark, back) {
            // RedMagic channels edit a software curve kept in settings as an encoded value.
            if (CoolerDeviceCatalog.isRedMagic(channel)) {
                val repository = (LocalContext.current.applicationContext as B9xApplication).repository
                // The encoded curve is written straight to the repository rather than through
                // B9xControls.
                RedMagicCurveEditor(settings.redMagicSoftwareCurve, 11) { encoded -> repository.setRedMagicSoftwareCurve(encoded) }
            } else CurveControls(controls, settings)
        }
        "firmware" -> B9xPageColumn(title, dark, back) {
            // Missing versions show as "--".
            InfoRow("固件版本", state.firmwareVersion ?: "--")
            InfoRow("蓝牙模块版本", state.bluetoothModuleVersion ?: "--")
            // The MAC address is preferred, then the connection address, then "--".
            InfoRow("设备地址", state.macAddress ?: state.address ?: "--")
            B9xNavRow("刷新设备信息", controls.refreshDetails)
            // The lighting-firmware flash entry appears only on RedMagic channels.
            if (CoolerDeviceCatalog.isRedMagic(channel)) B9xNavRow("刷写灯效固件", controls.pickFirmwareImage)
        }
        "br62_screen" -> B9xPageColumn(title, dark, back) {
            Br62ScreenControls(controls, state)
            Br62AlbumControls(state)
        }
        "automation" -> B9xPageColumn(title, dark, back) { AutomationControls(vm, controls, settings, channel) }
        else -> B9xPageColumn(title, dark, back) { SettingsPageControls(page, vm, controls, settings, state, onNavigate) }
    }
}

/**
 * The order of this list is the order of the rows on the settings root.
 */
private val SettingsRootPages = listOf(
    "language_settings", "appearance_settings", "home_content", "animation_settings", "device_settings",
    "integration_settings", "surface_display_settings", "capabilities_settings", "data_advanced_settings",
    "runtime_log", "about_us", "disclaimer",
)

/**
 * The device home page: artwork on top, then the sections named in settings.homeSections, in their
 * stored order.
 */
@Composable
private fun HomePage(
    vm: MainViewModel,
    controls: B9xControls,
    settings: B9xUserSettings,
    state: B9xDeviceState,
    dark: Boolean,
    onNavigate: (String) -> Unit,
) {
    // Connection, telemetry, automation badge and CPU temperature are separate flows, all
    // collected here.
    val connection by vm.connectionState.collectAsStateWithLifecycle()
    val telemetry by vm.telemetryState.collectAsStateWithLifecycle()
    val badge by vm.automationBadgeState.collectAsStateWithLifecycle()
    val cpu by vm.cpuTemperature.collectAsStateWithLifecycle()
    // The title falls back from the live device name to the last stored name, then to the default
    // label.
    B9xPageColumn(state.deviceName ?: settings.lastDeviceName ?: "冰环", dark, null) {
        // A custom device image URI takes precedence; otherwise CoolerArtwork picks a bundled
        // image from the device name, channel and appearance id.
        DeviceArtworkMedia(
            uri = settings.customDeviceImageUri,
            fallbackRes = CoolerArtwork.homeRes(state.deviceName, state.deviceChannel, state.appearanceId),
            description = state.deviceName ?: "",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        )
        // Section ids are trimmed; an unknown id draws nothing and a repeated id draws its section
        // again.
        settings.homeSections.split(',').map { it.trim() }.forEach { section ->
            when (section) {
                "overview" -> {
                    InfoRow("连接状态", connection.name)
                    InfoRow("运行模式", state.runMode.displayName)
                    // The metrics in the stored order, read from the live telemetry.
                    val live = state.copy(rpm = telemetry.rpm, coldTemperature = telemetry.coldTemperature, hotTemperature = telemetry.hotTemperature, coldRunLevel = telemetry.coldRunLevel, windRunLevel = telemetry.windRunLevel)
                    // Metric keys are trimmed, blanks are dropped and repeats are removed, so
                    // "rpm, cpu,,rpm" gives rpm then cpu; "cpu" is read from its own flow with one
                    // decimal (41.26 shows as "41.3℃") and shows "--" when null.
                    settings.homeMetricOrder.split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct().forEach { key ->
                        if (key == "cpu") InfoRow("CPU 温度", cpu?.let { "%.1f℃".format(it) } ?: "--")
                        else InfoRow(B9xPresentationFormatter.label(key), B9xPresentationFormatter.value(key, live, badge.owner, badge.batteryTemperature, state.freezeSwitchChecked))
                    }
                    // Only one of the two rows shows, depending on the device's connected flag.
                    if (state.connected) B9xNavRow("断开连接", controls.disconnect) else B9xNavRow("连接设备", controls.connect)
                    B9xNavRow("刷新", controls.refresh)
                    B9xNavRow("我的设备", { onNavigate("saved_devices_settings") })
                }
                "automation" -> B9xNavRow("自动化", { onNavigate("automation") }, badge.lastAction)
                "mode" -> B9xNavRow("散热模式", { onNavigate("mode") }, state.runMode.displayName)
                "quick" -> {
                    // Blank entries are dropped and the rest are paired into rows of two; e.g.
                    // "a,b,c" gives [[a,b],[c]].
                    val rows = settings.homeQuickFeatures.split(',').filter { it.isNotBlank() }.chunked(2)
                    // The quick-feature list is capped at 480dp of height.
                    LazyColumn(Modifier.heightIn(max = 480.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(rows.size) { index ->
                            DeviceTabItemRow(this, index, rows, state, vm.telemetryState, vm.localShutdownTimerState, dark, onNavigate, controls.setFreezeMode, { controls.setFreezeMode(true) }, settings)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ColumnScope.ModeControls(
    vm: MainViewModel,
    controls: B9xControls,
    settings: B9xUserSettings,
    state: B9xDeviceState,
    channel: String,
    onNavigate: (String) -> Unit,
) {
    // The profile for the resolved channel decides which of the controls below appear and what
    // ranges they take.
    val profile = FlydigiDeviceProfiles.fromChannel(channel)
    // Only run modes with a raw value of 0 or more are offered.
    ChoiceRow("运行模式", B9xRunMode.entries.filter { it.raw >= 0 }.map { it.raw to it.displayName }, state.runMode.raw, controls.setRunMode)
    if (profile.smartPresets.isNotEmpty()) {
        // The preset the device reports as requested is highlighted; without one, the remembered
        // setting is.
        ChoiceRow("智能预设", profile.smartPresets.map { it.id to it.label }, state.smartPresetRequested ?: settings.rememberedSmartPreset, controls.setSmartPreset)
    }
    // Manual presets are identified by their position in the profile's list.
    profile.cooling?.manualPresets?.takeIf { it.isNotEmpty() }?.let { presets ->
        ChoiceRow("固定功率档位", presets.mapIndexed { index, preset -> index to preset.label }, state.manualPresetRequested ?: settings.rememberedManualPreset, controls.setManualPreset)
    }
    // Each draft is keyed on its device value, so a new reading from the device resets the slider;
    // a missing target temperature starts at 6.
    var target by remember(state.targetTemperature) { mutableFloatStateOf((state.targetTemperature ?: 6).toFloat()) }
    var wind by remember(state.windLevel) { mutableFloatStateOf(state.windLevel.toFloat()) }
    var cold by remember(state.coldLevel) { mutableFloatStateOf(state.coldLevel.toFloat()) }
    // The repository tunes only profiles with run-mode parameter tuning, within their limits, and the B6X's listed targets.
    val limits = profile.cooling?.takeIf { profile.supportsRunModeParameterTuning }
    // Without tuning limits, the slider spans the lowest to the highest listed target; e.g. a list
    // of 4, 6 and 8 gives 4..8.
    val targets = limits?.let { it.targetTemperatureMinC..it.targetTemperatureMaxC } ?: profile.discreteTargetTemperaturesC.takeIf { it.isNotEmpty() }?.let { it.min()..it.max() }
    // Letting go of any of the three sliders sends all three rounded drafts together, so the other
    // two are resent with their current values.
    if (targets != null) SliderRow("目标温度 ${target.roundToInt()}℃", target, targets.first.toFloat()..targets.last.toFloat(), { target = it }) { controls.setModeParameters(target.roundToInt(), wind.roundToInt(), cold.roundToInt()) }
    if (limits != null) SliderRow("风扇档位 ${wind.roundToInt()}", wind, limits.windLevelMin.toFloat()..limits.windLevelMax.toFloat(), { wind = it }) { controls.setModeParameters(target.roundToInt(), wind.roundToInt(), cold.roundToInt()) }
    if (limits != null) SliderRow("制冷档位 ${cold.roundToInt()}", cold, 0f..limits.coldLevelMax.toFloat(), { cold = it }) { controls.setModeParameters(target.roundToInt(), wind.roundToInt(), cold.roundToInt()) }
    // Live fan and cooling output run 0..10 and go through the view model, not B9xControls.
    var fan by remember(state.windRunLevel) { mutableFloatStateOf(state.windRunLevel.toFloat()) }
    var coldLevel by remember(state.coldRunLevel) { mutableFloatStateOf(state.coldRunLevel.toFloat()) }
    SliderRow("风扇输出 ${fan.roundToInt()}", fan, 0f..10f, { fan = it }) { vm.setFan(fan.roundToInt()) }
    SliderRow("制冷输出 ${coldLevel.roundToInt()}", coldLevel, 0f..10f, { coldLevel = it }) { vm.setCold(coldLevel.roundToInt()) }
    // The freeze switch reads the repository at each composition rather than the device state.
    if (profile.supportsFreeze) SwitchRow("急冻模式", vm.repository.freezeControlChecked(), controls.setFreezeMode)
    // The power switch shows on only when redMagicPowered is true; null shows off.
    if (profile.supportsHardwarePowerSwitch) SwitchRow("散热器电源", state.redMagicPowered == true, controls.setRedMagicPower)
    if (profile.supportsCustomCurve || profile.supportsSoftwareFreeFrequency) B9xNavRow("自由变频", { onNavigate("curve") })
    // The software thermal choice appears only when the repository supports more than one mode for
    // this profile.
    val softwareModes = B9xSoftwareThermalMode.entries.filter { vm.repository.supportsSoftwareMode(profile, it) }
    if (softwareModes.size > 1) ChoiceRow(
        "软件温控",
        softwareModes.map { it.targetId to it.displayName },
        settings.softwareThermalMode,
        controls.setSoftwareThermalMode,
    )
    // Battery and cooler targets appear whenever a software thermal mode other than NONE is
    // stored.
    if (settings.softwareThermalMode != B9xSoftwareThermalMode.NONE.targetId) {
        var battery by remember(settings.batteryControlTargetC) { mutableFloatStateOf(settings.batteryControlTargetC) }
        var cooler by remember(settings.coolerControlTargetC) { mutableFloatStateOf(settings.coolerControlTargetC) }
        SliderRow("电池目标 %.1f℃".format(battery), battery, 25f..45f, { battery = it }) {
            // Moving the battery target keeps the upper bound at least one degree above it; e.g. a
            // target of 40 with a stored upper bound of 38 sends 41.
            controls.setSoftwareThermalTargets(battery, cooler, maxOf(battery + 1f, settings.batteryControlUpperC), settings.batteryControlResponsePercent)
        }
        SliderRow("散热器目标 %.1f℃".format(cooler), cooler, 0f..30f, { cooler = it }) {
            // The cooler target sends the stored upper bound and response unchanged.
            controls.setSoftwareThermalTargets(battery, cooler, settings.batteryControlUpperC, settings.batteryControlResponsePercent)
        }
        // Only customEnabled is changed; the rest of the thermal light profile is sent back as
        // stored.
        SwitchRow("温控灯光", settings.batteryThermalLight.customEnabled) { enabled ->
            controls.setSoftwareThermalLightProfile(settings.softwareThermalMode, settings.batteryThermalLight.copy(customEnabled = enabled))
        }
    }
    // These links show on the generic mode page for every channel; the screen link is added for
    // BR62 only.
    B9xNavRow("灯光", { onNavigate("light") })
    B9xNavRow("保护机制", { onNavigate("protection") })
    B9xNavRow("定时关机", { onNavigate("timer") })
    B9xNavRow("固件信息", { onNavigate("firmware") })
    if (CoolerDeviceCatalog.isBr62(channel)) B9xNavRow("屏幕显示", { onNavigate("br62_screen") })
}

@Composable
private fun ColumnScope.CurveControls(controls: B9xControls, settings: B9xUserSettings) {
    // Values that do not parse as integers are dropped; an empty result falls back to the
    // protocol's default levels, and the list is rebuilt only when the stored string changes.
    val levels = remember(settings.rememberedCustomCurve) {
        settings.rememberedCustomCurve.split(',').mapNotNull { it.trim().toIntOrNull() }
            .ifEmpty { com.b9x.controller.b9x.protocol.B9xProtocol.DEFAULT_CUSTOM_LEVELS }
            .toMutableList()
    }
    // Each node slider runs 1..10; on let-go it writes its value into the shared list and sends a
    // copy of the whole curve.
    levels.forEachIndexed { index, level ->
        var value by remember(settings.rememberedCustomCurve, index) { mutableFloatStateOf(level.toFloat()) }
        SliderRow("节点 ${index + 1}: ${value.roundToInt()}", value, 1f..10f, { value = it }) {
            levels[index] = value.roundToInt()
            controls.setCustomCurve(levels.toList())
        }
    }
}

@Composable
private fun ColumnScope.LightControls(controls: B9xControls, state: B9xDeviceState) {
    // The light switch goes straight to setLight; the other controls send the full LED
    // configuration.
    SwitchRow("灯光", state.ledEnabled, controls.setLight)
    var brightness by remember(state.ledBrightness) { mutableFloatStateOf(state.ledBrightness.toFloat()) }
    // A missing LED period starts the speed slider at 30.
    var speed by remember(state.ledPeriod) { mutableFloatStateOf((state.ledPeriod ?: 30).toFloat()) }
    // Every control sends the whole configuration, using the current brightness and speed drafts
    // and the device's colors and colorful flag.
    ChoiceRow("灯效", com.b9x.controller.b9x.model.B9xLedMode.entries.map { it.raw to it.displayName }, state.ledMode) { mode ->
        controls.setLedConfig(mode, speed.roundToInt(), state.ledColors, brightness.roundToInt(), state.ledColorful)
    }
    SliderRow("亮度 ${brightness.roundToInt()}%", brightness, 0f..100f, { brightness = it }) {
        controls.setLedConfig(state.ledMode, speed.roundToInt(), state.ledColors, brightness.roundToInt(), state.ledColorful)
    }
    // Speed runs 1..115 and is sent as the LED period.
    SliderRow("速度 ${speed.roundToInt()}", speed, 1f..115f, { speed = it }) {
        controls.setLedConfig(state.ledMode, speed.roundToInt(), state.ledColors, brightness.roundToInt(), state.ledColorful)
    }
    SwitchRow("多彩", state.ledColorful) { colorful ->
        controls.setLedConfig(state.ledMode, speed.roundToInt(), state.ledColors, brightness.roundToInt(), colorful)
    }
}

/**
 * RedMagic's extended lighting: the risk consent it needs, the lighting policy with its gradient
 * colours, and the saved config shown, picked from the firmware's effects or imported, and applied.
 */
@Composable
private fun ColumnScope.RedMagicLightControls(state: B9xDeviceState, channel: String, onRefreshVersion: () -> Unit, onOpenFirmware: () -> Unit) {
    // The repository is read off the application object, which is cast to B9xApplication.
    val repository = (LocalContext.current.applicationContext as B9xApplication).repository
    // Where the entry policy says the firmware is too old for its lighting, the page opens with the requirement.
    var requirement by remember(state.address) { mutableStateOf(RedMagicFirmwareLightEntryPolicy.requiresFirmware(channel, state.firmwareVersion)) }
    // Dismissing only closes the dialog; confirming closes it and opens the firmware page.
    RedMagicFirmwareLightRequirementDialog(requirement, state.firmwareVersion, { requirement = false }, onRefreshVersion) {
        requirement = false
        onOpenFirmware()
    }
    // The store is rebuilt per device address, and consent, config and policy are re-read whenever
    // the store changes.
    val store = remember(state.address) { repository.redMagicLightingStore() }
    var consent by remember(store) { mutableStateOf(repository.redMagicExtendedLightConsentGranted()) }
    var config by remember(store) { mutableStateOf(store.config()) }
    var policy by remember(store) { mutableStateOf(store.policy()) }
    // The consent row stays until granting returns true.
    if (!consent) B9xNavRow("确认扩展灯效风险", { consent = repository.grantRedMagicExtendedLightConsent() })
    val policies = listOf("normal" to "普通灯效", "linked" to "电池联动场景", "temperature" to "电池温度变色", "state" to "制冷档位变色", "freeTemperature" to "自由变频温度变色")
    // Options are indexed by position in policies; a stored policy not in the list gives -1, so no
    // option is highlighted, and the local policy changes only when the repository accepts the new
    // one.
    ChoiceRow("灯光策略", policies.indices.map { it to policies[it].second }, policies.indexOfFirst { it.first == policy }) { index ->
        if (repository.setRedMagicLightingPolicy(policies[index].first)) policy = policies[index].first
    }
    // The status colour editor shows only for the three policies that change colour with a
    // reading.
    if (policy in setOf("temperature", "state", "freeTemperature")) RedMagicStatusLightEditor(store, policy)
    // Saving, updating the shown config and previewing on the device happen together, so the
    // preview always matches what is stored.
    fun apply(next: RedMagicLightingStore.Config) {
        store.save(next)
        config = next
        repository.previewRedMagicLighting(next)
    }
    RedMagicAnimatedLightPreview(config)
    // The firmware's effects 1..8 are light modes 301..308.
    FirmwareLightDropdown(config.mode - 300, consent && RedMagicFirmwareLight.selectable(channel, state.firmwareVersion)) { effect ->
        apply(config.copy(mode = 300 + effect))
    }
    // The import is capped by the palette size the firmware version allows, and the decoded config
    // goes through the same apply step.
    RedMagicLightImport(config, RedMagicFirmwareLight.paletteCapacity(state.firmwareVersion)) { decoded -> apply(decoded.config) }
}

@Composable
private fun ColumnScope.TimerControls(controls: B9xControls, active: Boolean, remainingSeconds: Int) {
    // Duration and repeat are local to this page, start at 30 minutes and off, and are not read
    // from settings.
    var minutes by remember { mutableFloatStateOf(30f) }
    var repeat by remember { mutableStateOf(false) }
    // Remaining seconds show as minutes and seconds; e.g. 125 shows "2:05".
    InfoRow("剩余时间", if (active) "%d:%02d".format(remainingSeconds / 60, remainingSeconds % 60) else "未开启")
    // The slider sends nothing on let-go; its value is used only when the timer switch is flipped.
    SliderRow("时长 ${minutes.roundToInt()} 分钟", minutes, 1f..240f, { minutes = it }) {}
    SwitchRow("每次连接重复", repeat) { repeat = it }
    // Minutes are sent as seconds; e.g. 45 minutes sends 2700.
    SwitchRow("定时关机", active) { enabled -> controls.setTimedShutdown(enabled, repeat, minutes.roundToInt() * 60) }
}

@Composable
private fun ColumnScope.Br62ScreenControls(controls: B9xControls, state: B9xDeviceState) {
    // A null screen or saver state counts as off.
    val screenOn = state.br62LcdScreenOn == true
    val saverOn = state.br62LcdSaverOn == true
    // Each switch sends both flags, taking the other one from the device state.
    SwitchRow("屏幕", screenOn) { controls.setBr62LcdState(it, saverOn) }
    SwitchRow("屏保", saverOn) { controls.setBr62LcdState(screenOn, it) }
    // Wallpapers 1..6 are offered; a null wallpaper id gives -1, so none is highlighted.
    ChoiceRow("壁纸", (1..6).map { it to "壁纸 $it" }, state.br62LcdWallpaperSid ?: -1, controls.setBr62LcdWallpaper)
    // Each saver switch sends all three display flags, replacing only its own.
    SwitchRow("屏保显示制冷温度", state.br62SaverCold) { controls.setBr62LcdSaverParams(it, state.br62SaverRpm, state.br62SaverPower) }
    SwitchRow("屏保显示转速", state.br62SaverRpm) { controls.setBr62LcdSaverParams(state.br62SaverCold, it, state.br62SaverPower) }
    SwitchRow("屏保显示功率", state.br62SaverPower) { controls.setBr62LcdSaverParams(state.br62SaverCold, state.br62SaverRpm, it) }
    B9xNavRow("上传静态壁纸", controls.pickBr62Wallpaper, state.br62WallpaperUploadStatus)
}

@Composable
private fun ColumnScope.AutomationControls(vm: MainViewModel, controls: B9xControls, settings: B9xUserSettings, channel: String) {
    // The automation state's last action is shown as the status line.
    val automation by vm.automationState.collectAsStateWithLifecycle()
    InfoRow("状态", automation.lastAction)
    SwitchRow("自动化总开关", settings.automationMaster, controls.setAutomationMaster)
    SwitchRow("充电自动化", settings.chargingAutomationEnabled, controls.setChargingAutomationEnabled)
    TargetRow("充电时模式", settings.chargingTargetMode, settings.chargingTargetPreset, controls.setChargingTarget)
    SwitchRow("拔电后恢复", settings.chargingRestoreOnUnplug, controls.setChargingRestoreOnUnplug)
    SwitchRow("拔电后关闭自动开启的散热器", settings.chargingShutdownOnUnplugIfAutoStarted, controls.setChargingShutdownOnUnplugIfAutoStarted)
    SwitchRow("充满后关机", settings.chargingFullShutdownEnabled, controls.setChargingFullShutdownEnabled)
    var delayMinutes by remember(settings.chargingFullShutdownDelayMinutes) { mutableFloatStateOf(settings.chargingFullShutdownDelayMinutes.toFloat()) }
    // The range setChargingFullShutdownDelayMinutes takes: a BR52 30..180 in 30-minute steps, a BR62 1..240, others 1..120.
    val br52 = CoolerDeviceCatalog.isLegacyBlackShark(channel)
    // The slider range follows the channel, matching the ranges the setter takes.
    val delayRange = if (br52) 30f..180f else if (CoolerDeviceCatalog.isBr62(channel)) 1f..240f else 1f..120f
    // On BR52, 4 inner steps over 30..180 leave only 30, 60, 90, 120, 150 and 180.
    SliderRow("充满后延迟 ${delayMinutes.roundToInt()} 分钟", delayMinutes, delayRange, { delayMinutes = it }, if (br52) 4 else 0) { controls.setChargingFullShutdownDelayMinutes(delayMinutes.roundToInt()) }
    val context = LocalContext.current
    // Turning game automation on goes through the permission request; its fallback opens the
    // usage-access settings, and runCatching drops a failure to start that activity.
    val setGameAutomation = rememberGameAutomationPermissionRequest(controls.setGameAutomationEnabled) {
        runCatching { context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) }
    }
    SwitchRow("游戏自动化", settings.gameAutomationEnabled, setGameAutomation)
    TextRow("游戏包名（逗号分隔）", settings.gamePackages, controls.setGamePackages)
    // The picker stays open until its close callback clears the flag.
    var pickGames by remember { mutableStateOf(false) }
    B9xNavRow("选择游戏", { pickGames = true })
    if (pickGames) GameAppPicker(settings.gamePackages, controls.setGamePackages) { pickGames = false }
    TargetRow("游戏时模式", settings.gameTargetMode, settings.gameTargetPreset, controls.setGameTarget)
    SwitchRow("电池温度自动化", settings.batteryAutomationEnabled, controls.setBatteryAutomationEnabled)
    var hot by remember(settings.batteryHotThreshold) { mutableFloatStateOf(settings.batteryHotThreshold) }
    var recover by remember(settings.batteryRecoverThreshold) { mutableFloatStateOf(settings.batteryRecoverThreshold) }
    // Both thresholds are sent together from whichever slider was let go.
    SliderRow("高温阈值 %.1f℃".format(hot), hot, 30f..50f, { hot = it }) { controls.setBatteryThresholds(hot, recover) }
    SliderRow("恢复阈值 %.1f℃".format(recover), recover, 25f..48f, { recover = it }) { controls.setBatteryThresholds(hot, recover) }
    TargetRow("高温时模式", settings.batteryTargetMode, settings.batteryTargetPreset, controls.setBatteryTarget)
    var overrideSeconds by remember(settings.manualOverrideSeconds) { mutableFloatStateOf(settings.manualOverrideSeconds.toFloat()) }
    // Manual override runs 0..600 seconds.
    SliderRow("手动接管 ${overrideSeconds.roundToInt()} 秒", overrideSeconds, 0f..600f, { overrideSeconds = it }) { controls.setManualOverrideSeconds(overrideSeconds.roundToInt()) }
    B9xNavRow("结束手动接管", controls.clearManualOverride)
}

@Composable
private fun ColumnScope.SettingsPageControls(
    page: String,
    vm: MainViewModel,
    controls: B9xControls,
    settings: B9xUserSettings,
    state: B9xDeviceState,
    onNavigate: (String) -> Unit,
) {
    val context = LocalContext.current
    when (page) {
        "appearance_settings" -> {
            // The icon style is read once from B9xBranding and updated locally after each choice,
            // since it is not part of the settings flow.
            val styles = listOf(B9xBranding.STYLE_ORIGINAL, B9xBranding.STYLE_LEGACY_FLY, B9xBranding.STYLE_S, B9xBranding.STYLE_X, B9xBranding.STYLE_ART_1, B9xBranding.STYLE_ART_2)
            var style by remember { mutableStateOf(B9xBranding.style(context)) }
            // Styles are offered by position in styles; an unknown stored style gives -1, so none
            // is highlighted.
            ChoiceRow("应用图标", styles.mapIndexed { index, it -> index to B9xBranding.title(it) }, styles.indexOf(style)) { index ->
                B9xBranding.setStyle(context, styles[index])
                style = styles[index]
            }
            listOf("appearance_theme", "appearance_glass", "appearance_home", "appearance_motion").forEach { id ->
                B9xNavRow(SettingsSearchIndex.pageTitle(id), { onNavigate(id) })
            }
        }
        "appearance_theme" -> {
            // The stored strings "system", "light" and "dark" map to indices 0..2, and the picked
            // index maps back to its string.
            ChoiceRow("界面明暗", listOf(0 to "跟随系统", 1 to "浅色", 2 to "深色"), listOf("system", "light", "dark").indexOf(settings.darkMode)) {
                controls.setDarkMode(listOf("system", "light", "dark")[it])
            }
            // Presets 0..4 are labelled 1..5.
            ChoiceRow("主题强调色", (0..4).map { it to "颜色 ${it + 1}" }, settings.accentPreset, controls.setAccentPreset)
            // The stored ARGB is shown as #RRGGBB without its alpha; on save the hex is parsed and
            // given full alpha, e.g. "#1E88E5" becomes 0xFF1E88E5, and text that does not parse
            // sends null.
            TextRow("自定义主题颜色（#RRGGBB）", settings.customAccentArgb?.let { "#%06X".format(it and 0xFFFFFF) } ?: "") { text ->
                controls.setCustomAccentArgb(text.removePrefix("#").toLongOrNull(16)?.let { (0xFF000000 or it).toInt() })
            }
        }
        "appearance_glass" -> {
            val s = settings
            // Each switch sends all seven appearance flags, replacing only its own.
            SwitchRow("液态玻璃底栏", s.liquidGlassBottomBar) { controls.setLiquidAppearance(it, s.glassCardsEnabled, s.liquidGlowEnabled, s.transparentBottomBar, s.hideBottomBarText, s.glassCardBlurEnabled, s.liquidGlassSwitchesEnabled) }
            SwitchRow("玻璃卡片效果", s.glassCardsEnabled) { controls.setLiquidAppearance(s.liquidGlassBottomBar, it, s.liquidGlowEnabled, s.transparentBottomBar, s.hideBottomBarText, s.glassCardBlurEnabled, s.liquidGlassSwitchesEnabled) }
            SwitchRow("HyperOS 动态背景光晕", s.liquidGlowEnabled) { controls.setLiquidAppearance(s.liquidGlassBottomBar, s.glassCardsEnabled, it, s.transparentBottomBar, s.hideBottomBarText, s.glassCardBlurEnabled, s.liquidGlassSwitchesEnabled) }
            SwitchRow("透明底栏", s.transparentBottomBar) { controls.setLiquidAppearance(s.liquidGlassBottomBar, s.glassCardsEnabled, s.liquidGlowEnabled, it, s.hideBottomBarText, s.glassCardBlurEnabled, s.liquidGlassSwitchesEnabled) }
            SwitchRow("隐藏底部栏文字", s.hideBottomBarText) { controls.setLiquidAppearance(s.liquidGlassBottomBar, s.glassCardsEnabled, s.liquidGlowEnabled, s.transparentBottomBar, it, s.glassCardBlurEnabled, s.liquidGlassSwitchesEnabled) }
            SwitchRow("全局卡片模糊", s.glassCardBlurEnabled) { controls.setLiquidAppearance(s.liquidGlassBottomBar, s.glassCardsEnabled, s.liquidGlowEnabled, s.transparentBottomBar, s.hideBottomBarText, it, s.liquidGlassSwitchesEnabled) }
            SwitchRow("液态玻璃开关", s.liquidGlassSwitchesEnabled) { controls.setLiquidAppearance(s.liquidGlassBottomBar, s.glassCardsEnabled, s.liquidGlowEnabled, s.transparentBottomBar, s.hideBottomBarText, s.glassCardBlurEnabled, it) }
            // Card alpha runs 0.2..1 and is shown as a percentage; e.g. 0.65 shows "65%".
            var alpha by remember(s.homeCardAlpha) { mutableFloatStateOf(s.homeCardAlpha) }
            SliderRow("全局卡片透明度 ${(alpha * 100).roundToInt()}%", alpha, 0.2f..1f, { alpha = it }) { controls.setHomeCardAlpha(alpha) }
        }
        "appearance_home" -> {
            ChoiceRow("主页背景", listOf(0 to "极光", 1 to "蓝雾", 2 to "石墨", 3 to "纯净"), settings.backgroundPreset, controls.setBackgroundPreset)
            B9xNavRow("自定义背景", controls.pickBackground, settings.customBackgroundUri)
            // The clear rows appear only when a custom URI is stored.
            if (settings.customBackgroundUri != null) B9xNavRow("清除自定义背景", { vm.setCustomBackgroundUri(null) })
            B9xNavRow("散热器图片", controls.pickDeviceImage, settings.customDeviceImageUri)
            if (settings.customDeviceImageUri != null) B9xNavRow("恢复默认散热器图片", { vm.setCustomDeviceImageUri(null) })
        }
        "appearance_motion", "animation_settings" -> {
            val s = settings
            // Each motion control sends all ten motion values, replacing only its own.
            SwitchRow("页面动画", s.animationEnabled) { controls.setMotionSettings(it, s.listAnimationEnabled, s.predictiveBackEnabled, s.popEnterFromRight, s.transitionAnimType, s.popTransitionAnimType, s.predictivePopAnimType, s.transitionAnimDuration, s.popTransitionAnimDuration, s.predictivePopAnimDuration) }
            SwitchRow("列表动画", s.listAnimationEnabled) { controls.setMotionSettings(s.animationEnabled, it, s.predictiveBackEnabled, s.popEnterFromRight, s.transitionAnimType, s.popTransitionAnimType, s.predictivePopAnimType, s.transitionAnimDuration, s.popTransitionAnimDuration, s.predictivePopAnimDuration) }
            SwitchRow("预测性返回", s.predictiveBackEnabled) { controls.setMotionSettings(s.animationEnabled, s.listAnimationEnabled, it, s.popEnterFromRight, s.transitionAnimType, s.popTransitionAnimType, s.predictivePopAnimType, s.transitionAnimDuration, s.popTransitionAnimDuration, s.predictivePopAnimDuration) }
            val types = B9xNavAnimationType.entries
            // The picker's open flag is shared with setShowPicker and with each MotionTypeItem.
            val showPicker = remember { mutableStateOf(false) }
            B9xNavRow("切换动画", { setShowPicker(showPicker, !showPicker.value) }, B9xNavAnimationType.fromId(s.transitionAnimType).title)
            // Picking a type sets the transition, pop and predictive-pop types to the same id.
            if (showPicker.value) LazyColumn(Modifier.heightIn(max = 420.dp)) {
                items(types.size) { index ->
                    MotionTypeItem(types, index, B9xNavAnimationType.fromId(s.transitionAnimType), { id ->
                        controls.setMotionSettings(s.animationEnabled, s.listAnimationEnabled, s.predictiveBackEnabled, s.popEnterFromRight, id, id, id, s.transitionAnimDuration, s.popTransitionAnimDuration, s.predictivePopAnimDuration)
                    }, showPicker)
                }
            }
            var duration by remember(s.transitionAnimDuration) { mutableFloatStateOf(s.transitionAnimDuration.toFloat()) }
            // One slider sets all three animation durations to the same rounded value.
            SliderRow("动画时长 ${duration.roundToInt()}ms", duration, 0f..1200f, { duration = it }) {
                controls.setMotionSettings(s.animationEnabled, s.listAnimationEnabled, s.predictiveBackEnabled, s.popEnterFromRight, s.transitionAnimType, s.popTransitionAnimType, s.predictivePopAnimType, duration.roundToInt(), duration.roundToInt(), duration.roundToInt())
            }
            // Each tap plays the chosen page animation once on the card below.
            var previewRequest by remember { mutableIntStateOf(0) }
            B9xNavRow("动画预览", { previewRequest++ })
            // The preview card replays with the stored transition type, duration and enabled flag
            // each time the counter above changes.
            B9xMotionPreviewHost(previewRequest, B9xMotionPreviewKind.ENTER, s.transitionAnimType, s.transitionAnimDuration, s.animationEnabled) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).b9xRoundedSurface(18.dp, MiuixTheme.colorScheme.surfaceContainer).padding(16.dp)) {
                    LocalizedText(B9xNavAnimationType.fromId(s.transitionAnimType).title)
                }
            }
            SwitchRow("减少动态效果", s.reduceMotion, controls.setReduceMotion)
            var startup by remember(s.startupAnimationDurationMs) { mutableFloatStateOf(s.startupAnimationDurationMs.toFloat()) }
            SliderRow("开屏动画时长 ${startup.roundToInt()}ms", startup, 0f..3000f, { startup = it }) { controls.setStartupAnimationDurationMs(startup.roundToInt()) }
            // The stored strings "system", "portrait" and "landscape" map to indices 0..2.
            ChoiceRow("屏幕方向", listOf(0 to "跟随系统", 1 to "竖屏", 2 to "横屏"), listOf("system", "portrait", "landscape").indexOf(s.orientationMode)) {
                controls.setOrientationMode(listOf("system", "portrait", "landscape")[it])
            }
        }
        "home_content" -> {
            // The three comma lists that drive the home page are edited as raw text, and each save
            // sends all three.
            TextRow("指标顺序", settings.homeMetricOrder) { controls.setHomeContent(it, settings.homeQuickFeatures, settings.homeSections) }
            TextRow("快捷功能", settings.homeQuickFeatures) { controls.setHomeContent(settings.homeMetricOrder, it, settings.homeSections) }
            TextRow("主页区块", settings.homeSections) { controls.setHomeContent(settings.homeMetricOrder, settings.homeQuickFeatures, it) }
        }
        "device_settings" -> {
            SwitchRow("自动重连", settings.autoReconnect, controls.setAutoReconnect)
            SwitchRow("连接后恢复模式", settings.autoRestoreMode, controls.setAutoRestoreMode)
            // Links to the device sub-pages, titled by the search index.
            listOf("saved_devices_settings", "device_model_settings", "connection_popup_settings", "redmagic_runtime_settings", "background_runtime_settings").forEach { id ->
                B9xNavRow(SettingsSearchIndex.pageTitle(id), { onNavigate(id) })
            }
            B9xNavRow("忘记当前设备", controls.forgetDevice)
        }
        "saved_devices_settings" -> SavedDevices(vm, controls, settings)
        "device_model_settings" -> {
            // Models are offered by position; the stored channel highlights the model whose
            // channel equals it, or none when no model matches.
            ChoiceRow("设备型号", FlydigiCoolerModel.entries.mapIndexed { index, model -> index to model.displayName },
                FlydigiCoolerModel.entries.indexOfFirst { it.channel == settings.deviceChannel }) {
                controls.setDeviceChannel(FlydigiCoolerModel.entries[it].channel)
            }
            InfoRow("固件版本", state.firmwareVersion ?: "--")
        }
        "connection_popup_settings" -> {
            val popup = settings.connectionPopup
            // Each popup control sends a copy of the popup settings with just its own field
            // changed.
            SwitchRow("连接弹窗", popup.enabled) { controls.setConnectionPopup(popup.copy(enabled = it)) }
            SwitchRow("在其他应用上显示", popup.externalEnabled) { controls.setConnectionPopup(popup.copy(externalEnabled = it)) }
            SwitchRow("持续扫描", popup.continuousScan) { controls.setConnectionPopup(popup.copy(continuousScan = it)) }
            SwitchRow("只弹出已保存设备", popup.savedOnly) { controls.setConnectionPopup(popup.copy(savedOnly = it)) }
            SwitchRow("横屏时不弹出", popup.landscapeGuard) { controls.setConnectionPopup(popup.copy(landscapeGuard = it)) }
            TextRow("自定义标题", popup.customTitle) { controls.setConnectionPopup(popup.copy(customTitle = it)) }
            TextRow("自定义副标题", popup.customSubtitle) { controls.setConnectionPopup(popup.copy(customSubtitle = it)) }
            B9xNavRow("弹窗背景", controls.pickPopupBackground, popup.backgroundUri)
            B9xNavRow("弹窗设备图片", controls.pickPopupDeviceImage, popup.deviceImageUri)
        }
        "redmagic_runtime_settings" -> {
            RedMagicAdditionalSettings()
            RedMagicDesktopSettings(state) { onNavigate("firmware") }
        }
        "background_runtime_settings" -> {
            SwitchRow("后台稳定优先", settings.backgroundStablePriority, controls.setBackgroundStablePriority)
            B9xNavRow("启动后台服务", { vm.ensureBackgroundService() })
        }
        "integration_settings" -> {
            // The activation request callback comes from the composition local.
            B9xNavRow("选择激活方式", LocalB9xActivationRequest.current)
            B9xNavRow("Shizuku 激活", { controls.selectActivationMethod("shizuku") })
            B9xNavRow(SettingsSearchIndex.pageTitle("surface_display_settings"), { onNavigate("surface_display_settings") })
        }
        "surface_display_settings", "surface_super_island", "surface_native_island", "surface_notification" -> {
            SwitchRow("增强通知", settings.enhancedNotification, controls.setEnhancedNotification)
            SwitchRow("HyperOS 超级岛", settings.superIslandEnabled) { vm.setSuperIslandEnabled(it) }
            SwitchRow("Android 原生岛", settings.nativeIslandEnabled) { vm.setNativeIslandEnabled(it) }
            // Only "keep" maps to 1; any other stored value shows as "hide".
            ChoiceRow("断开后", listOf(0 to "隐藏", 1 to "保留"), if (settings.disconnectSurfaceBehavior == "keep") 1 else 0) {
                controls.setDisconnectSurfaceBehavior(if (it == 1) "keep" else "hide")
            }
            val display = settings.surfaceDisplay
            SwitchRow("显示转速环", display.superIslandShowRpmRing) { controls.setSurfaceDisplay(display.copy(superIslandShowRpmRing = it)) }
            SwitchRow("外发光", display.superIslandOuterGlow) { controls.setSurfaceDisplay(display.copy(superIslandOuterGlow = it)) }
            SwitchRow("隐藏通知图标", display.notificationHideIcon) { controls.setSurfaceDisplay(display.copy(notificationHideIcon = it)) }
            // Links to the sub-pages show only on the parent page.
            if (page == "surface_display_settings") listOf("surface_super_island", "surface_native_island", "surface_notification").forEach { id ->
                B9xNavRow(SettingsSearchIndex.pageTitle(id), { onNavigate(id) })
            }
        }
        "capabilities_settings" -> {
            SwitchRow("已了解超频风险", settings.overclockWarningAcknowledged, controls.setOverclockWarningAcknowledged)
            SwitchRow("防冷凝保护", state.coldProtectionActive, controls.setColdProtection)
            val profile = FlydigiDeviceProfiles.fromChannel(settings.deviceChannel)
            // CUSTOM is offered only when the profile supports a custom curve, and the whole
            // choice appears only with quick-mode support.
            if (profile.supportsQuickMode) ChoiceRow("按键与快捷控制", listOf(B9xRunMode.SMART, B9xRunMode.MANUAL, B9xRunMode.CUSTOM).filter { it != B9xRunMode.CUSTOM || profile.supportsCustomCurve }.map { it.raw to it.displayName }, state.quickMode, controls.setQuickMode)
        }
        "data_advanced_settings" -> {
            B9xNavRow("导出设置", controls.exportSettings)
            B9xNavRow("导入设置", controls.importSettings)
            SwitchRow("宣传演示模式", settings.demoModeEnabled, controls.setDemoModeEnabled)
            // The row's summary is the last recorded crash.
            B9xNavRow("清除最近崩溃记录", ClearLastCrashAction(B9xRuntimeLog), B9xRuntimeLog.lastCrash.collectAsStateWithLifecycle().value)
            B9xNavRow(SettingsSearchIndex.pageTitle("runtime_log"), { onNavigate("runtime_log") })
        }
        "runtime_log" -> {
            // The counter forces the log text to be re-read after clearing, along with each change
            // to the log entries.
            var version by remember { mutableStateOf(0) }
            SwitchRow("启用运行日志", B9xRuntimeLog.enabled.collectAsStateWithLifecycle().value) { B9xRuntimeLog.setEnabled(context, it) }
            B9xNavRow("清空日志", { RuntimeLogClearAction(B9xRuntimeLog)(); version++ })
            val text = remember(version, B9xRuntimeLog.entries.collectAsStateWithLifecycle().value) { B9xRuntimeLog.text() }
            // Only the last 8,000 characters are shown; a blank log shows the empty-log text.
            LocalizedText(text.takeLast(8_000).ifBlank { "暂无日志" }, Modifier.padding(16.dp), fontSize = 12.sp)
        }
        "about_us" -> {
            InfoRow("版本", "${BuildConfig.VERSION_CODE}")
            listOf("about_version_update", "about_special_thanks", "about_community", "about_open_source", "reward_support").forEach { id ->
                B9xNavRow(SettingsSearchIndex.pageTitle(id), { onNavigate(id) })
            }
        }
        "about_version_update" -> Column(Modifier.padding(16.dp)) { AppUpdateCheckControls() }
        else -> LocalizedText(SettingsSearchIndex.pageTitle(page), Modifier.padding(16.dp))
    }
}

@Composable
private fun ColumnScope.SavedDevices(vm: MainViewModel, controls: B9xControls, settings: B9xUserSettings) {
    val discovered by vm.discoveredDevices.collectAsStateWithLifecycle()
    val scanning by vm.deviceDiscoveryActive.collectAsStateWithLifecycle()
    // One row toggles scanning, depending on whether discovery is active.
    if (scanning) B9xNavRow("停止扫描", controls.stopDeviceDiscovery) else B9xNavRow("扫描设备", controls.startDeviceDiscovery)
    // Tapping a discovered device connects to it by address.
    discovered.forEach { device -> B9xNavRow(device.name, { controls.connectDiscoveredDevice(device.address) }, device.address) }
    settings.savedDevices.forEach { device ->
        var name by remember(device.id) { mutableStateOf(device.nickname ?: "") }
        // The summary marks the default device and shows the BLE address for the others.
        B9xNavRow(device.displayName, { controls.selectSavedDevice(device.id) }, if (device.id == settings.defaultDeviceId) "默认设备" else device.bleAddress)
        // A blank nickname is sent as null.
        TextRow("备注名", name) { name = it; controls.renameSavedDevice(device.id, it.ifBlank { null }) }
        B9xNavRow("设为默认", { controls.setDefaultSavedDevice(device.id) })
        B9xNavRow("删除设备", { controls.forgetSavedDeviceById(device.id) })
    }
}

@Composable
internal fun B9xConnectionPopupDialog(popup: B9xConnectionPopupUiState, controls: B9xControls) {
    // Settings are read straight from the repository here rather than from a view model.
    val settings by (LocalContext.current.applicationContext as B9xApplication).repository.settings.collectAsStateWithLifecycle()
    val media = settings.connectionPopup
    DemoPasswordDialog(
        show = true,
        title = popup.deviceName ?: "发现设备",
        summary = popup.detail ?: popup.phase.name,
        onDismissRequest = controls.dismissConnectionPopup,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The popup settings' background and device image, at the overlay popup's sizes.
            Box(Modifier.fillMaxWidth().height(B9xConnectionPopupMetrics.deviceImageHeightDp(media.contentMode).dp).clip(RoundedCornerShape(B9xConnectionPopupMetrics.CORNER_RADIUS_DP.dp))) {
                // The background appears only when a URI is set, and is treated as video when the
                // stored media type is "video".
                media.backgroundUri?.let { ConnectionPopupBackground(it, media.backgroundMediaType == "video") }
                // The device image falls back to bundled artwork chosen from the popup's device
                // name and the stored channel.
                DeviceArtworkMedia(media.deviceImageUri, CoolerArtwork.deviceRes(popup.deviceName, settings.deviceChannel), popup.deviceName ?: "", Modifier.fillMaxSize())
            }
            AppButton(onClick = controls.confirmConnectionPopup, modifier = Modifier.fillMaxWidth()) { LocalizedText("连接") }
            MiuixTextButtonCompat(onClick = controls.dismissConnectionPopup, modifier = Modifier.fillMaxWidth()) { LocalizedText("取消") }
        }
    }
}

/** The popup's background: the picked image, or the picked video over the poster taken from it. */
@Composable
private fun ConnectionPopupBackground(uri: String, video: Boolean) {
    val context = LocalContext.current
    // For an image the poster is the URI itself; for a video it starts null and is filled by
    // PosterUriLoader, and it reloads when the URI or the video flag changes.
    val poster by produceState(if (video) null else uri, uri, video) { if (video) value = PosterUriLoader(context, uri).load() }
    // The holder gives the disposer the view that AndroidView created.
    val imageView = remember { mutableStateOf<ImageView?>(null) }
    // The image is set on each update while a poster is present; runCatching drops a URI that
    // fails to load.
    AndroidView({ ImageView(it).apply { scaleType = ImageView.ScaleType.CENTER_CROP }.also { view -> imageView.value = view } }, Modifier.fillMaxSize()) { view ->
        poster?.let { runCatching { view.setImageURI(Uri.parse(it)) } }
    }
    DisposableEffect(Unit) { PopupImageViewDisposer(imageView) }
    // Images end here; a video is drawn over its poster.
    if (!video) return
    val videoView = remember { mutableStateOf<B9xCoverVideoView?>(null) }
    // The corner radius is converted from dp to pixels for the native view.
    val radius = with(LocalDensity.current) { B9xConnectionPopupMetrics.CORNER_RADIUS_DP.dp.toPx() }
    // The video URI is passed to the view from the update block on every recomposition.
    AndroidView({ B9xCoverVideoView(it).apply { setCornerRadius(radius) }.also { view -> videoView.value = view } }, Modifier.fillMaxSize()) { it.setVideoUri(Uri.parse(uri)) }
    DisposableEffect(Unit) { PopupVideoViewDisposer(videoView) }
}

@Composable
private fun InfoRow(title: String, value: String) {
    // Both title and value go through UiStrings.text, while the search anchor uses the
    // untranslated title.
    BasicComponent(title = UiStrings.text(title), summary = UiStrings.text(value), modifier = Modifier.settingsSearchAnchor(title))
}

@Composable
internal fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Tapping anywhere on the row toggles the switch, as the switch itself does.
    BasicComponent(
        title = UiStrings.text(title),
        modifier = Modifier.settingsSearchAnchor(title),
        endActions = { Switch(checked, onChange) },
        onClick = { onChange(!checked) },
    )
}

@Composable
private fun ChoiceRow(title: String, options: List<Pair<Int, String>>, selected: Int, onSelect: (Int) -> Unit) {
    // The chosen option is drawn as a primary button and the rest as secondary; tapping the chosen
    // one calls onSelect again with the same value.
    Column(Modifier.fillMaxWidth().settingsSearchAnchor(title).padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        LocalizedText(title, fontSize = 16.sp)
        B9xActionFlow(spacing = 6.dp) {
            options.forEach { (value, label) ->
                if (value == selected) AppButton(onClick = { onSelect(value) }) { LocalizedText(label) }
                else MiuixSecondaryButton({ onSelect(value) }) { LocalizedText(label) }
            }
        }
    }
}

@Composable
private fun SliderRow(title: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit, steps: Int = 0, onFinished: () -> Unit) {
    Column(Modifier.fillMaxWidth().settingsSearchAnchor(title).padding(horizontal = 16.dp, vertical = 8.dp)) {
        LocalizedText(title, fontSize = 16.sp)
        AppSlider(value.coerceIn(range.start, range.endInclusive), onChange, valueRange = range, steps = steps, onValueChangeFinished = onFinished)
    }
}

@Composable
private fun TextRow(title: String, value: String, onDone: (String) -> Unit) {
    // The draft resets when the stored value changes; the Save button shows only while the draft
    // differs from it.
    var text by remember(value) { mutableStateOf(value) }
    Column(Modifier.fillMaxWidth().settingsSearchAnchor(title).padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TextField(text, { text = it }, Modifier.fillMaxWidth(), label = UiStrings.text(title))
        if (text != value) MiuixSecondaryButton({ onDone(text) }) { LocalizedText("保存") }
    }
}

@Composable
private fun TargetRow(title: String, mode: Int, preset: Int, onChanged: (Int, Int) -> Unit) {
    ChoiceRow(title, B9xRunMode.entries.filter { it.raw >= 0 }.map { it.raw to it.displayName }, mode) { onChanged(it, preset) }
    ChoiceRow("$title · 档位", (0..4).map { it to "档位 ${it + 1}" }, preset) { onChanged(mode, it) }
}
