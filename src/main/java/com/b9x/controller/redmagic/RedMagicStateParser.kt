/*
 * Decodes payloads keyed by a four-hex-digit id into RedMagicState. Each call returns a copy of
 * the previous state with only the fields that payload carries replaced. apply dispatches on the
 * id and hands temperature, fan speed and power decoding to the public parse helpers. A field that
 * cannot be read keeps its previous value, and unknown ids return previous unchanged.
 */
package com.b9x.controller.redmagic

import java.util.Locale

object RedMagicStateParser {
    fun apply(shortUuid: String, value: ByteArray, previous: RedMagicState = RedMagicState()): RedMagicState {
        // Uppercasing lets lowercase ids such as "101c" match the same branches.
        return when (shortUuid.uppercase(Locale.ROOT)) {
            "1011" -> previous.copy(
                powered = value.firstOrNull()?.toUByte()?.toInt()?.let {
                    // Only a first byte of 0x02 or 0x03 changes powered; an empty payload or any
                    // other value keeps the old flag.
                    when (it) { 0x02 -> true; 0x03 -> false; else -> previous.powered }
                } ?: previous.powered
            )
            "1012" -> {
                val raw = value.firstOrNull()?.toUByte()?.toInt()
                // indexOf gives -1 for a raw value not in the table, so manualIndex stays as
                // before while fanRaw still records the byte.
                val idx = raw?.let { RedMagicProtocol.MANUAL_FAN_RAW.indexOf(it) }
                previous.copy(
                    fanRaw = raw ?: previous.fanRaw,
                    manualIndex = if (idx != null && idx >= 0) idx else previous.manualIndex
                )
            }
            "1013" -> {
                // A payload that RedMagicPowerWritePolicy reports as a desktop-mode command leaves
                // the state untouched.
                if (RedMagicPowerWritePolicy.isDesktopModeCommand(value)) return previous
                val mode = value.firstOrNull()?.toUByte()?.toInt()
                previous.copy(
                    ledEnabled = mode?.let { it != 0x06 } ?: previous.ledEnabled,
                    ledMode = mode ?: previous.ledMode,
                    ledRgb = if (mode in setOf(0x03, 0x04) && value.size >= 4) {
                        ((value[1].toInt() and 0xFF) shl 16) or ((value[2].toInt() and 0xFF) shl 8) or (value[3].toInt() and 0xFF)
                    } else previous.ledRgb
                )
            }
            "1014" -> previous.copy(coldC = parseTemperature(value) ?: previous.coldC)
            "1015" -> when {
                // A payload starting 0x05 0x7F sets powered to false and zeroes rpm and powerW
                // together.
                value.size >= 2 && value[0].toUByte().toInt() == 0x05 && value[1].toUByte().toInt() == 0x7F ->
                    previous.copy(powered = false, rpm = 0, powerW = 0)
                value.isEmpty() -> previous
                value[0].toUByte().toInt() == 0x09 -> previous.copy(powerW = parsePower(value) ?: previous.powerW)
                value[0].toUByte().toInt() == 0x08 -> previous.copy(rpm = parseRpm(value) ?: previous.rpm)
                // parseTemperature then reads its 0x04-prefixed form, taking the second byte as
                // degrees.
                value[0].toUByte().toInt() == 0x04 -> previous.copy(coldC = parseTemperature(value) ?: previous.coldC)
                else -> previous
            }
            "1017" -> previous.copy(overclock = value.firstOrNull()?.toUByte()?.toInt()?.takeIf { it in 0..1 }?.let { it == 1 } ?: previous.overclock)
            "1018" -> previous.copy(smart = value.firstOrNull()?.toUByte()?.toInt()?.takeIf { it in 0..1 }?.let { it == 1 } ?: previous.smart)
            "1019", "101C" -> previous.copy(rpm = parseRpm(value) ?: previous.rpm)
            "101A", "101D" -> previous.copy(powerW = parsePower(value) ?: previous.powerW)
            "101F" -> previous.copy(lowTempProtection = if (value.size >= 4) (value[0].toInt() and 0x04) != 0 else previous.lowTempProtection)
            "2A28" -> previous.copy(firmware = ascii(value) ?: previous.firmware)
            "2A26" -> previous.copy(bluetoothModule = ascii(value) ?: previous.bluetoothModule)
            else -> previous
        }
    }

    fun parseTemperature(value: ByteArray): Float? {
        if (value.isEmpty()) return null
        // A single byte is read as a signed whole degree, so 0xF6 gives -10.
        if (value.size == 1) return value[0].toFloat().takeIf { it in -40f..80f }
        if (value[0].toUByte().toInt() == 0x04 && value.size >= 2) return value[1].toFloat().takeIf { it in -40f..80f }
        // Try both byte orders, unsigned and signed, unscaled and scaled by 10 and 100; take the first plausible value
        val be = (value[0].toInt() and 0xFF shl 8) or (value[1].toInt() and 0xFF)
        val le = (value[0].toInt() and 0xFF) or (value[1].toInt() and 0xFF shl 8)
        // For 0x00 0xFA the big-endian value 250 is out of range, so 25.0 is returned.
        return listOf(be, le).flatMap { candidate ->
            val signed = if (candidate and 0x8000 != 0) candidate - 65536 else candidate
            listOf(candidate.toFloat(), candidate / 10f, candidate / 100f, signed.toFloat(), signed / 10f, signed / 100f)
        }.firstOrNull { it in -40f..80f }
    }

    fun parseRpm(value: ByteArray): Int? = when {
        // For 0x08 0x0B 0xB8 the rpm is 0x0BB8, that is 3000.
        value.size >= 3 && value[0].toUByte().toInt() == 0x08 ->
            ((value[1].toInt() and 0xFF) shl 8) or (value[2].toInt() and 0xFF)
        value.size < 2 -> null
        else -> ((value[0].toInt() and 0xFF) shl 8) or (value[1].toInt() and 0xFF)
    }

    fun parsePower(value: ByteArray): Int? = when {
        value.isEmpty() -> null
        // The prefixed form yields null above 80, so apply keeps the old power.
        value.size >= 2 && value[0].toUByte().toInt() == 0x09 -> (value[1].toInt() and 0xFF).takeIf { it <= 80 }
        else -> value[0].toInt() and 0xFF
    }

    /**
     * Trims NULs, spaces and line breaks, and gives null for blank text or any non-printable
     * character.
     */
    private fun ascii(value: ByteArray): String? = value.toString(Charsets.US_ASCII).trim('\u0000', ' ', '\r', '\n')
        .takeIf { it.isNotBlank() && it.all { c -> c.code in 32..126 } }
}
