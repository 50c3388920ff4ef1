/*
 * Copies a user-settings snapshot into the receiving MutablePreferences, overwriting every global
 * key on each call. Optional strings are removed when they are null or blank, so an empty value is
 * never stored. Several numbers and enumerated strings are clamped or reset to a default. The
 * nested groups (surface display, connection popup, light profiles) are normalized before their
 * fields are written. Last, if the active device id matches a saved device, a per-device copy
 * built by the owner is merged into the encoded device-scoped map, and the entries for other
 * devices are kept.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.b9x.controller.data.preferences.B9xPreferences.Keys

/**
 * Mutates the receiver in place. Owner is used only at the end, to build the device-scoped entry
 * through scopeFromUserSettings.
 */
internal fun MutablePreferences.writePortableSettings(userSettings: B9xUserSettings, owner: B9xPreferences) {
    this[Keys.AUTO_RECONNECT] = userSettings.autoReconnect
    this[Keys.USER_DISCONNECT_LOCK] = userSettings.userDisconnectLock
    // An assignment inside let yields Unit, which is non-null, so the elvis remove runs only when
    // takeIf produced null. That happens when the value was null or blank, for example "  ".
    userSettings.lastDeviceAddress?.takeIf { it.isNotBlank() }?.let { this[Keys.LAST_DEVICE_ADDRESS] = it } ?: remove(Keys.LAST_DEVICE_ADDRESS)
    userSettings.lastDeviceName?.takeIf { it.isNotBlank() }?.let { this[Keys.LAST_DEVICE_NAME] = it } ?: remove(Keys.LAST_DEVICE_NAME)
    // An empty list removes the key instead of storing an encoded empty list.
    if (userSettings.savedDevices.isEmpty()) remove(Keys.SAVED_DEVICES) else this[Keys.SAVED_DEVICES] = encodeSavedDevices(userSettings.savedDevices)
    userSettings.activeDeviceId?.takeIf { it.isNotBlank() }?.let { this[Keys.ACTIVE_DEVICE_ID] = it } ?: remove(Keys.ACTIVE_DEVICE_ID)
    userSettings.defaultDeviceId?.takeIf { it.isNotBlank() }?.let { this[Keys.DEFAULT_DEVICE_ID] = it } ?: remove(Keys.DEFAULT_DEVICE_ID)
    this[Keys.DARK_MODE] = userSettings.darkMode
    this[Keys.ACCENT_PRESET] = userSettings.accentPreset
    // This value has no blank check, so only null removes the stored key.
    userSettings.customAccentArgb?.let { this[Keys.CUSTOM_ACCENT_ARGB] = it } ?: remove(Keys.CUSTOM_ACCENT_ARGB)
    // The value is clamped to 0.30..1.00 before storing, so 0.1 becomes 0.30 and 1.5 becomes 1.00.
    this[Keys.HOME_CARD_ALPHA] = userSettings.homeCardAlpha.coerceIn(0.30f, 1.00f)
    this[Keys.LIQUID_GLASS_BOTTOM_BAR] = userSettings.liquidGlassBottomBar
    this[Keys.LIQUID_GLASS_SWITCHES_ENABLED] = userSettings.liquidGlassSwitchesEnabled
    this[Keys.GLASS_CARDS_ENABLED] = userSettings.glassCardsEnabled
    this[Keys.GLASS_CARD_BLUR_ENABLED] = userSettings.glassCardBlurEnabled
    this[Keys.LIQUID_GLOW_ENABLED] = userSettings.liquidGlowEnabled
    this[Keys.TRANSPARENT_BOTTOM_BAR] = userSettings.transparentBottomBar
    this[Keys.HIDE_BOTTOM_BAR_TEXT] = userSettings.hideBottomBarText
    this[Keys.HOME_METRIC_ORDER] = userSettings.homeMetricOrder
    this[Keys.HOME_QUICK_FEATURES] = userSettings.homeQuickFeatures
    this[Keys.HOME_SECTIONS] = userSettings.homeSections
    this[Keys.BACKGROUND_PRESET] = userSettings.backgroundPreset
    this[Keys.REDUCE_MOTION] = userSettings.reduceMotion
    this[Keys.ANIMATION_ENABLED] = userSettings.animationEnabled
    this[Keys.STARTUP_ANIMATION_DURATION_MS] = B9xStartupAnimation
        .normalize(userSettings.startupAnimationDurationMs)
    this[Keys.LIST_ANIMATION_ENABLED] = userSettings.listAnimationEnabled
    this[Keys.PREDICTIVE_BACK_ENABLED] = userSettings.predictiveBackEnabled
    this[Keys.POP_ENTER_FROM_RIGHT] = userSettings.popEnterFromRight
    this[Keys.TRANSITION_ANIM_TYPE] = userSettings.transitionAnimType
    this[Keys.POP_TRANSITION_ANIM_TYPE] = userSettings.popTransitionAnimType
    this[Keys.PREDICTIVE_POP_ANIM_TYPE] = userSettings.predictivePopAnimType
    this[Keys.TRANSITION_ANIM_DURATION] = userSettings.transitionAnimDuration
    this[Keys.POP_TRANSITION_ANIM_DURATION] = userSettings.popTransitionAnimDuration
    this[Keys.PREDICTIVE_POP_ANIM_DURATION] = userSettings.predictivePopAnimDuration
    // The background URI and media type are written or removed together, so one is never stored
    // without the other. A blank URI removes both keys, even when a media type is set.
    userSettings.customBackgroundUri?.takeIf { it.isNotBlank() }?.let {
        this[Keys.CUSTOM_BACKGROUND_URI] = it
        // Any media type other than "image" or "video" is stored as "image", so "gif" becomes
        // "image".
        this[Keys.CUSTOM_BACKGROUND_MEDIA_TYPE] = userSettings.customBackgroundMediaType
            .takeIf { type -> type == "image" || type == "video" } ?: "image"
    } ?: run {
        remove(Keys.CUSTOM_BACKGROUND_URI)
        remove(Keys.CUSTOM_BACKGROUND_MEDIA_TYPE)
    }
    userSettings.customDeviceImageUri?.takeIf { it.isNotBlank() }?.let { this[Keys.CUSTOM_DEVICE_IMAGE_URI] = it } ?: remove(Keys.CUSTOM_DEVICE_IMAGE_URI)
    // Values outside system, portrait and landscape fall back to "system", so "auto" is stored as
    // "system".
    this[Keys.ORIENTATION_MODE] = userSettings.orientationMode.takeIf { it == "system" || it == "portrait" || it == "landscape" } ?: "system"
    this[Keys.OVERCLOCK_WARNING_ACKNOWLEDGED] = userSettings.overclockWarningAcknowledged
    this[Keys.ENHANCED_NOTIFICATION] = userSettings.enhancedNotification
    this[Keys.NATIVE_ISLAND_ENABLED] = userSettings.nativeIslandEnabled
    this[Keys.SUPER_ISLAND_ENABLED] = userSettings.superIslandEnabled
    // Only "hide" and "keep" are accepted. Any other value is stored as "hide".
    this[Keys.DISCONNECT_SURFACE_BEHAVIOR] = userSettings.disconnectSurfaceBehavior.takeIf { it == "hide" || it == "keep" } ?: "hide"
    this[Keys.BACKGROUND_STABLE_PRIORITY] = userSettings.backgroundStablePriority
    // This key is removed on every write, so it is absent after this runs, whatever value it held
    // before.
    remove(Keys.LEGACY_ISLAND_ENABLED)
    // The display settings are normalized once, and every surface field below is read from that
    // normalized copy.
    val display = userSettings.surfaceDisplay.normalized()
    this[Keys.SUPER_ISLAND_SMALL_METRIC] = display.superIslandSmallMetric
    this[Keys.SUPER_ISLAND_BIG_LEFT_METRIC] = display.superIslandBigLeftMetric
    this[Keys.SUPER_ISLAND_BIG_RIGHT_METRIC] = display.superIslandBigRightMetric
    this[Keys.SUPER_ISLAND_DETAIL_ORDER] = display.superIslandDetailOrder
    this[Keys.SUPER_ISLAND_AOD_METRIC] = display.superIslandAodMetric
    this[Keys.SUPER_ISLAND_PROGRESS_METRIC] = display.superIslandProgressMetric
    this[Keys.SUPER_ISLAND_RPM_RING] = display.superIslandShowRpmRing
    this[Keys.SUPER_ISLAND_OUTER_GLOW] = display.superIslandOuterGlow
    // A null glow colour removes the stored colour key, while the glow flag above is still
    // written.
    display.superIslandOuterGlowArgb?.let { this[Keys.SUPER_ISLAND_OUTER_GLOW_ARGB] = it }
        ?: remove(Keys.SUPER_ISLAND_OUTER_GLOW_ARGB)
    this[Keys.NATIVE_PRIMARY_METRIC] = display.nativePrimaryMetric
    this[Keys.NATIVE_DETAIL_ORDER] = display.nativeDetailOrder
    this[Keys.NOTIFICATION_PRIMARY_METRIC] = display.notificationPrimaryMetric
    this[Keys.NOTIFICATION_DETAIL_ORDER] = display.notificationDetailOrder
    this[Keys.SUPER_ISLAND_BUTTON_COUNT] = display.superIslandButtonCount
    this[Keys.SUPER_ISLAND_BUTTONS] = display.superIslandButtons
    this[Keys.SUPER_ISLAND_CYCLE_MODES] = display.superIslandCycleModes
    this[Keys.NATIVE_BUTTON_COUNT] = display.nativeButtonCount
    this[Keys.NATIVE_BUTTONS] = display.nativeButtons
    this[Keys.NATIVE_CYCLE_MODES] = display.nativeCycleModes
    this[Keys.NOTIFICATION_BUTTON_COUNT] = display.notificationButtonCount
    this[Keys.NOTIFICATION_BUTTONS] = display.notificationButtons
    this[Keys.NOTIFICATION_CYCLE_MODES] = display.notificationCycleModes
    this[Keys.NOTIFICATION_HIDE_ICON] = display.notificationHideIcon
    // The popup settings are normalized first. Unlike the global background, the popup background
    // media type is written even when the popup background URI is blank and removed.
    val popup = userSettings.connectionPopup.normalized()
    this[Keys.CONNECTION_POPUP_ENABLED] = popup.enabled
    this[Keys.CONNECTION_POPUP_EXTERNAL] = popup.externalEnabled
    this[Keys.CONNECTION_POPUP_CONTINUOUS] = popup.continuousScan
    this[Keys.CONNECTION_POPUP_SAVED_ONLY] = popup.savedOnly
    this[Keys.CONNECTION_POPUP_LANDSCAPE_GUARD] = popup.landscapeGuard
    this[Keys.CONNECTION_POPUP_CONTENT_MODE] = popup.contentMode
    this[Keys.CONNECTION_POPUP_TITLE] = popup.customTitle
    this[Keys.CONNECTION_POPUP_SUBTITLE] = popup.customSubtitle
    this[Keys.CONNECTION_POPUP_PRIMARY] = popup.primaryLabel
    this[Keys.CONNECTION_POPUP_FOLLOW_THEME] = popup.buttonFollowTheme
    popup.backgroundUri?.takeIf { it.isNotBlank() }?.let { this[Keys.CONNECTION_POPUP_BACKGROUND_URI] = it } ?: remove(Keys.CONNECTION_POPUP_BACKGROUND_URI)
    this[Keys.CONNECTION_POPUP_BACKGROUND_MEDIA_TYPE] = popup.backgroundMediaType
    popup.deviceImageUri?.takeIf { it.isNotBlank() }?.let { this[Keys.CONNECTION_POPUP_DEVICE_URI] = it } ?: remove(Keys.CONNECTION_POPUP_DEVICE_URI)
    // The channel goes through normalizeDeviceChannel and is not stored raw.
    this[Keys.DEVICE_CHANNEL] = normalizeDeviceChannel(userSettings.deviceChannel)
    this[Keys.DEMO_MODE_ENABLED] = userSettings.demoModeEnabled
    this[Keys.AUTO_RESTORE_MODE] = userSettings.autoRestoreMode
    this[Keys.OVERCLOCK_MEMORY_ENABLED] = userSettings.overclockMemoryEnabled
    // The smart preset is clamped to 0..2, so 3 becomes 2 and -1 becomes 0.
    this[Keys.REMEMBERED_SMART_PRESET] = userSettings.rememberedSmartPreset.coerceIn(0, 2)
    this[Keys.REMEMBERED_SMART_PRESET_EXPLICIT] = userSettings.rememberedSmartPresetExplicit
    // The manual preset is clamped to 0..9.
    this[Keys.REMEMBERED_MANUAL_PRESET] = userSettings.rememberedManualPreset.coerceIn(0, 9)
    this[Keys.REMEMBERED_CUSTOM_CURVE] = userSettings.rememberedCustomCurve
    // The target is clamped to 0..16, so 20 is stored as 16.
    this[Keys.REMEMBERED_B8X_EXPERT_TARGET_C] = userSettings.rememberedB8xExpertTargetC
        .coerceIn(0, 16)
    // The wind RPM is clamped to 4000..5500, so 3800 becomes 4000 and 6000 becomes 5500.
    this[Keys.REMEMBERED_B8X_EXPERT_WIND_RPM] = userSettings.rememberedB8xExpertWindRpm
        .coerceIn(4000, 5500)
    this[Keys.AUTOMATION_MASTER] = userSettings.automationMaster
    this[Keys.CHARGING_ENABLED] = userSettings.chargingAutomationEnabled
    this[Keys.CHARGING_MODE] = userSettings.chargingTargetMode
    this[Keys.CHARGING_PRESET] = userSettings.chargingTargetPreset
    this[Keys.CHARGING_RESTORE] = userSettings.chargingRestoreOnUnplug
    this[Keys.CHARGING_SHUTDOWN_ON_UNPLUG_IF_AUTO_STARTED] =
        userSettings.chargingShutdownOnUnplugIfAutoStarted
    this[Keys.CHARGING_FULL_SHUTDOWN_ENABLED] =
        userSettings.chargingFullShutdownEnabled
    this[Keys.CHARGING_FULL_SHUTDOWN_DELAY_MINUTES] =
        userSettings.chargingFullShutdownDelayMinutes.coerceIn(1, 240)
    this[Keys.GAME_ENABLED] = userSettings.gameAutomationEnabled
    this[Keys.GAME_PACKAGES] = userSettings.gamePackages
    this[Keys.GAME_MODE] = userSettings.gameTargetMode
    this[Keys.GAME_PRESET] = userSettings.gameTargetPreset
    this[Keys.BATTERY_ENABLED] = userSettings.batteryAutomationEnabled
    // The hot and recover thresholds are stored as given, with no clamping or ordering check
    // between them.
    this[Keys.BATTERY_HOT] = userSettings.batteryHotThreshold
    this[Keys.BATTERY_RECOVER] = userSettings.batteryRecoverThreshold
    this[Keys.BATTERY_MODE] = userSettings.batteryTargetMode
    // The battery target preset uses the same 0..9 range as the remembered manual preset.
    this[Keys.BATTERY_PRESET] = userSettings.batteryTargetPreset.coerceIn(
        0,
        9,
    )
    this[Keys.SOFTWARE_THERMAL_MODE] = userSettings.softwareThermalMode
    this[Keys.REDMAGIC_SOFTWARE_CURVE] = userSettings.redMagicSoftwareCurve
    this[Keys.BATTERY_CONTROL_TARGET] = userSettings.batteryControlTargetC
    this[Keys.BATTERY_CONTROL_UPPER] = userSettings.batteryControlUpperC
    this[Keys.BATTERY_CONTROL_RESPONSE] = userSettings.batteryControlResponsePercent
    this[Keys.COOLER_CONTROL_TARGET] = userSettings.coolerControlTargetC
    this[Keys.BATTERY_THERMAL_LIGHT_PROFILE] =
        userSettings.batteryThermalLight.normalized().encode()
    this[Keys.COOLER_THERMAL_LIGHT_PROFILE] =
        userSettings.coolerThermalLight.normalized().encode()
    this[Keys.SMART_MODE_LIGHT_PROFILE] =
        userSettings.smartModeLight.normalized().encode()
    this[Keys.MANUAL_MODE_LIGHT_PROFILE] =
        userSettings.manualModeLight.normalized().encode()
    this[Keys.EXPERT_MODE_LIGHT_PROFILE] =
        userSettings.expertModeLight.normalized().encode()
    this[Keys.CUSTOM_MODE_LIGHT_PROFILE] =
        userSettings.customModeLight.normalized().encode()
    this[Keys.OVERCLOCK_MODE_LIGHT_PROFILE] =
        userSettings.overclockModeLight.normalized().encode()
    this[Keys.SOFTWARE_SAVED_CURVE] = userSettings.softwareSavedCurve
    this[Keys.SOFTWARE_BASE_MODE] = userSettings.softwareBaseMode
    this[Keys.SOFTWARE_BASE_PRESET] = userSettings.softwareBasePreset
    this[Keys.MANUAL_OVERRIDE_SECONDS] = userSettings.manualOverrideSeconds
    // Also keep a per-device copy when the active device is one of the saved devices.
    val scopedDeviceId = userSettings.activeDeviceId
        ?.takeIf { id -> userSettings.savedDevices.any { it.id == id } }
    // scopedDeviceId is null when there is no active id or when no saved device has that id. In
    // either case, and for a blank id, the device-scoped map is left untouched.
    if (scopedDeviceId?.isNotBlank() == true) {
        // The existing map is decoded from the current stored value, so entries for other devices
        // survive. Only the active device's entry is replaced, and a repeated id overwrites its
        // earlier copy.
        val scopes = decodeDeviceScopedSettingsMap(this[Keys.DEVICE_SCOPED_SETTINGS])
        scopes[scopedDeviceId] = owner.scopeFromUserSettings(userSettings)
        this[Keys.DEVICE_SCOPED_SETTINGS] = encodeDeviceScopedSettingsMap(scopes)
    }
}
