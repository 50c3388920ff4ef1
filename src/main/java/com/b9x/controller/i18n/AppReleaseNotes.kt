/*
 * Holds fixed Chinese highlight sentences for the current release, shown untranslated as listed.
 */
package com.b9x.controller.i18n

object AppReleaseNotes {
    val highlights: List<String> = listOf(
        "新增红魔 8 Pro 桌搭模式。",
        "内置红魔 8 Pro 的 8.5.2／8.5.3 R3 固件，支持新灯效断电记忆。",
        "支持中文、英文等九种语言切换。",
        "新增应用内更新检测，支持前往迅雷更新。",
        "完善黑鲨 5 Pro 适配与魔方灯效。",
        "优化场景联动、温控和物理开关机的稳定性。",
    )
}
