/*
 * Two radio-style chip composables share one private body. Each builds its own background modifier
 * and label color from the accent and the selection, then hands them to ChipBody. ChipBody stacks
 * press feedback, that background, disabled dimming and a selectable with the radio button role,
 * and centers the label. The chips hold no selection of their own: the caller passes selected and
 * changes it in onClick. ModeChip and HomeModeChip differ only in minimum height, corner radius
 * and how the unselected chip looks.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** One choice of a chip row: filled with the accent when selected, a faint accent tint otherwise. */
@Composable
fun ModeChip(
    label: String,
    selected: Boolean,
    accent: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // The theme surface is read only so readableAccentColor can pick an unselected text tint that
    // stays legible against it.
    val surface = MiuixTheme.colorScheme.surface
    // Unselected, the fill is the accent at 10% alpha. For example, a fully opaque accent becomes
    // a 0.10 tint with the same hue.
    ChipBody(
        label, selected, enabled, onClick, modifier.heightIn(min = 44.dp),
        Modifier.clip(RoundedCornerShape(14.dp)).background(if (selected) accent else accent.copy(alpha = 0.10f)),
        if (selected) bestContentColor(accent) else readableAccentColor(accent, surface)
    )
}

/**
 * The home page chip: unselected it sits on the card surface (glass, at the home card alpha, when
 * glass cards are active); selected it takes the accent.
 */
@Composable
fun HomeModeChip(
    label: String,
    selected: Boolean,
    accent: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // Here the surface color feeds b9xRoundedSurface instead, so an unselected home chip looks
    // like the cards around it and not like an accent tint.
    val surface = MiuixTheme.colorScheme.surface
    // The 52dp minimum and 18dp corners make it larger than ModeChip's 44dp and 14dp. Unselected
    // text uses onSurface because the fill is the surface, not the accent.
    ChipBody(
        label, selected, enabled, onClick, modifier.heightIn(min = 52.dp),
        if (selected) Modifier.clip(RoundedCornerShape(18.dp)).background(accent)
        else Modifier.b9xRoundedSurface(18.dp, surface),
        if (selected) bestContentColor(accent) else MiuixTheme.colorScheme.onSurface
    )
}

/**
 * Shared body for both chips. The caller's sizing modifier comes first and the background is
 * passed in as a separate modifier, so each chip chooses its own shape and fill.
 */
@Composable
private fun ChipBody(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    surface: Modifier,
    contentColor: Color
) {
    // selectable comes before padding, so the 10dp by 8dp padding is part of the tap target. Its
    // own indication is turned off, and the press response is left to miuixImmediatePressFeedback.
    // When disabled, alpha drops to 0.45 and taps are ignored.
    Box(
        modifier.miuixImmediatePressFeedback(enabled)
            .then(surface)
            .alpha(if (enabled) 1f else 0.45f)
            .selectable(selected, interactionSource = null, indication = null, enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        // Provides true for LocalB9xButtonLabel to the label composed inside this chip.
        CompositionLocalProvider(LocalB9xButtonLabel provides true) {
            // Only a selected chip is SemiBold. Passing null leaves LocalizedText at its default
            // weight.
            LocalizedText(label, color = contentColor, fontWeight = if (selected) FontWeight.SemiBold else null)
        }
    }
}
