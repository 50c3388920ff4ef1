/*
 * Feeds raw frames to B9xPacketParser.parse together with a previous B9xDeviceState and a clock
 * value, and checks which fields each frame fills and which it leaves alone.
 */
package com.b9x.controller.b9x.protocol

import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class B9xPacketParserTest {
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun realtimeFrameFillsModeLevelsAndTemperatures() {
        // mode 1 level 2; cold 155; wind 45|00; target 6; cold side -3.25; hot 41; run levels 90/200; 52|10 rpm; flags: freeze + timer
        val frame = bytes(0x13, 1, 0x12, 155, 45, 0, 6, 0xFD, 25, 41, 90, 200, 52, 10, 0, 0, 0, 0x09, 0, 2)
        val state = B9xPacketParser.parse(frame, B9xDeviceState(), nowMs = 7L)
        assertEquals(B9xRunMode.MANUAL, state.runMode)
        // Wind 45|00 becomes 45 × 100 + 0 = 4500 and rpm 52|10 becomes 5210. The cold-side bytes
        // 0xFD (−3 as a signed byte) and 25 read back as −3.25. The final byte 2 reads back as a
        // timer of 120.
        assertEquals(listOf(2, 155, 4500, 6, 41, 90, 200, 5210, 120), listOf(state.overclockLevel, state.coldLevel, state.windLevel,
            state.targetTemperature, state.hotTemperature, state.coldRunLevel, state.windRunLevel, state.rpm, state.timerRemaining))
        assertEquals(-3.25f, state.coldTemperature!!, 0.001f)
        assertTrue(state.freezeMode && state.timedShutdownRunning)
        assertEquals(7L, state.lastUpdatedAt)
    }

    @Test
    fun shortOrEmptyFramesOnlyMarkTheFrame() {
        val previous = B9xDeviceState(windLevel = 4000)
        // An empty frame returns the very same previous object; a three-byte frame keeps windLevel
        // 4000 but records its type 0x13 and the time 9.
        assertSame(previous, B9xPacketParser.parse(ByteArray(0), previous))
        val state = B9xPacketParser.parse(bytes(0x13, 1, 0x12), previous, nowMs = 9L)
        assertEquals(listOf<Any?>(4000, 0x13, 9L), listOf(state.windLevel, state.lastPacketType, state.lastUpdatedAt))
        // A custom-curve reply clamps each level to 1..8.
        val curve = B9xPacketParser.parse(bytes(0x22, 4, 0, 1, 2, 3, 4, 5, 6, 7, 9), previous)
        // After the type and the byte 4 come nine levels 0..7 and 9; the clamp turns 0 into 1 and
        // 9 into 8.
        assertEquals(listOf(1, 1, 2, 3, 4, 5, 6, 7, 8), curve.customModeLevels)
    }
}
