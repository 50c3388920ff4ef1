/*
 * Extracts a firmware version string from raw characteristic bytes, returning null whenever the
 * bytes do not look like a version. One path reads a five-character prefix of a startup packet,
 * and the other decodes UTF-8, trims it and accepts dotted numeric versions.
 */
package com.b9x.controller.ble

object B9xFirmwareRevisionParser {
    private const val MAX_STANDARD_LENGTH = 64
    private val OFFICIAL_FIVE_CHAR_VERSION = Regex("^[0-9]\\.[0-9]\\.[0-9]$")
    private val STANDARD_VERSION = Regex(
        "^[vV]?[0-9]+(?:\\.[0-9]+){1,3}(?:[-+_][0-9A-Za-z][0-9A-Za-z._-]*)?$"
    )
    private val KNOWN_FFE4_PACKET_TYPES = setOf(0x13, 0x22, 0x24, 0x40, 0x41, 0x42, 0x51, 0x52, 0x61, 0xa5)

    fun parseOfficialFfe4Startup(packet: ByteArray): String? {
        // Six or more bytes are required even though only the first five are read, so a bare
        // five-byte packet is rejected.
        if (packet.size <= 5) return null
        val packetType = packet[0].toInt() and 0xff
        // Packets led by one of the listed type bytes are never read as a version.
        if (packetType in KNOWN_FFE4_PACKET_TYPES) return null
        val characters = packet.copyOfRange(0, 5)
        if (characters.any { b -> val value = b.toInt() and 0xff; value !in 0x20..0x7e }) return null
        val version = String(characters, Charsets.US_ASCII)
        return version.takeIf { OFFICIAL_FIVE_CHAR_VERSION.matches(it) }
    }

    fun parseStandard(value: ByteArray): String? {
        if (value.isEmpty() || value.size > 256) return null
        val decoded = String(value, Charsets.UTF_8)
        var start = 0
        var end = decoded.lastIndex
        var trimStart = true
        // Trims NULs and whitespace from the front until a kept character appears, then from the
        // back. If every character is trimmed, start passes end and the empty result is rejected
        // below.
        while (start <= end) {
            val candidate = decoded[if (trimStart) start else end]
            val trim = candidate == '\u0000' || candidate.isWhitespace()
            if (trimStart) {
                if (trim) start += 1 else trimStart = false
            } else {
                if (trim) end -= 1 else break
            }
        }
        val trimmed = decoded.substring(start, end + 1)
        if (trimmed.isBlank() || trimmed.length > MAX_STANDARD_LENGTH) return null
        if (trimmed.any { it == '\uFFFD' || it.isISOControl() }) return null
        // For example, "v1.2.3-beta" followed by NULs is returned trimmed, while "1" fails because
        // at least one dot is required.
        return trimmed.takeIf { STANDARD_VERSION.matches(it) }
    }

    fun parse(value: ByteArray): String? = parseStandard(value)
}
