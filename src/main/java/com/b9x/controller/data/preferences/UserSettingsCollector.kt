/*
 * Turns each DataStore Preferences snapshot into one fully resolved B9xUserSettings value and
 * forwards it to a downstream collector. Each read falls back to a default when its key is absent,
 * and many reads are then clamped or checked against an allowed set. Saved devices are resolved
 * first, because the active device id selects the per-device scope from B9xPreferences. That scope
 * then overrides the global automation, preset and light keys field by field. The result is built
 * positionally, so argument order must match the B9xUserSettings and nested settings constructors.
 */
package com.b9x.controller.data.preferences

import android.bluetooth.BluetoothAdapter
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapter between a Preferences flow and a B9xUserSettings flow: it is the collector of the raw
 * snapshots and calls the wrapped collector once per snapshot. b9xPreferences is used only to look
 * up the per-device scope.
 */
internal class UserSettingsCollector(
    private val collector: FlowCollector<B9xUserSettings>,
    private val b9xPreferences: B9xPreferences
) : FlowCollector<Preferences> {
    /**
     * Suspends until the downstream emit returns, so a slow consumer holds up the next snapshot.
     * Decoding is read-only; nothing is written back to the store.
     */
    override suspend fun emit(value: Preferences) {
        val p = value
                // The newer key wins whenever it is present, even if false; the legacy key is read
                // only when the newer one is absent. Example: newer absent and legacy true gives
                // true; newer false and legacy true gives false.
                val superEnabled = p[B9xPreferences.Keys.SUPER_ISLAND_ENABLED] ?: p[B9xPreferences.Keys.LEGACY_ISLAND_ENABLED] ?: false
                // The two island modes are mutually exclusive here: native is forced off whenever
                // super is on, whatever its own key says.
                val nativeEnabled = (p[B9xPreferences.Keys.NATIVE_ISLAND_ENABLED] ?: false) && !superEnabled
                val legacyMotion = p[B9xPreferences.Keys.REDUCE_MOTION] ?: false
                // The stored reduce-motion flag only matters when ANIMATION_ENABLED has never been
                // written. Example: animation key absent and reduce motion true gives
                // animationEnabled false.
                val animationEnabled = p[B9xPreferences.Keys.ANIMATION_ENABLED] ?: !legacyMotion
                val rawDevices = decodeSavedDevices(p[B9xPreferences.Keys.SAVED_DEVICES])
                // Trimmed and upper-cased before validation, because checkBluetoothAddress only
                // accepts upper-case hex in colon form. Example: " aa:bb:cc:dd:ee:ff " becomes
                // "AA:BB:CC:DD:EE:FF" and passes. runCatching turns any exception from the check
                // into a rejected address, leaving legacyAddress null.
                val legacyAddress = p[B9xPreferences.Keys.LAST_DEVICE_ADDRESS]?.trim()?.uppercase()
                    ?.takeIf { runCatching { BluetoothAdapter.checkBluetoothAddress(it) }.getOrDefault(false) }
                // A blank or whitespace-only stored name is treated the same as no name.
                val legacyName = p[B9xPreferences.Keys.LAST_DEVICE_NAME]?.trim()?.takeIf { it.isNotBlank() }
                val deviceChannel = normalizeDeviceChannel(p[B9xPreferences.Keys.DEVICE_CHANNEL])
                // An explicit channel is used as is; only "auto" falls through to deriving a
                // channel from the legacy device name, which may itself be null.
                val resolvedChannel = if (deviceChannel != "auto") deviceChannel else channelFromDeviceName(legacyName)
                // -1 stands for "no software mode stored" and is passed through to
                // logicalModeForChannel.
                val rawSoftwareMode = p[B9xPreferences.Keys.SOFTWARE_THERMAL_MODE] ?: -1
                // Uses the resolved channel, so a stored "auto" still yields a mode derived from
                // the legacy name.
                val legacyLogicalMode = logicalModeForChannel(resolvedChannel, rawSoftwareMode)
                // Older versions stored a single device; turn it into a saved-device entry.
                val devices = rawDevices.ifEmpty {
                    // The legacy address serves as both id and BLE address, so the active-id
                    // fallback below can match it.
                    if (legacyAddress != null) {
                        // When no legacy name is stored, the label is picked from the base of the
                        // stored channel (not the resolved one), with a generic label for any
                        // channel not listed.
                        listOf(
                            B9xSavedDevice(
                                id = legacyAddress,
                                bleAddress = legacyAddress,
                                name = legacyName ?: when (baseDeviceChannel(deviceChannel)) {
                                    "b7x" -> "Flydigi B7X"
                                    "b6x" -> "Flydigi B6X"
                                    "b8x" -> "Flydigi B8X"
                                    "b9x" -> "Flydigi B9X"
                                    "br42" -> "BLACKSHARK_COOLER_BR42"
                                    "br41" -> "BLACKSHARK_COOLER_BR41"
                                    "br62" -> "Black Shark MagCooler 6Pro"
                                    "br52" -> "Black Shark MagCooler 5pro"
                                    "redmagic_8_pro" -> "RM Magcooler 8pro"
                                    "redmagic_6_pro" -> "RM Magcooler 6"
                                    "redmagic_6_pro_plus" -> "PA1246"
                                    "redmagic_5_pro" -> "RM Magcooler 5pro"
                                    else -> "散热器"
                                },
                                channel = resolvedChannel,
                                logicalMode = legacyLogicalMode
                            )
                        )
                    } else emptyList()
                }
                // A stored active id is kept only if it still names a saved device; a stale id is
                // dropped here.
                var activeId = p[B9xPreferences.Keys.ACTIVE_DEVICE_ID]?.takeIf { id -> devices.any { it.id == id } }
                if (activeId == null) {
                    // Fallback order: the device whose address matches the legacy address ignoring
                    // case, then the first device, then null when the list is empty. A null
                    // legacyAddress matches nothing, so the first device wins.
                    activeId = devices.firstOrNull { it.bleAddress.equals(legacyAddress, ignoreCase = true) }?.id ?: devices.firstOrNull()?.id
                }
                // The default device follows the same staleness check but falls back to the active
                // id, so it is null only when activeId is null.
                val defaultId = p[B9xPreferences.Keys.DEFAULT_DEVICE_ID]?.takeIf { id -> devices.any { it.id == id } } ?: activeId
                val activeDevice = devices.firstOrNull { it.id == activeId }
                // Per-device overrides keyed by the active id; it may be null, in which case every
                // field below uses the global key and default.
                val deviceScope = b9xPreferences.deviceScopeFor(p, activeId)
                var autoReconnect = p[B9xPreferences.Keys.AUTO_RECONNECT] ?: true
                val userDisconnectLock = p[B9xPreferences.Keys.USER_DISCONNECT_LOCK] ?: false
                // The active device takes precedence; the legacy values are used only when no
                // active device resolves.
                val savedAddress = activeDevice?.bleAddress ?: legacyAddress
                val savedName = activeDevice?.name ?: legacyName
                val darkMode = p[B9xPreferences.Keys.DARK_MODE] ?: "system"
                val accentPreset = p[B9xPreferences.Keys.ACCENT_PRESET] ?: 0
                val customAccentArgb = p[B9xPreferences.Keys.CUSTOM_ACCENT_ARGB]
                val backgroundPreset = p[B9xPreferences.Keys.BACKGROUND_PRESET] ?: 0
                var homeCardAlpha = p[B9xPreferences.Keys.HOME_CARD_ALPHA] ?: 1.0f
                // Clamped to 0.30..1.0, so cards never become nearly invisible. Example: a stored
                // 0.1 becomes 0.30.
                homeCardAlpha = homeCardAlpha.coerceIn(0.30f, 1.0f)
                val liquidGlassBottomBar = p[B9xPreferences.Keys.LIQUID_GLASS_BOTTOM_BAR] ?: true
                val liquidGlassSwitches = p[B9xPreferences.Keys.LIQUID_GLASS_SWITCHES_ENABLED] ?: false
                val glassCards = p[B9xPreferences.Keys.GLASS_CARDS_ENABLED] ?: false
                val glassCardBlur = p[B9xPreferences.Keys.GLASS_CARD_BLUR_ENABLED] ?: true
                val liquidGlow = p[B9xPreferences.Keys.LIQUID_GLOW_ENABLED] ?: false
                val transparentBottomBar = p[B9xPreferences.Keys.TRANSPARENT_BOTTOM_BAR] ?: false
                val hideBottomBarText = p[B9xPreferences.Keys.HIDE_BOTTOM_BAR_TEXT] ?: false
                var homeMetricOrder = p[B9xPreferences.Keys.HOME_METRIC_ORDER] ?: "cpu,battery,hot,fan,output,wind"
                // Only this exact stored string is replaced with the default order; any other
                // custom order passes through unchanged.
                if (homeMetricOrder == "hot,cpu,battery,fan,output,wind,target") homeMetricOrder = "cpu,battery,hot,fan,output,wind"
                // Tokens are trimmed, unknown ids dropped, and duplicates removed, keeping first
                // occurrence order. Example: " timer,light,timer,foo" becomes "timer,light". If
                // every token is unknown the result is an empty string.
                val quickFeatures = (p[B9xPreferences.Keys.HOME_QUICK_FEATURES] ?: "light,protection,timer").split(',').map { it.trim() }.filter { it in setOf("light", "protection", "timer", "desktop") }.distinct().joinToString(",")
                // Only the text "header," with its comma is removed. Example:
                // "header,overview,quick" becomes "overview,quick".
                val homeSections = (p[B9xPreferences.Keys.HOME_SECTIONS] ?: "overview,automation,mode,quick").replace("header,", "")
                // Derived rather than read, so reduceMotion and animationEnabled are always
                // opposites in the emitted settings.
                val reduceMotion = !animationEnabled
                val startupAnimationDurationMs = B9xStartupAnimation.normalize(p[B9xPreferences.Keys.STARTUP_ANIMATION_DURATION_MS] ?: B9xStartupAnimation.DEFAULT_DURATION_MS)
                val listAnimationEnabled = p[B9xPreferences.Keys.LIST_ANIMATION_ENABLED] ?: true
                val predictiveBackEnabled = p[B9xPreferences.Keys.PREDICTIVE_BACK_ENABLED] ?: true
                val popEnterFromRight = p[B9xPreferences.Keys.POP_ENTER_FROM_RIGHT] ?: false
                val transitionAnimType = p[B9xPreferences.Keys.TRANSITION_ANIM_TYPE] ?: "BINGHUAN_3"
                val popTransitionAnimType = p[B9xPreferences.Keys.POP_TRANSITION_ANIM_TYPE] ?: "BINGHUAN_3"
                val predictivePopAnimType = p[B9xPreferences.Keys.PREDICTIVE_POP_ANIM_TYPE] ?: "BINGHUAN_3"
                // All three durations are clamped to 0..1200 ms. Example: a stored 5000 becomes
                // 1200, and a negative value becomes 0.
                val transitionAnimDuration = (p[B9xPreferences.Keys.TRANSITION_ANIM_DURATION] ?: 260).coerceIn(0, 1200)
                val popTransitionDuration = (p[B9xPreferences.Keys.POP_TRANSITION_ANIM_DURATION] ?: 240).coerceIn(0, 1200)
                val predictivePopAnimDuration = (p[B9xPreferences.Keys.PREDICTIVE_POP_ANIM_DURATION] ?: 240).coerceIn(0, 1200)
                val customBackgroundUri = p[B9xPreferences.Keys.CUSTOM_BACKGROUND_URI]
                // Any value outside the allowed set falls back to the default rather than reaching
                // the UI. The same pattern applies to orientation and disconnect behavior below.
                val customBackgroundMediaType = (p[B9xPreferences.Keys.CUSTOM_BACKGROUND_MEDIA_TYPE] ?: "image").takeIf { it in setOf("image", "video") } ?: "image"
                val customDeviceImageUri = p[B9xPreferences.Keys.CUSTOM_DEVICE_IMAGE_URI]
                val orientationMode = (p[B9xPreferences.Keys.ORIENTATION_MODE] ?: "system").takeIf { it in setOf("system", "portrait", "landscape") } ?: "system"
                val overclockWarningAcknowledged = p[B9xPreferences.Keys.OVERCLOCK_WARNING_ACKNOWLEDGED] ?: false
                // The enhanced notification can only be on when neither island mode is active
                // after the exclusion above.
                val enhancedNotification = (p[B9xPreferences.Keys.ENHANCED_NOTIFICATION] ?: false) && !nativeEnabled && !superEnabled
                val disconnectSurfaceBehavior = (p[B9xPreferences.Keys.DISCONNECT_SURFACE_BEHAVIOR] ?: "hide").takeIf { it in setOf("hide", "keep") } ?: "hide"
                val backgroundStablePriority = p[B9xPreferences.Keys.BACKGROUND_STABLE_PRIORITY] ?: false
                val superSmallMetric = p[B9xPreferences.Keys.SUPER_ISLAND_SMALL_METRIC] ?: "fan"
                val superBigLeftMetric = p[B9xPreferences.Keys.SUPER_ISLAND_BIG_LEFT_METRIC] ?: "mode"
                val superBigRightMetric = p[B9xPreferences.Keys.SUPER_ISLAND_BIG_RIGHT_METRIC] ?: "fan"
                val superDetailOrder = p[B9xPreferences.Keys.SUPER_ISLAND_DETAIL_ORDER] ?: "fan,cooler,output"
                val superAodMetric = p[B9xPreferences.Keys.SUPER_ISLAND_AOD_METRIC] ?: "mode"
                // Only "fan" and "output" are accepted for the progress metric; anything else
                // becomes "fan".
                val superProgressMetric = (p[B9xPreferences.Keys.SUPER_ISLAND_PROGRESS_METRIC] ?: "fan").takeIf { it == "fan" || it == "output" } ?: "fan"
                val superRpmRing = p[B9xPreferences.Keys.SUPER_ISLAND_RPM_RING] ?: true
                val superOutlineGlow = p[B9xPreferences.Keys.SUPER_ISLAND_OUTER_GLOW] ?: false
                val nativePrimaryMetric = p[B9xPreferences.Keys.NATIVE_PRIMARY_METRIC] ?: "cooler"
                val nativeDetailOrder = p[B9xPreferences.Keys.NATIVE_DETAIL_ORDER] ?: "fan,mode,output"
                val notificationPrimaryMetric = p[B9xPreferences.Keys.NOTIFICATION_PRIMARY_METRIC] ?: "mode"
                val notificationDetailOrder = p[B9xPreferences.Keys.NOTIFICATION_DETAIL_ORDER] ?: "cooler,fan,output"
                val superButtonCount = p[B9xPreferences.Keys.SUPER_ISLAND_BUTTON_COUNT] ?: 3
                val superButtonIds = p[B9xPreferences.Keys.SUPER_ISLAND_BUTTONS] ?: "connection,mode,freeze"
                val superCycleModes = p[B9xPreferences.Keys.SUPER_ISLAND_CYCLE_MODES] ?: "smart,manual,custom,battery,target"
                val nativeButtonCount = p[B9xPreferences.Keys.NATIVE_BUTTON_COUNT] ?: 3
                val nativeButtonIds = p[B9xPreferences.Keys.NATIVE_BUTTONS] ?: "connection,mode,freeze"
                val nativeCycleModes = p[B9xPreferences.Keys.NATIVE_CYCLE_MODES] ?: "smart,manual,custom,battery,target"
                val notificationButtonCount = p[B9xPreferences.Keys.NOTIFICATION_BUTTON_COUNT] ?: 3
                val notificationButtonIds = p[B9xPreferences.Keys.NOTIFICATION_BUTTONS] ?: "connection,mode,freeze"
                val notificationCycleModes = p[B9xPreferences.Keys.NOTIFICATION_CYCLE_MODES] ?: "smart,manual,custom,battery,target"
                val notificationHideIcon = p[B9xPreferences.Keys.NOTIFICATION_HIDE_ICON] ?: false
                // Positional arguments with a literal null in ninth place. Reordering the
                // constructor parameters would silently shift values. normalized() runs after
                // construction, so the raw reads above are not validated individually.
                val surfaceDisplaySettings = B9xSurfaceDisplaySettings(superSmallMetric, superBigLeftMetric, superBigRightMetric, superDetailOrder, superAodMetric, superProgressMetric, superRpmRing, superOutlineGlow, null, nativePrimaryMetric, nativeDetailOrder, notificationPrimaryMetric, notificationDetailOrder, superButtonCount, superButtonIds, superCycleModes, nativeButtonCount, nativeButtonIds, nativeCycleModes, notificationButtonCount, notificationButtonIds, notificationCycleModes, notificationHideIcon).normalized()
                val popupEnabled = p[B9xPreferences.Keys.CONNECTION_POPUP_ENABLED] ?: true
                val popupExternal = p[B9xPreferences.Keys.CONNECTION_POPUP_EXTERNAL] ?: false
                val popupContinuous = p[B9xPreferences.Keys.CONNECTION_POPUP_CONTINUOUS] ?: false
                val popupSavedOnly = p[B9xPreferences.Keys.CONNECTION_POPUP_SAVED_ONLY] ?: false
                val popupLandscapeGuard = p[B9xPreferences.Keys.CONNECTION_POPUP_LANDSCAPE_GUARD] ?: true
                val popupContentMode = p[B9xPreferences.Keys.CONNECTION_POPUP_CONTENT_MODE] ?: "standard"
                val popupTitle = p[B9xPreferences.Keys.CONNECTION_POPUP_TITLE] ?: ""
                val popupSubtitle = p[B9xPreferences.Keys.CONNECTION_POPUP_SUBTITLE] ?: ""
                val popupPrimary = p[B9xPreferences.Keys.CONNECTION_POPUP_PRIMARY] ?: "连接"
                val popupFollowTheme = p[B9xPreferences.Keys.CONNECTION_POPUP_FOLLOW_THEME] ?: true
                val popupBackgroundUri = p[B9xPreferences.Keys.CONNECTION_POPUP_BACKGROUND_URI]
                val popupBackgroundMediaType = p[B9xPreferences.Keys.CONNECTION_POPUP_BACKGROUND_MEDIA_TYPE] ?: "image"
                val popupDeviceUri = p[B9xPreferences.Keys.CONNECTION_POPUP_DEVICE_URI]
                // Built the same positional way as the surface settings and then passed through
                // normalized().
                val connectionPopupSettings = B9xConnectionPopupSettings(popupEnabled, popupExternal, popupContinuous, popupSavedOnly, popupLandscapeGuard, popupContentMode, popupTitle, popupSubtitle, popupPrimary, popupFollowTheme, popupBackgroundUri, popupBackgroundMediaType, popupDeviceUri).normalized()
                // Emits the stored channel, not resolvedChannel, so "auto" stays "auto" here even
                // when a channel was derived from the name.
                val savedChannel = normalizeDeviceChannel(p[B9xPreferences.Keys.DEVICE_CHANNEL])
                val demoModeEnabled = p[B9xPreferences.Keys.DEMO_MODE_ENABLED] ?: false
                // From here on, a non-null field in the device scope wins over the global key. The
                // global key and then the literal default are used when the scope or that field is
                // null.
                val autoRestoreMode = deviceScope?.autoRestoreMode ?: p[B9xPreferences.Keys.AUTO_RESTORE_MODE] ?: true
                val overclockMemoryEnabled = deviceScope?.overclockMemoryEnabled ?: p[B9xPreferences.Keys.OVERCLOCK_MEMORY_ENABLED] ?: false
                // The clamp sits inside the fallback, so it bounds only the global value; a value
                // from the device scope is passed through unclamped. The same holds for every
                // clamp below.
                val rememberedSmartPreset = deviceScope?.rememberedSmartPreset ?: (p[B9xPreferences.Keys.REMEMBERED_SMART_PRESET] ?: 0).coerceIn(0, 2)
                val rememberedSmartPresetExplicit = deviceScope?.rememberedSmartPresetExplicit ?: p[B9xPreferences.Keys.REMEMBERED_SMART_PRESET_EXPLICIT] ?: false
                val rememberedManualPreset = deviceScope?.rememberedManualPreset ?: (p[B9xPreferences.Keys.REMEMBERED_MANUAL_PRESET] ?: 1).coerceIn(0, 9)
                val rememberedCustomCurve = deviceScope?.rememberedCustomCurve ?: p[B9xPreferences.Keys.REMEMBERED_CUSTOM_CURVE] ?: ""
                val rememberedB8xExpertTargetC = deviceScope?.rememberedB8xExpertTargetC ?: (p[B9xPreferences.Keys.REMEMBERED_B8X_EXPERT_TARGET_C] ?: 6).coerceIn(0, 16)
                val rememberedB8xExpertWindRpm = deviceScope?.rememberedB8xExpertWindRpm ?: (p[B9xPreferences.Keys.REMEMBERED_B8X_EXPERT_WIND_RPM] ?: 4000).coerceIn(4000, 5500)
                val automationMaster = deviceScope?.automationMaster ?: p[B9xPreferences.Keys.AUTOMATION_MASTER] ?: true
                val chargingEnabled = deviceScope?.chargingAutomationEnabled ?: p[B9xPreferences.Keys.CHARGING_ENABLED] ?: false
                // Only the listed mode codes are accepted; any other global value becomes 0.
                // Example: a stored 3 becomes 0.
                val chargingMode = deviceScope?.chargingTargetMode ?: (p[B9xPreferences.Keys.CHARGING_MODE] ?: 0).takeIf { it in setOf(0, 1, 2, 4, 100, 101) } ?: 0
                val chargingPreset = deviceScope?.chargingTargetPreset ?: (p[B9xPreferences.Keys.CHARGING_PRESET] ?: 0).coerceIn(0, 9)
                val chargingRestore = deviceScope?.chargingRestoreOnUnplug ?: p[B9xPreferences.Keys.CHARGING_RESTORE] ?: true
                val chargingShutdownOnUnplugIfAutoStarted = deviceScope?.chargingShutdownOnUnplugIfAutoStarted ?: p[B9xPreferences.Keys.CHARGING_SHUTDOWN_ON_UNPLUG_IF_AUTO_STARTED] ?: true
                val chargingFullShutdownEnabled = deviceScope?.chargingFullShutdownEnabled ?: p[B9xPreferences.Keys.CHARGING_FULL_SHUTDOWN_ENABLED] ?: false
                val chargingFullShutdownDelayMinutes = deviceScope?.chargingFullShutdownDelayMinutes ?: (p[B9xPreferences.Keys.CHARGING_FULL_SHUTDOWN_DELAY_MINUTES] ?: 10).coerceIn(1, 240)
                val gameEnabled = deviceScope?.gameAutomationEnabled ?: p[B9xPreferences.Keys.GAME_ENABLED] ?: false
                val gamePackages = deviceScope?.gamePackages ?: p[B9xPreferences.Keys.GAME_PACKAGES] ?: ""
                val gameMode = deviceScope?.gameTargetMode ?: (p[B9xPreferences.Keys.GAME_MODE] ?: 0).takeIf { it in setOf(0, 1, 2, 4, 100, 101) } ?: 0
                val gamePreset = deviceScope?.gameTargetPreset ?: (p[B9xPreferences.Keys.GAME_PRESET] ?: 2).coerceIn(0, 9)
                val batteryEnabled = deviceScope?.batteryAutomationEnabled ?: p[B9xPreferences.Keys.BATTERY_ENABLED] ?: false
                // The hot threshold is bounded to 31..50 and the recover threshold to 25..49,
                // independently; nothing here forces recover below hot.
                val batteryHotThreshold = deviceScope?.batteryHotThreshold ?: (p[B9xPreferences.Keys.BATTERY_HOT] ?: 40f).coerceIn(31f, 50f)
                val batteryRecoverThreshold = deviceScope?.batteryRecoverThreshold ?: (p[B9xPreferences.Keys.BATTERY_RECOVER] ?: 37f).coerceIn(25f, 49f)
                val batteryMode = deviceScope?.batteryTargetMode ?: (p[B9xPreferences.Keys.BATTERY_MODE] ?: 0).takeIf { it in setOf(0, 1, 2, 4, 100, 101) } ?: 0
                val batteryPreset = deviceScope?.batteryTargetPreset ?: (p[B9xPreferences.Keys.BATTERY_PRESET] ?: 2).coerceIn(0, 9)
                // Unlike legacyLogicalMode, this fallback uses the stored channel rather than the
                // resolved one. It is used only when there is no active device or that device has
                // no logical mode.
                val logicalMode = activeDevice?.logicalMode ?: logicalModeForChannel(deviceChannel, p[B9xPreferences.Keys.SOFTWARE_THERMAL_MODE] ?: -1)
                val rmSoftwareCurve = deviceScope?.redMagicSoftwareCurve ?: p[B9xPreferences.Keys.REDMAGIC_SOFTWARE_CURVE] ?: ""
                val batteryControlTargetC = deviceScope?.batteryControlTargetC ?: (p[B9xPreferences.Keys.BATTERY_CONTROL_TARGET] ?: 32f).coerceIn(20f, 49.5f)
                // When no upper bound is stored it defaults to the raw stored target plus one
                // before clamping. Example: target absent gives 32 + 1 = 33.
                val batteryControlUpperC = deviceScope?.batteryControlUpperC ?: (p[B9xPreferences.Keys.BATTERY_CONTROL_UPPER] ?: ((p[B9xPreferences.Keys.BATTERY_CONTROL_TARGET] ?: 32f) + 1f)).coerceIn(20.5f, 50f)
                // Rounds to the nearest multiple of 20, with ties going up, within 20..100.
                // Example: 75 gives (75 + 10) / 20 = 4, which yields 80; 49 gives 59 / 20 = 2,
                // which yields 40; 70 yields 80.
                val batteryControlResponsePercent = deviceScope?.batteryControlResponsePercent ?: ((((p[B9xPreferences.Keys.BATTERY_CONTROL_RESPONSE] ?: 60).coerceIn(20, 100) + 10) / 20).coerceIn(1, 5) * 20)
                val coolerControlTargetC = deviceScope?.coolerControlTargetC ?: (p[B9xPreferences.Keys.COOLER_CONTROL_TARGET] ?: 18f).coerceIn(-20f, 30f)
                // Each light profile falls back to decoding its own global key independently, so
                // one missing scope field does not affect the others.
                val batteryThermalLightProfile = deviceScope?.batteryThermalLight ?: decodeThermalLightProfile(p[B9xPreferences.Keys.BATTERY_THERMAL_LIGHT_PROFILE])
                val coolerThermalLightProfile = deviceScope?.coolerThermalLight ?: decodeThermalLightProfile(p[B9xPreferences.Keys.COOLER_THERMAL_LIGHT_PROFILE])
                val smartModeLightProfile = deviceScope?.smartModeLight ?: decodeThermalLightProfile(p[B9xPreferences.Keys.SMART_MODE_LIGHT_PROFILE])
                val manualModeLightProfile = deviceScope?.manualModeLight ?: decodeThermalLightProfile(p[B9xPreferences.Keys.MANUAL_MODE_LIGHT_PROFILE])
                val expertModeLightProfile = deviceScope?.expertModeLight ?: decodeThermalLightProfile(p[B9xPreferences.Keys.EXPERT_MODE_LIGHT_PROFILE])
                val customModeLightProfile = deviceScope?.customModeLight ?: decodeThermalLightProfile(p[B9xPreferences.Keys.CUSTOM_MODE_LIGHT_PROFILE])
                val overclockModeLightProfile = deviceScope?.overclockModeLight ?: decodeThermalLightProfile(p[B9xPreferences.Keys.OVERCLOCK_MODE_LIGHT_PROFILE])
                val softwareSavedCurve = deviceScope?.softwareSavedCurve ?: p[B9xPreferences.Keys.SOFTWARE_SAVED_CURVE] ?: ""
                // -1 marks an unset base mode and preset; downstream code must treat it as absent
                // rather than as a real index.
                val softwareBaseMode = deviceScope?.softwareBaseMode ?: p[B9xPreferences.Keys.SOFTWARE_BASE_MODE] ?: -1
                val softwareBasePreset = deviceScope?.softwareBasePreset ?: p[B9xPreferences.Keys.SOFTWARE_BASE_PRESET] ?: -1
                val manualOverrideSeconds = deviceScope?.manualOverrideSeconds ?: p[B9xPreferences.Keys.MANUAL_OVERRIDE_SECONDS] ?: 60
                // One settings value is emitted per snapshot. The long positional list must stay
                // in exactly the constructor's parameter order, since adjacent parameters of the
                // same type would swap without a compile error.
                collector.emit(B9xUserSettings(autoReconnect, userDisconnectLock, savedAddress, savedName, devices, activeId, defaultId, darkMode, accentPreset, customAccentArgb, backgroundPreset, homeCardAlpha, liquidGlassBottomBar, liquidGlassSwitches, glassCards, glassCardBlur, liquidGlow, transparentBottomBar, hideBottomBarText, homeMetricOrder, quickFeatures, homeSections, reduceMotion, animationEnabled, startupAnimationDurationMs, listAnimationEnabled, predictiveBackEnabled, popEnterFromRight, transitionAnimType, popTransitionAnimType, predictivePopAnimType, transitionAnimDuration, popTransitionDuration, predictivePopAnimDuration, customBackgroundUri, customBackgroundMediaType, customDeviceImageUri, orientationMode, overclockWarningAcknowledged, enhancedNotification, nativeEnabled, superEnabled, disconnectSurfaceBehavior, backgroundStablePriority, surfaceDisplaySettings, connectionPopupSettings, savedChannel, demoModeEnabled, autoRestoreMode, overclockMemoryEnabled, rememberedSmartPreset, rememberedSmartPresetExplicit, rememberedManualPreset, rememberedCustomCurve, rememberedB8xExpertTargetC, rememberedB8xExpertWindRpm, automationMaster, chargingEnabled, chargingMode, chargingPreset, chargingRestore, chargingShutdownOnUnplugIfAutoStarted, chargingFullShutdownEnabled, chargingFullShutdownDelayMinutes, gameEnabled, gamePackages, gameMode, gamePreset, batteryEnabled, batteryHotThreshold, batteryRecoverThreshold, batteryMode, batteryPreset, logicalMode, batteryControlTargetC, batteryControlUpperC, batteryControlResponsePercent, coolerControlTargetC, rmSoftwareCurve, batteryThermalLightProfile, coolerThermalLightProfile, smartModeLightProfile, manualModeLightProfile, expertModeLightProfile, customModeLightProfile, overclockModeLightProfile, softwareSavedCurve, softwareBaseMode, softwareBasePreset, manualOverrideSeconds))
    }
}
