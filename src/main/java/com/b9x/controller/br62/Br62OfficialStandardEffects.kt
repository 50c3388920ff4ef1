/*
 * Holds a fixed catalog of standard effects, looked up by id. Each effect has three speed options
 * or none, the color counts it allows, and an optional fixed speed.
 */
package com.b9x.controller.br62

/** Catalog of the standard lighting effects shown to the user. */
object Br62OfficialStandardEffects {
    data class Effect(
        val id: Int,
        val title: String,
        val speedOptions: IntArray,
        val colorCounts: IntArray = intArrayOf(),
        val fixedSpeed: Int? = null,
    ) { val hasSpeedControl get() = speedOptions.isNotEmpty(); val defaultColorCount get() = colorCounts.firstOrNull() ?: 0 }

    val visible = listOf(
        Effect(1, "彩虹流动", intArrayOf(360, 900, 1800)),
        Effect(6, "彩色循环", intArrayOf(900, 3600, 7200)),
        Effect(7, "闪烁", intArrayOf(400, 650, 1280), intArrayOf(1, 2, 16)),
        Effect(8, "常亮", IntArray(0), intArrayOf(1), 255),
        Effect(9, "呼吸", intArrayOf(500, 1500, 3000), intArrayOf(1, 2, 16)),
        Effect(10, "追逐", intArrayOf(250, 500, 750), intArrayOf(2)),
        Effect(11, "刷新", intArrayOf(500, 1000, 1500)),
        Effect(12, "缓冲", intArrayOf(1000, 1500, 2000)),
    )
    fun byId(id: Int) = visible.firstOrNull { it.id == id }
    /**
     * Gives 50 for effects with speed options. Unknown ids and effects without speed options, such
     * as 8, give 0.
     */
    fun defaultSpeedPercent(id: Int) = byId(id)?.takeIf(Effect::hasSpeedControl)?.let { 50 } ?: 0
}
