/*
 * Paints three soft, non-interactive colour blobs that fill the whole modifier area: one in the
 * accent colour and two in colours mixed from it. Their centres drift along sine and cosine paths
 * driven by two phase values. When animated is true, the phases loop back and forth on one
 * infinite transition. When it is false, they are fixed constants, so the blobs stand still. The
 * dark flag only changes the base opacity.
 */
package com.b9x.controller.ui.liquid

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * 多色云彩 / 光影漂浮层（处理画面底层），非交互。
 * 依 accent 衍生冷暖补色，并按 animated 开关呼吸动画。
 */
@Composable
fun B9xDynamicGlowLayer(
    accent: Color,
    dark: Boolean,
    animated: Boolean,
    modifier: Modifier = Modifier,
) {
    // Both phases come from this one transition and have unequal periods (18 s and 23 s, each
    // reversing), so their combined motion takes a long time to repeat.
    val transition = rememberInfiniteTransition(label = "b9x_glow")
    val phase1 = if (animated) {
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(18_000),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "glow_a",
        ).value
    } else {
        // These static phases still set fixed positions; for example, 0.18 becomes an angle of
        // about 1.13 rad below.
        0.18f
    }
    val phase2 = if (animated) {
        transition.animateFloat(
            initialValue = 1f,
            targetValue = 0f,
            animationSpec = infiniteRepeatable(
                animation = tween(23_000),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "glow_b",
        ).value
    } else {
        0.62f
    }

    // 柔和多色系：主色 + 相对色相灰化补色（不刺眼）
    val warm = Color(
        red = (accent.red * 0.72f + 0.22f).coerceIn(0f, 1f),
        green = (accent.green * 0.56f + 0.16f).coerceIn(0f, 1f),
        blue = (accent.blue * 0.78f + 0.12f).coerceIn(0f, 1f),
    )
    // Mixes channels across each other, so pure red accent (1,0,0) gives cool (0.38, 0.28, 0),
    // while warm above gives (0.94, 0.16, 0.12).
    val cool = Color(
        red = (accent.blue * 0.62f + accent.red * 0.38f).coerceIn(0f, 1f),
        green = (accent.red * 0.28f + accent.green * 0.72f).coerceIn(0f, 1f),
        blue = (accent.green * 0.34f + accent.blue * 0.66f).coerceIn(0f, 1f),
    )
    // Base opacity for the accent blob; the cool and warm blobs use 0.84 and 0.62 of it.
    val alpha = if (dark) 0.18f else 0.11f

    Canvas(modifier = modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        // Turns each 0..1 phase into an angle of 0..2π for the trig paths below.
        val p1 = phase1 * 2f * PI.toFloat()
        val p2 = phase2 * 2f * PI.toFloat()

        // Positions are fractions of the size; blob 1's x swings between 0.08 and 0.36 of the
        // width.
        val center1 = Offset(
            x = w * (0.22f + 0.14f * cos(p1)),
            y = h * (0.24f + 0.11f * sin(p1 * 0.8f)),
        )
        val center2 = Offset(
            x = w * (0.76f + 0.12f * sin(p2 * 0.9f)),
            y = h * (0.46f + 0.15f * cos(p2)),
        )
        // The third centre depends on both phases, so it never follows either loop alone.
        val center3 = Offset(
            x = w * (0.48f + 0.18f * sin((p1 + p2) * 0.45f)),
            y = h * (0.82f + 0.08f * cos(p1 * 0.6f)),
        )

        // Gradient radius equals circle radius, so each blob fades to transparent exactly at its
        // edge; later blobs paint over earlier ones.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(accent.copy(alpha = alpha), Color.Transparent),
                center = center1,
                radius = size.minDimension * 0.68f,
            ),
            radius = size.minDimension * 0.68f,
            center = center1,
        )
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(cool.copy(alpha = alpha * 0.84f), Color.Transparent),
                center = center2,
                radius = size.minDimension * 0.76f,
            ),
            radius = size.minDimension * 0.76f,
            center = center2,
        )
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(warm.copy(alpha = alpha * 0.62f), Color.Transparent),
                center = center3,
                radius = size.minDimension * 0.62f,
            ),
            radius = size.minDimension * 0.62f,
            center = center3,
        )
    }
}
