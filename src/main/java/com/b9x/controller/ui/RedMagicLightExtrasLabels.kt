/*
 * Holds fixed composable label lambdas for the RedMagic light extras panel buttons. Each one
 * renders a single string through LocalizedText inside a RowScope, so it can be passed directly as
 * button content.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** 红魔灯效扩展面板按钮使用的文字标签。 */
object RedMagicLightExtrasLabels {
    internal val exportLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("一键导入")
    }
    internal val aiImportLabel: @Composable RowScope.() -> Unit = { LocalizedText("AI 导入") }
    internal val copyConfigLabel: @Composable RowScope.() -> Unit = { LocalizedText("复制配置") }
    internal val copyAiPromptLabel: @Composable RowScope.() -> Unit = { LocalizedText("复制 AI 提示词") }
    internal val pasteLabel: @Composable RowScope.() -> Unit = { LocalizedText("粘贴") }
    internal val parseImportLabel: @Composable RowScope.() -> Unit = { LocalizedText("解析导入") }
    internal val collapseLabel: @Composable RowScope.() -> Unit = { LocalizedText("收起") }
}
