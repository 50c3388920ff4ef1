/*
 * Supplies fixed text labels as composable lambdas that take a RowScope receiver, each passing one
 * Chinese string literal to LocalizedText. Callers can hand these directly to any slot of type
 * RowScope.() -> Unit, such as Material Button content.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Being vals on an object, each lambda is created once and the same instance is reused by every
 * caller.
 */
internal object Br52MacroEditorCardLabels {
    /**
     * The RowScope receiver is unused in the body; it exists only so the type fits row-shaped
     * slots.
     */
    internal val DeleteLabel: @Composable (RowScope.() -> Unit) = { LocalizedText("删除") }

    internal val MoveLeftLabel: @Composable (RowScope.() -> Unit) = { LocalizedText("左移") }

    internal val MoveRightLabel: @Composable (RowScope.() -> Unit) = { LocalizedText("右移") }

    internal val MirrorLabel: @Composable (RowScope.() -> Unit) = { LocalizedText("镜像") }

    internal val FillRingLabel: @Composable (RowScope.() -> Unit) = { LocalizedText("填满整环") }

    internal val ClearSelectedLabel: @Composable (RowScope.() -> Unit) = { LocalizedText("熄灭所选") }

    internal val CopyToNewFrameLabel: @Composable (RowScope.() -> Unit) = { LocalizedText("复制新帧") }

    internal val CopyLabel: @Composable (RowScope.() -> Unit) = { LocalizedText("复制") }

    internal val PasteLabel: @Composable (RowScope.() -> Unit) = { LocalizedText("粘贴") }

    /**
     * Frame-level labels follow the per-selection ones; each still renders just its literal
     * string.
     */
    internal val MoveFrameEarlierLabel: @Composable (RowScope.() -> Unit) = { LocalizedText("前移帧") }

    internal val MoveFrameLaterLabel: @Composable (RowScope.() -> Unit) = { LocalizedText("后移帧") }

    internal val DeleteFrameLabel: @Composable (RowScope.() -> Unit) = { LocalizedText("删除帧") }

    internal val UndoLabel: @Composable (RowScope.() -> Unit) = { LocalizedText("撤销") }

    internal val RedoLabel: @Composable (RowScope.() -> Unit) = { LocalizedText("重做") }
}
