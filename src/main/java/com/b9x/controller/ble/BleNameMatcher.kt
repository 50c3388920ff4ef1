package com.b9x.controller.ble

import com.b9x.controller.br62.Br62Protocol
import java.util.Locale

object BleNameMatcher {
    fun matches(advertisedName: String, acceptedName: String): Boolean {
        val advertised = advertisedName.trim()
        val accepted = acceptedName.trim()
        // Both names are trimmed, and an exact case-insensitive match always succeeds.
        if (advertised.equals(accepted, ignoreCase = true)) return true
        // The generic Skirk name accepts any advertised Skirk model.
        if (accepted.equals("Skirk Heat Dissipator", ignoreCase = true)) {
            return Br62Protocol.isSkirkName(advertised)
        }

        // An accepted name carrying a B6X..B9X model token only matches
        // advertisements that carry the same token as a whole word.
        val explicitProSuffix = Regex("""(?i)\bB[6789]X\b""")
            .find(accepted)
            ?.value
        // For example, accepted "Cooler B9X" matches "cooler b9x 2" but not "Cooler B9XS", because
        // the token must stand as a whole word.
        if (explicitProSuffix != null) {
            val suffixPattern = Regex("""(?i)\b${Regex.escape(explicitProSuffix)}\b""")
            return suffixPattern.containsMatchIn(advertised)
        }

        // A base Red Magic name is a prefix of its Pro name, so a Pro
        // advertisement must not satisfy the base target.
        val baseRedMagicName = accepted.equals("RM Magcooler 6", true)
            || accepted.equals("REDMAGIC Cooler 6", true)
            || accepted.equals("JACKET6", true)
            || accepted.equals("红魔散热器6", true)
            || accepted.equals("红魔散热器 6", true)
        if (baseRedMagicName && advertised.startsWith(accepted, ignoreCase = true)) {
            // For example, accepted "JACKET6" rejects "JACKET6 Pro" and "JACKET6Pro", but still
            // allows "JACKET6 Lite" through the prefix check below.
            val tail = advertised.substring(accepted.length).trimStart()
            if (tail.startsWith("pro", ignoreCase = true)) return false
        }

        val normalized = accepted.lowercase(Locale.ROOT)
        // Prefix matching applies only to these name families; any other accepted name needs an
        // exact match.
        val specificPrefix = normalized.startsWith("rm magcooler") ||
            normalized.startsWith("rm cooler") ||
            normalized.startsWith("jacket") ||
            normalized.startsWith("redmagic cooler") ||
            normalized.startsWith("红魔") ||
            normalized == "pa1246" ||
            normalized.startsWith("black shark") ||
            normalized.startsWith("blackshark") ||
            normalized.startsWith("magcooler") ||
            normalized.startsWith("br62")
        return specificPrefix && advertised.startsWith(accepted, ignoreCase = true)
    }
}
