/*
 * Checks whether a device reply confirms a requested mode or wallpaper, and converts between a
 * speed percent and a period from Br62Protocol.standardSpeedOptions.
 */
package com.b9x.controller.br62

object Br62SelectionPolicy {
    fun modeConfirmed(
        command: Int,
        mode: Int?,
        level: Int?,
        target: Pair<Int, Int>?,
        frameSize: Int = 6,
        writeSettled: Boolean = true
    ): Boolean {
        // Mode 3 needs a frame of at least 6 bytes, while other modes need 5; the reply command
        // must be 0x41.
        if (!writeSettled || target == null || frameSize < 5 || (target.first == 3 && frameSize < 6) ||
            command != 0x41 || mode == null || mode != target.first) return false
        // Only mode 3 must also match the requested level in target.second.
        if (mode == 3 && (level == null || level != target.second)) return false
        return true
    }

    fun wallpaperConfirmed(command: Int, sid: Int?, target: Int?, frameSize: Int = 5, writeSettled: Boolean = true) =
        writeSettled && target != null && frameSize >= 5 && command == 0xc3 && sid != null && sid == target

    fun speedPeriod(effect: Int, percent: Int): Int {
        val options = Br62Protocol.standardSpeedOptions(effect)
        return when {
            effect == 8 -> 255
            options!!.isEmpty() -> 0
            else -> options[(percent.coerceIn(0, 100) * (options.size - 1)) / 100]
        }
    }

    fun speedPercent(effect: Int, period: Int): Int? {
        val options = Br62Protocol.standardSpeedOptions(effect)
        val index = options!!.indexOf(period)
        // This is the inverse of speedPeriod: index 2 of 5 gives 50, and an unknown period or a
        // single option gives null.
        return if (index >= 0 && options.size > 1) index * 100 / (options.size - 1) else null
    }
}
