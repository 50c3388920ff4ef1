/*
 * Turns raw Br52 frames into sparse State snapshots and folds them into a running state. parse
 * first checks the frame with Br52Protocol.valid, then picks a branch by the (cmd, headerType)
 * pair. Each branch reads payload bytes from index 4 onward and returns a State that fills only
 * the fields that frame carries, or null to reject the frame. merge then lays such a delta over
 * the previous state. Deltas should be merged in arrival order, because a later non-null value
 * replaces an earlier one.
 */
package com.b9x.controller.blacksharklegacy

object Br52StateParser {

    /**
     * Every field is nullable, and null means this frame did not report the value. A State
     * returned by parse is therefore a partial delta, not a full snapshot.
     */
    data class State(
        val modeWire: Int? = null,
        val gearWire: Int? = null,
        val coldC: Int? = null,
        val temperatureOtherC: Int? = null,
        val rpm: Int? = null,
        val unknownTelemetryByte: Int? = null,
        val firmware: String? = null,
        val tableEnabled: Boolean? = null,
        val protectionEnabled: Boolean? = null,
        val protectionThresholdC: Int? = null,
        val timerMinutes: Int? = null,
        val lightMode: Int? = null,
        val standardEffect: Int? = null,
        val standardSpeedMs: Int? = null,
        val standardBrightness: Int? = null,
        val standardColorCount: Int? = null,
        val standardColorsRgb: List<Int>? = null,
        val lightTemperatureCount: Int? = null,
        val lightTemperatureLow: Int? = null,
        val lightTemperatureHot: Int? = null,
        val lightTemperatureColorCount: Int? = null,
        val lightTemperatureColorsRgb: List<Int>? = null,
        val macroTotal: Int? = null,
        val macroIndex: Int? = null,
        val macroDurationMs: Int? = null,
        val macroIntervalMs: Int? = null,
        val macroBrightness: Int? = null,
        val macroColorsRgb: List<Int>? = null,
    )

    /**
     * Field by field, a non-null delta value wins, otherwise the previous value is kept. For
     * example, previous rpm=1200 merged with a delta holding only coldC=5 gives rpm=1200 and
     * coldC=5. Lists are replaced whole, and a field can never be reset to null through merge.
     */
    fun merge(previous: State, delta: State): State = State(
        modeWire = delta.modeWire ?: previous.modeWire,
        gearWire = delta.gearWire ?: previous.gearWire,
        coldC = delta.coldC ?: previous.coldC,
        temperatureOtherC = delta.temperatureOtherC ?: previous.temperatureOtherC,
        rpm = delta.rpm ?: previous.rpm,
        unknownTelemetryByte = delta.unknownTelemetryByte ?: previous.unknownTelemetryByte,
        firmware = delta.firmware ?: previous.firmware,
        tableEnabled = delta.tableEnabled ?: previous.tableEnabled,
        protectionEnabled = delta.protectionEnabled ?: previous.protectionEnabled,
        protectionThresholdC = delta.protectionThresholdC ?: previous.protectionThresholdC,
        timerMinutes = delta.timerMinutes ?: previous.timerMinutes,
        lightMode = delta.lightMode ?: previous.lightMode,
        standardEffect = delta.standardEffect ?: previous.standardEffect,
        standardSpeedMs = delta.standardSpeedMs ?: previous.standardSpeedMs,
        standardBrightness = delta.standardBrightness ?: previous.standardBrightness,
        standardColorCount = delta.standardColorCount ?: previous.standardColorCount,
        standardColorsRgb = delta.standardColorsRgb ?: previous.standardColorsRgb,
        lightTemperatureCount = delta.lightTemperatureCount ?: previous.lightTemperatureCount,
        lightTemperatureLow = delta.lightTemperatureLow ?: previous.lightTemperatureLow,
        lightTemperatureHot = delta.lightTemperatureHot ?: previous.lightTemperatureHot,
        lightTemperatureColorCount = delta.lightTemperatureColorCount ?: previous.lightTemperatureColorCount,
        lightTemperatureColorsRgb = delta.lightTemperatureColorsRgb ?: previous.lightTemperatureColorsRgb,
        macroTotal = delta.macroTotal ?: previous.macroTotal,
        macroIndex = delta.macroIndex ?: previous.macroIndex,
        macroDurationMs = delta.macroDurationMs ?: previous.macroDurationMs,
        macroIntervalMs = delta.macroIntervalMs ?: previous.macroIntervalMs,
        macroBrightness = delta.macroBrightness ?: previous.macroBrightness,
        macroColorsRgb = delta.macroColorsRgb ?: previous.macroColorsRgb,
    )

    fun parse(frame: ByteArray): State? {
        // A frame that fails protocol validation is rejected before any payload byte is read.
        if (!Br52Protocol.valid(frame)) return null

        // Pairs compare by value, so each branch matches one exact cmd and header combination. Any
        // other pair falls through to the final return null.
        when (Br52Protocol.cmd(frame) to Br52Protocol.headerType(frame)) {
            0x05 to 0x08 -> {
                if (frame.size < 6) return null
                // The mode byte must be 0..4. The gear byte is range-checked only in mode 4, where
                // it must be 1..5.
                if (parseU(frame, 4) !in 0..4) return null
                if (parseU(frame, 4) == 4 && parseU(frame, 5) !in 1..5) return null
                return State(modeWire = parseU(frame, 4), gearWire = parseU(frame, 5))
            }

            0x06 to 0x20 -> {
                // Nine bytes cover two signed temperatures at 4 and 5, a little-endian rpm at 6..7
                // and one extra byte at 8.
                if (frame.size < 9) return null
                return State(
                    coldC = parseTemp(frame, 4),
                    temperatureOtherC = parseTemp(frame, 5),
                    rpm = parseLe(frame, 6),
                    unknownTelemetryByte = parseU(frame, 8),
                )
            }

            0x04 to 0x30 -> {
                if (frame.size <= 4) return null
                // Everything after the four header bytes is decoded as UTF-8. NUL padding and
                // surrounding spaces or line breaks are then trimmed.
                val firmware = String(frame.copyOfRange(4, frame.size), Charsets.UTF_8)
                    .trim('\u0000', ' ', '\r', '\n')
                // U+FFFD appears when the bytes are not valid UTF-8. Such strings, strings with
                // control characters and strings that are empty after trimming are all rejected.
                if (firmware.isEmpty() || firmware.any { it == '\uFFFD' || it.isISOControl() }) return null
                return State(firmware = firmware)
            }

            0x07 to 0x08 -> {
                // Only 0 and 1 are accepted, and they map to false and true.
                if (parseU(frame, 4) !in 0..1) return null
                return State(tableEnabled = parseU(frame, 4) == 1)
            }

            // The timer byte counts steps of 30 minutes.
            0x08 to 0x08 -> return State(timerMinutes = parseU(frame, 4) * 30)

            0x06 to 0x0A -> {
                if (parseU(frame, 4) !in 0..1) return null
                return State(protectionEnabled = parseU(frame, 4) == 1)
            }

            0x06 to 0x18 -> {
                if (frame.size < 6) return null
                if (parseU(frame, 4) !in 0..1) return null
                // For example, a raw byte of 246 gives a threshold of -10, and a raw byte of 0
                // stays 0.
                val raw = parseU(frame, 5)
                // A non-zero threshold byte is a negative temperature offset from 256.
                val threshold = if (raw == 0) 0 else raw - 256
                return State(protectionEnabled = parseU(frame, 4) == 1, protectionThresholdC = threshold)
            }

            0x01 to 0x08 -> {
                // The accepted range 0..3 matches the four light-mode layouts decoded under
                // 0x01/0x20.
                if (parseU(frame, 4) !in 0..3) return null
                return State(lightMode = parseU(frame, 4))
            }

            // Byte 4 picks the layout. Values outside 0..3 match no branch and end at the final
            // return null.
            0x01 to 0x20 -> when (parseU(frame, 4)) {
                0 -> {
                    if (frame.size < 16) return null
                    val effect = parseU(frame, 5)
                    // Effect must be 1..10, and the color-count byte must be 0, 1, 2 or 9. Two RGB
                    // triples at 10 and 13 are decoded whatever the count, and 16 bytes covers the
                    // second one.
                    if (effect !in 1..10 || parseU(frame, 9) !in setOf(0, 1, 2, 9)) return null
                    return State(
                        lightMode = 0,
                        standardEffect = effect,
                        standardSpeedMs = parseLe(frame, 6),
                        standardBrightness = parseU(frame, 8),
                        standardColorCount = parseU(frame, 9),
                        standardColorsRgb = listOf(parseRgb(frame, 10), parseRgb(frame, 13)),
                    )
                }

                1 -> {
                    // Eighteen bytes covers the third RGB triple at 15..17. Count must be 1..2,
                    // and color count must be 1..3.
                    if (frame.size < 18 || parseU(frame, 5) !in 1..2 || parseU(frame, 8) !in 1..3) return null
                    return State(
                        lightMode = 1,
                        lightTemperatureCount = parseU(frame, 5),
                        lightTemperatureLow = parseU(frame, 6),
                        lightTemperatureHot = parseU(frame, 7),
                        lightTemperatureColorCount = parseU(frame, 8),
                        lightTemperatureColorsRgb = listOf(parseRgb(frame, 9), parseRgb(frame, 12), parseRgb(frame, 15)),
                    )
                }

                2 -> {
                    // Index 66 holds the checksum, so at least 67 bytes are required. The total
                    // must be positive and the index must be below it.
                    if (frame.size < 67 || parseU(frame, 5) <= 0 || parseU(frame, 6) >= parseU(frame, 5)) return null
                    // Byte 66 holds the low byte of the sum of bytes 4..65.
                    var checksum = 0
                    // For example, if bytes 4..65 sum to 0x1234, byte 66 must be 0x34.
                    for (i in 4 until 66) checksum += parseU(frame, i)
                    if ((checksum and 0xFF) != parseU(frame, 66)) return null
                    // The 18 triples start at 12 and end at byte 65, just before the checksum
                    // byte.
                    return State(
                        lightMode = 2,
                        macroTotal = parseU(frame, 5),
                        macroIndex = parseU(frame, 6),
                        macroDurationMs = parseLe(frame, 7),
                        macroIntervalMs = parseLe(frame, 9),
                        macroBrightness = parseU(frame, 11),
                        macroColorsRgb = List(18) { i -> parseRgb(frame, 12 + i * 3) },
                    )
                }

                // The mode-3 frame carries nothing but the mode byte, so it must be exactly 5
                // bytes long.
                3 -> return if (frame.size == 5) State(lightMode = 3) else null
            }
        }
        // Reached for unmatched (cmd, headerType) pairs and for mode bytes outside 0..3.
        return null
    }

    /**
     * Masks the signed byte to 0..255, so -1 becomes 255.
     */
    private fun parseU(bytes: ByteArray, index: Int): Int = bytes[index].toInt() and 0xFF

    /**
     * Little-endian 16-bit value: bytes 0x10 and 0x27 give 0x2710, which is 10000.
     */
    private fun parseLe(bytes: ByteArray, index: Int): Int = parseU(bytes, index) or (parseU(bytes, index + 1) shl 8)

    /**
     * Values above 128 become negative, so 200 gives -56, while 128 stays +128.
     */
    private fun parseTemp(bytes: ByteArray, index: Int): Int = parseU(bytes, index).let { if (it > 128) it - 256 else it }

    /**
     * Packs three bytes as one int with the first byte in the high bits: 0xFF, 0x80, 0x00 give
     * 0xFF8000.
     */
    private fun parseRgb(bytes: ByteArray, index: Int): Int =
        (parseU(bytes, index) shl 16) or (parseU(bytes, index + 1) shl 8) or parseU(bytes, index + 2)
}
