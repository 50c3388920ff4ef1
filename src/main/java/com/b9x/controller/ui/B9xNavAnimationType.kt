/*
 * Catalogs the navigation transition styles, each carrying a string id equal to its constant name,
 * a display title and a short description. fromId turns a stored id back into a constant, and any
 * id that matches nothing, empty included, resolves to BINGHUAN_3.
 */
package com.b9x.controller.ui

enum class B9xNavAnimationType(
    val id: String,
    val title: String,
    val description: String,
) {
    /**
     * Besides being fromId's fallback, this entry's description marks it as the default.
     */
    BINGHUAN_3("BINGHUAN_3", "冰环 3.0", "短距离横滑 + 淡入淡出 + 轻微视差（默认）"),
    SLIDE_HORIZONTAL("SLIDE_HORIZONTAL", "水平滑动", "经典左右滑动效果"),
    SLIDE_VERTICAL("SLIDE_VERTICAL", "垂直滑动", "上下滑动效果"),
    FADE("FADE", "渐隐渐现", "纯淡入淡出效果"),
    FADE_THROUGH("FADE_THROUGH", "淡穿", "Material 淡穿效果"),
    SCALE("SCALE", "缩放", "缩小进入 / 放大退出"),
    SCALE_FADE("SCALE_FADE", "缩放渐隐", "缩放配合淡入淡出"),
    SLIDE_FADE("SLIDE_FADE", "滑动渐隐", "滑动配合淡入淡出"),
    SLIDE_SCALE("SLIDE_SCALE", "滑动缩放", "滑动配合轻微缩放"),
    ELASTIC("ELASTIC", "弹性", "带弹性回弹效果"),
    BOUNCE("BOUNCE", "弹跳", "弹跳进入效果"),
    SHARED_AXIS_X("SHARED_AXIS_X", "共享 X 轴", "Material 共享 X 轴动画"),
    SHARED_AXIS_Y("SHARED_AXIS_Y", "共享 Y 轴", "Material 共享 Y 轴动画"),
    SHARED_AXIS_Z("SHARED_AXIS_Z", "共享 Z 轴", "缩放与淡入组合"),
    PARALLAX("PARALLAX", "视差滑动", "旧页面慢速移出，新页面快速进入"),
    DEPTH("DEPTH", "深度缩放", "旧页面后退，新页面由大到正常"),
    DRAWER("DRAWER", "抽屉式", "新页面覆盖滑入"),
    IOS_STYLE("IOS_STYLE", "iOS 风格", "侧向推入与轻微视差"),
    FLIP("FLIP", "翻转", "以快速缩放/淡化模拟翻页节奏"),
    NONE("NONE", "无动画", "立即切换，无过渡效果");

    companion object {
        /**
         * Exact, case-sensitive scan over entries, for example "FADE" gives FADE while "fade"
         * gives BINGHUAN_3.
         */
        fun fromId(id: String): B9xNavAnimationType {
            return entries.find { it.id == id } ?: BINGHUAN_3
        }
    }
}
