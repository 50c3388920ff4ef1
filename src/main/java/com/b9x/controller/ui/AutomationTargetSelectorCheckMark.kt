/*
 * Draws a check mark in a selector row's end slot when the row's group, position and label form
 * the selected automation target for the given profile, mode and preset. Its color is the theme
 * primary, adjusted for readability against the surface color.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.b9x.controller.b9x.model.FlydigiDeviceProfile

import top.yukonga.miuix.kmp.theme.MiuixTheme

internal class AutomationTargetSelectorCheckMark(
    private val group: Int,
    private val position: Int,
    private val label: String,
    private val profile: FlydigiDeviceProfile?,
    private val mode: Int,
    private val preset: Int,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        if (isAutomationTargetSelected(profile, mode, preset, Triple(group, position, label))) {
            LocalizedText(
                text = "✓",
                color = readableAccentColor(
                    accent = MiuixTheme.colorScheme.primary,
                    background = MiuixTheme.colorScheme.surface,
                ),
                fontSize = 20.sp,
            )
        }
    }
}
