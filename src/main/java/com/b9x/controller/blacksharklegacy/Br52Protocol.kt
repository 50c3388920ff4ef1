/*
 * Builds and checks the byte frames of a device protocol. Every outgoing frame comes from raw,
 * which puts a 4-byte header in front of the payload: total length, command, type and a zero byte.
 * Query builders send a single zero payload byte. Setters range-check their arguments with
 * require, so out-of-range input throws IllegalArgumentException instead of producing a frame.
 * isTransmitFrameValid checks a built frame against the same limits, and matchesExpectedReply,
 * repliesStatus and acknowledgement pair a sent frame with an incoming one and read its result
 * byte.
 */
package com.b9x.controller.blacksharklegacy

import java.util.UUID

object Br52Protocol {
    val SERVICE: UUID = UUID.fromString("0000a0a0-3c17-d293-8e48-14fe2e4da212")
    val WRITE: UUID = UUID.fromString("0000a001-0000-1000-8000-00805f9b34fb")
    val NOTIFY: UUID = UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb")
    val SCAN_NAMES = setOf("Black Shark MagCooler 5pro")

    const val MODE_OVERCLOCK = 1
    const val MODE_SMART = 2
    const val MODE_SILENT = 3
    const val MODE_CUSTOM = 4
    const val MIN_GEAR = 1
    const val MAX_GEAR = 5
    const val LED_COUNT = 18
    const val STANDARD_DEFAULT_COLORS = 9

    /**
     * The payload is capped at 251 so the length byte, 4 + size, never passes 255; for example, a
     * query with payload [0] becomes [5, command, type, 0, 0].
     */
    private fun raw(command: Int, type: Int, vararg payload: Int): ByteArray {
        require(payload.all { it in 0..255 })
        require(payload.size <= 251)
        return byteArrayOf((4 + payload.size).toByte(), command.toByte(), type.toByte(), 0) + payload.map(Int::toByte)
    }

    fun queryFirmware() = raw(0x04, 0x30, 0)
    fun queryMode() = raw(0x05, 0x08, 0)
    fun queryRealtime() = raw(0x06, 0x20, 0)
    fun queryLight() = raw(0x01, 0x20, 0)
    fun queryLightMode() = raw(0x01, 0x08, 0)
    fun queryTable() = raw(0x07, 0x08, 0)
    fun queryProtection() = raw(0x06, 0x0A, 0)
    fun queryProtectionThreshold() = raw(0x06, 0x18, 0)
    fun queryTimer() = raw(0x08, 0x08, 0)

    fun setWorkMode(modeWire: Int, gearWire: Int = 0): ByteArray {
        require(modeWire in 1 until 5)
        // Only custom mode carries a gear, 1 to 5, and every other mode must send gear 0, giving
        // the 6-byte frame that isTransmitFrameValid expects.
        require(if (modeWire == MODE_CUSTOM) gearWire in MIN_GEAR until 6 else gearWire == 0)
        return raw(0x05, 0x00, modeWire, gearWire)
    }

    fun setTable(enabled: Boolean) = raw(0x07, 0x00, if (enabled) 1 else 0)
    fun setLedMode(mode: Int): ByteArray {
        require(mode in 0..3)
        return raw(0x01, 0x00, mode)
    }

    fun setProtectionEnabled(enabled: Boolean) = raw(0x06, 0x00, if (enabled) 1 else 0)
    fun setProtectionThreshold(celsius: Int): ByteArray {
        require(celsius in -128..0)
        // The negative value goes out as its two's-complement byte, so -40 and 0xff gives 216,
        // which is why the validator accepts 0 or 128..255.
        return raw(0x06, 0x10, celsius and 0xff)
    }

    fun setTimer(minutes: Int): ByteArray {
        // The sent byte counts 30-minute steps, so 7650 is 255 steps and 90 minutes encodes as 3.
        require(minutes in 0..7650 && minutes % 30 == 0) { "BR52 timer uses 30-minute units" }
        return raw(0x08, 0x00, minutes / 30)
    }

    fun setLedStandard(effect: Int, speedMs: Int, brightness: Int, colorCount: Int, colorsRgb: List<Int>): ByteArray {
        require(effect in 1..10)
        require(speedMs in 0..65535 && brightness in 20..100)
        require(colorCount in setOf(0, 1, 2, 9))
        require(if (colorCount in 1..2) colorsRgb.size >= colorCount else true)
        require(colorsRgb.all { it in 0..0xFFFFFF })
        // p[0] = 0 selects this sub-mode, and speed is stored low byte first, so 1000 ms gives 232
        // then 3. Colors go at offsets 6 and 9 only for counts 1 or 2, while counts 0 and 9 leave
        // those six bytes zero. The result is a 16-byte frame.
        val p = IntArray(12)
        p[0] = 0; p[1] = effect; p[2] = speedMs and 255; p[3] = speedMs ushr 8; p[4] = brightness; p[5] = colorCount
        if (colorCount in 1..2) repeat(colorCount) { putRgb(p, 6 + it * 3, colorsRgb[it]) }
        return raw(0x01, 0x10, *p)
    }

    fun setLedTemperature(temperatureCount: Int, low: Int, hot: Int, colorCount: Int, colorsRgb: List<Int>): ByteArray {
        require(temperatureCount in 1..2)
        require(low in 0..255 && hot in 0..255)
        require(colorCount in 1..3)
        require(colorsRgb.size >= colorCount && colorsRgb.all { it in 0..0xFFFFFF })
        // Sub-mode byte 1 is followed by up to three RGB triples from offset 5, giving an 18-byte
        // frame.
        val p = IntArray(14)
        p[0] = 1; p[1] = temperatureCount; p[2] = low; p[3] = hot; p[4] = colorCount
        repeat(colorCount) { putRgb(p, 5 + it * 3, colorsRgb[it]) }
        return raw(0x01, 0x10, *p)
    }

    fun setLedMacroFrame(total: Int, index: Int, durationMs: Int, intervalMs: Int, brightness: Int, colorsRgb: List<Int>): ByteArray {
        require(total in 1..15 && index in 0 until total)
        require(durationMs in 0..65535 && intervalMs in 0..65535 && brightness in 20..100)
        require(colorsRgb.size == LED_COUNT && colorsRgb.all { it in 0..0xFFFFFF })
        // Sub-mode 2 with 18 LED triples at offsets 8 to 61, plus the appended checksum, makes 63
        // payload bytes and a 67-byte frame.
        val p = IntArray(62)
        p[0] = 2; p[1] = total; p[2] = index
        p[3] = durationMs and 255; p[4] = durationMs ushr 8
        p[5] = intervalMs and 255; p[6] = intervalMs ushr 8
        p[7] = brightness
        repeat(LED_COUNT) { putRgb(p, 8 + it * 3, colorsRgb[it]) }
        // trailing byte is the low byte of the sum of all preceding payload bytes
        return raw(0x01, 0x10, *p + (p.sum() and 255))
    }

    private fun putRgb(p: IntArray, offset: Int, rgb: Int) {
        p[offset] = rgb ushr 16 and 255; p[offset + 1] = rgb ushr 8 and 255; p[offset + 2] = rgb and 255
    }

    /**
     * The length byte may equal the size either whole or in its low seven bits, so a 5-byte frame
     * headed 0x85 passes here but fails isTransmitFrameValid, which requires the whole byte to
     * match.
     */
    fun valid(frame: ByteArray) = frame.size in 5..255 && frame[3].toInt() == 0 && ((frame[0].toInt() and 255) == frame.size || (frame[0].toInt() and 127) == frame.size)
    fun cmd(frame: ByteArray) = if (frame.size < 2) -1 else frame[1].toInt() and 255
    fun headerType(frame: ByteArray) = if (frame.size < 3) -1 else frame[2].toInt() and 255

    /**
     * Each (command, type) pair is checked against its builder's limits, where frame index equals
     * payload index plus 4; the timer setter's frame is checked only for size.
     */
    fun isTransmitFrameValid(frame: ByteArray): Boolean = valid(frame) && (frame[0].toInt() and 255) == frame.size && when (cmd(frame) to headerType(frame)) {
        0x04 to 0x30, 0x05 to 0x08, 0x06 to 0x20, 0x01 to 0x20, 0x01 to 0x08,
        0x07 to 0x08, 0x06 to 0x0A, 0x06 to 0x18, 0x08 to 0x08 -> frame.size == 5 && frame[4].toInt() and 255 == 0
        0x07 to 0x00, 0x06 to 0x00 -> frame.size == 5 && frame[4].toInt() and 255 in 0..1
        0x01 to 0x00 -> frame.size == 5 && frame[4].toInt() and 255 in 0..3
        0x06 to 0x10 -> frame.size == 5 && (frame[4].toInt() and 255 == 0 || frame[4].toInt() and 255 in 128..255)
        0x08 to 0x00 -> frame.size == 5
        0x05 to 0x00 -> frame.size == 6 && frame[4].toInt() and 255 in 1..4 &&
            if (frame[4].toInt() and 255 == MODE_CUSTOM) frame[5].toInt() and 255 in MIN_GEAR..MAX_GEAR else frame[5].toInt() and 255 == 0
        0x01 to 0x10 -> when (frame[4].toInt() and 255) {
            0 -> frame.size == 16 && frame[5].toInt() and 255 in 1..10 && frame[8].toInt() and 255 in 20..100 && frame[9].toInt() and 255 in setOf(0, 1, 2, 9)
            1 -> frame.size == 18 && frame[5].toInt() and 255 in 1..2 && frame[8].toInt() and 255 in 1..3
            // Recomputes the checksum over frame bytes 4 to 65, the same bytes that p.sum()
            // covered when the frame was built.
            2 -> frame.size == 67 && frame[5].toInt() and 255 in 1..15 && frame[6].toInt() and 255 < frame[5].toInt() &&
                frame[11].toInt() and 255 in 20..100 && ((4 until 66).sumOf { frame[it].toInt() and 255 } and 255) == frame[66].toInt() and 255
            else -> false
        }
        else -> false
    }

    fun isQuery(frame: ByteArray) = isTransmitFrameValid(frame) && frame.size == 5 && (cmd(frame) to headerType(frame)) in setOf(
        0x04 to 0x30, 0x05 to 0x08, 0x06 to 0x20, 0x01 to 0x20, 0x01 to 0x08,
        0x07 to 0x08, 0x06 to 0x0A, 0x06 to 0x18, 0x08 to 0x08
    )

    fun expectedReplyType(frame: ByteArray): Int = headerType(frame)
    /**
     * LED set frames expect a 5-byte reply of type 0x10, or 0x28 after the last macro frame. Other
     * commands expect the same type back, and a type 0x20 query also accepts a 0x08 reply.
     */
    fun matchesExpectedReply(tx: ByteArray, rx: ByteArray): Boolean {
        if (!isTransmitFrameValid(tx) || !valid(rx) || cmd(tx) != cmd(rx) || tx[3] != rx[3]) return false
        return if (cmd(tx) == 0x01 && headerType(tx) == 0x10) {
            rx.size == 5 && (headerType(rx) == 0x10 || isLastMacroFrame(tx) && headerType(rx) == 0x28)
        } else headerType(tx) == headerType(rx) || headerType(tx) == 0x20 && headerType(rx) == 0x08
    }

    fun isMacroFrame(frame: ByteArray) = frame.size == 67 && cmd(frame) == 0x01 && headerType(frame) == 0x10 && frame[4].toInt() == 2
    /**
     * A macro frame is the last one when index + 1 equals total, for example index 4 of total 5.
     */
    fun isLastMacroFrame(frame: ByteArray) = isMacroFrame(frame) && (frame[6].toInt() and 255) + 1 == frame[5].toInt() and 255
    /**
     * The protection and LED-mode setters are not in this set.
     */
    fun repliesStatus(frame: ByteArray) = (cmd(frame) to headerType(frame)) in setOf(0x05 to 0x00, 0x07 to 0x00, 0x08 to 0x00, 0x01 to 0x10)
    /**
     * Returns null for anything that is not a 5-byte reply to work mode, table, timer or LED set.
     * Otherwise it returns true only when the payload byte is 1, and false for any other value.
     */
    fun acknowledgement(frame: ByteArray): Boolean? {
        if (!valid(frame) || frame.size != 5) return null
        val accepted = when (headerType(frame)) {
            0x00 -> when (cmd(frame)) { 0x05, 0x07, 0x08 -> true else -> null }
            0x10, 0x28 -> if (cmd(frame) == 0x01) true else null
            else -> null
        } ?: return null
        return (frame[4].toInt() and 255) == 1
    }
}
