package com.b9x.controller.ui.liquid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.ui.util.lerp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A value inside valueRange that follows its target on a damped spring, plus a press progress
 * (0 released, 1 pressed) that scales the thumb from initialScale to pressedScale. Both are
 * Animatables, so reading them in draw or layer blocks redraws as they move. The value and press
 * calls launch in scope and return at once, so they can be made from a pointer gesture.
 */
class B9xDampedDragAnimation(
    private val scope: CoroutineScope,
    initialValue: Float,
    private val valueRange: ClosedFloatingPointRange<Float>,
    visibilityThreshold: Float,
    private val initialScale: Float,
    private val pressedScale: Float,
    private val onDragStarted: () -> Unit,
    private val onDragStopped: () -> Unit,
    private val onValueChange: (value: Float, velocity: Float) -> Unit,
) {
    private val valueAnimation = Animatable(initialValue.coerceIn(valueRange), visibilityThreshold)
    private val pressAnimation = Animatable(0f, 0.001f)

    val value: Float get() = valueAnimation.value
    val targetValue: Float get() = valueAnimation.targetValue
    val pressProgress: Float get() = pressAnimation.value
    val scaleX: Float get() = lerp(initialScale, pressedScale, pressProgress)
    val scaleY: Float get() = lerp(initialScale, pressedScale, pressProgress)

    /** Velocity in spans of valueRange per second, so 1 crosses the whole range in a second. */
    val velocity: Float
        get() = valueAnimation.velocity / (valueRange.endInclusive - valueRange.start).coerceAtLeast(1f)

    fun press() {
        onDragStarted()
        scope.launch { pressAnimation.animateTo(1f, spring(dampingRatio = 0.6f, stiffness = 800f)) }
    }

    fun release() {
        scope.launch { pressAnimation.animateTo(0f, spring(dampingRatio = 0.6f, stiffness = 500f)) }
        onDragStopped()
    }

    fun animateToValue(target: Float) {
        scope.launch {
            valueAnimation.animateTo(target.coerceIn(valueRange), spring(dampingRatio = 0.7f, stiffness = 600f)) {
                onValueChange(value, this@B9xDampedDragAnimation.velocity)
            }
        }
    }

    fun animateToValue(target: Int) = animateToValue(target.toFloat())

    /** A value from outside (not a drag) moves the thumb only when it differs from the target. */
    fun updateValue(target: Float) {
        if (target.coerceIn(valueRange) != targetValue) animateToValue(target)
    }

    suspend fun snapToValue(target: Float) {
        valueAnimation.snapTo(target.coerceIn(valueRange))
        onValueChange(value, 0f)
    }
}
