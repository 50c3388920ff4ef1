package com.b9x.controller.data

import com.b9x.controller.data.preferences.B9xPreferences
import com.b9x.controller.data.preferences.B9xStartupAnimation

class B9xRepository(
    private val preferences: B9xPreferences
) {

    fun setLiquidAppearance(
        liquidBottomBar: Boolean,
        glassCards: Boolean,
        liquidGlow: Boolean,
        transparentBottomBar: Boolean,
        hideBottomBarText: Boolean,
        glassCardBlur: Boolean,
        liquidSwitches: Boolean
    ) {
        updateSettings {
            it.copy(
                liquidBottomBar = liquidBottomBar,
                liquidSwitches = liquidSwitches,
                glassCards = glassCards,
                glassCardBlur = glassCardBlur,
                liquidGlow = liquidGlow,
                transparentBottomBar = transparentBottomBar,
                hideBottomBarText = hideBottomBarText
            )
        }
        persistSetting {
            // These arguments are positional and in a different order from the copy above, so they
            // must follow the parameter order of setLiquidAppearance in the preferences.
            preferences.setLiquidAppearance(
                liquidBottomBar,
                glassCards,
                liquidGlow,
                transparentBottomBar,
                hideBottomBarText,
                glassCardBlur,
                liquidSwitches
            )
        }
    }

    fun setHomeContent(metricOrder: String, quickFeatures: String, sections: String) {
        // Keeps only known metric names, trimmed and deduplicated in first-seen order, then caps
        // the list at seven. For example, " cpu, fan,cpu,xyz" becomes "cpu,fan", and an empty
        // string stays empty.
        val metrics = metricOrder.split(',').map(String::trim).filter { it in allowedMetrics }.distinct().take(7).joinToString(",")
        // Unlike metrics, features and sections are filtered and deduplicated but have no count
        // limit.
        val features = quickFeatures.split(',').map(String::trim).filter { it in allowedFeatures }.distinct().joinToString(",")
        val selectedSections = sections.split(',').map(String::trim).filter { it in allowedSections }.distinct().joinToString(",")
        updateSettings {
            it.copy(
                homeMetricOrder = metrics,
                homeQuickFeatures = features,
                homeSectionOrder = selectedSections
            )
        }
        persistSetting { preferences.setHomeContent(metrics, features, selectedSections) }
    }

    fun setBackgroundPreset(value: Int) {
        // Clamps out-of-range presets, so 5 becomes 3 and -1 becomes 0.
        val preset = value.coerceIn(0, 3)
        updateSettings { it.copy(backgroundPreset = preset) }
        persistSetting { preferences.setBackgroundPreset(preset) }
    }

    fun setStartupAnimationDurationMs(value: Int) {
        val duration = B9xStartupAnimation.normalize(value)
        updateSettings { it.copy(startupAnimationDurationMs = duration) }
        persistSetting { preferences.setStartupAnimationDurationMs(duration) }
    }

    fun setReduceMotion(value: Boolean) {
        // powerfulAnimations is always set to the opposite of reduceMotion here, but only
        // reduceMotion is handed to persistSetting.
        updateSettings {
            it.copy(
                reduceMotion = value,
                powerfulAnimations = !value
            )
        }
        persistSetting { preferences.setReduceMotion(value) }
    }

    private companion object {
        val allowedMetrics = setOf("hot", "cpu", "battery", "fan", "output", "wind", "target")
        val allowedFeatures = setOf("light", "protection", "timer", "desktop")
        val allowedSections = setOf("header", "overview", "automation", "mode", "quick")
    }
}
