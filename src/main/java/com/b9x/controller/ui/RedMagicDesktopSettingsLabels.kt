package com.b9x.controller.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Singleton holder for composable lambdas used in [RedMagicDesktopSettings]:
 * the title text and the MiuixSecondaryButton labels.
 */
object RedMagicDesktopSettingsLabels {
    /**
     * Unlike the button labels, this has no RowScope receiver, so it fits a plain composable slot.
     */
    val desktopModeTitle: @Composable () -> Unit = {
        LocalizedText("桌搭模式", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }

    val retryLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("重试")
    }

    /**
     * Same text as the label in the firmware light dialog, but a separate instance, so edit both
     * together.
     */
    val flashFirmwareLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("前往刷写固件")
    }
}
