package com.b9x.controller.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Shared empty slot content; one top-level instance is reused on every composition.
 */
private val emptyContent: @Composable () -> Unit = {
}

private val enableTimerShutdownLabel: @Composable RowScope.() -> Unit = {
    LocalizedText(
        text = "开启定时关机",
    )
}

private val disableTimerLabel: @Composable RowScope.() -> Unit = {
    LocalizedText(
        text = "关闭定时",
    )
}
