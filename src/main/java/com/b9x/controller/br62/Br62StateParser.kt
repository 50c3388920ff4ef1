/*
 * Merges one received frame into a state snapshot and returns the result. Frames that fail
 * Br62EvidenceProtocol.valid or do not start with 0xA5 return old unchanged, as do unknown kinds
 * and frames shorter than their kind needs. Byte 2 picks which fields are overwritten through
 * copy, and every other field carries over from old, so a caller feeds frames in arrival order and
 * passes each result back in. Multi-byte numbers are read low byte first.
 */
package com.b9x.controller.br62

object Br62StateParser {
    fun apply(frame: ByteArray, old: Br62State = Br62State()): Br62State {
        if (!Br62EvidenceProtocol.valid(frame) || (frame[0].u8() != 0xA5)) return old
        val kind = frame[2].u8()
        return when {
            // Temperatures are signed bytes, and rpm spans bytes 5 and 6, so bytes 0x10 0x27 give
            // 10000.
            kind == 0x05 && frame.size >= 10 -> old.copy(
                coldC = frame[3].s8(), hotC = frame[4].s8(), rpm = frame.u16(5),
                powerRaw = frame[7].u8(), voltageRaw = frame[8].u8(),
            )
            // A mode outside 0..3 keeps the previous lightMode.
            kind == 0x11 && frame.size >= 5 -> old.copy(lightMode = frame[3].u8().takeIf { it in 0..3 } ?: old.lightMode)
            kind == 0x07 && frame.size >= 5 -> old.copy(tableMode = frame[3].u8() != 0)
            // A mode outside 0..3 discards the whole frame. customLevel is read only for mode 3
            // and clamped, so 7 becomes 4.
            kind == 0x41 && frame.size >= 5 -> frame[3].u8().takeIf { it in 0..3 }?.let { mode ->
                old.copy(workMode = mode, customLevel = if (mode == 3 && frame.size >= 6) frame[4].u8().coerceIn(0, 4) else old.customLevel)
            } ?: old
            kind == 0x43 && frame.size >= 5 -> old.copy(lowTempProtection = frame[3].u8() != 0)
            kind == 0x45 && frame.size >= 5 -> old.copy(lowTempProtectionC = frame[3].s8())
            // Frames of six bytes or more carry a minute count. Shorter frames count half hours,
            // so byte 2 gives 60.
            kind == 0x09 && frame.size >= 5 -> old.copy(shutdownMinutes = if (frame.size >= 6) frame.u16(3) else frame[3].u8() * 30)
            kind == 0xC1 && frame.size >= 6 -> old.copy(lcdScreenOn = frame[3].u8() != 0, lcdSaverOn = frame[4].u8() != 0)
            kind == 0xC3 && frame.size >= 5 -> old.copy(lcdWallpaperSid = frame[3].u8())
            kind == 0xC5 -> Br62Protocol.decodeWallpaperInfo(frame).takeIf { it.hasPid() }?.let { old.copy(lcdWallpaperPid = it.pid) } ?: old
            kind == 0xCA && frame.size >= 5 -> {
                // Scans from byte 3 up to, but not including, the last byte. A flag is set if its
                // value appears anywhere in that range.
                val values = (3 until frame.lastIndex).map { frame[it].u8() }
                old.copy(saverCold = 17 in values, saverRpm = 33 in values, saverPower = 49 in values)
            }
            // Two ASCII bytes at 3..4: "02" and "03" map to 2 and 3, and anything else maps to 1.
            kind == 0x02 && frame.size >= 6 -> old.copy(productMode = when (String(frame.copyOfRange(3, 5)).trim()) {
                "02" -> 2; "03" -> 3; else -> 1
            })
            (kind == 0x13 || kind == 0x14) && frame.size >= 5 -> {
                // The newest frame for a slot replaces any earlier one.
                val slot = frame[3].u8(); val params = old.lightParameters + (slot to frame.copyOf())
                // A macro frame with index 0 starts a new macro sequence.
                val macros = if (slot == 2 && frame.size == 60 && frame[4].u8() in 1..15 && frame[5].u8() < frame[4].u8()) {
                    if (frame[5].u8() == 0) emptyMap<Int, ByteArray>() + (frame[5].u8() to frame.copyOf()) else old.macroFrames + (frame[5].u8() to frame.copyOf())
                } else old.macroFrames
                old.copy(lightMode = if (kind == 0x13 && frame[3].u8() in 0..2) frame[3].u8() else old.lightMode, lightParameters = params, macroFrames = macros)
            }
            kind == 0x01 -> parseFirmware(frame)?.let { old.copy(firmware = it) } ?: old
            else -> old
        }
    }

    /**
     * Skips zero padding from byte 3 onward, drops the last byte, strips disallowed characters,
     * and rejects results that are empty or longer than 24 characters.
     */
    private fun parseFirmware(frame: ByteArray): String? {
        if (frame.size <= 4) return null
        val end = frame.lastIndex
        var start = 3
        while (start < end && frame[start].u8() == 0) start += 1
        if (start >= end) return null
        return String(frame.copyOfRange(start, end)).replace(Regex("[^\\p{Print}\\p{L}\\p{N}._-]"), "").trim()
            .takeIf { it.isNotEmpty() && it.length <= 24 }
    }
    /**
     * Maps a byte to 0..255.
     */
    private fun Byte.u8(): Int = toInt() and 0xff
    /**
     * Keeps the sign, giving -128..127.
     */
    private fun Byte.s8(): Int = toInt()
    private fun ByteArray.u16(offset: Int): Int = this[offset].u8() or (this[offset + 1].u8() shl 8)
}
