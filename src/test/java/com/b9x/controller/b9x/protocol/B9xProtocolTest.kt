/*
 * Checks B9xProtocol's mapping between UI LED speed levels and raw periods per LED mode, its
 * clamping of out-of-range values, and the byte layout of the run-mode config frame.
 */
package com.b9x.controller.b9x.protocol

import com.b9x.controller.b9x.model.B9xLedMode
import org.junit.Assert.assertEquals
import org.junit.Test

class B9xProtocolTest {
    @Test
    fun discreteLedSpeedMapsLevelsToRawPeriodsBothWays() {
        // Breath: the highest UI level is the shortest raw period; a raw period snaps to the nearest level.
        assertEquals(3, B9xProtocol.uiLedSpeedToRaw(B9xLedMode.BREATH, 2))
        assertEquals(8, B9xProtocol.uiLedSpeedToRaw(B9xLedMode.BREATH, 0))
        // A raw breath period of 6 lies nearest the level-1 period, so it reads back as 1.
        assertEquals(1, B9xProtocol.rawLedPeriodToUiSpeed(B9xLedMode.BREATH, 6))
        // Collision lists its periods the other way round.
        assertEquals(8, B9xProtocol.uiLedSpeedToRaw(B9xLedMode.COLLISION, 2))
    }

    @Test
    fun continuousLedSpeedIsClampedToTheRawRange() {
        assertEquals(B9xProtocol.LED_SPEED_MIN_RAW, B9xProtocol.uiLedSpeedToRaw(500))
        assertEquals(B9xProtocol.LED_SPEED_MAX, B9xProtocol.normalizeLedRawPeriod(B9xLedMode.UNKNOWN, 999))
    }

    @Test
    fun runModeConfigSendsEachWindLevelAsHundredsAndRemainder() {
        val frame = B9xProtocol.encodeRunModeConfig(B9xCommand.SetRunModeConfig(1, 12, 4250, 90, 5230, 120))
        // Each wind level is split into hundreds and remainder: 4250 goes out as 42,50 and 5230 as
        // 52,30. The frame holds 0x20, mode 1 and 120, then 52,30, then 12 and 90, then 42,50 and
        // a trailing 0.
        assertEquals(listOf(0x20, 1, 120, 52, 30, 12, 90, 42, 50, 0), frame.map { it.toInt() and 0xFF })
    }

    @Test(expected = IllegalArgumentException::class)
    fun runModeConfigRejectsTheCustomMode() {
        // Mode 4, the custom mode, has no run-mode config frame, so encoding it throws.
        B9xProtocol.encodeRunModeConfig(B9xCommand.SetRunModeConfig(4, 0, 0, 0, 0, 0))
    }
}
