package com.b9x.controller.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each label is one shared lambda instance, so every recomposition passes the same object and
 * Compose can treat the row content as unchanged.
 */
internal object `ComposableSingletons$Br52MacroEditorCardKt` {
    /**
     * The RowScope receiver lets these lambdas fill a row-scoped content slot, the shape a
     * Material Button's content parameter takes.
     */
    internal val `lambda$1653838331`: @Composable (RowScope.() -> Unit) = { LocalizedText("删除") }

    internal val `lambda$-1758521900`: @Composable (RowScope.() -> Unit) = { LocalizedText("左移") }

    internal val `lambda$1865390091`: @Composable (RowScope.() -> Unit) = { LocalizedText("右移") }

    internal val `lambda$-1464014388`: @Composable (RowScope.() -> Unit) = { LocalizedText("镜像") }

    internal val `lambda$-1243001451`: @Composable (RowScope.() -> Unit) = { LocalizedText("填满整环") }

    internal val `lambda$-1914056756`: @Composable (RowScope.() -> Unit) = { LocalizedText("熄灭所选") }

    internal val `lambda$-727481002`: @Composable (RowScope.() -> Unit) = { LocalizedText("复制新帧") }

    internal val `lambda$-1398536307`: @Composable (RowScope.() -> Unit) = { LocalizedText("复制") }

    internal val `lambda$-432973490`: @Composable (RowScope.() -> Unit) = { LocalizedText("粘贴") }

    internal val `lambda$-211960553`: @Composable (RowScope.() -> Unit) = { LocalizedText("前移帧") }

    internal val `lambda$-883015858`: @Composable (RowScope.() -> Unit) = { LocalizedText("后移帧") }

    internal val `lambda$82546959`: @Composable (RowScope.() -> Unit) = { LocalizedText("删除帧") }

    internal val `lambda$303559896`: @Composable (RowScope.() -> Unit) = { LocalizedText("撤销") }

    internal val `lambda$-367495409`: @Composable (RowScope.() -> Unit) = { LocalizedText("重做") }
}
