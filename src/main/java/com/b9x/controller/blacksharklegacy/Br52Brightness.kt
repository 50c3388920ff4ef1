package com.b9x.controller.blacksharklegacy

import kotlin.math.roundToInt

/**
 * Brightness percentage handling.
 *
 * Schema 2+ stores the exact 20…100 percentage. Older schemas stored 0…255
 * device values, which are scaled to a percentage.
 */
internal object Br52Brightness {
    const val SCHEMA = 2
    const val MIN = 20
    const val MAX = 100
    const val DEFAULT = 80

    fun normalize(percent: Int): Int = percent.coerceIn(MIN, MAX)

    fun stored(value: Int, schema: Int): Int =
        normalize(
            if (schema < 2) {
                (value.coerceIn(0, 255) * 100f / 255f).roundToInt()
            } else {
                value
            },
        )
}
