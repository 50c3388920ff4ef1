package com.b9x.controller.redmagic

internal object RedMagicModeTransitionPolicy {
    const val MODE_SWITCH_GRACE_MS = 6_000L

    const val EXPLICIT_OFF_ACK_MS = 8_000L

    /**
     * Stopped packets are ignored only inside the mode-switch window, window end included, and
     * after any explicit-off hold has ended.
     */
    fun shouldIgnoreStoppedPacket(nowMs: Long, modeTransitionUntilMs: Long, explicitPowerOffUntilMs: Long): Boolean =
        nowMs <= modeTransitionUntilMs && nowMs > explicitPowerOffUntilMs

    fun shouldHoldExplicitOffAgainstLateOn(nowMs: Long, explicitPowerOffUntilMs: Long): Boolean =
        nowMs <= explicitPowerOffUntilMs

    /** Rejects a late ON during an explicit OFF, and a "1011" ON on the modern 8 Pro after a known OFF. */
    fun acceptsOnObservation(
        source: String,
        modern8Pro: Boolean,
        previousPowered: Boolean?,
        nowMs: Long,
        explicitPowerOffUntilMs: Long,
    ): Boolean {
        if (shouldHoldExplicitOffAgainstLateOn(nowMs, explicitPowerOffUntilMs)) return false
        // An unknown previous state (null) still accepts "1011"; only a known OFF rejects it.
        return !modern8Pro || !source.equals("1011", ignoreCase = true) || previousPowered != false
    }
}
