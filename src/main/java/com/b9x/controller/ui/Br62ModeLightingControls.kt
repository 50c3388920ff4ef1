package com.b9x.controller.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * A RowScope receiver lets these labels fill Row-scoped slots such as button content.
 */
private val settingsLabel: @Composable RowScope.() -> Unit = {
    LocalizedText(
        text = "设置",
    )
}

private val saveLabel: @Composable RowScope.() -> Unit = {
    LocalizedText(
        text = "保存",
    )
}

private val modeCancelLabel: @Composable RowScope.() -> Unit = {
    LocalizedText(
        text = "取消",
    )
}
