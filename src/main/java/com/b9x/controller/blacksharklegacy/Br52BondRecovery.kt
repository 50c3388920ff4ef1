/*
 * Keeps the upper-cased addresses whose bond keys were reported missing, so those addresses report
 * as blocked until an explicit retry or a recovery clears them.
 */
package com.b9x.controller.blacksharklegacy

/** BR52 bonding recovery policy, independent of Android/JNI. */
class Br52BondRecovery {
    private val missingKeys = mutableSetOf<String>()

    private fun key(address: String) = address.uppercase()

    fun blocked(address: String?) = address != null && key(address) in missingKeys

    fun keyMissing(address: String) {
        missingKeys += key(address)
    }

    fun explicitRetry(address: String?) {
        if (address != null) missingKeys -= key(address)
    }

    fun recovered(
        address: String,
        bonded: Boolean = false,
        encryptionStatus: Int = -1,
        encryptionEnabled: Boolean = false,
    ): Boolean {
        // Returns true only if the address was blocked. Status 0 with encryption enabled counts as
        // recovered even without a bond.
        if (bonded || encryptionStatus == 0 && encryptionEnabled) return missingKeys.remove(key(address))
        return false
    }
}
