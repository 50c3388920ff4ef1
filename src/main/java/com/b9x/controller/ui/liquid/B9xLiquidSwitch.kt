/*
 * A switch driven entirely by the checked flag. Changing it runs a B9xDampedDragAnimation over
 * 0..1. The animation's value blends the track color and slides the thumb. Its press progress
 * swells the thumb and trades its blur for a lens, a highlight and a more transparent surface. A
 * tap only reports the new value through onCheckedChange. The thumb moves when the caller passes
 * the new checked back in.
 */
package com.b9x.controller.ui.liquid

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.highlight.Highlight
import com.kyant.backdrop.shadow.Shadow
import com.kyant.shapes.Capsule

/**
 * A switch whose glass thumb slides on a damped spring between the ends of an accent track and
 * swells, with a lens over the backdrop, while it moves.
 */
@Composable
fun B9xLiquidSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    backdrop: Backdrop,
    accentColor: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val scope = rememberCoroutineScope()
    // The off color follows the system dark setting, not the app theme.
    val offColor = if (isSystemInDarkTheme()) Color.White.copy(alpha = 0.16f) else Color(0xFF9A9AA1).copy(alpha = 0.32f)
    // 0 is off and 1 is on. The thumb presses while it travels and releases once the value settles.
    val animation = remember(scope) {
        // The animation is kept across recompositions and rebuilt only if the scope changes. Its
        // start value comes from checked at first composition, which is why the effect below skips
        // that first run.
        B9xDampedDragAnimation(
            scope = scope,
            initialValue = if (checked) 1f else 0f,
            valueRange = 0f..1f,
            visibilityThreshold = 0.001f,
            initialScale = 1f,
            pressedScale = 1.3f,
            onDragStarted = {},
            onDragStopped = {},
            onValueChange = { _, _ -> },
        )
    }
    // A new checked value cancels this effect, but the animations run in the remembered scope, not
    // the effect's. A quick second toggle can therefore cancel the wait before release, and the
    // new run presses again and later releases.
    LaunchedEffect(checked) {
        val target = if (checked) 1f else 0f
        // This check skips the effect when the thumb already rests at, or is heading to, the
        // target. That covers the first composition and a checked value that comes back unchanged.
        if (animation.targetValue != target) {
            animation.press()
            animation.animateToValue(target)
            // The release is timed by this fixed 220 ms wait, not by the value spring settling.
            kotlinx.coroutines.delay(220)
            animation.release()
        }
    }
    // The 52 by 30dp capsule track blends from offColor to the accent by the animation value. At
    // value 0.5, halfway through the travel, it shows the midpoint color.
    Box(
        modifier
            .alpha(if (enabled) 1f else 0.45f)
            .size(52.dp, 30.dp)
            .background(lerp(offColor, accentColor, animation.value), Capsule())
            .toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The 24dp thumb sits 3dp from the top and bottom of the 30dp track. Its x offset is 3dp
        // plus value times 22dp: it sits at 3dp when off, and at 25dp when on, ending at 49dp and
        // leaving 3dp on the right. At press progress 0 the thumb has a 4dp blur, no lens, no
        // highlight and an opaque white surface. At press progress 1 it has no blur, a full lens,
        // full highlight, 30% white, and 1.3 times the scale.
        Box(
            Modifier
                .graphicsLayer { translationX = 3.dp.toPx() + animation.value * 22.dp.toPx() }
                .drawBackdrop(
                    backdrop = backdrop,
                    shape = { Capsule() },
                    effects = {
                        val progress = animation.pressProgress
                        blur(radius = 4.dp.toPx() * (1f - progress))
                        lens(refractionHeight = 6.dp.toPx() * progress, refractionAmount = 10.dp.toPx() * progress)
                    },
                    highlight = { Highlight.Ambient.copy(alpha = animation.pressProgress) },
                    shadow = { Shadow(radius = 3.dp, color = Color.Black.copy(alpha = 0.08f)) },
                    layerBlock = {
                        scaleX = animation.scaleX
                        scaleY = animation.scaleY
                    },
                    onDrawSurface = { drawRect(Color.White.copy(alpha = 1f - animation.pressProgress * 0.7f)) },
                )
                .size(24.dp),
        )
    }
}
