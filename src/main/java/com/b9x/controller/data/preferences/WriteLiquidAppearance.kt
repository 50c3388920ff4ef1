/*
 * Copies seven appearance toggles into their own boolean keys, one parameter per key, with no
 * checks or links between them. Every parameter is required, so callers must pass the current
 * values of the toggles they are not changing, or those values are overwritten.
 */
package com.b9x.controller.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun writeLiquidAppearance(
    preferences: MutablePreferences,
    liquidBottomBar: Boolean,
    liquidSwitches: Boolean,
    glassCards: Boolean,
    glassCardBlur: Boolean,
    liquidGlow: Boolean,
    transparentBottomBar: Boolean,
    hideBottomBarText: Boolean,
) {
    preferences[B9xPreferences.Keys.LIQUID_GLASS_BOTTOM_BAR] = liquidBottomBar
    preferences[B9xPreferences.Keys.LIQUID_GLASS_SWITCHES_ENABLED] = liquidSwitches
    preferences[B9xPreferences.Keys.GLASS_CARDS_ENABLED] = glassCards
    preferences[B9xPreferences.Keys.GLASS_CARD_BLUR_ENABLED] = glassCardBlur
    preferences[B9xPreferences.Keys.LIQUID_GLOW_ENABLED] = liquidGlow
    preferences[B9xPreferences.Keys.TRANSPARENT_BOTTOM_BAR] = transparentBottomBar
    preferences[B9xPreferences.Keys.HIDE_BOTTOM_BAR_TEXT] = hideBottomBarText
}
