/*
 * Holds the RowScope label for the status light editor's save gradient button.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object RedMagicStatusLightEditorLabels {
    internal val saveGradientLabel: @Composable RowScope.() -> Unit = { LocalizedText("保存渐变配色") }
}
