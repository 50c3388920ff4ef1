/*
 * Shifts the drag offset instantly by the horizontal part of each drag delta, with no animation;
 * vertical movement is ignored.
 */
package com.b9x.controller.ui.liquid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

internal suspend fun updateDragOffset(
    offsetAnimation: Animatable<Float, AnimationVector1D>,
    dragAmount: Offset,
) {
    offsetAnimation.snapTo(offsetAnimation.value + dragAmount.x)
}
