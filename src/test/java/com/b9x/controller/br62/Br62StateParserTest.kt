/*
 * Feeds control frames built by Br62EvidenceProtocol.control to Br62StateParser.apply and checks
 * which Br62State fields each reply sets. Frames that are broken, short or out of range must
 * return the same state object.
 */
package com.b9x.controller.br62

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class Br62StateParserTest {
    private fun frame(vararg body: Int) = Br62EvidenceProtocol.control(body[0], *body.copyOfRange(1, body.size))

    @Test
    fun badOrShortFramesLeaveTheStateAlone() {
        val old = Br62State(workMode = 1, customLevel = 2)
        // Adding one to the last byte spoils the checksum.
        val broken = frame(0x41, 3, 4).also { it[it.lastIndex] = (it.last() + 1).toByte() }
        assertSame(old, Br62StateParser.apply(broken, old))
        assertSame(old, Br62StateParser.apply(ByteArray(2), old))
        // Mode 3 without its level byte keeps the old level.
        assertEquals(Br62State(workMode = 3, customLevel = 2), Br62StateParser.apply(frame(0x41, 3), old))
        // An out-of-range mode is ignored.
        assertSame(old, Br62StateParser.apply(frame(0x41, 7, 0), old))
    }

    @Test
    fun repliesFillTheirFields() {
        // 0xFB is −5 as a signed byte, and 0x34,0x12 read little-endian give rpm 0x1234.
        var state = Br62StateParser.apply(frame(0x05, 0xFB, 40, 0x34, 0x12, 9, 50))
        assertEquals(Br62State(coldC = -5, hotC = 40, rpm = 0x1234, powerRaw = 9, voltageRaw = 50), state)
        state = Br62StateParser.apply(frame(0xC5, 7), state)
        assertEquals(7, state.lcdWallpaperPid)
        state = Br62StateParser.apply(frame(0xCA, 2, 0x11, 0, 0x31), state)
        assertEquals(Triple(true, false, true), Triple(state.saverCold, state.saverRpm, state.saverPower))
        state = Br62StateParser.apply(frame(0x09, 4), state)
        // The byte 4 reads back as 4 × 30 = 120 minutes.
        assertEquals(120, state.shutdownMinutes)
    }
}
