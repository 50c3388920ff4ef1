package com.b9x.controller.redmagic

/** Single process-wide OTA/control serializer for shared RedMagic GATT controllers. */
object RedMagicOtaGate {
    @Volatile private var reserved = false

    // Tracks the shared control GATT lifecycle; OTA waits a short settle window after it closes.
    @Volatile private var normalGattOpen = false
    @Volatile private var normalClosedAt = 0L

    @Synchronized fun normalOpened() { normalGattOpen = true }
    @Synchronized fun normalClosed() { normalGattOpen = false; normalClosedAt = System.currentTimeMillis() }

    /**
     * The 1,200 ms settle counts from the last close; before any close the timestamp is 0, so a
     * never-opened GATT reads released.
     */
    fun normalReleased(now: Long = System.currentTimeMillis()): Boolean =
        !normalGattOpen && now - normalClosedAt >= 1_200L

    /**
     * Check and set share one lock, so only one caller holds the reservation until release.
     */
    @Synchronized fun reserve(): Boolean {
        if (reserved) return false
        reserved = true
        return true
    }
    @Synchronized fun release() { reserved = false }
    fun isReserved(): Boolean = reserved
}
