/*
 * Wraps miuix buttons, the miuix switch and the liquid slider so they take their colors from the
 * accent color composition local and share one style of press feedback. Two contrast helpers pick
 * readable content colors: bestContentColor chooses black or white, and readableAccentColor keeps
 * the accent only when it clears a minimum contrast ratio. The button wrappers pass indication =
 * null to Button and add the sink effect through a pressable modifier instead. Each button also
 * provides LocalB9xButtonLabel = true around its content. The slider and switch read the backdrop
 * local and fall back to something else when it is null.
 */
package com.b9x.controller.ui

import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.draw.alpha
import com.b9x.controller.ui.liquid.B9xLiquidSlider
import com.kyant.backdrop.backdrops.emptyBackdrop
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min
import top.yukonga.miuix.kmp.basic.Button
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Switch
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.SinkFeedback
import top.yukonga.miuix.kmp.utils.pressable

/**
 * Defaults to false, and each of the three button wrappers below provides true around its content,
 * so composables placed inside can tell that they are rendering a button label.
 */
val LocalB9xButtonLabel = staticCompositionLocalOf { false }

@Composable
fun B9xActionFlow(
    modifier: Modifier = Modifier,
    spacing: Dp = 8.dp,
    content: @Composable FlowRowScope.() -> Unit
) {
    // Always fills the width and wraps after at most three items per row; the same spacing
    // separates items within a row and the wrapped rows from each other.
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalArrangement = Arrangement.spacedBy(spacing),
        itemVerticalAlignment = Alignment.CenterVertically,
        maxItemsInEachRow = 3,
        content = content
    )
}

// Contrast ratio between two colors based on their relative luminance.
fun contrastRatio(foreground: Color, background: Color): Float {
    val l1 = foreground.luminance()
    val l2 = background.luminance()
    // The +0.05 keeps the denominator above zero for pure black, and max/min make argument order
    // irrelevant, so the result runs from 1 (same luminance) to 21: white (1.0) against black
    // (0.0) gives 1.05 / 0.05 = 21.
    return (max(l1, l2) + 0.05f) / (min(l1, l2) + 0.05f)
}

/**
 * When the accent falls short of minimumRatio (3 by default), it is replaced by whichever of black
 * or white contrasts more with the background, with ties going to black.
 */
fun readableAccentColor(accent: Color, background: Color, minimumRatio: Float = 3f): Color =
    if (contrastRatio(accent, background) >= minimumRatio) accent
    else if (contrastRatio(Color.Black, background) >= contrastRatio(Color.White, background)) Color.Black
    else Color.White

@Composable
private fun rememberButtonSinkFeedback(): SinkFeedback = remember {
    // Wrapped in remember so each caller keeps one instance across recompositions; its values
    // differ from the row feedback's 0.97 / 0.8 / 700.
    SinkFeedback(
        0.91f,
        spring(dampingRatio = 0.74f, stiffness = 680f)
    )
}

@Composable
internal fun Modifier.miuixImmediatePressFeedback(enabled: Boolean): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    val sinkFeedback = rememberButtonSinkFeedback()
    // Each call owns a fresh interaction source, separate from the one handed to Button, and delay
    // = null is passed rather than a delay value.
    return pressable(
        interactionSource = interactionSource,
        indication = sinkFeedback,
        enabled = enabled,
        delay = null
    )
}

/**
 * Same black-or-white choice as readableAccentColor's fallback, without first trying the accent;
 * ties go to black.
 */
fun bestContentColor(background: Color): Color =
    if (contrastRatio(Color.Black, background) >= contrastRatio(Color.White, background)) Color.Black else Color.White

@Composable
fun AppButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val accent = LocalB9xAccentColor.current
    // The accent is the button fill, so the label color is chosen against the accent itself.
    val accentContent = bestContentColor(accent)
    // Button gets indication = null, so the press visual comes from miuixImmediatePressFeedback;
    // width is capped at 240dp and height is at least 48dp.
    Button(
        onClick = onClick,
        modifier = modifier.widthIn(max = 240.dp).heightIn(min = 48.dp).miuixImmediatePressFeedback(enabled),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            color = accent,
            disabledColor = accent.copy(alpha = 0.26f),
            contentColor = accentContent,
            disabledContentColor = accentContent.copy(alpha = 0.58f)
        ),
        interactionSource = interactionSource,
        indication = null
    ) {
        CompositionLocalProvider(LocalB9xButtonLabel provides true) { content() }
    }
}

@Composable
fun MiuixSecondaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val accent = LocalB9xAccentColor.current
    val surface = MiuixTheme.colorScheme.surface
    // The fill is the accent at 14% alpha over the surface, so the label's contrast is checked
    // against the plain surface instead of the tinted fill.
    val accentOnSurface = readableAccentColor(accent, surface)
    Button(
        onClick = onClick,
        modifier = modifier.widthIn(max = 240.dp).heightIn(min = 48.dp).miuixImmediatePressFeedback(enabled),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            color = accent.copy(alpha = 0.14f),
            disabledColor = accent.copy(alpha = 0.08f),
            contentColor = accentOnSurface,
            disabledContentColor = accentOnSurface.copy(alpha = 0.48f)
        ),
        interactionSource = interactionSource,
        indication = null
    ) {
        CompositionLocalProvider(LocalB9xButtonLabel provides true) { content() }
    }
}

@Composable
fun MiuixTextButtonCompat(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val accent = LocalB9xAccentColor.current
    val surface = MiuixTheme.colorScheme.surface
    // The fill is transparent in both states; minWidth 0 and minHeight 36 are passed to Button,
    // with tighter padding and a 180dp width cap than the filled buttons.
    Button(
        onClick = onClick,
        modifier = modifier.widthIn(max = 180.dp).miuixImmediatePressFeedback(enabled),
        enabled = enabled,
        minWidth = 0.dp,
        minHeight = 36.dp,
        colors = ButtonDefaults.buttonColors(
            color = Color.Transparent,
            disabledColor = Color.Transparent,
            contentColor = readableAccentColor(accent, surface),
            disabledContentColor = MiuixTheme.colorScheme.disabledOnSecondaryVariant
        ),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 7.dp),
        interactionSource = interactionSource,
        indication = null
    ) {
        CompositionLocalProvider(LocalB9xButtonLabel provides true) { content() }
    }
}

/** A lighter sink than buttons get, for list rows that already handle their own click. */
@Composable
fun Modifier.miuixRowPressFeedback(enabled: Boolean = true): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    // Remembered per call site, so every row keeps its own feedback instance and interaction
    // source.
    val sinkFeedback = remember { SinkFeedback(0.97f, spring(dampingRatio = 0.8f, stiffness = 700f)) }
    return pressable(interactionSource = interactionSource, indication = sinkFeedback, enabled = enabled, delay = null)
}

/**
 * The liquid slider over the provided backdrop; without one the thumb lens has nothing to refract
 * and draws over an empty backdrop.
 */
@Composable
fun AppSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    onValueChangeFinished: (() -> Unit)? = null
) {
    // When no backdrop is provided, a remembered empty backdrop is used instead; the slider always
    // fills the available width.
    B9xLiquidSlider(
        value = value,
        onValueChange = onValueChange,
        valueRange = valueRange,
        backdrop = LocalB9xBackdrop.current ?: remember { emptyBackdrop() },
        accentColor = LocalB9xAccentColor.current,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        steps = steps,
        onValueChangeFinished = onValueChangeFinished
    )
}

/** The liquid glass switch when that setting is on and a backdrop is provided, else the miuix one. */
@Composable
fun AppSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    val backdrop = LocalB9xBackdrop.current
    // Both conditions must hold; a null backdrop falls back to the miuix switch even when the
    // liquid setting is on.
    if (LocalB9xLiquidSwitchesEnabled.current && backdrop != null) {
        com.b9x.controller.ui.liquid.B9xLiquidSwitch(checked, onCheckedChange, backdrop, LocalB9xAccentColor.current, modifier, enabled)
    } else {
        // When disabled, the miuix Switch receives a null callback so taps cannot toggle it, and
        // the wrapping Box dims it to 45% alpha; the caller's modifier goes on the Box, not the
        // Switch.
        Box(modifier.alpha(if (enabled) 1f else 0.45f)) { Switch(checked, if (enabled) onCheckedChange else null) }
    }
}
