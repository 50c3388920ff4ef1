/*
 * Holds three shared button-content lambdas for protection dialogs. Each shows one fixed Chinese
 * caption through LocalizedText inside a button's RowScope.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val protectionCancelLabel: @Composable RowScope.() -> Unit = {
    LocalizedText(
        text = "取消",
    )
}

internal val confirmCloseLabel: @Composable RowScope.() -> Unit = {
    LocalizedText(
        text = "确认关闭",
    )
}

internal val saveMinTemperatureLabel: @Composable RowScope.() -> Unit = {
    LocalizedText(
        text = "保存最低温度",
    )
}
