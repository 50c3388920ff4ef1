package com.b9x.controller.blacksharklegacy

/** Lighting mode choices and the mapping from software, hardware and preset
 * state to a mode ID.  Software modes 100/101 are passed through as they are;
 * overclocking or hardware lighting 2 maps to mode 2. */
object Br52ModeLighting {
    val modes = listOf(
        201 to "静音", 0 to "智享", 1 to "自定义", 100 to "电池温控",
        101 to "目标温控", 2 to "超频",
    )

    fun modeId(software: Int, hardware: Int, preset: Int, overclock: Boolean): Int {
        if (software == 100 || software == 101) return software
        return when {
            // Overclock is checked first, so it wins over hardware 0 and the preset; preset 1
            // counts only with hardware 0.
            overclock || hardware == 2 -> 2
            hardware == 0 && preset == 1 -> 201
            hardware == 0 -> 0
            else -> 1
        }
    }
}
