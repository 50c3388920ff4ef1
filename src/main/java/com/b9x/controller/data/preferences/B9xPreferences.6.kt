package com.b9x.controller.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Single DataStore wrapper for every persisted B9X setting.
 */
class B9xPreferences(private val context: Context) {

    /**
     * Runs inside one DataStore edit, so every change forgetDeviceInPreferences makes is committed
     * together; if it throws, none of the changes are written.
     */
    suspend fun forgetDevice(deviceId: String) {
        edit { forgetDeviceInPreferences(it, deviceId) }
    }

    /**
     * crossinline is required because block is called from inside the lambda handed to DataStore's
     * edit, where a non-local return would not be allowed.
     */
    private suspend inline fun edit(crossinline block: (MutablePreferences) -> Unit) {
        // DataStore applies edits one at a time against the latest stored data, so concurrent
        // callers do not overwrite each other's changes.
        context.b9xDataStore.edit { block(it) }
    }

    /**
     * The strings are the names the values are persisted under. Renaming one, or giving an
     * existing name a different value type, breaks reading of values already stored, and those
     * settings fall back to their defaults. Rename the Kotlin constant instead if a clearer name
     * is wanted.
     */
    private object Keys {
        // Connection
        val AUTO_RECONNECT = booleanPreferencesKey("auto_reconnect")
        /**
         * The version-like suffix is part of the stored name; changing it makes the setting read
         * as unset.
         */
        val USER_DISCONNECT_LOCK = booleanPreferencesKey("user_disconnect_lock_v080")
        val LAST_DEVICE_ADDRESS = stringPreferencesKey("last_device_address")
        val LAST_DEVICE_NAME = stringPreferencesKey("last_device_name")
        /**
         * The "_v2" suffix belongs to the persisted name and must stay as written.
         */
        val SAVED_DEVICES = stringPreferencesKey("saved_devices_v2")
        val ACTIVE_DEVICE_ID = stringPreferencesKey("active_device_id")
        val DEFAULT_DEVICE_ID = stringPreferencesKey("default_device_id")
        /**
         * The "_v1" suffix belongs to the persisted name and must stay as written.
         */
        val DEVICE_SCOPED_SETTINGS = stringPreferencesKey("device_scoped_settings_v1")

        // UI / Home layout
        val DARK_MODE = stringPreferencesKey("ui_dark_mode")
        val ACCENT_PRESET = intPreferencesKey("ui_accent_preset")
        /**
         * ARGB is packed into a signed Int, so any colour with alpha 0x80 or higher is stored as a
         * negative number; opaque black 0xFF000000 is stored as -16777216.
         */
        val CUSTOM_ACCENT_ARGB = intPreferencesKey("ui_custom_accent_argb")
        val HOME_CARD_ALPHA = floatPreferencesKey("ui_home_card_alpha")
        val LIQUID_GLASS_BOTTOM_BAR = booleanPreferencesKey("ui_liquid_glass_bottom_bar")
        val LIQUID_GLASS_SWITCHES_ENABLED = booleanPreferencesKey("ui_liquid_glass_switches_enabled")
        val GLASS_CARDS_ENABLED = booleanPreferencesKey("ui_glass_cards_enabled")
        val GLASS_CARD_BLUR_ENABLED = booleanPreferencesKey("ui_glass_card_blur_enabled")
        val LIQUID_GLOW_ENABLED = booleanPreferencesKey("ui_liquid_glow_enabled")
        val TRANSPARENT_BOTTOM_BAR = booleanPreferencesKey("ui_transparent_bottom_bar")
        val HIDE_BOTTOM_BAR_TEXT = booleanPreferencesKey("ui_hide_bottom_bar_text")
        val HOME_METRIC_ORDER = stringPreferencesKey("ui_home_metric_order")
        val HOME_QUICK_FEATURES = stringPreferencesKey("ui_home_quick_features")
        val HOME_SECTIONS = stringPreferencesKey("ui_home_sections")
        val BACKGROUND_PRESET = intPreferencesKey("ui_background_preset")
        val REDUCE_MOTION = booleanPreferencesKey("ui_reduce_motion")
        val ANIMATION_ENABLED = booleanPreferencesKey("animation_enabled")
        val STARTUP_ANIMATION_DURATION_MS = intPreferencesKey("startup_animation_duration_ms")
        val LIST_ANIMATION_ENABLED = booleanPreferencesKey("list_animation_enabled")
        val PREDICTIVE_BACK_ENABLED = booleanPreferencesKey("predictive_back_enabled")
        val POP_ENTER_FROM_RIGHT = booleanPreferencesKey("pop_enter_from_right")
        /**
         * These six keys use camelCase stored names, unlike the snake_case used elsewhere. They
         * must stay as written to keep reading existing values.
         */
        val TRANSITION_ANIM_TYPE = stringPreferencesKey("transitionAnimType")
        val POP_TRANSITION_ANIM_TYPE = stringPreferencesKey("popTransitionAnimType")
        val PREDICTIVE_POP_ANIM_TYPE = stringPreferencesKey("predictivePopAnimType")
        val TRANSITION_ANIM_DURATION = intPreferencesKey("transitionAnimDuration")
        val POP_TRANSITION_ANIM_DURATION = intPreferencesKey("popTransitionAnimDuration")
        val PREDICTIVE_POP_ANIM_DURATION = intPreferencesKey("predictivePopAnimDuration")
        val CUSTOM_BACKGROUND_URI = stringPreferencesKey("ui_custom_background_uri")
        val CUSTOM_BACKGROUND_MEDIA_TYPE = stringPreferencesKey("ui_custom_background_media_type")
        val CUSTOM_DEVICE_IMAGE_URI = stringPreferencesKey("ui_custom_device_image_uri")
        val ORIENTATION_MODE = stringPreferencesKey("ui_orientation_mode")

        // Overclock confirmation
        val OVERCLOCK_WARNING_ACKNOWLEDGED = booleanPreferencesKey("overclock_warning_acknowledged")

        // Notification & island functionality
        val ENHANCED_NOTIFICATION = booleanPreferencesKey("enhanced_notification")
        /**
         * The constant is called LEGACY_ISLAND_ENABLED, but the stored name is "island_enabled";
         * keep the string if the constant is renamed.
         */
        val LEGACY_ISLAND_ENABLED = booleanPreferencesKey("island_enabled")
        val NATIVE_ISLAND_ENABLED = booleanPreferencesKey("native_island_enabled")
        val SUPER_ISLAND_ENABLED = booleanPreferencesKey("super_island_enabled")
        val DISCONNECT_SURFACE_BEHAVIOR = stringPreferencesKey("disconnect_surface_behavior")
        val BACKGROUND_STABLE_PRIORITY = booleanPreferencesKey("background_stable_priority")
        val SUPER_ISLAND_SMALL_METRIC = stringPreferencesKey("super_island_small_metric")
        val SUPER_ISLAND_BIG_LEFT_METRIC = stringPreferencesKey("super_island_big_left_metric")
        val SUPER_ISLAND_BIG_RIGHT_METRIC = stringPreferencesKey("super_island_big_right_metric")
        val SUPER_ISLAND_DETAIL_ORDER = stringPreferencesKey("super_island_detail_order")
        val SUPER_ISLAND_AOD_METRIC = stringPreferencesKey("super_island_aod_metric")
        val SUPER_ISLAND_PROGRESS_METRIC = stringPreferencesKey("super_island_progress_metric")
        val SUPER_ISLAND_RPM_RING = booleanPreferencesKey("super_island_rpm_ring")
        val SUPER_ISLAND_OUTER_GLOW = booleanPreferencesKey("super_island_outer_glow")
        /**
         * Uses the same signed ARGB packing as CUSTOM_ACCENT_ARGB.
         */
        val SUPER_ISLAND_OUTER_GLOW_ARGB = intPreferencesKey("super_island_outer_glow_argb")
        val NATIVE_PRIMARY_METRIC = stringPreferencesKey("native_primary_metric")
        val NATIVE_DETAIL_ORDER = stringPreferencesKey("native_detail_order")
        val NOTIFICATION_PRIMARY_METRIC = stringPreferencesKey("notification_primary_metric")
        val NOTIFICATION_DETAIL_ORDER = stringPreferencesKey("notification_detail_order")
        val SUPER_ISLAND_BUTTON_COUNT = intPreferencesKey("super_island_button_count")
        val SUPER_ISLAND_BUTTONS = stringPreferencesKey("super_island_buttons")
        val SUPER_ISLAND_CYCLE_MODES = stringPreferencesKey("super_island_cycle_modes")
        val NATIVE_BUTTON_COUNT = intPreferencesKey("native_button_count")
        val NATIVE_BUTTONS = stringPreferencesKey("native_buttons")
        val NATIVE_CYCLE_MODES = stringPreferencesKey("native_cycle_modes")
        val NOTIFICATION_BUTTON_COUNT = intPreferencesKey("notification_button_count")
        val NOTIFICATION_BUTTONS = stringPreferencesKey("notification_buttons")
        val NOTIFICATION_CYCLE_MODES = stringPreferencesKey("notification_cycle_modes")
        val NOTIFICATION_HIDE_ICON = booleanPreferencesKey("notification_hide_icon")

        // Settings schema and app version tracking
        val SETTINGS_SCHEMA_VERSION = intPreferencesKey("settings_schema_version")
        val LAST_APP_VERSION_CODE = intPreferencesKey("last_app_version_code")

        // Device connection popup window
        val CONNECTION_POPUP_ENABLED = booleanPreferencesKey("connection_popup_enabled")
        val CONNECTION_POPUP_EXTERNAL = booleanPreferencesKey("connection_popup_external")
        val CONNECTION_POPUP_CONTINUOUS = booleanPreferencesKey("connection_popup_continuous")
        val CONNECTION_POPUP_SAVED_ONLY = booleanPreferencesKey("connection_popup_saved_only")
        val CONNECTION_POPUP_LANDSCAPE_GUARD = booleanPreferencesKey("connection_popup_landscape_guard")
        val CONNECTION_POPUP_CONTENT_MODE = stringPreferencesKey("connection_popup_content_mode")
        val CONNECTION_POPUP_TITLE = stringPreferencesKey("connection_popup_title")
        val CONNECTION_POPUP_SUBTITLE = stringPreferencesKey("connection_popup_subtitle")
        val CONNECTION_POPUP_PRIMARY = stringPreferencesKey("connection_popup_primary")
        val CONNECTION_POPUP_FOLLOW_THEME = booleanPreferencesKey("connection_popup_follow_theme")
        val CONNECTION_POPUP_BACKGROUND_URI = stringPreferencesKey("connection_popup_background_uri")
        val CONNECTION_POPUP_BACKGROUND_MEDIA_TYPE = stringPreferencesKey("connection_popup_background_media_type")
        val CONNECTION_POPUP_DEVICE_URI = stringPreferencesKey("connection_popup_device_uri")

        // Device channel and demo mode
        val DEVICE_CHANNEL = stringPreferencesKey("device_channel")
        /**
         * The stored name carries a "promo_" prefix that the constant lacks; keep it as is.
         */
        val DEMO_MODE_ENABLED = booleanPreferencesKey("promo_demo_mode_enabled")

        val AUTO_RESTORE_MODE = booleanPreferencesKey("auto_restore_mode")
        val OVERCLOCK_MEMORY_ENABLED = booleanPreferencesKey("overclock_memory_enabled")

        // Remembered control state
        val REMEMBERED_SMART_PRESET = intPreferencesKey("remembered_smart_preset")
        val REMEMBERED_SMART_PRESET_EXPLICIT = booleanPreferencesKey("remembered_smart_preset_explicit")
        val REMEMBERED_MANUAL_PRESET = intPreferencesKey("remembered_manual_preset")
        val REMEMBERED_CUSTOM_CURVE = stringPreferencesKey("remembered_custom_curve")
        val REMEMBERED_B8X_EXPERT_TARGET_C = intPreferencesKey("remembered_b8x_expert_target_c")
        val REMEMBERED_B8X_EXPERT_WIND_RPM = intPreferencesKey("remembered_b8x_expert_wind_rpm")

        // Automation
        val AUTOMATION_MASTER = booleanPreferencesKey("automation_master")
        /**
         * Several automation constants differ from their stored names. For example, CHARGING_MODE
         * is stored as "charging_target_mode" and CHARGING_RESTORE as "charging_restore_unplug".
         * Search by the string, not the constant, when tracing stored data.
         */
        val CHARGING_ENABLED = booleanPreferencesKey("charging_automation_enabled")
        val CHARGING_MODE = intPreferencesKey("charging_target_mode")
        val CHARGING_PRESET = intPreferencesKey("charging_target_preset")
        val CHARGING_RESTORE = booleanPreferencesKey("charging_restore_unplug")
        val CHARGING_SHUTDOWN_ON_UNPLUG_IF_AUTO_STARTED = booleanPreferencesKey("charging_shutdown_on_unplug_if_auto_started")
        val CHARGING_FULL_SHUTDOWN_ENABLED = booleanPreferencesKey("charging_full_shutdown_enabled")
        val CHARGING_FULL_SHUTDOWN_DELAY_MINUTES = intPreferencesKey("charging_full_shutdown_delay_minutes")
        val GAME_ENABLED = booleanPreferencesKey("game_automation_enabled")
        val GAME_PACKAGES = stringPreferencesKey("game_packages")
        val GAME_MODE = intPreferencesKey("game_target_mode")
        val GAME_PRESET = intPreferencesKey("game_target_preset")
        val BATTERY_ENABLED = booleanPreferencesKey("battery_automation_enabled")
        val BATTERY_HOT = floatPreferencesKey("battery_hot_threshold")
        val BATTERY_RECOVER = floatPreferencesKey("battery_recover_threshold")
        val BATTERY_MODE = intPreferencesKey("battery_target_mode")
        val BATTERY_PRESET = intPreferencesKey("battery_target_preset")
        val SOFTWARE_THERMAL_MODE = intPreferencesKey("software_thermal_mode")
        /**
         * The "_v08155" suffix is part of the persisted name; changing it would drop the saved
         * curve.
         */
        val REDMAGIC_SOFTWARE_CURVE = stringPreferencesKey("redmagic_software_curve_v08155")
        val BATTERY_CONTROL_TARGET = floatPreferencesKey("battery_control_target_c")
        val BATTERY_CONTROL_UPPER = floatPreferencesKey("battery_control_upper_c")
        val BATTERY_CONTROL_RESPONSE = intPreferencesKey("battery_control_response_percent")
        val COOLER_CONTROL_TARGET = floatPreferencesKey("cooler_control_target_c")
        val BATTERY_THERMAL_LIGHT_PROFILE = stringPreferencesKey("battery_thermal_light_profile")
        val COOLER_THERMAL_LIGHT_PROFILE = stringPreferencesKey("cooler_thermal_light_profile")
        val SMART_MODE_LIGHT_PROFILE = stringPreferencesKey("smart_mode_light_profile")
        val MANUAL_MODE_LIGHT_PROFILE = stringPreferencesKey("manual_mode_light_profile")
        val EXPERT_MODE_LIGHT_PROFILE = stringPreferencesKey("expert_mode_light_profile")
        val CUSTOM_MODE_LIGHT_PROFILE = stringPreferencesKey("custom_mode_light_profile")
        val OVERCLOCK_MODE_LIGHT_PROFILE = stringPreferencesKey("overclock_mode_light_profile")
        val SOFTWARE_SAVED_CURVE = stringPreferencesKey("software_saved_curve")
        val SOFTWARE_BASE_MODE = intPreferencesKey("software_base_mode")
        val SOFTWARE_BASE_PRESET = intPreferencesKey("software_base_preset")
        val MANUAL_OVERRIDE_SECONDS = intPreferencesKey("manual_override_seconds")
    }
}
