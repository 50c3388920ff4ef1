/*
 * Holds five composable lambdas, each showing one fixed string through LocalizedText in a
 * RowScope, so callers can reuse these single instances as row content instead of building a new
 * lambda each time.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared button contents for the app update dialog.
internal object AppUpdateLabels {
    @JvmField
    val xunleiUpdateLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("前往迅雷更新")
    }

    @JvmField
    val copyUpdateLinkLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("复制更新链接")
    }

    @JvmField
    val openFallbackPageLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("打开备用网页")
    }

    @JvmField
    val laterLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("稍后")
    }

    @JvmField
    val ignoreVersionLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("忽略此版本")
    }
}
