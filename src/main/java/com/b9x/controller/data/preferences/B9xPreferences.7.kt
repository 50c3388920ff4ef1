package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

class B9xPreferences {
    // DataStore preference keys
    private object Keys {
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
         * These transition keys use camelCase names, unlike the snake_case names around them.
         * Changing them to match the others would drop users' saved transition settings.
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
        val OVERCLOCK_WARNING_ACKNOWLEDGED = booleanPreferencesKey("overclock_warning_acknowledged")
        val ENHANCED_NOTIFICATION = booleanPreferencesKey("enhanced_notification")
        /**
         * This stored name has no "legacy" prefix, so it must stay "island_enabled" even though
         * the property name differs.
         */
        val LEGACY_ISLAND_ENABLED = booleanPreferencesKey("island_enabled")
        val NATIVE_ISLAND_ENABLED = booleanPreferencesKey("native_island_enabled")
        val SUPER_ISLAND_ENABLED = booleanPreferencesKey("super_island_enabled")
        val NATIVE_PRIMARY_METRIC = stringPreferencesKey("native_primary_metric")
    }

}
