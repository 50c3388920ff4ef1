package com.b9x.controller.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private val gameAutomationCancelLabel: @Composable RowScope.() -> Unit = {
    LocalizedText(
        text = "取消",
    )
}

/**
 * The RowScope receiver lets this label go straight into a Row-scoped content slot.
 */
private val goAuthorizeLabel: @Composable RowScope.() -> Unit = {
    LocalizedText(
        text = "去授权",
    )
}
