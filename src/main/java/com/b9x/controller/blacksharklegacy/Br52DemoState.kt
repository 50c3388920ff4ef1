/*
 * Simulates a device for demo use. initial() supplies a fixed starting State. apply() turns each
 * outgoing frame into a partial State keyed by command and header type and merges it in, so the
 * state changes as if the device had echoed the command. Frames with unknown pairs leave the state
 * unchanged.
 */
package com.b9x.controller.blacksharklegacy

internal object Br52DemoState {
    fun initial() =
        Br52StateParser.State(
            2,
            0,
            12,
            39,
            4800,
            null,
            "1.0.0",
            false,
            true,
            -10,
            0,
            0,
            2,
            3600,
            80,
            0,
            listOf(0x00A8FF, 0xFF0080),
        )

    fun apply(state: Br52StateParser.State, tx: ByteArray): Br52StateParser.State {
        // An invalid frame throws IllegalArgumentException instead of being ignored.
        require(Br52Protocol.isTransmitFrameValid(tx))
        val update =
            when (Br52Protocol.cmd(tx) to Br52Protocol.headerType(tx)) {
                0x05 to 0x00 -> Br52StateParser.State(modeWire = tx[4].toInt() and 0xFF, gearWire = tx[5].toInt() and 0xFF)
                0x07 to 0x00 -> Br52StateParser.State(tableEnabled = tx[4].toInt() == 1)
                0x06 to 0x00 -> Br52StateParser.State(protectionEnabled = tx[4].toInt() == 1)
                0x06 to 0x10 -> Br52StateParser.State(protectionThresholdC = tx[4].toInt())
                // Byte 4 counts 30-minute steps, so 4 gives 120 minutes.
                0x08 to 0x00 -> Br52StateParser.State(timerMinutes = (tx[4].toInt() and 0xFF) * 30)
                0x01 to 0x00 -> Br52StateParser.State(lightMode = tx[4].toInt() and 0xFF)
                // A copy of the frame has byte 2 set to 0x20 and is then parsed by
                // Br52StateParser, which leaves tx itself unmodified.
                0x01 to 0x10 -> Br52StateParser.parse(tx.copyOf().also { it[2] = 0x20 })
                else -> null
            }
        return update?.let { Br52StateParser.merge(state, it) } ?: state
    }
}
