/*
 * Drives a five-level cooler in two ways. batteryLevel passes the temperature through its own
 * B9xBatteryBandController and compresses the 1 to 8 result to 1 to 5. coolerLevel instead tracks
 * its own level against a target temperature. Both keep state between calls, and reset seeds both
 * the battery controller and the cooler level.
 */
package com.b9x.controller.automation

import kotlin.math.roundToInt

/**
 * BR62（5 档制冷器）控制器。
 *
 * 电池温控复用 [B9xBatteryBandController] 的档位并映射到五档；
 * 目标温控按超出目标温度的幅度分档，每次最多调整一档，两次调整间隔至少 850 毫秒。
 */
class Br62ThermalController {
    private val battery = B9xBatteryBandController()
    private var coolerLevel = 1
    private var lastCoolerStep = 0L

    fun reset(levelHint: Int = 1) {
        val hint = levelHint.coerceIn(1, 5)
        // Scales the hint from 1 to 5 up to 1 to 8, so hint 3 gives 1 + round(3.5) = 5 and hint 5
        // gives 8.
        battery.reset(1 + ((hint - 1) * 7f / 4f).roundToInt())
        coolerLevel = hint
        lastCoolerStep = 0L
    }

    /** 复用电池温控带输出的档位，再映射到 BR62 的五个档。 */
    fun batteryLevel(temp: Float, lower: Float, upper: Float, response: Int, now: Long): Int {
        if (!temp.isFinite()) return 1
        // No overclock flag is passed, so the raw level stays at or below 8.
        val raw = battery.update(temp, lower, upper, response, now).level
        return fiveGear(raw)
    }

    fun coolerLevel(temp: Float, target: Float, now: Long): Int {
        if (!temp.isFinite() || !target.isFinite()) return coolerLevel
        val overTarget = temp - target
        val desired = when {
            overTarget <= 0.5f -> 1
            overTarget <= 2f -> 2
            overTarget <= 4f -> 3
            overTarget <= 7f -> 4
            else -> 5
        }
        if (lastCoolerStep == 0L) lastCoolerStep = now
        // 降档需低于当前档阈值 0.3℃，形成滞回
        val releaseThreshold = floatArrayOf(0.5f, 2f, 4f, 7f)[(coolerLevel - 2).coerceIn(0, 3)]
        val withinLockBand = now - lastCoolerStep < 850L
        val stepDown = desired < coolerLevel && overTarget < releaseThreshold - 0.3f
        // Any change waits 850 ms after the last step, and the first call only starts that timer.
        // Going down also requires the hysteresis condition.
        if (withinLockBand || (desired <= coolerLevel && !stepDown)) return coolerLevel
        coolerLevel = (coolerLevel + if (desired > coolerLevel) 1 else -1).coerceIn(1, 5)
        lastCoolerStep = now
        return coolerLevel
    }

    companion object {
        fun fiveGear(demand: Int): Int {
            val clamped = demand.coerceIn(1, 8)
            // Rounds (demand - 1) * 4/7, so 2 gives 2, 4 gives 3 (from 1.71) and 8 gives 5.
            return (1 + ((clamped - 1) * 4f / 7f).roundToInt()).coerceIn(1, 5)
        }
    }
}
