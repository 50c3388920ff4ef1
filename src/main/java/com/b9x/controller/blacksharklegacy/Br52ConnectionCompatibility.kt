package com.b9x.controller.blacksharklegacy

/**
 * On SDK 36+, counts disconnects with status 22 that happen about 30 s after
 * connecting and shortly after the last received data. After two such
 * disconnects the address switches to system auto-connect; if it fails again
 * there, the address is marked unavailable and no longer tracked.
 */
internal class Br52ConnectionCompatibility {
    private val hits = mutableMapOf<String, Int>()
    private val systemAuto = mutableSetOf<String>()
    private val unavailable = mutableSetOf<String>()

    fun useSystemAutoConnect(
        sdk: Int,
        address: String,
    ): Boolean = sdk >= 36 && address in systemAuto

    fun disconnected(
        sdk: Int,
        address: String,
        status: Int,
        ageMs: Long,
        lastRxAgoMs: Long,
    ) {
        // Below SDK 36 nothing is tracked; an unavailable address stays ignored for the life of
        // this object.
        if (sdk < 36 || address in unavailable) return
        val supervisionTimeout =
            status == 22 &&
                ageMs in 28_000L..32_000L &&
                lastRxAgoMs in 0L..2_000L
        // Any other disconnect resets the count, so only consecutive matching disconnects reach
        // two.
        if (!supervisionTimeout) {
            hits.remove(address)
            return
        }
        // Once on system auto-connect, one more matching disconnect marks the address unavailable.
        if (address in systemAuto) {
            autoEstablishmentFailed(address)
            return
        }
        val count = (hits[address] ?: 0) + 1
        hits[address] = count
        if (count >= 2) systemAuto += address
    }

    fun autoEstablishmentFailed(address: String) {
        unavailable += address
        systemAuto -= address
        hits.remove(address)
    }
}
