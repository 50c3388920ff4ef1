/*
 * Checks Br62Protocol frames: a 0xA5 header, a length byte counting the whole frame, a command,
 * the payload and a final byte that is the low byte of the sum of all bytes before it. Also checks
 * verification of outgoing frames, lighting and image packet layouts, firmware comparison, value
 * scaling and the response policy for image packets.
 */
package com.b9x.controller.br62

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class Br62ProtocolTest {
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun framesCarryHeaderLengthCommandPayloadAndSum() {
        // 0xA5 + 0x06 + 0x40 + 3 + 2 = 0xF0
        assertArrayEquals(bytes(0xA5, 0x06, 0x40, 0x03, 0x02, 0xF0), Br62Protocol.setWorkMode(3, 2))
        // 0xA5 + 0x04 + 0x05 = 0xAE, and the length 4 is the whole frame.
        assertArrayEquals(bytes(0xA5, 0x04, 0x05, 0xAE), Br62Protocol.queryHeart())
        // Old firmware counts 30-minute steps in one byte; newer firmware sends minutes little-endian.
        assertArrayEquals(bytes(0xA5, 0x05, 0x08, 0x04, 0xB6), Br62Protocol.setShutdownMinutes(120, "V1.4.3"))
        // 300 = 0x012C goes out as 2C 01, and the sum 0xA5 + 6 + 8 + 0x2C + 1 = 0xE0.
        assertArrayEquals(bytes(0xA5, 0x06, 0x08, 0x2C, 0x01, 0xE0), Br62Protocol.setShutdownMinutes(300, "V1.4.4"))
    }

    @Test
    fun onlyChecksummedKnownCommandsAreVerified() {
        val frame = Br62Protocol.setLcdWallpaper(3)
        assertTrue(Br62Protocol.isVerifiedTxFrame(frame))
        assertFalse(Br62Protocol.isVerifiedTxFrame(frame.copyOf().also { it[it.lastIndex] = 0 }))
        // This frame's sum is right (0xA5 + 4 + 0x7E = 0x127, low byte 0x27), but command 0x7E is
        // not a known one, so it is rejected.
        assertFalse(Br62Protocol.isVerifiedTxFrame(bytes(0xA5, 0x04, 0x7E, 0x27)))
        // The 0xA4 header belongs to image packets only.
        assertFalse(Br62Protocol.isVerifiedTxFrame(bytes(0xA4, 0x04, 0xC3, 0x6B)))
        // Two bytes cannot hold a command and a sum.
        assertFalse(Br62Protocol.isVerifiedTxFrame(bytes(0xA5, 0x04)))
    }

    @Test
    fun colourModeDecidesWhichColoursAreSent() {
        val one = Br62Protocol.setStandardLighting(9, 500, 255, 1, 0x112233, 0x445566)
        assertEquals(16, one.size)
        // With colour mode 1 only the first colour goes out, in bytes 9 to 11; the second colour's
        // bytes 12 to 14 stay zero.
        assertArrayEquals(bytes(0x11, 0x22, 0x33, 0, 0, 0), one.copyOfRange(9, 15))
        val temperature = Br62Protocol.setTemperatureLighting(-10, 20, 2, 2, 0x0000FF, 0x00FF00, 0xFF0000)
        // −10 is written as 0xF6, its two's-complement byte.
        assertEquals(0xF6, temperature[5].toInt() and 0xFF)
        assertEquals(2, temperature[7].toInt())
        assertArrayEquals(bytes(0, 0, 0), temperature.copyOfRange(14, 17))
    }

    @Test
    fun imageIsSplitIntoCountedC6PacketsThatNeedAnAnswer() {
        val packets = Br62Protocol.splitC6Data(ByteArray(51_200) { it.toByte() })
        // 51,200 image bytes make 206 packets; bytes 3 and 4 of the first, read little-endian,
        // give 0x80CE, which is 206 with 0x8000 set.
        assertEquals(206, packets.size)
        assertEquals(0x80CE, (packets[0][3].toInt() and 0xFF) or ((packets[0][4].toInt() and 0xFF) shl 8))
        assertTrue(packets.all { Br62Protocol.isVerifiedTxFrame(it) && Br62ResponsePolicy.requiresResponse(it) })
        // Two image packets in a row give 32; the wallpaper-info frame followed by a 0xC4 frame
        // gives −1.
        assertEquals(32L, Br62ResponsePolicy.responseDelay(packets[0], packets[1]))
        val info = Br62Protocol.setCustomWallpaperInfo()
        assertEquals(-1L, Br62ResponsePolicy.responseDelay(info, bytes(0xA5, 0x05, 0xC4, 0x01, 0x6F)))
    }

    @Test
    fun firmwareComparisonIsNumericAndStrict() {
        // Versions compare part by part as numbers, so 1.4.10 beats 1.4.9 and a leading name is
        // skipped; equal versions and null are not greater.
        assertTrue(Br62Protocol.firmwareGreaterThan("BR62_V1.4.10", 1, 4, 9))
        assertFalse(Br62Protocol.firmwareGreaterThan("1.4.9", 1, 4, 9))
        assertFalse(Br62Protocol.firmwareGreaterThan(null, 1, 4, 3))
    }

    @Test
    fun brightnessAndSpeedMapToDeviceValues() {
        assertEquals(255, Br62Protocol.brightnessPercentToRaw(100))
        // 50 % of 255 is 127.5, which comes out as 128.
        assertEquals(128, Br62Protocol.brightnessPercentToRaw(50))
        // Percent 100 picks the longest period; a fixed-speed effect has none.
        assertEquals(3000, Br62SelectionPolicy.speedPeriod(9, 100))
        assertEquals(0, Br62SelectionPolicy.speedPeriod(0, 50))
    }
}
