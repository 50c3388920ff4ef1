/*
 * Provides screen-transition motion for Jetpack Compose in two styles. Two composable hosts drive
 * an Animatable by hand and map its value onto graphicsLayer alpha, offset, scale and Y rotation.
 * Two plain functions build AnimatedContent ContentTransform pairs for push and pop navigation.
 * All four resolve the type through B9xNavAnimationType.fromId and clamp the duration to 0..1200
 * ms. A zero duration or the NONE type gives no motion. The four private cubic-bezier easings
 * below are shared by all of them.
 */
package com.b9x.controller.ui

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** Custom easing curves. */
private val FastOutSlowIn = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)

/**
 * Default easing in both hosts and for most incoming halves of the transforms: it rises steeply
 * early, then settles slowly.
 */
private val Emphasized = CubicBezierEasing(0.2f, 0f, 0f, 1f)

/**
 * The second control point has a y above 1, so the curve overshoots past the target before
 * returning. Animated values briefly go beyond 1.
 */
private val ElasticOut = CubicBezierEasing(0.18f, 1.18f, 0.32f, 1f)

/**
 * Overshoots more than ElasticOut because of its higher y control value (1.28 against 1.18).
 */
private val BounceOut = CubicBezierEasing(0.22f, 1.28f, 0.38f, 1f)

/**
 * Keys the animation off [transitionKey]:
 *  - first composition: the content is shown without animating.
 *  - key change: the progress replays from 0 to 1 with the chosen type's transform.
 * A disabled host, a zero duration or [B9xNavAnimationType.NONE] snaps straight to the end.
 */
@Composable
fun B9xMainTransitionHost(
    transitionKey: String,
    typeId: String,
    durationMillis: Int,
    enabled: Boolean,
    forward: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Starts at 1 so the content is drawn fully at rest before any key change has happened.
    val progress = remember { Animatable(1f) }
    // Remembered across recompositions. Only the first run of the effect sees false, which lets
    // that run skip animating.
    val initialized = remember { mutableStateOf(false) }
    val density = LocalDensity.current
    // Slide distances converted from dp to pixels with the current density, e.g. 34 dp at density
    // 2 gives 68 px.
    val xPx = with(density) { 34.dp.toPx() }
    val yPx = with(density) { 24.dp.toPx() }
    val type = B9xNavAnimationType.fromId(typeId)
    // Clamps out-of-range input, e.g. 5000 becomes 1200 and -10 becomes 0.
    val duration = durationMillis.coerceIn(0, 1_200)
    // Keyed only on transitionKey. Changing typeId, duration or enabled alone does not replay
    // anything. A new key cancels a running animation and starts this block again.
    LaunchedEffect(transitionKey) {
        if (!initialized.value) {
            // First composition: show the content without animating.
            initialized.value = true
            // Progress is already 1 on first composition. The snap keeps the rest state explicit.
            progress.snapTo(1f)
            return@LaunchedEffect
        }
        // With animation off, progress is pinned at 1, so the identity transform below applies.
        if (!enabled || duration == 0 || type == B9xNavAnimationType.NONE) {
            progress.snapTo(1f)
            return@LaunchedEffect
        }
        // Restarts from 0, so each key change plays the full range even if the previous animation
        // was cut off midway.
        progress.snapTo(0f)
        // ELASTIC and BOUNCE use their overshooting curves, so progress can briefly exceed 1.
        // Every other type uses Emphasized.
        progress.animateTo(
            1f,
            tween(
                duration,
                easing = when (type) {
                    B9xNavAnimationType.ELASTIC -> ElasticOut
                    B9xNavAnimationType.BOUNCE -> BounceOut
                    else -> Emphasized
                },
            ),
        )
    }
    // Reading progress.value here in composition makes each animation frame recompose the host.
    // When disabled or NONE, the progress is ignored and the content sits at rest.
    val visible = if (enabled && type != B9xNavAnimationType.NONE) progress.value else 1f
    // Fraction still to travel. For example, visible 0.25 gives remaining 0.75, so a forward
    // horizontal slide at 68 px is offset 51 px.
    val remaining = 1f - visible
    // Backward navigation mirrors horizontal and vertical offsets and the flip rotation.
    val direction = if (forward) 1f else -1f
    // The defaults form the identity transform. Each branch below overrides only the properties it
    // animates.
    var alpha = 1f
    var translationX = 0f
    var translationY = 0f
    var scale = 1f
    var rotationY = 0f
    when (type) {
        B9xNavAnimationType.FADE -> alpha = visible
        B9xNavAnimationType.SLIDE_HORIZONTAL,
        B9xNavAnimationType.BINGHUAN_3,
        B9xNavAnimationType.DRAWER -> {
            translationX = direction * xPx * remaining
            // SLIDE_HORIZONTAL and DRAWER keep full opacity. BINGHUAN_3 also fades from 0.72 up to
            // 1.
            alpha = if (type == B9xNavAnimationType.SLIDE_HORIZONTAL || type == B9xNavAnimationType.DRAWER) alpha else 0.72f + visible * 0.28f
        }
        B9xNavAnimationType.SLIDE_VERTICAL -> {
            // E.g. at 48 px, forward, visible 0.5: translationY = 24 px, alpha = 0.88.
            translationY = direction * yPx * remaining
            alpha = 0.76f + visible * 0.24f
        }
        B9xNavAnimationType.FADE_THROUGH -> {
            alpha = visible
            // Scale grows from 0.975 to 1 while alpha goes from 0 to 1.
            scale = 0.975f + visible * 0.025f
        }
        // Scale only, from 0.96 at progress 0 to 1 at progress 1.
        B9xNavAnimationType.SCALE -> scale = 0.96f + visible * 0.04f
        B9xNavAnimationType.SCALE_FADE -> {
            alpha = 0.7f + visible * 0.3f
            scale = 0.96f + visible * 0.04f
        }
        B9xNavAnimationType.SLIDE_FADE,
        B9xNavAnimationType.IOS_STYLE -> {
            translationX = direction * xPx * remaining
            alpha = 0.72f + visible * 0.28f
        }
        B9xNavAnimationType.SLIDE_SCALE -> {
            translationX = direction * xPx * remaining
            alpha = 0.72f + visible * 0.28f
            scale = 0.985f + visible * 0.015f
        }
        B9xNavAnimationType.BOUNCE -> {
            alpha = 0.7f + visible * 0.3f
            scale = 0.94f + visible * 0.06f
        }
        B9xNavAnimationType.ELASTIC -> {
            scale = 0.965f + visible * 0.035f
            alpha = 0.7f + visible * 0.3f
        }
        B9xNavAnimationType.SHARED_AXIS_X -> {
            translationX = direction * xPx * remaining
            alpha = 0.72f + visible * 0.28f
        }
        B9xNavAnimationType.SHARED_AXIS_Y -> {
            translationY = direction * yPx * remaining
            alpha = 0.76f + visible * 0.24f
        }
        B9xNavAnimationType.SHARED_AXIS_Z -> {
            scale = 0.96f + visible * 0.04f
            alpha = 0.7f + visible * 0.3f
        }
        B9xNavAnimationType.FLIP -> {
            scale = 0.96f + visible * 0.04f
            alpha = 0.7f + visible * 0.3f
            // Starts rotated 64° about the Y axis (negative when going backward) and turns flat as
            // remaining reaches 0.
            rotationY = direction * 64f * remaining
        }
        B9xNavAnimationType.PARALLAX -> {
            translationX = direction * xPx * remaining
            alpha = 0.72f + visible * 0.28f
            // Same slide and fade as SLIDE_FADE. The explicit scale of 1 adds no effect.
            scale = 1f
        }
        B9xNavAnimationType.DEPTH -> {
            // Reverse of the other scale types: the content starts enlarged at 1.035 and shrinks
            // to 1.
            scale = 1.035f - visible * 0.035f
            alpha = 0.7f + visible * 0.3f
        }
        // Leaves the identity defaults in place.
        B9xNavAnimationType.NONE -> Unit
    }
    // The graphicsLayer block reads the locals computed above for this composition, so each
    // recomposition supplies that frame's values.
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer {
                this.alpha = alpha
                this.translationX = translationX
                this.translationY = translationY
                this.scaleX = scale
                this.scaleY = scale
                this.rotationY = rotationY
                // Scales camera distance with screen density, so the FLIP perspective looks alike
                // across densities. The other properties are left at their defaults.
                this.cameraDistance = density.density * 18f
            },
    ) {
        content()
    }
}

/**
 * Per-preview animation host. Each positive [requestId] plays the animation once; exit previews
 * return the content to visible after a short pause.
 */
@Composable
fun B9xMotionPreviewHost(
    requestId: Int,
    kind: B9xMotionPreviewKind,
    typeId: String,
    durationMillis: Int,
    enabled: Boolean,
    content: @Composable () -> Unit,
) {
    // Unlike the main host, the rest value depends on kind: 1 for ENTER, 0 for the other kinds.
    // Both rest values map to the identity transform below.
    val timeline = remember { Animatable(1f) }
    val density = LocalDensity.current
    // Larger travel distances than the main host (54/38 dp against 34/24 dp).
    val xPx = with(density) { 54.dp.toPx() }
    val yPx = with(density) { 38.dp.toPx() }
    val type = B9xNavAnimationType.fromId(typeId)
    val duration = durationMillis.coerceIn(0, 1_200)
    // Keyed on all five inputs, so changing any of them restarts or resets the preview. A
    // requestId of 0 or below means no request and only sets the rest value.
    LaunchedEffect(requestId, kind, typeId, duration, enabled) {
        if (requestId <= 0) {
            timeline.snapTo(if (kind == B9xMotionPreviewKind.ENTER) 1f else 0f)
            return@LaunchedEffect
        }
        if (!enabled || duration == 0 || type == B9xNavAnimationType.NONE) {
            // With animation off, the timeline goes straight to the rest value for its kind.
            timeline.snapTo(if (kind == B9xMotionPreviewKind.ENTER) 1f else 0f)
            return@LaunchedEffect
        }
        // Each play runs 0 to 1. For ENTER this moves from the displaced state to rest. For the
        // other kinds it moves from rest to the displaced state.
        timeline.snapTo(0f)
        timeline.animateTo(
            1f,
            tween(
                duration,
                easing = when (type) {
                    // Overshooting easings can push value above 1 here too. The alpha clamp in the
                    // layer handles this.
                    B9xNavAnimationType.ELASTIC -> ElasticOut
                    B9xNavAnimationType.BOUNCE -> BounceOut
                    else -> Emphasized
                },
            ),
        )
        // After an exit finishes, the content stays hidden for 110 ms, then snaps back to 0, its
        // fully visible rest state.
        if (kind != B9xMotionPreviewKind.ENTER) {
            delay(110L)
            timeline.snapTo(0f)
        }
    }
    val value = timeline.value
    // Phase is the distance from rest. For ENTER it falls from 1 to 0; for other kinds it rises
    // from 0 to 1. Offsets use phase and have no direction parameter, so they always point right
    // or down.
    val phase = if (kind == B9xMotionPreviewKind.ENTER) 1f - value else value
    val entering = kind == B9xMotionPreviewKind.ENTER
    var alpha = 1f
    var translationX = 0f
    var translationY = 0f
    var scale = 1f
    var rotationY = 0f
    when (type) {
        // Each branch has an entering formula that reaches identity at value 1, and an exit
        // formula that starts at identity at value 0. E.g. SCALE exit ends at 1.1.
        B9xNavAnimationType.FADE -> alpha = if (entering) value else 1f - value
        B9xNavAnimationType.FADE_THROUGH -> {
            alpha = if (entering) 0.18f + value * 0.82f else 1f - value * 0.82f
            scale = if (entering) 0.94f + value * 0.06f else 1f - value * 0.04f
        }
        B9xNavAnimationType.SLIDE_HORIZONTAL -> translationX = xPx * phase
        B9xNavAnimationType.SLIDE_FADE -> {
            translationX = xPx * phase
            alpha = if (entering) 0.3f + value * 0.7f else 1f - value * 0.7f
        }
        B9xNavAnimationType.SLIDE_VERTICAL -> translationY = yPx * phase
        // Entering grows from 0.86 to 1. Exiting enlarges from 1 to 1.1.
        B9xNavAnimationType.SCALE -> scale = if (entering) 0.86f + value * 0.14f else 1f + value * 0.1f
        B9xNavAnimationType.SCALE_FADE -> {
            scale = if (entering) 0.88f + value * 0.12f else 1f + value * 0.08f
            alpha = if (entering) 0.22f + value * 0.78f else 1f - value * 0.82f
        }
        B9xNavAnimationType.SLIDE_SCALE -> {
            translationX = xPx * phase
            scale = if (entering) 0.92f + value * 0.08f else 1f - value * 0.05f
        }
        B9xNavAnimationType.BOUNCE -> {
            scale = if (entering) 0.82f + value * 0.18f else 1f - value * 0.12f
            alpha = if (entering) 0.3f + value * 0.7f else 1f - value * 0.7f
        }
        B9xNavAnimationType.ELASTIC -> {
            // Travels only 72% of the preview distance, e.g. 54 dp becomes about 38.9 dp at the
            // start.
            translationX = xPx * 0.72f * phase
            scale = if (entering) 0.9f + value * 0.1f else 1f - value * 0.06f
            alpha = if (entering) 0.35f + value * 0.65f else 1f - value * 0.65f
        }
        B9xNavAnimationType.BINGHUAN_3 -> {
            translationX = xPx * 0.5f * phase
            alpha = if (entering) value else 1f - value
        }
        B9xNavAnimationType.IOS_STYLE -> {
            translationX = xPx * 1.45f * phase
            alpha = if (entering) 0.78f + value * 0.22f else 1f - value * 0.22f
        }
        B9xNavAnimationType.PARALLAX -> {
            translationX = xPx * 1.3f * phase
            alpha = if (entering) 0.4f + value * 0.6f else 1f - value * 0.42f
        }
        B9xNavAnimationType.DRAWER -> {
            translationX = xPx * 1.55f * phase
            // An entering DRAWER keeps full opacity and only slides. Exiting dims to 0.45.
            alpha = if (entering) alpha else 1f - value * 0.55f
        }
        B9xNavAnimationType.SHARED_AXIS_X -> {
            translationX = xPx * 0.55f * phase
            alpha = if (entering) 0.28f + value * 0.72f else 1f - value * 0.72f
        }
        B9xNavAnimationType.SHARED_AXIS_Y -> {
            translationY = yPx * 0.55f * phase
            alpha = if (entering) 0.28f + value * 0.72f else 1f - value * 0.72f
        }
        B9xNavAnimationType.SHARED_AXIS_Z -> {
            scale = if (entering) 0.8f + value * 0.2f else 1f + value * 0.13f
            alpha = if (entering) 0.25f + value * 0.75f else 1f - value * 0.75f
        }
        B9xNavAnimationType.FLIP -> {
            // The rotation sign flips with kind: an entering preview turns in from +72°, an
            // exiting one turns out to -72°.
            rotationY = (if (entering) 72f else -72f) * phase
            scale = if (entering) 0.91f + value * 0.09f else 1f - value * 0.07f
            alpha = if (entering) 0.3f + value * 0.7f else 1f - value * 0.7f
        }
        B9xNavAnimationType.DEPTH -> {
            // Entering shrinks from 1.14 down to 1. Exiting shrinks from 1 to 0.88.
            scale = if (entering) 1.14f - value * 0.14f else 1f - value * 0.12f
            alpha = if (entering) 0.22f + value * 0.78f else 1f - value * 0.78f
        }
        B9xNavAnimationType.NONE -> Unit
    }
    // No fillMaxSize here, so the Box wraps the preview content.
    Box(
        Modifier
            .graphicsLayer {
                // Clamped because formulas like 1f - value or an overshooting value can leave the
                // 0..1 range, e.g. value 1.05 in an exit FADE gives -0.05.
                this.alpha = alpha.coerceIn(0f, 1f)
                this.translationX = translationX
                this.translationY = translationY
                this.scaleX = scale
                this.scaleY = scale
                this.rotationY = rotationY
                cameraDistance = density.density * 18f
            },
    ) {
        content()
    }
}

/** Maps a nav animation type to AnimatedContent transitions for popping back. */
fun b9xPopMotionTransform(typeId: String, durationMillis: Int, exitToRight: Boolean = true): ContentTransform {
    // Builds the ContentTransform used when popping back. The outgoing screen usually leaves
    // fully, while the incoming one moves a shorter distance.
    val type = B9xNavAnimationType.fromId(typeId)
    val duration = durationMillis.coerceIn(0, 1_200)
    // A zero duration or the NONE type gives no enter and no exit transition.
    if (duration == 0 || type == B9xNavAnimationType.NONE) return ContentTransform(EnterTransition.None, ExitTransition.None)
    // Shared full-length specs: Emphasized for most incoming motion, FastOutSlowIn for most
    // outgoing motion.
    val emphasized = tween<Float>(duration, easing = Emphasized)
    val soft = tween<Float>(duration, easing = FastOutSlowIn)
    // In the slide lambdas, it is the full width or height in pixels. With exitToRight true, the
    // outgoing screen leaves to the right, and the incoming one starts left of its place.
    val dir = if (exitToRight) 1 else -1
    return when (type) {
        // Fractional durations use coerceAtLeast(1), so short inputs never yield a zero-length
        // tween. E.g. duration 1 gives 0.72, which truncates to 0 and becomes 1.
        B9xNavAnimationType.FADE -> fadeIn(tween((duration * 0.72f).toInt().coerceAtLeast(1), easing = Emphasized)) togetherWith fadeOut(soft)
        // With duration 400, the fade-in lasts 220 ms and starts after 96 ms. The outgoing screen
        // fades over 248 ms while shrinking toward 0.96.
        B9xNavAnimationType.FADE_THROUGH -> fadeIn(
            tween((duration * 0.55f).toInt().coerceAtLeast(1), delayMillis = (duration * 0.24f).toInt(), easing = Emphasized),
        ) togetherWith fadeOut(tween((duration * 0.62f).toInt().coerceAtLeast(1), easing = FastOutSlowIn)) +
            scaleOut(soft, 0.96f)
        // E.g. width 1080, dir 1: the incoming screen starts at -270 px and the outgoing one
        // slides to +1080 px.
        B9xNavAnimationType.SLIDE_HORIZONTAL -> slideInHorizontally(tween(duration, easing = Emphasized)) { -dir * it / 4 } togetherWith
            slideOutHorizontally(tween(duration, easing = FastOutSlowIn)) { dir * it }
        // The incoming screen appears in place at once; only the outgoing screen slides away.
        B9xNavAnimationType.DRAWER -> EnterTransition.None togetherWith
            slideOutHorizontally(tween(duration, easing = FastOutSlowIn)) { dir * it }
        B9xNavAnimationType.SLIDE_FADE -> slideInHorizontally(tween(duration, easing = Emphasized)) { -dir * it / 5 } + fadeIn(emphasized) togetherWith
            slideOutHorizontally(tween(duration, easing = FastOutSlowIn)) { dir * it } + fadeOut(tween((duration * 0.82f).toInt().coerceAtLeast(1), easing = FastOutSlowIn))
        B9xNavAnimationType.IOS_STYLE -> slideInHorizontally(tween(duration, easing = Emphasized)) { -dir * it / 3 } + fadeIn(tween((duration * 0.65f).toInt().coerceAtLeast(1), easing = Emphasized)) togetherWith
            slideOutHorizontally(tween(duration, easing = FastOutSlowIn)) { dir * it }
        B9xNavAnimationType.PARALLAX -> slideInHorizontally(tween(duration, easing = Emphasized)) { -dir * it / 3 } togetherWith
            slideOutHorizontally(tween(duration, easing = FastOutSlowIn)) { dir * it } + fadeOut(tween((duration * 0.78f).toInt().coerceAtLeast(1)))
        // Both screens move only a small part of the width (1/8 in, 1/6 out), so the fades carry
        // most of the change.
        B9xNavAnimationType.BINGHUAN_3 -> slideInHorizontally(tween(duration, easing = Emphasized)) { -dir * it / 8 } + fadeIn(emphasized) togetherWith
            slideOutHorizontally(tween(duration, easing = FastOutSlowIn)) { dir * it / 6 } + fadeOut(soft)
        // Vertical types ignore dir. The incoming screen always drops from above and the outgoing
        // one moves down.
        B9xNavAnimationType.SLIDE_VERTICAL -> slideInVertically(tween(duration, easing = Emphasized)) { -it / 6 } togetherWith
            slideOutVertically(tween(duration, easing = FastOutSlowIn)) { it / 2 }
        // scaleIn grows from 0.97 and scaleOut shrinks to 0.86, both with the full duration.
        B9xNavAnimationType.SCALE -> scaleIn(emphasized, 0.97f) togetherWith scaleOut(soft, 0.86f)
        B9xNavAnimationType.DEPTH -> scaleIn(emphasized, 0.9f) + fadeIn(emphasized) togetherWith
            scaleOut(soft, 1.14f) + fadeOut(soft)
        B9xNavAnimationType.SCALE_FADE -> scaleIn(emphasized, 0.96f) + fadeIn(emphasized) togetherWith
            scaleOut(soft, 0.88f) + fadeOut(soft)
        B9xNavAnimationType.SLIDE_SCALE -> slideInHorizontally(tween(duration, easing = Emphasized)) { -dir * it / 5 } + scaleIn(emphasized, 0.98f) togetherWith
            slideOutHorizontally(tween(duration, easing = FastOutSlowIn)) { dir * it } + scaleOut(soft, 0.94f)
        B9xNavAnimationType.BOUNCE -> scaleIn(emphasized, 0.97f) togetherWith
            // The outgoing scale uses the overshooting BounceOut easing, while its fade ends
            // earlier, at 72% of the duration.
            scaleOut(tween(duration, easing = BounceOut), 0.82f) + fadeOut(tween((duration * 0.72f).toInt().coerceAtLeast(1)))
        B9xNavAnimationType.ELASTIC -> slideInHorizontally(tween(duration, easing = Emphasized)) { -dir * it / 6 } + fadeIn(tween((duration * 0.55f).toInt().coerceAtLeast(1))) togetherWith
            // The outgoing slide and shrink both use ElasticOut, so they overshoot their targets
            // before settling.
            slideOutHorizontally(tween(duration, easing = ElasticOut)) { dir * it } + scaleOut(tween(duration, easing = ElasticOut), 0.94f)
        B9xNavAnimationType.SHARED_AXIS_X -> slideInHorizontally(tween(duration, easing = Emphasized)) { -dir * it / 5 } + fadeIn(emphasized) togetherWith
            slideOutHorizontally(tween(duration, easing = FastOutSlowIn)) { dir * it / 2 } + fadeOut(soft)
        B9xNavAnimationType.SHARED_AXIS_Y -> slideInVertically(tween(duration, easing = Emphasized)) { -it / 5 } + fadeIn(emphasized) togetherWith
            slideOutVertically(tween(duration, easing = FastOutSlowIn)) { it / 2 } + fadeOut(soft)
        B9xNavAnimationType.SHARED_AXIS_Z -> scaleIn(emphasized, 0.88f) + fadeIn(emphasized) togetherWith
            scaleOut(soft, 1.12f) + fadeOut(soft)
        // FLIP has no rotation here. It is shown as scale and fade, e.g. at 500 ms the scales run
        // 360 ms and the exit fade 250 ms.
        B9xNavAnimationType.FLIP -> scaleIn(tween((duration * 0.72f).toInt().coerceAtLeast(1), easing = Emphasized), 0.94f) + fadeIn(tween((duration * 0.58f).toInt().coerceAtLeast(1))) togetherWith
            scaleOut(tween((duration * 0.72f).toInt().coerceAtLeast(1), easing = FastOutSlowIn), 0.78f) + fadeOut(tween((duration * 0.5f).toInt().coerceAtLeast(1)))
        // Not reached after the early return above, but keeps the when expression exhaustive.
        B9xNavAnimationType.NONE -> EnterTransition.None togetherWith ExitTransition.None
    }
}

/** Maps a nav animation type to AnimatedContent transitions for forward or backward navigation. */
fun b9xMotionTransform(typeId: String, durationMillis: Int, forward: Boolean): ContentTransform {
    // Same type resolution and clamping as the pop variant. Here the forward flag chooses both the
    // slide direction and some scale factors.
    val type = B9xNavAnimationType.fromId(typeId)
    val duration = durationMillis.coerceIn(0, 1_200)
    if (duration == 0 || type == B9xNavAnimationType.NONE) {
        return ContentTransform(EnterTransition.None, ExitTransition.None)
    }
    val emphasized = tween<Float>(duration, easing = Emphasized)
    val soft = tween<Float>(duration, easing = FastOutSlowIn)
    // Forward brings the incoming screen from the right or bottom and pushes the outgoing one left
    // or up. Backward mirrors both.
    val dir = if (forward) 1 else -1
    return when (type) {
        B9xNavAnimationType.FADE -> fadeIn(emphasized) togetherWith fadeOut(soft)
        // With duration 400, the incoming fade lasts 260 ms after an 80 ms delay, while the
        // outgoing screen fades in 180 ms.
        B9xNavAnimationType.FADE_THROUGH -> fadeIn(tween((duration * 0.65f).toInt().coerceAtLeast(1), delayMillis = (duration * 0.2f).toInt(), easing = Emphasized)) + scaleIn(emphasized, 0.96f) togetherWith
            fadeOut(tween((duration * 0.45f).toInt().coerceAtLeast(1), easing = FastOutSlowIn))
        B9xNavAnimationType.SLIDE_HORIZONTAL -> slideInHorizontally(tween(duration, easing = Emphasized)) { dir * it } togetherWith
            slideOutHorizontally(tween(duration, easing = FastOutSlowIn)) { -dir * it / 4 }
        B9xNavAnimationType.SLIDE_VERTICAL -> slideInVertically(tween(duration, easing = Emphasized)) { dir * it / 2 } togetherWith
            slideOutVertically(tween(duration, easing = FastOutSlowIn)) { -dir * it / 5 }
        // Forward grows the incoming screen from 0.92. Backward shrinks it from 1.06, and the
        // outgoing screen scales to 0.96 or 1.06.
        B9xNavAnimationType.SCALE -> scaleIn(emphasized, if (forward) 0.92f else 1.06f) togetherWith scaleOut(soft, if (forward) 0.96f else 1.06f)
        // The forward and backward scale factors swap, so depth appears to move in the opposite
        // direction when going back.
        B9xNavAnimationType.DEPTH -> scaleIn(emphasized, if (forward) 1.08f else 0.92f) + fadeIn(emphasized) togetherWith
            scaleOut(soft, if (forward) 0.92f else 1.08f) + fadeOut(soft)
        B9xNavAnimationType.SCALE_FADE -> scaleIn(emphasized, 0.94f) + fadeIn(emphasized) togetherWith
            scaleOut(soft, 1.03f) + fadeOut(soft)
        B9xNavAnimationType.SLIDE_FADE -> slideInHorizontally(tween(duration, easing = Emphasized)) { dir * it / 3 } + fadeIn(emphasized) togetherWith
            slideOutHorizontally(tween(duration, easing = FastOutSlowIn)) { -dir * it / 8 } + fadeOut(tween((duration * 0.8f).toInt().coerceAtLeast(1), easing = FastOutSlowIn))
        B9xNavAnimationType.SLIDE_SCALE -> slideInHorizontally(tween(duration, easing = Emphasized)) { dir * it / 3 } + scaleIn(emphasized, 0.97f) togetherWith
            slideOutHorizontally(tween(duration, easing = FastOutSlowIn)) { -dir * it / 8 } + scaleOut(soft, 0.985f)
        B9xNavAnimationType.BOUNCE -> scaleIn(tween(duration, easing = BounceOut), 0.9f) + fadeIn(tween((duration * 0.58f).toInt().coerceAtLeast(1))) togetherWith
            scaleOut(tween((duration * 0.78f).toInt().coerceAtLeast(1), easing = FastOutSlowIn), 0.98f) + fadeOut(tween((duration * 0.58f).toInt().coerceAtLeast(1)))
        // The incoming slide and scale share ElasticOut, so both overshoot slightly before
        // resting.
        B9xNavAnimationType.ELASTIC -> slideInHorizontally(tween(duration, easing = ElasticOut)) { dir * it / 3 } + scaleIn(tween(duration, easing = ElasticOut), 0.965f) + fadeIn(tween((duration * 0.58f).toInt().coerceAtLeast(1))) togetherWith
            slideOutHorizontally(tween((duration * 0.82f).toInt().coerceAtLeast(1), easing = FastOutSlowIn)) { -dir * it / 9 } + fadeOut(tween((duration * 0.58f).toInt().coerceAtLeast(1)))
        B9xNavAnimationType.SHARED_AXIS_X -> slideInHorizontally(tween(duration, easing = Emphasized)) { dir * it / 5 } + fadeIn(emphasized) togetherWith
            slideOutHorizontally(tween(duration, easing = FastOutSlowIn)) { -dir * it / 5 } + fadeOut(soft)
        B9xNavAnimationType.SHARED_AXIS_Y -> slideInVertically(tween(duration, easing = Emphasized)) { dir * it / 5 } + fadeIn(emphasized) togetherWith
            slideOutVertically(tween(duration, easing = FastOutSlowIn)) { -dir * it / 5 } + fadeOut(soft)
        // Forward brings the new screen up from 0.86 while the old one grows to 1.06. Backward
        // starts at 1.08 and shrinks the old screen to 0.88.
        B9xNavAnimationType.SHARED_AXIS_Z -> scaleIn(emphasized, if (forward) 0.86f else 1.08f) + fadeIn(emphasized) togetherWith
            scaleOut(soft, if (forward) 1.06f else 0.88f) + fadeOut(soft)
        B9xNavAnimationType.FLIP -> scaleIn(tween((duration * 0.72f).toInt().coerceAtLeast(1), easing = Emphasized), 0.86f) + fadeIn(tween((duration * 0.55f).toInt().coerceAtLeast(1))) togetherWith
            scaleOut(tween((duration * 0.72f).toInt().coerceAtLeast(1), easing = FastOutSlowIn), 1.1f) + fadeOut(tween((duration * 0.45f).toInt().coerceAtLeast(1)))
        B9xNavAnimationType.BINGHUAN_3 -> slideInHorizontally(tween(duration, easing = Emphasized)) { dir * it / 6 } + fadeIn(emphasized) togetherWith
            slideOutHorizontally(tween(duration, easing = FastOutSlowIn)) { -dir * it / 8 } + fadeOut(soft)
        B9xNavAnimationType.PARALLAX -> slideInHorizontally(tween(duration, easing = Emphasized)) { dir * it } + fadeIn(tween((duration * 0.65f).toInt().coerceAtLeast(1))) togetherWith
            slideOutHorizontally(tween(duration, easing = FastOutSlowIn)) { -dir * it / 4 }
        // Only the incoming screen slides in over the full width. The outgoing screen stays put
        // and fades out within the first 22% of the duration.
        B9xNavAnimationType.DRAWER -> slideInHorizontally(tween(duration, easing = Emphasized)) { dir * it } togetherWith
            fadeOut(tween((duration * 0.22f).toInt().coerceAtLeast(1), easing = FastOutSlowIn))
        B9xNavAnimationType.IOS_STYLE -> slideInHorizontally(tween(duration, easing = Emphasized)) { dir * it } togetherWith
            // The outgoing screen dims to 0.82 alpha rather than vanishing, while it drifts a
            // third of the width.
            slideOutHorizontally(tween(duration, easing = FastOutSlowIn)) { -dir * it / 3 } + fadeOut(soft, targetAlpha = 0.82f)
        // Not reached after the early return above; kept so the when expression covers every type.
        B9xNavAnimationType.NONE -> EnterTransition.None togetherWith ExitTransition.None
    }
}
