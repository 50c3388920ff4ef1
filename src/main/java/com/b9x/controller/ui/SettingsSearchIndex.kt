/*
 * Builds and queries a flat search index over the settings screens, so a search hit can jump to a
 * page and, for row entries, to a named row. entries walks the pages in a fixed order and appends
 * a page entry plus row entries, some of them only when the current device profile, channel or a
 * few user settings allow. It then drops later repeats of the same page and anchor pair. search
 * filters that list against a query, also matching the translated forms of titles, keywords and
 * page titles, and ranks the hits by how closely the title or keywords match. Both methods read
 * display titles from the shared pageTitles table.
 */
package com.b9x.controller.ui

import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.b9x.model.FlydigiDeviceProfile
import com.b9x.controller.b9x.model.FlydigiDeviceProfiles
import com.b9x.controller.data.preferences.B9xUserSettings

internal object SettingsSearchIndex {
    /**
     * An unknown key falls back to itself, so pageTitle("foo") returns "foo"; a page added in
     * entries but missing from pageTitles shows its raw key.
     */
    fun pageTitle(page: String): String = pageTitles[page] ?: page

    /**
     * Builds a new list on each call. The call order below fixes both the order of the results and
     * which duplicate survives the final distinctBy.
     */
    fun entries(settings: B9xUserSettings): List<SettingsSearchEntry> {
        val entries = mutableListOf<SettingsSearchEntry>()
        // Passes no anchor, so a page entry takes SettingsSearchEntry's default anchor; its vararg
        // words become keywords only and are never separate rows.
        fun page(page: String, vararg keywords: String) {
            entries += SettingsSearchEntry(page, pageTitle(page), keywords = keywords.toList())
        }
        // The anchor defaults to the title, so two items on one page with the same title collapse
        // into one in the final dedupe.
        fun item(page: String, title: String, keywords: Array<String> = emptyArray(), anchor: String? = title) {
            entries += SettingsSearchEntry(page, title, anchor, keywords.toList())
        }
        // Adds rows that carry only a title, with no keywords and the title as anchor.
        fun items(page: String, vararg titles: String) {
            titles.forEach { item(page, it) }
        }

        val channel = settings.deviceChannel
        // This profile, from the configured channel, gates the capability rows outside the surface
        // pages; the surface pages use surfaceProfile instead.
        val profile = FlydigiDeviceProfiles.fromChannel(channel)
        page(
            "language_settings",
            "跟随系统",
            "简体中文",
            "English",
            "Español",
            "Português",
            "Français",
            "Deutsch",
            "Русский",
            "日本語",
            "한국어",
        )
        page("appearance_settings")
        item(
            "appearance_settings",
            "应用图标",
            arrayOf("冰环原图标", "冰环 FLY", "冰环 S", "冰环 X", "冰环姬", "冰环姬（少女版）"),
        )

        page("appearance_theme")
        item("appearance_theme", "界面明暗", arrayOf("跟随系统", "浅色", "深色"))
        item(
            "appearance_theme",
            "快捷颜色",
            arrayOf("主题强调色", "自定义主题颜色", "圆形调色盘"),
        )

        page("appearance_glass")
        items(
            "appearance_glass",
            "液态玻璃底栏",
            "液态玻璃开关",
            "玻璃卡片效果",
            "全局卡片模糊",
            "HyperOS 动态背景光晕",
            "透明底栏",
            "隐藏底部栏文字",
        )
        item("appearance_glass", "卡片材质", arrayOf("全局卡片透明度", "透明度"))

        page("appearance_home")
        item("appearance_home", "主页背景", arrayOf("自定义背景", "壁纸", "GIF", "视频", "极光", "蓝雾", "石墨", "纯净"))
        item("appearance_home", "散热器图片", arrayOf("设备图片", "GIF", "视频"))

        page("appearance_motion")
        item("appearance_motion", "开屏动画时长", arrayOf("启动动画", "动画与方向"))
        item("appearance_motion", "屏幕方向", arrayOf("横屏", "竖屏", "跟随系统"))

        page("animation_settings", "页面动画", "动画与方向")
        items(
            "animation_settings",
            "动画开关",
            "首页列表动画",
            "进入动画",
            "进入动画时长",
            "返回动画",
            "返回动画时长",
            "预测性返回动画",
            "右侧侧滑方向跟随",
            "预测性返回动画时长",
            "动画预览",
        )

        page("home_content")
        item("home_content", "参数显示内容", arrayOf("主页参数", "自定义主页参数"))
        items("home_content", "热面温度", "CPU 温度", "电池温度", "风扇转速", "制冷档", "风扇档", "目标温度")
        items("home_content", "设备总览", "联动状态", "散热模式", "快捷控制")
        if (profile.supportsLedControl) item("home_content", "灯光", arrayOf("快捷控制内容"))
        if (CoolerDeviceCatalog.baseChannel(channel) == "redmagic_8_pro") {
            item("home_content", "桌搭模式", arrayOf("快捷控制内容"))
        }
        if (profile.supportsProtection) item("home_content", "保护机制", arrayOf("快捷控制内容"))
        item("home_content", "定时关机", arrayOf("快捷控制内容"))

        page("device_settings")
        item("device_settings", "自动重连", arrayOf("连接", "重连"))
        page("saved_devices_settings", "添加设备", "重命名", "默认设备", "删除设备")
        page("device_model_settings", "设备型号", "设备版本")
        page("connection_popup_settings")
        items(
            "connection_popup_settings",
            "预览连接弹窗",
            "启用连接弹窗",
            "软件外显示",
            "持续扫描设备",
            "仅保存设备",
            "横屏游戏保护",
            "按钮跟随主题色",
        )
        item("connection_popup_settings", "弹窗内容", arrayOf("紧凑", "标准", "自定义", "标题", "副标题", "连接按钮文字"))
        // The popup-content keywords already contain these three words. In custom mode they also
        // become their own rows, so a search for them lands on the row itself.
        if (settings.connectionPopup.contentMode == "custom") {
            items("connection_popup_settings", "标题", "副标题", "连接按钮文字")
        }
        item("connection_popup_settings", "弹窗外观", arrayOf("背景", "图片", "GIF", "视频", "设备图片"))

        if (CoolerDeviceCatalog.isRedMagic(channel)) {
            page("redmagic_runtime_settings")
            item("redmagic_runtime_settings", "状态刷新策略", arrayOf("省电", "均衡", "性能"))
            items("redmagic_runtime_settings", "关机时暂停温度采样", "蓝牙软恢复")
        }

        page("background_runtime_settings")
        items(
            "background_runtime_settings",
            "无障碍后台保活",
            "后台稳定优先",
            "当前后台保活状态",
            "前台连接服务状态",
            "HyperOS 自启动管理",
            "电池优化",
            "应用后台权限",
            "上次进程退出原因诊断",
        )

        page("integration_settings")
        items("integration_settings", "普通通知栏", "Android 原生实时动态", "HyperOS 超级岛", "断联后显示")
        item("integration_settings", "系统权限激活", arrayOf("独立激活", "Shizuku", "无线调试", "配对"))

        page("surface_display_settings")
        // This row stays apart from the per-surface rows with the same title, because the dedupe
        // key includes the page.
        item("surface_display_settings", "按钮数量", emptyArray())
        // Device whose channel drives the surface entries: active, then default, then last connected.
        val surfaceDevice = settings.savedDevices.firstOrNull { it.id == settings.activeDeviceId }
            ?: settings.savedDevices.firstOrNull { it.id == settings.defaultDeviceId }
            ?: settings.savedDevices.firstOrNull { it.bleAddress.equals(settings.lastDeviceAddress, ignoreCase = true) }
        // In demo mode the configured channel is used as it is, even when it is "auto". Otherwise
        // the first value that is not "auto" wins: the surface device's channel, then the
        // configured channel, then the channel derived from the last advertised name, and finally
        // "auto".
        val surfaceChannel = if (settings.demoModeEnabled) channel else {
            surfaceDevice?.channel?.takeIf { it != "auto" }
                ?: channel.takeIf { it != "auto" }
                ?: FlydigiDeviceProfiles.channelForAdvertisedName(settings.lastDeviceName)
                ?: "auto"
        }
        val surfaceProfile = FlydigiDeviceProfiles.fromChannel(surfaceChannel)
        // Called once for each of the three display surfaces. Only the super island page gets the
        // island layout rows; the other pages get a single main-content row instead.
        fun surface(page: String, buttonCount: Int, parametersTitle: String) {
            page(page)
            if (page == "surface_super_island") {
                items(page, "小岛主显示", "大岛左侧", "大岛右侧", "息屏显示", "超级岛外辉")
                if (!CoolerDeviceCatalog.hidesLegacyRedMagicRpmPower(surfaceChannel)) {
                    items(page, "进度环内容", "显示进度环")
                }
            } else {
                item(page, "主显示内容", emptyArray())
            }
            item(page, parametersTitle, emptyArray())
            // Always adds three parameter slots, "第 1 项" to "第 3 项", each keyworded with the
            // page's parameter title.
            repeat(3) { index -> item(page, "第 ${index + 1} 项", arrayOf(parametersTitle)) }
            item(page, "按钮数量", arrayOf("控制按钮"))
            // The button count is clamped, so a stored 5 gives three rows and a stored -1 gives
            // none.
            repeat(buttonCount.coerceIn(0, 3)) { index -> item(page, "按钮 ${index + 1}", arrayOf("控制按钮")) }
            item(page, "循环模式包含", arrayOf("循环模式"))
            val isRedMagic = CoolerDeviceCatalog.isRedMagic(surfaceChannel)
            val isBlackShark = CoolerDeviceCatalog.isBlackShark(surfaceChannel)
            // The first brand check that matches chooses the label, so a channel accepted by both
            // checks gets the first label.
            item(page, if (isBlackShark) "智享 / 静音" else if (isRedMagic) "智能温控" else "智能变频", arrayOf("循环模式"))
            item(page, if (isBlackShark) "自定义" else if (isRedMagic) "手动档位" else "固定功率", arrayOf("循环模式"))
            // An UNSELECTED model lists all three optional modes, so they can be found before any
            // device is chosen.
            if (surfaceProfile.model == FlydigiCoolerModel.UNSELECTED || surfaceProfile.supportsCustomCurve || surfaceProfile.supportsSoftwareFreeFrequency) item(page, "自由变频", arrayOf("循环模式"))
            if (surfaceProfile.model == FlydigiCoolerModel.UNSELECTED || surfaceProfile.supportsSoftwareBatteryControl) item(page, "电池温控", arrayOf("循环模式"))
            if (surfaceProfile.model == FlydigiCoolerModel.UNSELECTED || surfaceProfile.supportsSoftwareCoolerTarget) item(page, "目标温控", arrayOf("循环模式"))
            item(page, "恢复默认模式", emptyArray())
        }
        surface("surface_super_island", settings.surfaceDisplay.superIslandButtonCount, "展开卡片参数")
        surface("surface_native_island", settings.surfaceDisplay.nativeButtonCount, "正文参数顺序")
        surface("surface_notification", settings.surfaceDisplay.notificationButtonCount, "通知栏参数顺序")
        // Added after surface() returns, so this row exists only on the notification page.
        item("surface_notification", "隐藏图标", emptyArray())

        page("capabilities_settings")
        page("mode", "散热模式与参数")
        if (profile.supportsLedControl) {
            page("light", "灯光与灯效")
            if (CoolerDeviceCatalog.baseChannel(channel) == "redmagic_8_pro") {
                item("light", "桌搭模式", arrayOf("桌搭灯光", "关机保灯", "关机保留灯效"))
            }
            // True for any channel the catalog does not class as that brand, and also for the one
            // base channel compared above. Only then is the per-mode light row added, with its
            // label picked by the other brand check.
            val blackOrUnselected = !CoolerDeviceCatalog.isRedMagic(channel) || CoolerDeviceCatalog.baseChannel(channel) == "redmagic_8_pro"
            if (blackOrUnselected) item("mode", if (CoolerDeviceCatalog.isBlackShark(channel)) "模式独立灯效" else "模式独立灯光", arrayOf("模式独立灯效", "模式独立灯光"))
        }
        // These mode rows use profile, not surfaceProfile, and an UNSELECTED model does not force
        // them in as it does on the surface pages.
        if (profile.supportsCustomCurve || profile.supportsSoftwareFreeFrequency) item("mode", "自由变频", emptyArray())
        if (profile.supportsSoftwareBatteryControl) item("mode", "电池温控", emptyArray())
        if (profile.supportsSoftwareCoolerTarget) item("mode", "目标温控", emptyArray())
        if (profile.supportsCustomCurve) page("curve", "自由变频曲线", "9 点曲线")
        if (profile.supportsProtection) page("protection")
        page("timer", "本地定时")
        if (profile.model == FlydigiCoolerModel.BLACKSHARK_6_PRO) page("br62_screen", "壁纸", "相册", "动画")
        if (profile.supportsQuickMode) item("capabilities_settings", "按键与快捷控制", arrayOf("实体键长按快捷模式"))
        // The firmware page's keyword depends on the base channel, while the page itself is always
        // present.
        page("firmware", if (CoolerDeviceCatalog.baseChannel(channel) == "redmagic_8_pro") "固件刷写" else "固件版本")

        page("data_advanced_settings")
        item("data_advanced_settings", "设置备份", arrayOf("导入", "导出", "导入配置", "导出配置"))
        item("data_advanced_settings", "宣传演示模式", arrayOf("演示模式密码", "截图", "录屏"))
        item("data_advanced_settings", "状态与诊断", arrayOf("刷新状态", "读取详情", "开发者诊断"))

        page("runtime_log")
        item("runtime_log", "启用运行日志", arrayOf("复制日志", "蓝牙日志"))

        page("about_us")
        page("about_version_update", "正版下载", "更新日志")
        item("about_version_update", "当前版本", arrayOf("版本号", "Build"))
        item("about_version_update", "检查更新", arrayOf("自动检查更新", "新版", "更新检测"))
        item("about_version_update", "正版下载 / 更新", arrayOf("迅雷", "一只恐龙"))
        page("about_special_thanks")
        page("about_community", "QQ", "酷安", "抖音", "交流群")
        page("about_open_source", "Miuix", "Compose", "Liquid Glass")
        page("disclaimer", "用户须知与免责声明")
        page("reward_support", "赞赏码", "保存赞赏码")

        // distinctBy keeps the first entry for each (page, anchor) pair. The same title on
        // different pages, such as the shared row in home_content and light, survives as two
        // entries.
        return entries
            .distinctBy { listOf(it.page, it.anchor) }
    }

    fun search(
        entries: List<SettingsSearchEntry>,
        query: String,
        translate: (String) -> String = { it },
    ): List<SettingsSearchEntry> {
        // A query that is blank or only whitespace yields no tokens and returns an empty list
        // rather than every entry.
        val normalized = query.trim().lowercase()
        val tokens = normalized.split(Regex("\\s+")).filter { it.isNotBlank() }
        if (tokens.isEmpty()) return emptyList()
        return entries.mapNotNull { entry ->
            val titleText = listOf(entry.title, translate(entry.title)).map { it.lowercase() }
            val keywordText = entry.keywords.flatMap { listOf(it, translate(it)) }.map { it.lowercase() }
            val pageText = listOf(entry.pageTitle, translate(entry.pageTitle)).map { it.lowercase() }
            // The strings are joined with "\n". Since tokens are split on whitespace and hold
            // none, a token cannot match across two joined strings.
            val haystack = (titleText + keywordText + pageText).joinToString("\n")
            // Every token must appear as a substring somewhere in the text, so "cpu 温" needs both
            // "cpu" and "温".
            if (tokens.any { it !in haystack }) return@mapNotNull null
            // Lower score ranks first: exact title, title tokens, exact keyword, keyword tokens, anything else.
            val score = when {
                // This tests list membership, so the whole query must equal one title string. For
                // example, "  CPU 温度 " normalizes to "cpu 温度", equals the lowercased title and
                // scores 0, while "cpu  温度" with two spaces does not.
                normalized in titleText -> 0
                tokens.all { token -> titleText.any { token in it } } -> 1
                // Like the title check, this needs the whole query to equal one keyword, not just
                // contain it.
                normalized in keywordText -> 2
                tokens.all { token -> keywordText.any { token in it } } -> 3
                else -> 4
            }
            // sortedBy is stable, so hits with the same score keep their order from entries. The
            // dedupe after sorting keeps the best-scored copy of each (page, anchor) pair.
            entry to score
        }.sortedBy { it.second }
            .map { it.first }
            .distinctBy { listOf(it.page, it.anchor) }
    }

    /**
     * A LinkedHashMap keeps insertion order, but here it is read only by key lookup in pageTitle.
     */
    private val pageTitles: LinkedHashMap<String, String> = linkedMapOf(
        "language_settings" to "语言",
        "appearance_settings" to "外观与主页",
        "appearance_theme" to "主题与颜色",
        "appearance_glass" to "液态玻璃与卡片",
        "appearance_home" to "主页与背景",
        "appearance_motion" to "动画与方向",
        "home_content" to "主页显示内容",
        "animation_settings" to "动画设置",
        "device_settings" to "设备与连接",
        "saved_devices_settings" to "我的设备",
        "device_model_settings" to "设备型号与版本",
        "connection_popup_settings" to "连接弹窗",
        "redmagic_runtime_settings" to "红魔运行与状态",
        "background_runtime_settings" to "后台运行",
        "integration_settings" to "系统集成",
        "surface_display_settings" to "上岛与通知显示",
        "surface_super_island" to "HyperOS 超级岛",
        "surface_native_island" to "Android 原生岛",
        "surface_notification" to "普通通知栏",
        "capabilities_settings" to "设备功能",
        "data_advanced_settings" to "数据与高级",
        "runtime_log" to "运行日志",
        "about_us" to "关于我们",
        "about_version_update" to "版本与更新",
        "about_special_thanks" to "特别鸣谢",
        "about_community" to "社区与联系",
        "about_open_source" to "开源与第三方组件",
        "disclaimer" to "用户须知 / 免责声明",
        "reward_support" to "支持作者",
        "mode" to "散热模式",
        "light" to "灯光",
        "curve" to "曲线设置",
        "protection" to "保护机制",
        "timer" to "定时关机",
        "firmware" to "固件信息",
        "br62_screen" to "屏幕显示",
    )
}
