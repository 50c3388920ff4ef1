/*
 * Builds, reduces and times looping lighting macros of 18-zone frames. template makes preset frame
 * lists, with rotate shifting colors for the moving patterns. compatible shrinks longer lists to
 * MAX_FRAMES, and preview finds the frame shown at a given time.
 */
package com.b9x.controller.blacksharklegacy

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

object Br52MacroEditor {
    const val MAX_FRAMES = 15
    val templateNames = listOf("彩虹追逐", "流星拖尾", "双色交替", "冰蓝呼吸", "霓虹环绕", "清空画布")

    private val rainbow = listOf(0xFF2848, 0xFF8B24, 0xFFE143, 0x37EA81, 0x26CFFF, 0x5369FF, 0xBE45FF, 0xFF3DB7, 0xFF2848)

    /**
     * Moves each color steps zones upward with wraparound: with steps 1, zone 0 takes the old zone
     * 17 and zone 1 takes the old zone 0.
     */
    fun rotate(colors: List<Int>, steps: Int): List<Int> {
        require(colors.size == 18)
        return List(18) { colors[Math.floorMod(it - steps, 18)] }
    }

    fun template(index: Int): List<Br52LightingStore.Frame> = when (index) {
        // The shift frame * 18 / 15 spreads one full turn of 18 zones over 15 frames, so frame 5
        // shifts by 6 and frame 14 by 16.
        0 -> List(15) { frame -> Br52LightingStore.Frame(rotate(List(18) { rainbow[it / 2] }, frame * 18 / 15), 144, 0, 80) }
        1 -> List(15) { frame ->
            val colors = List(18) { zone ->
                when (zone) { 0 -> 0xFFFFFF; 1 -> 0x55DFFF; 2 -> 0x1878AA; 3 -> 0x083350; else -> 0x000000 }
            }
            Br52LightingStore.Frame(rotate(colors, frame * 18 / 15), 120, 0, 80)
        }
        2 -> List(2) { frame -> Br52LightingStore.Frame(List(18) { if ((it + frame) % 2 == 0) 0x16CFFF else 0xFF248B }, 450, 0, 80) }
        3 -> listOf(20, 30, 50, 75, 100, 75, 50, 30).map { Br52LightingStore.Frame(List(18) { 0x30CFFF }, 160, 0, it) }
        4 -> List(15) { frame -> Br52LightingStore.Frame(rotate(List(18) { if (it < 9) 0xB129FF else 0x25FFD0 }, frame * 18 / 15), 192, 0, 80) }
        5 -> listOf(Br52LightingStore.Frame(List(18) { 0 }))
        else -> error("Unknown 5 Pro macro template")
    }

    /** Reduces a longer macro to MAX_FRAMES frames: each group keeps its middle frame with the group's summed timings. */
    fun compatible(frames: List<Br52LightingStore.Frame>): List<Br52LightingStore.Frame> {
        require(frames.isNotEmpty())
        if (frames.size <= MAX_FRAMES) return frames
        return List(MAX_FRAMES) { index ->
            val start = frames.size * index / MAX_FRAMES
            val end = frames.size * (index + 1) / MAX_FRAMES
            val group = frames.subList(start, end)
            val representative = group[group.size / 2]
            representative.copy(
                duration = group.sumOf { it.duration.toLong() }.coerceAtMost(65_535).toInt(),
                interval = group.sumOf { it.interval.toLong() }.coerceAtMost(65_535).toInt(),
            )
        }
    }

    data class Preview(val frame: Int, val visible: Boolean)

    /**
     * The floor of 1 keeps cycle positive, so floorMod below never divides by zero.
     */
    private fun period(frame: Br52LightingStore.Frame) = (frame.duration.toLong() + frame.interval).coerceAtLeast(1L)

    fun preview(frames: List<Br52LightingStore.Frame>, elapsedMs: Long): Preview {
        require(frames.size in 1..MAX_FRAMES)
        val cycle = frames.sumOf { period(it) }
        /**
         * floorMod also wraps negative times into the cycle; with periods 150 (100 lit, 50 gap)
         * and 200 the cycle is 350, and 470 ms lands at offset 120 in frame 0, which is past its
         * duration and so not visible.
         */
        var offset = Math.floorMod(elapsedMs, cycle)
        frames.forEachIndexed { index, frame ->
            val period = period(frame)
            if (offset < period) return Preview(index, offset < frame.duration)
            offset -= period
        }
        return Preview(0, true)
    }
}
