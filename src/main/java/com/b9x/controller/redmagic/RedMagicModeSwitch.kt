package com.b9x.controller.redmagic

/** Independent mode-transaction policy for RedMagic (unit-testable without Android). */
object RedMagicModeSwitch {
    const val MANUAL = 2
    const val SMART = 1
    const val BOOST = 3
    const val MAX_ATTEMPTS = 3
    const val VERIFY_MS = 1_600L
    const val MIN_EXIT_WAIT_MS = 300L
    const val MAX_TRANSACTION_MS = 12_000L

    const val MAX_EXIT_WAIT_MS = 1_200L
    const val MANUAL_REFRESH_TIMEOUT_MS = 3_500L

    /**
     * Delay doubles from 2 s per failure up to 16 s, then stays at 30 s; zero or negative counts
     * as one failure.
     */
    fun retryDelayMs(failures: Int): Long = when (failures.coerceAtLeast(1)) {
        1 -> 2_000L
        2 -> 4_000L
        3 -> 8_000L
        4 -> 16_000L
        else -> 30_000L
    }

    /** Verify the observed device bit, not merely the value requested by the app. */
    fun confirmed(
        target: Int,
        level: Int,
        boost: Boolean?,
        smart: Boolean?,
        manual: Int?,
        hasBoost: Boolean,
        hasSmart: Boolean,
        appSmart: Boolean,
    ): Boolean = when (target) {
        // A flag the device lacks (hasBoost or hasSmart false) is not required to read false.
        MANUAL -> (!hasBoost || boost == false) &&
            (!hasSmart || smart == false) &&
            manual == level
        // With appSmart, any reported manual level confirms smart; otherwise the device smart bit
        // must be true.
        SMART -> (!hasBoost || boost == false) &&
            if (appSmart) manual != null else smart == true
        BOOST -> boost == true && (!hasSmart || smart == false)
        else -> false
    }

    /** A successfully submitted transaction must prevent a new one from overlapping it. */
    fun pendingIsLive(startedElapsedMs: Long, nowElapsedMs: Long): Boolean =
        startedElapsedMs > 0L && nowElapsedMs - startedElapsedMs in 0 until MAX_TRANSACTION_MS

    /** Release after the minimum wait once boost OFF is confirmed, or after the maximum wait. */
    fun releaseTarget(
        now: Long,
        started: Long,
        boostOffConfirmed: Boolean,
    ): Boolean {
        // Example: boost off confirmed at 250 ms still waits until 300 ms; unconfirmed releases at
        // 1,200 ms. Negative elapsed never releases.
        val elapsed = now - started
        return elapsed >= MIN_EXIT_WAIT_MS &&
            (boostOffConfirmed || elapsed >= MAX_EXIT_WAIT_MS)
    }
}
