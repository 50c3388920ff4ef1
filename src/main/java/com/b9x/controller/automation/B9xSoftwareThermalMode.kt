/*
 * Maps each software thermal mode to a numeric target id and two display labels, and looks modes
 * up from an id.
 */
package com.b9x.controller.automation

/**
 * 软件温控模式。
 * -1 表示关闭，100 是电池温控，101 是目标温控，102 是自由变频。
 */
enum class B9xSoftwareThermalMode(
    val targetId: Int,
    val displayName: String,
    val shortName: String
) {
    NONE(-1, "关闭", "关闭"),
    BATTERY_TARGET(100, "电池温控", "电池"),
    COOLER_TARGET(101, "目标温控", "目标"),
    FREE_FREQUENCY(102, "自由变频", "自由");

    companion object {
        /**
         * An unknown id such as 5 falls back to NONE.
         */
        fun fromTargetId(value: Int): B9xSoftwareThermalMode =
            entries.firstOrNull { it.targetId == value } ?: NONE

        /**
         * Returns false for -1 even though NONE has that id.
         */
        fun isSoftwareTarget(value: Int): Boolean = entries.any { it != NONE && it.targetId == value }
    }
}
