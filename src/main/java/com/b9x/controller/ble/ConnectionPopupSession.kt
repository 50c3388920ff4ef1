package com.b9x.controller.ble

/**
 * Latches a single connection-success popup per connection generation.
 */
class ConnectionPopupSession {
    /** Incremented by [begin] to invalidate popups scheduled under an earlier token. */
    var token: Long = 0L
        private set

    /** True once the current generation has queued or shown its success popup. */
    private var successClaimed: Boolean = false

    /** Starts a new generation and clears its success claim. */
    fun begin() {
        // Any token captured before this call now fails isCurrent.
        token += 1L
        successClaimed = false
    }

    /** A popup scheduled under [captured] may be displayed only if it is still current. */
    fun isCurrent(captured: Long): Boolean = captured == token

    /** Marks the current generation as having shown or queued its popup. */
    fun claimSuccess(): Boolean {
        // Only the first claim per generation succeeds until it is released.
        if (successClaimed) {
            return false
        }
        successClaimed = true
        return true
    }

    /** A failed display/queue attempt can retry without cancelling a newer connection. */
    fun releaseSuccess(captured: Long) {
        // A stale token is ignored so an old failure cannot reopen a newer generation's claim.
        if (isCurrent(captured)) {
            successClaimed = false
        }
    }

    /** True when the transport is ready and no success popup has been presented or claimed. */
    fun needsSuccess(transportReady: Boolean, alreadyPresented: Boolean, connecting: Boolean): Boolean {
        // Both a presented popup and a pending claim suppress another.
        return transportReady && !alreadyPresented && !successClaimed
    }
}
