/*
 * Holds composable label lambdas for an activation-method dialog; each renders one LocalizedText
 * in a RowScope, so it can serve as button content.
 */
package com.b9x.controller.activation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.b9x.controller.ui.LocalizedText

@Suppress("ktlint:standard:function-naming")
internal object ActivationMethodDialogLabels {
    val StandaloneActivateLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("独立激活", fontSize = 16.sp)
    }

    val ShizukuAuthorizeLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("Shizuku 授权", fontSize = 16.sp)
    }

    /**
     * Uses LocalizedText's default font size, unlike the two 16sp labels above.
     */
    val CancelLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("取消")
    }
}
