package com.b9x.controller.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Singleton holder for the composable lambda used as the bluetooth soft-restore
 * MiuixSecondaryButton label in [RedMagicAdditionalSettings].
 */
object RedMagicAdditionalSettingsLabels {
    /**
     * The RowScope receiver lets this lambda fill a button's Row-scoped content slot directly.
     */
    val bluetoothRestoreLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("蓝牙软恢复 · 保留已保存设备")
    }
}
