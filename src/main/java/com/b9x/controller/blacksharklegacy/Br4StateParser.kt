/*
 * Decodes one incoming BR4 frame into a State in which only the fields that frame reports are set.
 * Temperature notifications are checked first. Every other frame must pass Br4Protocol.valid and
 * is then routed by its command and header type, with each pair filling one group of fields. An
 * unknown pair or out-of-range content gives null rather than a partly filled State.
 */
package com.b9x.controller.blacksharklegacy

/** BR4 incoming frame decoding, independent of Android GATT. */
object Br4StateParser {
    data class State(
        val modeWire: Int? = null,
        val coldC: Int? = null,
        val firmware: String? = null,
        val timerMinutes: Int? = null,
        val protectionThresholdC: Int? = null,
        val lightEffect: Int? = null,
        val lightPeriodMs: Int? = null,
        val lightOuterSpeed: Int? = null,
        val lightOuterPeriodMs: Int? = null,
        val lightColorCount: Int? = null,
        val lightColorsRgb: List<Int>? = null,
    )

    fun fromIncoming(frame: ByteArray): State? = parse(frame)

    fun parse(frame: ByteArray): State? {
        fun u(i: Int) = frame[i].toInt() and 0xFF
        fun leU16(i: Int) = u(i) or (u(i + 1) shl 8)
        fun rgb(i: Int) = (u(i) shl 16) or (u(i + 1) shl 8) or u(i + 2)

        /**
         * Temperature notifications are accepted before the validity check, and byte 3 is read as
         * a signed byte, so 0xF6 gives -10.
         */
        if (Br4Protocol.isTemperatureNotify(frame)) return State(coldC = frame[3].toInt())
        if (!Br4Protocol.valid(frame)) return null

        return when (Br4Protocol.cmd(frame) to Br4Protocol.headerType(frame)) {
            // Only the five listed wire values count as a mode; any other value in byte 4 makes
            // the frame yield null.
            2 to 0x10 -> u(4).takeIf { it in setOf(0x00, 0x2D, 0x32, 0xFA, 0xFB) }?.let { State(modeWire = it) }
            // Bytes 5 and 6 are read little-endian and sign-extended from 16 bits, and then 129 to
            // 255 are treated as negative. So 0xF6 0xFF gives -10, and 0xC8 0x00 gives 200 and
            // then -56. Results outside -128 to 50 are dropped.
            6 to 0x00 -> frame.takeIf { it.size >= 8 }
                ?.let { leU16(5) }
                ?.let { it.toShort().toInt().let { v -> if (v in 129..255) v - 256 else v } }
                ?.takeIf { it in -128..50 }
                ?.let { State(coldC = it) }
            // The bytes after byte 4 are decoded as UTF-8 and trimmed. The result is rejected if
            // it is empty or contains a replacement or control character.
            4 to 0x30 -> frame.takeIf { it.size > 4 }
                ?.copyOfRange(4, frame.size)
                ?.toString(Charsets.UTF_8)
                ?.trim('\u0000', ' ', '\r', '\n')
                ?.takeIf { value -> value.isNotEmpty() && value.none { it == '\ufffd' || Character.isISOControl(it) } }
                ?.let { State(firmware = it) }
            // Byte 4 counts 15-minute steps, so 3 gives 45 minutes.
            8 to 0x08 -> State(timerMinutes = u(4) * 15)
            // A nonzero byte has 256 subtracted from it, so 0xF6 gives -10, while 0 stays 0.
            6 to 0x28 -> u(4).let { State(protectionThresholdC = if (it == 0) 0 else it - 256) }
            // The effect is at byte 4, the outer speed at 5, two little-endian periods at 6 and 8,
            // and the colour count at 10, followed by three RGB bytes per colour starting at 11.
            // With two colours the frame needs 17 bytes.
            1 to 0x18 -> if (frame.size >= 11 &&
                (u(4) in Br4Protocol.LIGHT_EFFECT_NAMES) &&
                u(10) <= Br4Protocol.COLOR_SLOTS &&
                frame.size >= 11 + u(10) * 3
            ) {
                State(
                    lightEffect = u(4),
                    lightOuterSpeed = u(5),
                    lightOuterPeriodMs = leU16(6),
                    lightPeriodMs = leU16(8),
                    lightColorCount = u(10),
                    lightColorsRgb = List(u(10)) { rgb(11 + it * 3) },
                )
            } else {
                null
            }
            else -> null
        }
    }
}
