/*
 * Holds the standard lighting effects by wire number and maps raw mode or wire values to titles
 * and speeds.
 */
package com.b9x.controller.blacksharklegacy

object Br52Effects {
    data class Effect(val wire: Int, val title: String, val speeds: List<Int>, val colorCounts: List<Int>)

    val visible = listOf(
        Effect(2, "彩虹流动", listOf(900, 3_600, 7_200), emptyList()),
        Effect(7, "彩色循环", listOf(1_500, 2_500, 4_000), emptyList()),
        Effect(8, "闪烁", listOf(400, 650, 1_280), listOf(1, 2, 9)),
        Effect(9, "常亮", emptyList(), listOf(1)),
        Effect(10, "呼吸", listOf(1_500, 3_500, 5_000), listOf(1, 2, 9)),
    )

    /**
     * Besides 520 and 521, raw values drop 500, so 507 shows wire 7's title.
     */
    fun titleForMode(raw: Int): String = when (raw) {
        520 -> "温度灯效"; 521 -> "魔方灯效"; else -> byWire(raw - 500)?.title ?: "标准灯效"
    }

    // Wires 2..6 all map to the rainbow entry.
    fun byWire(wire: Int): Effect? =
        visible.firstOrNull { it.wire == if (wire in 2..6) 2 else wire }

    /**
     * Index is clamped to 0..2 and wires without speeds give 900; wire 8 index 5 gives 1280.
     */
    fun speed(wire: Int, index: Int): Int = if (wire == 9) 255 else when (wire) {
        3, 4, 5, 6 -> listOf(1_500, 2_500, 4_000)
        else -> byWire(wire)?.speeds.orEmpty()
    }.getOrElse(index.coerceIn(0, 2)) { 900 }
}
