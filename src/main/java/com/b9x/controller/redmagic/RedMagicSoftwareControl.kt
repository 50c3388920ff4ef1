/*
 * Turns temperatures into fan levels 1 to 11, either by interpolating a user curve of temperature
 * anchors or by tracking a target temperature. Curves are parsed from and encoded to text, and any
 * text that fails validation falls back to copies of the default curve. The cooler and battery
 * target methods each pick a 0-based band from the error above target, raise it to a minimum set
 * by how low the target is, pass it through stabilize to limit drops, and add one. maybeBoost is
 * applied to a base level afterwards to decide whether level 11 is used. No state is kept, so
 * callers must pass the current level back in to get hysteresis.
 */
package com.b9x.controller.redmagic

import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Software fan-level control for Red Magic coolers. A curve maps [POINT_COUNT] temperature anchors to
 * levels; 1..[NORMAL_MAX_LEVEL] is the normal range and [BOOST_LEVEL] is reserved for boost.
 * Curves are encoded as "t1,t2,...|l1,l2,...".
 */
object RedMagicSoftwareControl {
    const val POINT_COUNT = 11
    const val NORMAL_MAX_LEVEL = 10
    const val BOOST_LEVEL = 11

    /**
     * Anchors are 3 °C apart; the last two levels are both 10, so the default curve never asks for
     * boost.
     */
    val DEFAULT_TEMPERATURES = floatArrayOf(-5f, -2f, 1f, 4f, 7f, 10f, 13f, 16f, 19f, 22f, 25f)
    val DEFAULT_LEVELS = floatArrayOf(1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f, 10f, 10f)

    /**
     * Equality and hashing of a data class compare these arrays by reference, not by content.
     */
    data class Curve(val temperatures: FloatArray, val levels: FloatArray)

    fun parseCurve(encoded: String?): Curve {
        val text = encoded.orEmpty().trim()
        // Copies are returned so that a caller changing a returned curve cannot alter the shared
        // defaults.
        if (text.isBlank()) return Curve(DEFAULT_TEMPERATURES.copyOf(), DEFAULT_LEVELS.copyOf())
        val parts = text.split('|', limit = 2)
        if (parts.size != 2) return Curve(DEFAULT_TEMPERATURES.copyOf(), DEFAULT_LEVELS.copyOf())
        // Entries that do not parse are dropped, so one bad entry leaves ten values and validate
        // rejects the whole curve.
        val temp = parts[0].split(',').mapNotNull { it.trim().toFloatOrNull() }.toFloatArray()
        val level = parts[1].split(',').mapNotNull { it.trim().toFloatOrNull() }.toFloatArray()
        return if (validate(temp, level)) Curve(temp, level) else Curve(
            DEFAULT_TEMPERATURES.copyOf(),
            DEFAULT_LEVELS.copyOf()
        )
    }

    fun encodeCurve(temperatures: List<Float>, levels: List<Float>): String {
        val temp = temperatures.toFloatArray()
        val level = levels.toFloatArray()
        // Throws IllegalArgumentException instead of falling back to defaults as parseCurve does.
        require(validate(temp, level)) { "invalid RedMagic software curve" }
        return temp.joinToString(",") { it.format() } + "|" + level.joinToString(",") { it.format() }
    }

    fun validate(temperatures: FloatArray, levels: FloatArray): Boolean {
        if (temperatures.size != POINT_COUNT || levels.size != POINT_COUNT) return false
        return temperatures.indices.all { index ->
            val temp = temperatures[index]
            val level = levels[index]
            // Each level must lie in 1 to 11, and each anchor must exceed the previous one by at
            // least 0.5, e.g. 4 then 4.4 fails.
            temp.isFinite() && temp in -60f..100f &&
                    level.isFinite() && level in 1f..BOOST_LEVEL.toFloat() &&
                    (index == 0 || temp - temperatures[index - 1] >= 0.5f)
        }
    }

    /**
     * Interpolates the curve at [tempC] and rounds to a level. [currentLevel] is kept while the
     * interpolated demand stays within 0.55 of it, to suppress rounding jitter.
     */
    fun freeFrequencyLevel(curve: Curve, tempC: Float, currentLevel: Int = 0): Int {
        val temperatures = curve.temperatures
        val levels = curve.levels
        val demand = when {
            tempC <= temperatures.first() -> levels.first()
            tempC >= temperatures.last() -> levels.last()
            else -> {
                var value = levels.first()
                for (index in 0 until temperatures.lastIndex) {
                    val low = temperatures[index]
                    val high = temperatures[index + 1]
                    if (low <= tempC && tempC <= high) {
                        // A gap is never treated as smaller than 0.5, so the division cannot be by
                        // zero. Example: anchors 4 and 7 with levels 4 and 5 at 5.5 °C give t =
                        // 0.5 and a demand of 4.5.
                        val t = ((tempC - low) / (high - low).coerceAtLeast(0.5f)).coerceIn(0f, 1f)
                        value = levels[index] + (levels[index + 1] - levels[index]) * t
                        break
                    }
                }
                value
            }
        }.coerceIn(1f, BOOST_LEVEL.toFloat())
        // With demand 4.5 and current level 4 the gap is 0.5, so 4 is kept; with current level 0
        // the demand rounds up to 5.
        if (currentLevel in 1..BOOST_LEVEL && abs(demand - currentLevel) < 0.55f) return currentLevel
        return demand.roundToInt().coerceIn(1, BOOST_LEVEL)
    }

    /** Linearly interpolated curve level at [tempC], clamped to the end points. */
    fun freeFrequencyDemand(curve: Curve, tempC: Float): Float {
        // Unlike freeFrequencyLevel, this returns the raw demand with no rounding, clamping or
        // hysteresis.
        if (tempC <= curve.temperatures.first()) return curve.levels.first()
        if (tempC >= curve.temperatures.last()) return curve.levels.last()
        // The first anchor at or above tempC closes the segment used for interpolation.
        for (index in 0 until POINT_COUNT - 1) {
            if (tempC <= curve.temperatures[index + 1]) {
                val t = (tempC - curve.temperatures[index]) /
                        (curve.temperatures[index + 1] - curve.temperatures[index])
                return curve.levels[index] + (curve.levels[index + 1] - curve.levels[index]) * t
            }
        }
        return curve.levels.last()
    }

    /** Targets below 20 °C raise the minimum level; the error above target picks the band. */
    fun coolerTargetLevel(measuredC: Float, targetC: Float, currentLevel: Int = 0): Int {
        val error = measuredC - targetC
        // Bands 3, 5 and 7 are skipped, so an error of 2 °C jumps to band 4, which is level 5.
        val errorBand = when {
            error <= 0f -> 0
            error <= 0.7f -> 1
            error <= 1.5f -> 2
            error <= 3f -> 4
            error <= 5f -> 6
            error <= 7f -> 8
            else -> 9
        }
        // Example: a target of 10 °C gives (20 - 10) / 4 = 2.5, rounded up to 3; targets of 20 °C
        // or more give 0.
        val ambientBase = ceil(((20f - targetC).coerceAtLeast(0f) / 4f).toDouble()).toInt().coerceIn(0, 9)
        val minimum = when {
            // The minimum is relaxed once the reading is well below target, and dropped entirely
            // past 2.5 °C below.
            error < -2.5f -> 0
            error < -0.8f -> (ambientBase - 2).coerceAtLeast(0)
            else -> ambientBase
        }
        val raw = maxOf(errorBand, minimum).coerceIn(0, 9)
        return stabilize(raw, currentLevel, measuredC, targetC) + 1
    }

    /** Targets below 35 °C raise the minimum level; the error above target picks the band. */
    fun batteryTargetLevel(measuredC: Float, targetC: Float, currentLevel: Int = 0): Int {
        val error = measuredC - targetC
        val errorBand = when {
            error <= 0f -> 0
            error <= 0.5f -> 1
            error <= 1.5f -> 2
            error <= 3f -> 4
            error <= 5f -> 6
            error <= 7f -> 8
            else -> 9
        }
        // Example: a target of 30 °C gives 5 / 2.5 = 2; the base is capped at 8.
        val ambientBase = ceil(((35f - targetC).coerceAtLeast(0f) / 2.5f).toDouble()).toInt().coerceIn(0, 8)
        val minimum = when {
            error < -2f -> 0
            error < -0.7f -> (ambientBase - 2).coerceAtLeast(0)
            else -> ambientBase
        }
        val raw = maxOf(errorBand, minimum).coerceIn(0, 9)
        return stabilize(raw, currentLevel, measuredC, targetC) + 1
    }

    /** Steps down at most one level at a time unless well below target. */
    private fun stabilize(desiredIndex: Int, currentLevel: Int, measuredC: Float, targetC: Float): Int {
        val currentIndex = currentLevel - 1
        // A current level of 0 or out of range means there is no history, and rises are always
        // taken at once.
        if (currentIndex !in 0..9 || desiredIndex >= currentIndex) return desiredIndex
        val coldMargin = measuredC <= targetC - 1.5f
        // Example: current level 7 (index 6) with desired index 2 yields index 5, level 6, unless
        // the reading is at least 1.5 °C below target.
        return if (coldMargin) desiredIndex else maxOf(desiredIndex, currentIndex - 1)
    }

    /** Uses level 11 only when already at the top level and the error is large; otherwise clamps to 1..10. */
    fun maybeBoost(
        baseLevel: Int,
        measuredC: Float,
        targetC: Float,
        allowBoost: Boolean,
        coolerTarget: Boolean
    ): Int {
        // Boost is considered only when the base level is already 10 or above.
        if (!allowBoost || baseLevel < NORMAL_MAX_LEVEL) return baseLevel.coerceIn(1, NORMAL_MAX_LEVEL)
        val error = measuredC - targetC
        val shouldUse = when {
            // Cooler targets of 5 °C or less boost at 6 °C of error; other cooler targets need 9
            // °C and battery targets 8 °C.
            coolerTarget && targetC <= 5f -> error >= 6f
            else -> error >= 9f || (!coolerTarget && error >= 8f)
        }
        return if (shouldUse) BOOST_LEVEL else baseLevel.coerceIn(1, NORMAL_MAX_LEVEL)
    }

    /**
     * Whole numbers are written without decimals, and Locale.US keeps the decimal point from
     * becoming a comma that would clash with the separator.
     */
    private fun Float.format(): String =
        if (this == roundToInt().toFloat()) roundToInt().toString()
        else "%.1f".format(Locale.US, this)
}
