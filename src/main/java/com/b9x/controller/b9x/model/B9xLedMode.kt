/*
 * Lists the LED lighting modes, each with its protocol value, colour-count limits and which
 * controls the UI may edit. It also turns an arbitrary colour list into one that fits a mode. Raw
 * values from the device map back to a mode through fromRaw, and anything unrecognised becomes
 * UNKNOWN.
 */
package com.b9x.controller.b9x.model

enum class B9xLedMode(
    val raw: Int,
    val displayName: String,
    val minColors: Int,
    val maxColors: Int,
    val defaultColorCount: Int,
    val colorEditable: Boolean,
    val colorCountEditable: Boolean,
    val speedEditable: Boolean,
    val brightnessEditable: Boolean,
) {
    /**
     * Arguments in order: raw, name, min colours, max colours, default count, colour, count, speed
     * and brightness editability.
     */
    FLOW(3, "流光", 2, 8, 8, false, false, false, true),
    BREATH(5, "呼吸", 2, 8, 8, true, true, true, true),
    GRADIENT(6, "渐变", 2, 8, 8, true, true, true, true),
    CUTOVER(4, "切换", 2, 8, 8, true, true, true, true),
    ALWAYS_ON(11, "常亮", 1, 1, 1, true, false, false, true),
    SMART_ROTATION(12, "变频旋转", 1, 8, 8, false, false, false, false),
    MULTI_ROTATION(16, "多色旋转", 2, 3, 3, true, true, true, true),
    THROB(17, "跳动", 8, 8, 8, true, false, false, true),
    /**
     * Zero limits make normalizeColors always return an empty list: take(0) empties the input, and
     * the final take(0) drops the defaults that were added.
     */
    THEME(18, "主题灯效", 0, 0, 0, false, false, false, false),
    RHYTHM(19, "律动", 8, 8, 8, true, false, false, true),
    CYBERPUNK(20, "赛博朋克", 1, 8, 8, false, false, false, false),
    COLLISION(21, "碰撞", 2, 8, 8, true, true, true, true),
    UNKNOWN(-1, "未知", 1, 8, 3, true, true, true, true);

    fun officialDefaultColors(): List<Int> = when (this) {
        // Always-on uses white instead of the first palette colour.
        ALWAYS_ON -> listOf(0xFFFFFF)
        else -> OFFICIAL_LED_COLORS.take(defaultColorCount)
    }

    fun canEditColors(colorful: Boolean): Boolean {
        if (!colorEditable) return false
        // Rhythm mode locks colours while colourful is on.
        return !(this == RHYTHM && colorful)
    }

    /**
     * Example: THROB with two colours gets palette entries 2 through 7 appended, reaching 8.
     * MULTI_ROTATION with five colours is cut to 3.
     */
    fun normalizeColors(input: List<Int>): List<Int> {
        val defaults = officialDefaultColors().ifEmpty { OFFICIAL_LED_COLORS }
        val colors = input.take(maxColors).toMutableList()
        // Empty input takes all defaults; the final take trims them to maxColors.
        if (colors.isEmpty()) colors += defaults
        while (colors.size < minColors) {
            colors += defaults[colors.size % defaults.size]
        }
        return colors.take(maxColors)
    }

    companion object {
        val OFFICIAL_LED_COLORS = listOf(
            0xFF0000,
            0xFF6A00,
            0xFFFF00,
            0x00FF00,
            0x00FFFF,
            0x0000FF,
            0x9A00FF,
            0xFF0080,
        )

        fun fromRaw(raw: Int): B9xLedMode {
            // Raw 7 is a second code that also maps to CUTOVER, alongside its own value 4.
            if (raw == 7) return CUTOVER
            return entries.find { it.raw == raw } ?: UNKNOWN
        }
    }
}
