package com.b9x.controller.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * As a top-level val, this is one lambda instance, not a new one per recomposition.
 */
private val gameAppPickerCancelLabel: @Composable RowScope.() -> Unit = {
    LocalizedText(
        text = "取消",
    )
}
