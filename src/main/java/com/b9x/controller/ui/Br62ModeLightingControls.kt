/*
 * Holds three shared button-content lambdas. Each renders one fixed Chinese caption through
 * LocalizedText inside a RowScope, so buttons can take it directly as their content.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val settingsLabel: @Composable RowScope.() -> Unit = {
    LocalizedText(
        text = "设置",
    )
}

internal val saveLabel: @Composable RowScope.() -> Unit = {
    LocalizedText(
        text = "保存",
    )
}

internal val modeCancelLabel: @Composable RowScope.() -> Unit = {
    LocalizedText(
        text = "取消",
    )
}
