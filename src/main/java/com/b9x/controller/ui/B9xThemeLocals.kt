/*
 * Declares static composition locals that pass the accent color, card alpha, secondary text color,
 * backdrop and several glass or switch toggles down the Compose tree. Each lambda supplies the
 * value used where no provider is set.
 */
package com.b9x.controller.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.kyant.backdrop.backdrops.LayerBackdrop

val LocalB9xAccentColor = staticCompositionLocalOf<Color> { Color(0xFF1685F8) }

val LocalB9xHomeCardAlpha = staticCompositionLocalOf<Float> { 1f }

val LocalB9xHomeSecondaryTextColor = staticCompositionLocalOf<Color> {
    Color(0xFF545760)
}

/**
 * Stays null unless a provider supplies a LayerBackdrop.
 */
val LocalB9xBackdrop = staticCompositionLocalOf<LayerBackdrop?> { null }

val LocalB9xGlassCardsEnabled = staticCompositionLocalOf { false }

val LocalB9xGlassCardBlurEnabled = staticCompositionLocalOf { true }

val LocalB9xLiquidSwitchesEnabled = staticCompositionLocalOf { false }

val LocalB9xTransparentPageSurface = staticCompositionLocalOf { false }
