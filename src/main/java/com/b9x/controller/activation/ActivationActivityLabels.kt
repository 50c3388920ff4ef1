/*
 * Provides the activation screens' fixed button labels as composable lambdas with a RowScope
 * receiver, each rendering one LocalizedText with a fixed source string. Because they are vals of
 * an object, each lambda is created once and shared by every button that uses it.
 */
package com.b9x.controller.activation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.b9x.controller.ui.LocalizedText

/**
 * The suppression covers the PascalCase names that the function-naming lint rule flags on these
 * composable-lambda properties.
 */
@Suppress("ktlint:standard:function-naming")
internal object ActivationActivityLabels {
    /**
     * The RowScope receiver matches the content slot of Compose buttons, so these labels can be
     * passed directly as button content.
     */
    val CloseButtonLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("关闭")
    }

    val BackButtonLabel: @Composable RowScope.() -> Unit = {
        LocalizedText(text = "返回")
    }

    val OpenShizukuLabel: @Composable RowScope.() -> Unit = {
        LocalizedText(text = "打开 Shizuku")
    }

    val RequestPermissionLabel: @Composable RowScope.() -> Unit = {
        LocalizedText(text = "请求授权")
    }

    val DoneLabel: @Composable RowScope.() -> Unit = {
        LocalizedText(text = "完成")
    }

    val OpenDeveloperOptionsLabel: @Composable RowScope.() -> Unit = {
        LocalizedText(text = "打开开发者选项")
    }

    val PairLabel: @Composable RowScope.() -> Unit = {
        LocalizedText(text = "配对")
    }

    val StopStandaloneServiceLabel: @Composable RowScope.() -> Unit = {
        LocalizedText(text = "停止独立服务")
    }

    val SavePortLabel: @Composable RowScope.() -> Unit = {
        LocalizedText(text = "保存端口")
    }

    val OpenSourceLicensesLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("开源许可")
    }
}
