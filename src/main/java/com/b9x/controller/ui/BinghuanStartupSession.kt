/*
 * Grants the startup claim once: claim returns true only for the first caller process-wide.
 */
package com.b9x.controller.ui

import java.util.concurrent.atomic.AtomicBoolean

object BinghuanStartupSession {
    private val claimed = AtomicBoolean(false)

    fun claim(): Boolean = claimed.compareAndSet(false, true)
}
