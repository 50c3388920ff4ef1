package com.b9x.controller.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared button contents for the BR52 controls screen.
internal object Br52ControlsLabels {
    /**
     * These lambdas use a RowScope receiver, so they only fit slots that supply one, such as
     * button content.
     */
    @JvmField
    val ReadDeviceConfigLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("读取设备配置")
    }

    @JvmField
    val NewMacroWorkLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("新建魔方作品")
    }

    /**
     * Same label as SecondTurnOffLightLabel, but a separate instance. Editing one does not change
     * the other.
     */
    @JvmField
    val TurnOffLightLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("关闭灯光")
    }

    @JvmField
    val ApplyLightEffectLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("应用灯效")
    }

    @JvmField
    val ApplyProtectionTemperatureLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("应用保护温度")
    }

    @JvmField
    val StartTimerLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("开启定时")
    }

    @JvmField
    val CancelTimerLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("取消定时")
    }

    @JvmField
    val FollowCurrentLightLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("跟随当前灯光")
    }

    /**
     * Repeats TurnOffLightLabel's label. Keep both in step if the two buttons should read alike.
     */
    @JvmField
    val SecondTurnOffLightLabel: @Composable RowScope.() -> Unit = {
        LocalizedText("关闭灯光")
    }
}
