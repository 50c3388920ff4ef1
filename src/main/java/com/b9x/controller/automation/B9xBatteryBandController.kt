/*
 * Turns a battery temperature, a lower and upper band and a response setting into a level from 1
 * to 8, or up to 9 when overclock is allowed. Each update first stores the sample and smooths the
 * heating rate. It then derives a desired level from where the temperature sits against the band
 * and from that rate, and moves the held level one step toward it only after a wait that depends
 * on the direction. State carries over between calls, so samples should come with rising elapsed
 * times, and reset clears it.
 */
package com.b9x.controller.automation

import kotlin.math.abs

/**
 * 电池温控带控制器：根据温度相对上下限的位置和滤波后的升温速率求出目标档位，
 * 再按响应速度对应的间隔逐档靠近目标档位。
 */
class B9xBatteryBandController {
    data class Decision(
        val level: Int,
        val desiredLevel: Int,
        val filteredRateCPerMinute: Float,
        val insideBand: Boolean,
        val responsePercent: Int
    )

    private var currentLevel = 1
    private var lastTemperatureC: Float? = null
    private var lastSampleElapsedMs = 0L
    private var filteredRateCPerMinute = 0f
    private var lastLevelStepElapsedMs = 0L

    fun reset(levelHint: Int = 1) {
        currentLevel = levelHint.coerceIn(1, 9)
        lastTemperatureC = null
        lastSampleElapsedMs = 0L
        filteredRateCPerMinute = 0f
        lastLevelStepElapsedMs = 0L
    }

    /**
     * The band is clamped before use: lowerC 52 and upperC 30 become lower 49.5 and upper 50,
     * because upper is kept at least 0.5 above lower.
     */
    fun update(
        temperatureC: Float,
        lowerC: Float,
        upperC: Float,
        responsePercent: Int,
        nowElapsedMs: Long,
        allowOverclock: Boolean = false
    ): Decision {
        val lower = lowerC.coerceIn(20f, 49.5f)
        val upper = upperC.coerceIn(lower + 0.5f, 50f)
        val response = normalizeResponse(responsePercent)
        updateRate(temperatureC, nowElapsedMs)

        val desired = desiredLevel(
            temperatureC = temperatureC,
            lower = lower,
            upper = upper,
            rateCPerMinute = filteredRateCPerMinute,
            current = currentLevel
        ).coerceAtMost(if (allowOverclock) 9 else 8)
        // The first update only starts the step timer, so the first level change waits a full
        // interval.
        if (lastLevelStepElapsedMs == 0L) lastLevelStepElapsedMs = nowElapsedMs
        // Going up waits rampIntervalMs, which is 850 to 4200 ms by response, while going down
        // always waits 850 ms.
        val stepInterval = if (desired > currentLevel) rampIntervalMs(response) else RELEASE_INTERVAL_MS
        if (desired != currentLevel && nowElapsedMs - lastLevelStepElapsedMs >= stepInterval) {
            // The level moves by one per step, so with current 3, desired 7 and response 60 it
            // takes four steps of 2300 ms each to reach 7.
            currentLevel = (currentLevel + if (desired > currentLevel) 1 else -1).coerceIn(1, if (allowOverclock) 9 else 8)
            lastLevelStepElapsedMs = nowElapsedMs
        }

        return Decision(
            level = currentLevel,
            desiredLevel = desired,
            filteredRateCPerMinute = filteredRateCPerMinute,
            insideBand = temperatureC in lower..upper,
            responsePercent = response
        )
    }

    /**
     * The new sample is always stored, but the rate is left unchanged when there is no earlier
     * sample, the earlier time is 0, time did not advance, or the gap is outside 0.005 to 1.5
     * minutes (300 ms to 90 s). For example, a rise of 0.5 °C over 30 s gives 1.0 °C/min, and a
     * filtered rate of 0.5 becomes 0.5*0.68 + 1.0*0.32 = 0.66.
     */
    private fun updateRate(temperatureC: Float, nowElapsedMs: Long) {
        val previousTemp = lastTemperatureC
        val previousElapsed = lastSampleElapsedMs
        lastTemperatureC = temperatureC
        lastSampleElapsedMs = nowElapsedMs
        if (previousTemp == null || previousElapsed <= 0L || nowElapsedMs <= previousElapsed) return

        val minutes = (nowElapsedMs - previousElapsed) / 60_000f
        if (minutes < 0.005f || minutes > 1.5f) return
        val instantRate = ((temperatureC - previousTemp) / minutes).coerceIn(-6f, 6f)
        // A filtered rate near zero is replaced outright by the instant rate instead of being
        // blended with it.
        filteredRateCPerMinute = if (kotlin.math.abs(filteredRateCPerMinute) < 0.001f) {
            instantRate
        } else {
            filteredRateCPerMinute * 0.68f + instantRate * 0.32f
        }
    }

    /**
     * Below the band this asks for 1, and inside the band it moves relative to the current level
     * by rate. Above the band it uses a table on the overshoot. For example, with upper 40, a
     * temperature of 42 and a rate of 0.5, the overshoot of 2 gives base 5, and the rate of at
     * least 0.4 with an overshoot of at least 0.8 raises it to 6.
     */
    private fun desiredLevel(
        temperatureC: Float,
        lower: Float,
        upper: Float,
        rateCPerMinute: Float,
        current: Int
    ): Int = when {
        temperatureC < lower -> 1
        temperatureC <= upper -> when {
            rateCPerMinute >= 0.75f -> (current + 2).coerceAtMost(8)
            rateCPerMinute >= 0.35f -> (current + 1).coerceAtMost(8)
            rateCPerMinute <= -0.35f -> (current - 2).coerceAtLeast(1)
            else -> current.coerceIn(1, 8)
        }
        else -> {
            val over = temperatureC - upper
            // 严重超温时直接要求超频档
            if (over >= 7.5f || (over >= 6f && rateCPerMinute >= 0.8f)) {
                9
            } else {
                val base = when {
                    over <= 0.35f -> 2
                    over <= 0.8f -> 3
                    over <= 1.5f -> 4
                    over <= 2.5f -> 5
                    over <= 3.8f -> 6
                    over <= 5.5f -> 7
                    else -> 8
                }
                when {
                    rateCPerMinute >= 0.8f -> base + 1
                    rateCPerMinute >= 0.4f && over >= 0.8f -> base + 1
                    rateCPerMinute <= -0.7f -> base - 1
                    else -> base
                }.coerceIn(1, 8)
            }
        }
    }

    companion object {
        private const val RELEASE_INTERVAL_MS = 850L
        val RESPONSE_OPTIONS = intArrayOf(20, 40, 60, 80, 100)

        /**
         * Picks the nearest option, and on a tie minByOrNull keeps the first one, so 50 maps to 40
         * and 30 maps to 20.
         */
        fun normalizeResponse(value: Int): Int = RESPONSE_OPTIONS.minByOrNull { abs(it - value) } ?: 60

        /**
         * Presets 0 to 4 map to 20 to 100 percent, and responseToPreset reverses this after
         * rounding to the nearest option.
         */
        fun presetToResponse(preset: Int): Int = (preset.coerceIn(0, 4) + 1) * 20

        fun responseToPreset(responsePercent: Int): Int =
            (normalizeResponse(responsePercent) / 20 - 1).coerceIn(0, 4)

        private fun rampIntervalMs(responsePercent: Int): Long = when (normalizeResponse(responsePercent)) {
            20 -> 4200L
            40 -> 3200L
            60 -> 2300L
            80 -> 1500L
            else -> 850L
        }
    }
}
