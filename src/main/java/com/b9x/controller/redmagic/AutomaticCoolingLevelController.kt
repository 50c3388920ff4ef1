/*
 * Turns a fractional cooling demand into an integer output level for each owner. The extra top
 * level is used only after demand stays high for a while, or at once when the caller flags
 * urgency. Each owner's state sits in one shared map guarded by a single lock. resolve creates
 * that state on first use, updates it and returns a Decision saying what the output is, whether it
 * changed and why. reset drops an owner's state so the next resolve starts fresh, and currentLevel
 * reads the last output without changing anything.
 */
package com.b9x.controller.redmagic

import kotlin.math.roundToInt

/**
 * Stable output-level policy for automatic cooling.
 *
 * A requested fractional level above the normal top level may map to the hidden
 * BOOST_LEVEL. Entering and leaving that level uses hysteresis and entry/exit
 * dwell time, tracked separately for each owner.
 */
internal object AutomaticCoolingLevelController {
    const val NORMAL_MIN_LEVEL = 1
    const val NORMAL_MAX_LEVEL = 10
    const val BOOST_LEVEL = 11

    // Require sustained demand above normal max before using the hidden top level.
    private const val BOOST_ENTER_LEVEL = 10.65f
    private const val BOOST_EXIT_LEVEL = 10.0f
    /**
     * Entering takes 1.6 s of uninterrupted high demand, and leaving takes 2.8 s of uninterrupted
     * low demand.
     */
    private const val BOOST_ENTER_HOLD_MS = 1_600L
    private const val BOOST_EXIT_HOLD_MS = 2_800L

    enum class Owner {
        CPU_AUTO,
        BATTERY_AUTO,
        COOLER_TARGET
    }

    data class Decision(
        val requestedLevel: Float,
        val outputLevel: Int,
        val boostActive: Boolean,
        val changed: Boolean,
        val reason: String
    )

    /**
     * A value of 0 in either candidate timestamp means that dwell timer is not running, and a
     * lastSeenMs of 0 means resolve has not been called yet.
     */
    private data class State(
        var outputLevel: Int = NORMAL_MIN_LEVEL,
        var boostActive: Boolean = false,
        var enterCandidateSinceMs: Long = 0L,
        var exitCandidateSinceMs: Long = 0L,
        var initialized: Boolean = false,
        var lastSeenMs: Long = 0L
    )

    private val states = mutableMapOf<Owner, State>()
    private val lock = Any()

    fun reset(owner: Owner) {
        synchronized(lock) {
            states.remove(owner)
        }
    }

    /**
     * Returns null until at least one resolve has run for this owner since it was created or
     * reset.
     */
    fun currentLevel(owner: Owner): Int? = synchronized(lock) {
        states[owner]?.takeIf { it.initialized }?.outputLevel
    }

    fun resolve(
        owner: Owner,
        requestedLevel: Float,
        boostEnabled: Boolean,
        urgentBoost: Boolean = false,
        nowMs: Long = System.currentTimeMillis()
    ): Decision = synchronized(lock) {
        val state = states.getOrPut(owner) { State() }
        if (state.lastSeenMs > 0L && nowMs - state.lastSeenMs > 30_000L) {
            // After a long gap between calls, do not treat the old dwell counters
            // as if they were continuous time.
            state.enterCandidateSinceMs = 0L
            state.exitCandidateSinceMs = 0L
        }
        state.lastSeenMs = nowMs
        // With boost disabled, requests are capped at 10, so 10.9 becomes 10.0, and anything below
        // 1 is raised to 1.
        val maxRequestable = if (boostEnabled) BOOST_LEVEL.toFloat() else NORMAL_MAX_LEVEL.toFloat()
        val requested = requestedLevel.coerceIn(NORMAL_MIN_LEVEL.toFloat(), maxRequestable)

        if (!state.initialized) {
            state.initialized = true
            // The first call enters boost only when urgent. A high non-urgent first request starts
            // at level 10 with no enter timer running, so the enter dwell counts from the next
            // call.
            state.boostActive = boostEnabled && urgentBoost && requested >= BOOST_ENTER_LEVEL
            state.outputLevel = if (state.boostActive) BOOST_LEVEL else requested.roundToInt().coerceIn(NORMAL_MIN_LEVEL, NORMAL_MAX_LEVEL)
            return@synchronized Decision(
                requestedLevel = requested,
                outputLevel = state.outputLevel,
                boostActive = state.boostActive,
                changed = true,
                reason = if (state.boostActive) "initial-urgent-boost" else "initial-normal"
            )
        }

        val previous = state.outputLevel
        // Disabling boost drops straight to a normal level with no exit dwell and clears both
        // timers.
        if (!boostEnabled) {
            state.boostActive = false
            state.enterCandidateSinceMs = 0L
            state.exitCandidateSinceMs = 0L
            state.outputLevel = requested.roundToInt().coerceIn(NORMAL_MIN_LEVEL, NORMAL_MAX_LEVEL)
            return@synchronized Decision(
                requestedLevel = requested,
                outputLevel = state.outputLevel,
                boostActive = false,
                changed = state.outputLevel != previous,
                reason = if (previous == BOOST_LEVEL) "boost-disabled-exit" else "normal"
            )
        }

        if (state.boostActive) {
            // Any hold resets the exit timer, so the 2.8 s of low demand must be continuous.
            val keepBoost = urgentBoost || requested > BOOST_EXIT_LEVEL
            if (keepBoost) {
                state.exitCandidateSinceMs = 0L
                state.outputLevel = BOOST_LEVEL
                return@synchronized Decision(requested, BOOST_LEVEL, true, previous != BOOST_LEVEL, if (urgentBoost) "boost-urgent-hold" else "boost-hold")
            }
            if (state.exitCandidateSinceMs == 0L) {
                state.exitCandidateSinceMs = nowMs
            }
            // Example: a request of 9.5 at t=1000 starts the timer. At t=3800, 2800 ms have
            // passed, so boost ends with output round(9.5)=10. At t=3799 the output stays 11.
            if (nowMs - state.exitCandidateSinceMs >= BOOST_EXIT_HOLD_MS) {
                state.boostActive = false
                state.enterCandidateSinceMs = 0L
                state.exitCandidateSinceMs = 0L
                state.outputLevel = requested.roundToInt().coerceIn(NORMAL_MIN_LEVEL, NORMAL_MAX_LEVEL)
                return@synchronized Decision(requested, state.outputLevel, false, true, "boost-exit")
            }
            state.outputLevel = BOOST_LEVEL
            return@synchronized Decision(requested, BOOST_LEVEL, true, previous != BOOST_LEVEL, "boost-exit-hold")
        }

        // Boost is off here, so any exit timer still set is stale.
        state.exitCandidateSinceMs = 0L
        if (urgentBoost && requested >= BOOST_ENTER_LEVEL) {
            state.boostActive = true
            state.enterCandidateSinceMs = 0L
            state.outputLevel = BOOST_LEVEL
            return@synchronized Decision(requested, BOOST_LEVEL, true, previous != BOOST_LEVEL, "boost-urgent-enter")
        }
        // Example: a request of 10.7 at t=5000 starts the timer and outputs 10. At t=6600, 1600 ms
        // have passed, so boost is entered. A request below 10.65 in between clears the timer at
        // the end of resolve.
        if (requested >= BOOST_ENTER_LEVEL) {
            if (state.enterCandidateSinceMs == 0L) {
                state.enterCandidateSinceMs = nowMs
            }
            if (nowMs - state.enterCandidateSinceMs >= BOOST_ENTER_HOLD_MS) {
                state.boostActive = true
                state.enterCandidateSinceMs = 0L
                state.outputLevel = BOOST_LEVEL
                return@synchronized Decision(requested, BOOST_LEVEL, true, previous != BOOST_LEVEL, "boost-enter")
            }
            // While waiting, the output is held at 10, because any request of at least 10.65
            // rounds to 11, which a normal level cannot exceed.
            state.outputLevel = NORMAL_MAX_LEVEL
            return@synchronized Decision(requested, NORMAL_MAX_LEVEL, false, previous != NORMAL_MAX_LEVEL, "boost-enter-hold")
        }

        state.enterCandidateSinceMs = 0L
        state.outputLevel = requested.roundToInt().coerceIn(NORMAL_MIN_LEVEL, NORMAL_MAX_LEVEL)
        return@synchronized Decision(requested, state.outputLevel, false, state.outputLevel != previous, "normal")
    }
}
