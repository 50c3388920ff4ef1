/*
 * Grants a diagnostic trigger at most once per 120 seconds, and only when enabled, sdk is at least
 * 36, status is 22 and both ages fit their windows; reset re-arms it.
 */
package com.b9x.controller.blacksharklegacy

internal class Br52DiagnosticGate {
    private var last = -1L
    fun acquire(sdk: Int, status: Int, ageMs: Long, rxAgeMs: Long, now: Long, enabled: Boolean): Boolean = synchronized(this) {
        if (!enabled || sdk < 36 || status != 22 || ageMs !in 28_000..32_000 || rxAgeMs !in 0..2_000) return false
        if (last >= 0 && now - last < 120_000) return false
        last = now
        true
    }
    @Synchronized
    fun reset() { last = -1L }
}
