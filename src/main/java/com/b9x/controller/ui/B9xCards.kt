package com.b9x.controller.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.vibrancy

/** Glass cards need both the setting and a backdrop to sample. */
@Composable
fun b9xGlassCardsActive(): Boolean = LocalB9xGlassCardsEnabled.current && LocalB9xBackdrop.current != null

/**
 * The backdrop drawn through a rounded shape, blurred unless card blur is off, with color laid
 * over it at the home card alpha. Without a backdrop it is a plain rounded background.
 */
@Composable
fun Modifier.b9xGlassCardSurface(radius: Dp, color: Color): Modifier {
    val backdrop = LocalB9xBackdrop.current ?: return background(color, RoundedCornerShape(radius))
    val blurEnabled = LocalB9xGlassCardBlurEnabled.current
    val alpha = LocalB9xHomeCardAlpha.current
    return drawBackdrop(
        backdrop = backdrop,
        shape = { RoundedCornerShape(radius) },
        effects = {
            vibrancy()
            if (blurEnabled) blur(16.dp.toPx())
        },
        onDrawSurface = { drawRect(color.copy(alpha = color.alpha * alpha * 0.72f)) },
    )
}

/** Device colors are 0xRRGGBB; any alpha bits are dropped and the color drawn opaque. */
fun composeColor(rgb: Int): Color = Color(0xFF000000.toInt() or (rgb and 0xFFFFFF))

@JvmName("toComposeColor")
fun Int.composeColor(): Color = composeColor(this)
