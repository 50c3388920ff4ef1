/*
 * Shows the app content under a full-screen cover that fades in a logo with two lines of text,
 * holds, fades the cover out and then removes it. The cover appears only when play is true and the
 * system animator duration scale is above zero. B9xStartupAnimation supplies the timing:
 * effectiveDuration decides whether to animate at all, and phases splits that time into fade-in,
 * hold and fade-out. A single visible state drives everything: the launched effect clears it when
 * the sequence finishes or is skipped, and Back clears it early.
 */
package com.b9x.controller.ui

import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.b9x.controller.B9xBranding
import com.b9x.controller.data.preferences.B9xStartupAnimation
import com.b9x.controller.i18n.UiStrings

import kotlinx.coroutines.delay

@Composable
fun BinghuanStartup(
    play: Boolean,
    darkMode: String,
    settingsReady: Boolean,
    durationMs: Int,
    animationEnabled: Boolean,
    reduceMotion: Boolean,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // Remembered per context so the icon resource is looked up once, not on every recomposition.
    val logoRes = remember(context) { B9xBranding.largeIconRes(context) }
    // Read once for the life of this composition. A scale of 0, which means animations are turned
    // off, gives false, and if reading the setting throws, animations are assumed to be on.
    val systemAnimEnabled = remember {
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) > 0f
        }.getOrDefault(true)
    }
    // Starts false when play is false or system animations are off, so the cover never appears and
    // the effect returns immediately.
    var visible by remember { mutableStateOf(play && systemAnimEnabled) }
    // Opacity of the logo and text; coverAlpha is the opacity of the whole overlay and starts
    // fully opaque so the content stays hidden until the fade-out.
    val markAlpha = remember { Animatable(0f) }
    val coverAlpha = remember { Animatable(1f) }

    // Any value other than "dark" or "light" follows the system theme.
    val dark = when (darkMode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }

    // Restarts whenever a key changes, cancelling any running animation, and waits for
    // settingsReady so the timing is never computed from settings that have not loaded.
    LaunchedEffect(visible, settingsReady, durationMs, animationEnabled, reduceMotion) {
        if (!visible || !settingsReady) return@LaunchedEffect
        val effectiveDuration = B9xStartupAnimation.effectiveDuration(
            durationMs = durationMs,
            animationEnabled = animationEnabled,
            reduceMotion = reduceMotion,
            systemAnimationsEnabled = systemAnimEnabled,
        )
        // A zero or negative duration skips the animation and drops the cover at once.
        if (effectiveDuration <= 0) {
            visible = false
            return@LaunchedEffect
        }
        val phases = B9xStartupAnimation.phases(effectiveDuration)
        // Each animateTo suspends until it finishes, so fade-in, hold and fade-out run strictly in
        // sequence.
        markAlpha.animateTo(
            targetValue = 1f,
            animationSpec = tween(phases.fadeInMs, easing = FastOutSlowInEasing),
        )
        delay(phases.holdMs.toLong())
        coverAlpha.animateTo(
            targetValue = 0f,
            animationSpec = tween(phases.fadeOutMs),
        )
        // Reached only after the fade-out completes; pressing Back earlier changes a key, which
        // cancels this run.
        visible = false
    }

    // Back dismisses the cover instead of leaving the screen, and is disabled once the cover is
    // gone so Back reaches the content.
    BackHandler(enabled = visible) {
        visible = false
    }

    Box(Modifier.fillMaxSize()) {
        // The content is composed underneath from the start, but its semantics are cleared while
        // it is covered so screen readers do not announce hidden UI.
        Box(if (visible) Modifier.clearAndSetSemantics { } else Modifier) {
            content()
        }

        if (visible) {
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = coverAlpha.value }
                    .background(if (dark) Color(0xFF101114) else Color(0xFFF5F5F7))
                    .pointerInput(Unit) {
                        // Swallow all touches while the cover is shown
                        awaitPointerEventScope {
                            // The loop ends only when the pointerInput coroutine is cancelled,
                            // which happens when the cover leaves composition.
                            while (true) {
                                val event = awaitPointerEvent()
                                event.changes.forEach { it.consume() }
                            }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    Modifier.graphicsLayer { alpha = markAlpha.value },
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Decorative image, so it has no content description.
                    Image(
                        painter = painterResource(logoRes),
                        contentDescription = null,
                        modifier = Modifier.size(88.dp),
                    )
                    BasicText(
                        text = UiStrings.text("冰环 X"),
                        style = TextStyle(
                            color = if (dark) Color(0xFFF5F5F7) else Color(0xFF202126),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Medium,
                        ),
                    )
                    // Both text colours follow dark so the text contrasts with the cover
                    // background chosen above.
                    BasicText(
                        text = UiStrings.text("清凉随行，热爱不停。"),
                        style = TextStyle(
                            color = if (dark) Color(0xFF939AA8) else Color(0xFF747C8A),
                            fontSize = 12.sp,
                        ),
                    )
                }
            }
        }
    }
}
