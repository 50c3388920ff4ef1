package com.b9x.controller.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Singleton holder for composable lambdas used as MiuixSecondaryButton labels
 * in [RedMagicCurveEditor].
 */
object RedMagicCurveEditorLabels {
    /**
     * These three labels capture no state, so one shared instance of each serves every call.
     */
    val saveNameLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("保存名称")
    }

    val temperatureRangeLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("温度范围")
    }

    val restoreCurveLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("恢复本曲线")
    }
}
