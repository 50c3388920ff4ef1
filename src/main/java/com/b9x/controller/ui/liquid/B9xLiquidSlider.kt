/*
 * Draws a horizontal slider that maps a pointer's x position to a value, with a glass-like capsule
 * thumb rendered through the backdrop library. The caller owns the value. Each drag or tap reports
 * a snapped value through onValueChange, while visualValue and a B9xDampedDragAnimation hold what
 * is drawn. While isDragging is true the thumb follows visualValue directly. Otherwise it follows
 * the animation's value, which a LaunchedEffect resyncs whenever the incoming value, range or step
 * count changes. snapValue, fractionOf and valueFromX are pure helpers that clamp, snap and
 * convert between values, track fractions and pixels.
 */
package com.b9x.controller.ui.liquid

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.backdrops.rememberBackdrop
import com.kyant.backdrop.backdrops.rememberCombinedBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.highlight.Highlight
import com.kyant.backdrop.shadow.InnerShadow
import com.kyant.backdrop.shadow.Shadow
import com.kyant.shapes.Capsule
import kotlinx.coroutines.launch
import kotlin.ranges.ClosedFloatingPointRange

@Composable
fun B9xLiquidSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    backdrop: Backdrop,
    accentColor: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    steps: Int = 0,
    onValueChangeFinished: (() -> Unit)? = null,
) {
    // When disabled the accent drops to 45% alpha, and the whole slider is faded to 55% below, so
    // the two dimmings multiply.
    val activeTrackColor = if (enabled) accentColor else accentColor.copy(alpha = 0.45f)
    val inactiveTrackColor =
        if (isSystemInDarkTheme()) Color.White.copy(alpha = if (enabled) 0.14f else 0.09f)
        else Color(0xFF9A9AA1).copy(alpha = if (enabled) 0.28f else 0.18f)

    // The pointerInput block restarts only when its keys change, so it reads the callbacks through
    // these holders to get the latest lambdas without restarting an in-progress gesture.
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    val currentOnValueChangeFinished by rememberUpdatedState(onValueChangeFinished)
    val currentEnabled by rememberUpdatedState(enabled)
    // Filled by layerBackdrop on the inactive track Box and read by rememberBackdrop for the
    // thumb, so the thumb can refract the track beneath it.
    val trackBackdrop = rememberLayerBackdrop()

    BoxWithConstraints(
        modifier = modifier.alpha(if (enabled) 1f else 0.55f),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Kept at one pixel or more so valueFromX never divides by zero when the slider is
        // measured at zero width.
        val trackWidthPx = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        val isLtr = LocalLayoutDirection.current == LayoutDirection.Ltr
        val scope = rememberCoroutineScope()
        // Set once touch slop is passed and cleared after the final snap or on cancel; while true
        // it switches the drawn position to visualValue and pauses the external resync.
        var isDragging by remember { mutableStateOf(false) }
        // Holds the snapped value under the finger, updated on every move without waiting for the
        // caller to pass value back in.
        val visualValue = remember { mutableFloatStateOf(value.snapValue(valueRange, steps)) }

        // Rebuilt when the scope, range bounds or step count change, starting from the current
        // value snapped into the new range; a changed value alone does not rebuild it.
        val animationState = remember(
            scope,
            valueRange.start,
            valueRange.endInclusive,
            steps,
        ) {
            B9xDampedDragAnimation(
                scope = scope,
                initialValue = value.snapValue(valueRange, steps),
                valueRange = valueRange,
                visibilityThreshold = (valueRange.endInclusive - valueRange.start)
                    .coerceAtLeast(1f) / 1000f,
                initialScale = 1f,
                pressedScale = 1.5f,
                onDragStarted = {},
                onDragStopped = {},
                onValueChange = { _, _ -> },
            )
        }

        // Keyed on isDragging too, so when a drag ends the thumb resyncs to the value the caller
        // holds then; during a drag incoming values are ignored so they cannot fight the finger.
        LaunchedEffect(
            value,
            enabled,
            valueRange.start,
            valueRange.endInclusive,
            steps,
            isDragging,
        ) {
            if (!isDragging) {
                val snapped = value.snapValue(valueRange, steps)
                visualValue.floatValue = snapped
                animationState.updateValue(snapped)
            }
        }

        // With enabled false no pointer handling is attached, so the slider does not react to
        // touches.
        val sliderGesture = if (enabled) {
            // Keyed on the geometry, direction and range because valueFromX captures them; a
            // change restarts the gesture loop.
            Modifier.pointerInput(scope, valueRange.start, valueRange.endInclusive, steps, isLtr, trackWidthPx) {
                awaitEachGesture {
                    // requireUnconsumed = false lets a gesture start here even if the down event
                    // was already consumed.
                    val firstDown = awaitFirstDown(requireUnconsumed = false)
                    animationState.press()
                    var activePointerId = firstDown.id
                    var latestChange = firstDown
                    var totalDx = 0f
                    var totalDy = 0f
                    var dragging = false
                    var cancelled = false

                    while (true) {
                        val event = awaitPointerEvent()
                        // Follows the pointer that started the gesture; if it is missing from the
                        // event, any still-pressed pointer takes over so another finger can
                        // continue.
                        val pointerChange = event.changes.firstOrNull {
                            it.id == activePointerId
                        } ?: event.changes.firstOrNull { it.pressed }

                        // No tracked pointer and no pressed pointer means the gesture ended
                        // without a release seen here, so it is treated as cancelled.
                        if (pointerChange == null) {
                            cancelled = true
                            break
                        }

                        activePointerId = pointerChange.id
                        if (pointerChange.changedToUpIgnoreConsumed()) {
                            latestChange = pointerChange
                            break
                        }

                        // Deltas accumulate across events so the slop test below compares total
                        // movement, not a single step.
                        val delta = pointerChange.position - pointerChange.previousPosition
                        totalDx += delta.x
                        totalDy += delta.y

                        // Horizontal movement past the touch slop starts a drag; vertical movement cancels the gesture.
                        if (!dragging) {
                            val absDx = kotlin.math.abs(totalDx)
                            val absDy = kotlin.math.abs(totalDy)
                            when {
                                // absDx >= absDy makes an exact diagonal count as horizontal; the
                                // first drag value comes from the current finger position, so the
                                // thumb jumps there once slop is exceeded.
                                absDx >= viewConfiguration.touchSlop && absDx >= absDy -> {
                                    isDragging = true
                                    visualValue.floatValue = valueFromX(
                                        trackWidthPx = trackWidthPx,
                                        isLtr = isLtr,
                                        valueRange = valueRange,
                                        steps = steps,
                                        x = pointerChange.position.x,
                                    )
                                    dragging = true
                                }

                                // Vertical-dominant movement abandons the gesture without
                                // consuming any events.
                                absDy >= viewConfiguration.touchSlop && absDy > absDx -> {
                                    cancelled = true
                                    break
                                }
                            }
                        }

                        if (dragging) {
                            val nextValue = valueFromX(
                                trackWidthPx = trackWidthPx,
                                isLtr = isLtr,
                                valueRange = valueRange,
                                steps = steps,
                                x = pointerChange.position.x,
                            )
                            visualValue.floatValue = nextValue
                            currentOnValueChange(nextValue)
                            // Changes are consumed only after the drag starts, so movement before
                            // slop stays unconsumed.
                            pointerChange.consume()
                        }

                        latestChange = pointerChange
                    }

                    when {
                        // A cancel clears isDragging at once, handing the thumb back to the
                        // animation and letting the effect resync to the caller's value;
                        // onValueChangeFinished is not called.
                        cancelled -> {
                            if (dragging) isDragging = false
                            animationState.release()
                        }

                        // Reports the final value again, then in a coroutine snaps the animation
                        // to it before clearing isDragging, so switching from visualValue to
                        // animationState.value shows no jump; onValueChangeFinished runs last.
                        dragging -> {
                            val finalValue = visualValue.floatValue
                            currentOnValueChange(finalValue)
                            scope.launch {
                                animationState.snapToValue(finalValue)
                                isDragging = false
                                animationState.release()
                                currentOnValueChangeFinished?.invoke()
                            }
                        }

                        else -> {
                            // A press that never passed slop is a tap: the value at the last
                            // tracked position is applied and the thumb animates there instead of
                            // snapping.
                            val tappedValue = valueFromX(
                                trackWidthPx = trackWidthPx,
                                isLtr = isLtr,
                                valueRange = valueRange,
                                steps = steps,
                                x = latestChange.position.x,
                            )
                            visualValue.floatValue = tappedValue
                            currentOnValueChange(tappedValue)
                            animationState.animateToValue(tappedValue)
                            animationState.release()
                            currentOnValueChangeFinished?.invoke()
                        }
                    }
                }
            }
        } else {
            Modifier
        }

        // Example: range 0..10 with a shown value of 7.5 gives fraction 0.75.
        val fraction = (if (isDragging) visualValue.floatValue else animationState.value).fractionOf(valueRange)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .then(sliderGesture),
            contentAlignment = Alignment.CenterStart,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .layerBackdrop(trackBackdrop)
                    .background(inactiveTrackColor, Capsule()),
            )
            // Skipped at fraction 0 so no zero-width capsule is drawn.
            if (fraction > 0f) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(fraction)
                        .height(6.dp)
                        .background(activeTrackColor, Capsule()),
                )
            }

            // Centers the thumb on the current fraction, letting it overhang the track ends by a quarter of its width.
            val thumbOffsetModifier = Modifier.graphicsLayer {
                // Example: track 200 px and thumb 40 px; fraction 0 gives -20, clamped to -10;
                // fraction 1 gives 180, clamped to 170. In RTL the result is negated.
                val thumbWidth = size.width
                val thumbX = fraction * trackWidthPx - thumbWidth / 2f
                translationX = thumbX
                    .coerceAtLeast(-thumbWidth / 4f)
                    .coerceAtMost(trackWidthPx - thumbWidth * 3f / 4f) * if (isLtr) 1f else -1f
            }

            // The thumb refracts both the caller's backdrop and the captured track. The track
            // layer is scaled from 2/3 to full width and from zero to full height as pressProgress
            // goes from 0 to 1, so at progress 0 it adds nothing visible inside the thumb.
            val layeredBackdrop = rememberCombinedBackdrop(
                backdrop1 = backdrop,
                backdrop2 = rememberBackdrop(trackBackdrop) { drawTrackBackdrop ->
                    val progress = animationState.pressProgress
                    val x = lerp(2f / 3f, 1f, progress)
                    val y = lerp(0f, 1f, progress)
                    scale(x, y) { drawTrackBackdrop() }
                },
            )

            // At pressProgress 0 the thumb has an 8 dp blur, no lens, highlight or inner shadow,
            // and an opaque white surface; at 1 the blur is gone, the lens is 10 dp high with 14
            // dp refraction, and the white surface is transparent. In layerBlock, velocity divided
            // by 10 stretches the thumb: 0.2 gives x ×1/0.85≈1.18 and y ×0.95, and the clamps keep
            // x within 1/1.2..1/0.8 and y within 0.8..1.2.
            Box(
                modifier = thumbOffsetModifier
                    .drawBackdrop(
                        backdrop = layeredBackdrop,
                        shape = { Capsule() },
                        effects = {
                            val progress = animationState.pressProgress
                            blur(radius = 8.dp.toPx() * (1f - progress))
                            lens(
                                refractionHeight = 10.dp.toPx() * progress,
                                refractionAmount = 14.dp.toPx() * progress,
                                chromaticAberration = true,
                            )
                        },
                        highlight = {
                            val progress = animationState.pressProgress
                            Highlight.Ambient.copy(
                                width = Highlight.Ambient.width / 1.5f,
                                blurRadius = Highlight.Ambient.blurRadius / 1.5f,
                                alpha = progress,
                            )
                        },
                        shadow = { Shadow(radius = 4.dp, color = Color.Black.copy(alpha = 0.05f)) },
                        innerShadow = {
                            val progress = animationState.pressProgress
                            InnerShadow(radius = 4.dp * progress, alpha = progress)
                        },
                        layerBlock = {
                            scaleX = animationState.scaleX
                            scaleY = animationState.scaleY
                            val velocity = animationState.velocity / 10f
                            scaleX /= 1f - (velocity * 0.75f).coerceIn(-0.2f, 0.2f)
                            scaleY *= 1f - (velocity * 0.25f).coerceIn(-0.2f, 0.2f)
                        },
                        onDrawSurface = {
                            val progress = animationState.pressProgress
                            drawRect(Color.White.copy(1f - progress))
                        },
                    )
                    .size(40.dp, 24.dp),
            )
        }
    }
}

/**
 * steps counts interior stops, so there are steps+1 intervals. Range 0..10 with 4 steps gives 2.5
 * per step, and 6.0 snaps to 5.0. round rounds halves to even, so 1.25 snaps to 0. The final clamp
 * absorbs float error at the ends.
 */
private fun Float.snapValue(
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int,
): Float {
    // Clamping first means out-of-range input snaps from the nearest end of the range.
    val clamped = coerceIn(valueRange)
    if (steps <= 0) return clamped
    val range = valueRange.endInclusive - valueRange.start
    // A single-point range would give a zero step and divide by zero, so its start is returned.
    if (range <= 0f) return valueRange.start
    val step = range / (steps + 1).toFloat()
    val snapped = valueRange.start + kotlin.math.round((clamped - valueRange.start) / step) * step
    return snapped.coerceIn(valueRange)
}

/**
 * Returns 0 for a zero-width range so the active track stays hidden instead of dividing by zero.
 */
private fun Float.fractionOf(valueRange: ClosedFloatingPointRange<Float>): Float {
    val range = valueRange.endInclusive - valueRange.start
    if (range <= 0f) return 0f
    return ((this - valueRange.start) / range).coerceIn(0f, 1f)
}

/**
 * Example: LTR, width 200, x 150, range 0..10, steps 4 gives fraction 0.75 and value 7.5, already
 * a stop. In RTL the same x gives fraction 0.25 and value 2.5. An x outside the track clamps to
 * the nearest end.
 */
private fun valueFromX(
    trackWidthPx: Float,
    isLtr: Boolean,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int,
    x: Float,
): Float {
    val rawFraction = (x / trackWidthPx).coerceIn(0f, 1f)
    val fraction = if (isLtr) rawFraction else 1f - rawFraction
    val value = valueRange.start + (valueRange.endInclusive - valueRange.start) * fraction
    return value.snapValue(valueRange, steps)
}
