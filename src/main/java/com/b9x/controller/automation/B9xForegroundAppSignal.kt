/*
 * Keeps the latest non-blank package name from a window-state event, together with its event type
 * and the elapsed-realtime time it was recorded, in volatile fields readable from any thread.
 * recordWindowState writes these fields, snapshot copies them into an immutable value, and clear
 * resets them.
 */
package com.b9x.controller.automation

import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import kotlin.math.max

/**
 * In-process cache for the latest accessibility window-state package.
 */
object B9xForegroundAppSignal {
    data class Snapshot(
        val packageName: String?,
        val eventElapsedMs: Long,
        val eventType: Int
    ) {
        fun ageMs(nowElapsedMs: Long = SystemClock.elapsedRealtime()): Long {
            // With nothing recorded the age is Long.MAX_VALUE, so any freshness limit fails, and a
            // negative age is clamped to 0.
            if (eventElapsedMs <= 0L) return Long.MAX_VALUE
            return max(nowElapsedMs - eventElapsedMs, 0L)
        }
    }

    @Volatile private var lastPackageName: String? = null
    @Volatile private var lastEventElapsedMs: Long = 0L
    @Volatile private var lastEventType: Int = 0

    fun recordWindowState(packageName: CharSequence?, eventType: Int = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
        val pkg = packageName?.toString()?.trim().orEmpty()
        // Blank or null names are dropped, so the earlier package stays in place.
        if (pkg.isEmpty()) return
        lastPackageName = pkg
        lastEventType = eventType
        lastEventElapsedMs = SystemClock.elapsedRealtime()
    }

    fun snapshot(): Snapshot = Snapshot(
        packageName = lastPackageName,
        eventElapsedMs = lastEventElapsedMs,
        eventType = lastEventType
    )

    fun clear() {
        lastPackageName = null
        lastEventElapsedMs = 0L
        lastEventType = 0
    }
}
