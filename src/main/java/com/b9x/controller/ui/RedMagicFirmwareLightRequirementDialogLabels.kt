package com.b9x.controller.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Singleton holder for composable lambdas used as button labels in
 * [RedMagicFirmwareLightRequirementDialog].
 */
object RedMagicFirmwareLightRequirementDialogLabels {
    /**
     * Each label is a read-only val fixed for the process lifetime, so changing its text means
     * editing the literal here.
     */
    val rereadVersionLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("重新读取版本")
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("取消")
    }

    val flashFirmwareLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("前往刷写固件")
    }
}
