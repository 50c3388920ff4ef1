/*
 * Springs a drag offset animation back to zero, suspending until it settles or the calling
 * coroutine is cancelled.
 */
package com.b9x.controller.ui.liquid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

internal suspend fun resetDragOffset(
    offsetAnimation: Animatable<Float, AnimationVector1D>,
) {
    // No-bounce damping keeps the offset from overshooting zero, and the spring stops once within
    // 0.5 of it.
    offsetAnimation.animateTo(
        targetValue = 0f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = 300f,
            visibilityThreshold = 0.5f,
        ),
    )
}
