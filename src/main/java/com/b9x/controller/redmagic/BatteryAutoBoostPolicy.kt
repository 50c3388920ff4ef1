/*
 * Decides on each temperature sample whether to request the boost index or the clamped base index,
 * and how long the caller should wait before the next sample. All calls share one State under a
 * lock, so successive decide calls form a time series: the previous reading gives the rise, and
 * the entry time enforces the minimum hold. Changing the target or leaving a gap of over 30 s
 * discards that history, and reset clears it completely.
 */
package com.b9x.controller.redmagic

import kotlin.math.abs

/**
 * 电池自动性能激进的状态机。
 *
 * 基础档位 >=9 且温差 >=8°C 直接进入 Boost；基础档位 >=8、温差 >=7°C 且相邻两次采样
 * （间隔不超过 10 秒）升温 >=0.3°C 时也进入 Boost。退出需温差不高于 5.5°C，并保持
 * 12 秒最短驻留，避免在阈值附近来回抖动。
 */
object BatteryAutoBoostPolicy {
    private const val BOOST_ENTER_DIFF_C = 8f
    private const val FAST_RISE_ENTER_DIFF_C = 7f
    private const val FAST_RISE_DELTA_C = .3f
    private const val MAX_RISE_SAMPLE_GAP_MS = 10_000L
    private const val BOOST_EXIT_DIFF_C = 5.5f
    private const val BOOST_MIN_HOLD_MS = 12_000L
    private const val STALE_STATE_MS = 30_000L

    /**
     * Loop delays returned to the caller: 3 s while boosting, 4 s when the clamped base is 8 or 9,
     * otherwise 6 s.
     */
    private const val NORMAL_LOOP_MS = 6_000L
    private const val HIGH_LOAD_LOOP_MS = 4_000L
    private const val BOOST_LOOP_MS = 3_000L

    data class Decision(
        val requestedIndex: Int,
        val boostRequested: Boolean,
        val urgentBoost: Boolean,
        val loopDelayMs: Long,
        val diffC: Float,
        val riseC: Float?,
        val reason: String,
    )

    /**
     * Mutable history shared by every decide call; a NaN targetC marks that no sample has been
     * taken since the last reset.
     */
    private data class State(
        var targetC: Float = Float.NaN,
        var lastTempC: Float? = null,
        var lastSampleMs: Long = 0L,
        var boostActive: Boolean = false,
        var boostEnteredMs: Long = 0L,
    )

    private val lock = Any()
    private var state = State()

    fun reset() = synchronized(lock) { state = State() }

    fun isBoostActive(): Boolean = synchronized(lock) { state.boostActive }

    fun decide(
        measuredC: Float,
        targetC: Float,
        baseNormalIndex: Int,
        boostEnabled: Boolean,
        boostIndex: Int = 10,
        nowMs: Long = System.currentTimeMillis(),
    ): Decision = synchronized(lock) {
        // Base is clamped to 0..9, so an input of 12 acts as 9 and can trigger the difference-only
        // entry.
        val base = baseNormalIndex.coerceIn(0, 9)
        // A target change of more than 0.01 °C rebuilds State and drops any active boost; the
        // first call after a reset sees NaN and skips this.
        if (!state.targetC.isNaN() && abs(state.targetC - targetC) > .01f) {
            state = State(targetC = targetC)
        }
        state.targetC = targetC
        // A gap of over 30 s between samples clears the history and the boost but keeps the
        // target.
        if (state.lastSampleMs > 0L && nowMs - state.lastSampleMs > STALE_STATE_MS) {
            state.lastTempC = null
            state.lastSampleMs = 0L
            state.boostActive = false
            state.boostEnteredMs = 0L
        }
        val previousTemp = state.lastTempC
        val previousSampleMs = state.lastSampleMs
        // Rise exists only when the previous sample is 1..10000 ms old; for example 40.0 then 40.4
        // five seconds later gives 0.4, while an equal or earlier timestamp gives null.
        val rise = if (previousTemp != null && previousSampleMs > 0L &&
            nowMs > previousSampleMs && nowMs - previousSampleMs <= MAX_RISE_SAMPLE_GAP_MS
        ) {
            measuredC - previousTemp
        } else null
        // The sample is stored before any branch, so disabled and holding calls still feed the
        // next rise.
        state.lastTempC = measuredC
        state.lastSampleMs = nowMs
        val diff = measuredC - targetC

        // Turning boost off also clears any active boost, so re-enabling starts from the entry
        // checks.
        if (!boostEnabled) {
            state.boostActive = false
            state.boostEnteredMs = 0L
            return Decision(
                requestedIndex = base,
                boostRequested = false,
                urgentBoost = false,
                loopDelayMs = if (base >= 8) HIGH_LOAD_LOOP_MS else NORMAL_LOOP_MS,
                diffC = diff,
                riseC = rise,
                reason = "boost-disabled",
            )
        }

        if (state.boostActive) {
            // Clamped at zero, so a clock that moves backwards counts as still inside the hold.
            val held = (nowMs - state.boostEnteredMs).coerceAtLeast(0L)
            val inMinHold = held < BOOST_MIN_HOLD_MS
            // For 12 s after entry boost stays on whatever the difference; after that it stays
            // while diff exceeds 5.5, so entered at 0 and diff 5.5 at 13000 exits.
            if (inMinHold || diff > BOOST_EXIT_DIFF_C) {
                return Decision(
                    requestedIndex = boostIndex,
                    boostRequested = true,
                    urgentBoost = true,
                    loopDelayMs = BOOST_LOOP_MS,
                    diffC = diff,
                    riseC = rise,
                    reason = if (inMinHold) "boost-min-hold" else "boost-hysteresis-hold",
                )
            }
            state.boostActive = false
            state.boostEnteredMs = 0L
            return Decision(
                requestedIndex = base,
                boostRequested = false,
                urgentBoost = false,
                loopDelayMs = if (base >= 8) HIGH_LOAD_LOOP_MS else NORMAL_LOOP_MS,
                diffC = diff,
                riseC = rise,
                reason = "boost-exit",
            )
        }

        // Example: base 9 with diff 8.0 enters by difference; base 8 with diff 7.2 and rise 0.3
        // enters only by fast rise.
        val enterByDiff = base >= 9 && diff >= BOOST_ENTER_DIFF_C
        val enterByFastRise = base >= 8 &&
            diff >= FAST_RISE_ENTER_DIFF_C &&
            rise != null && rise >= FAST_RISE_DELTA_C
        // The fast-rise reason is used only when the difference test alone would not have entered.
        if (enterByDiff || enterByFastRise) {
            state.boostActive = true
            state.boostEnteredMs = nowMs
            return Decision(
                requestedIndex = boostIndex,
                boostRequested = true,
                urgentBoost = true,
                loopDelayMs = BOOST_LOOP_MS,
                diffC = diff,
                riseC = rise,
                reason = if (enterByFastRise && !enterByDiff) "boost-fast-rise-enter" else "boost-enter",
            )
        }

        return Decision(
            requestedIndex = base,
            boostRequested = false,
            urgentBoost = false,
            loopDelayMs = if (base >= 8) HIGH_LOAD_LOOP_MS else NORMAL_LOOP_MS,
            diffC = diff,
            riseC = rise,
            reason = "normal",
        )
    }
}
