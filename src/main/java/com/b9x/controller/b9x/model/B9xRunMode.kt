/*
 * Lists the cooler run modes with their protocol values and labels; NONE and UNKNOWN use negative
 * values outside the device range.
 */
package com.b9x.controller.b9x.model

enum class B9xRunMode(val raw: Int, val displayName: String, val shortDescription: String) {
    SMART(0, "智能变频", "自动超频或静音，智能温控"),
    MANUAL(1, "固定功率", "无论手机是否发热，都以固定功率持续降温"),
    OVERCLOCK(2, "超频模式", "更高性能输出，需要充足的供电能力"),
    EXPERIMENTAL_SMART(3, "智能变频丨专家模式", "可根据自身需要修改各项参数"),
    CUSTOM(4, "自由变频", "根据温度曲线自动调整功率输出"),
    NONE(-1, "无", "未设置"),
    UNKNOWN(-2, "未知模式", "等待设备状态同步");

    companion object {
        /**
         * An unmatched raw value maps to UNKNOWN, never to NONE.
         */
        fun fromRaw(raw: Int): B9xRunMode =
            entries.find { it.raw == raw } ?: UNKNOWN
    }
}
