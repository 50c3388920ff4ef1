/*
 * Keeps the startup animation length between 300 and 3000 ms and splits it into fade-in, hold and
 * fade-out phases.
 */
package com.b9x.controller.data.preferences

object B9xStartupAnimation {
    const val MIN_DURATION_MS = 300
    const val MAX_DURATION_MS = 3000
    const val DEFAULT_DURATION_MS = 600

    fun normalize(durationMs: Int): Int = durationMs.coerceIn(MIN_DURATION_MS, MAX_DURATION_MS)

    /**
     * Returns 0 unless animation is on, reduce-motion is off and system animations are enabled.
     */
    fun effectiveDuration(
        durationMs: Int,
        animationEnabled: Boolean,
        reduceMotion: Boolean,
        systemAnimationsEnabled: Boolean,
    ): Int =
        if (animationEnabled && !reduceMotion && systemAnimationsEnabled) {
            normalize(durationMs)
        } else {
            0
        }

    fun phases(durationMs: Int): Phases {
        val total = normalize(durationMs)
        val fadeIn = total * 2 / 3
        val hold = total / 6
        return Phases(
            fadeInMs = fadeIn,
            holdMs = hold,
            fadeOutMs = total - fadeIn - hold,
        )
    }

    data class Phases(
        val fadeInMs: Int,
        val holdMs: Int,
        val fadeOutMs: Int,
    )
}
