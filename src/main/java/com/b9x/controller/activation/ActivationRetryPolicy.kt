/*
 * Thread-safe backoff gate: allowed turns true once the delay set by the last failure has passed,
 * and reset clears it.
 */
package com.b9x.controller.activation

class ActivationRetryPolicy {
  private var failures = 0
  private var nextAttemptMs = 0L
  @Synchronized fun allowed(nowMs: Long) = nowMs >= nextAttemptMs
  @Synchronized fun failed(nowMs: Long) {
    // Delays run 5, 10, 20 and 40 s, then stay at 60 s.
    val delay = (5_000L shl failures.coerceAtMost(4)).coerceAtMost(60_000L)
    failures = (failures + 1).coerceAtMost(5)
    nextAttemptMs = nowMs + delay
  }
  @Synchronized fun reset() { failures = 0; nextAttemptMs = 0L }
}
