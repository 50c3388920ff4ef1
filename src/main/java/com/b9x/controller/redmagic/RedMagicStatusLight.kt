/*
 * Turns temperature or level readings into 0xRRGGBB LED colors by blending two colors channel by
 * channel, and supplies the commands that switch the light off. The battery curve first picks the
 * pair of colors around the temperature from five anchors. The free-temperature and level curves
 * blend just two colors over a given range. Battery and free-temperature ratios are snapped to
 * twentieths.
 */
package com.b9x.controller.redmagic

import kotlin.math.roundToInt

/** Maps status readings to LED colors. */
internal object RedMagicStatusLight {
    val batteryAnchors = listOf(32f, 36f, 40f, 43.5f, 46f)
    val batteryDefaults = listOf(0x4387E8, 0x7CCC16, 0xFFD60A, 0xFF9500, 0xFF3B30)

    fun blend(a: Int, b: Int, ratio: Float): Int {
        val clamped = ratio.coerceIn(0f, 1f)
        // Each 8-bit channel is weighted and rounded on its own; for example, blending 0x000000
        // with 0x0000FF at 0.5 gives 127.5 in the low byte, which rounds to 0x80.
        fun mix(shift: Int) = ((((a ushr shift) and 255) * (1f - clamped)) + (((b ushr shift) and 255) * clamped)).roundToInt()
        return (mix(16) shl 16) or (mix(8) shl 8) or mix(0)
    }

    /** Blends between the five battery anchors in steps of one twentieth. */
    fun battery(temp: Float, colors: List<Int>): Int {
        require(colors.size == batteryAnchors.size)
        if (temp <= batteryAnchors.first()) return colors.first()
        if (temp >= batteryAnchors.last()) return colors.last()
        // Picks the first segment whose upper anchor is at or above temp; for example, 41 falls in
        // segment 2 (40 to 43.5), and 1/3.5*20 = 5.71 rounds to 6, so the ratio is 0.3.
        val index = (0 until 4).first { temp <= batteryAnchors[it + 1] }
        val span = batteryAnchors[index + 1] - batteryAnchors[index]
        val ratio = ((temp - batteryAnchors[index]) / span * 20).roundToInt() / 20f
        return blend(colors[index], colors[index + 1], ratio)
    }

    fun freeTemperature(temp: Float, min: Float, max: Float, colors: List<Int>): Int {
        require(colors.size == 2 && max > min)
        return blend(colors[0], colors[1], (((temp - min) / (max - min)).coerceIn(0f, 1f) * 20).roundToInt() / 20f)
    }

    fun level(level: Int, colors: List<Int>): Int {
        require(colors.size == 2)
        // Levels outside 1..11 are clamped, so level 1 gives colors[0], level 11 gives colors[1]
        // and level 6 blends them half and half.
        return blend(colors[0], colors[1], (level.coerceIn(1, 11) - 1) / 10f)
    }

    /** Commands that switch the status light off, in the extended or the plain form. */
    fun offCommands(extended: Boolean): List<ByteArray> =
        if (extended) RedMagicFirmwareLight.configuration(0x03, listOf(0), 0, 0)
        else listOf(RedMagicProtocol.lightOff())
}
