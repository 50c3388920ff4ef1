/*
 * Applies Br52Protocol command frames one after another to a Br52DemoState, checks that each lands
 * in its own field, and checks that a frame failing the check is rejected.
 */
package com.b9x.controller.blacksharklegacy

import org.junit.Assert.assertEquals
import org.junit.Test

class Br52DemoStateTest {
    @Test
    fun demoWritesLandInTheFieldsTheirCommandsSet() {
        var state = Br52DemoState.initial()
        state = Br52DemoState.apply(state, Br52Protocol.setWorkMode(4, 3))
        state = Br52DemoState.apply(state, Br52Protocol.setTable(true))
        state = Br52DemoState.apply(state, Br52Protocol.setProtectionThreshold(-5))
        state = Br52DemoState.apply(state, Br52Protocol.setTimer(90))
        assertEquals(listOf(4, 3, true, -5, 90), listOf(state.modeWire, state.gearWire, state.tableEnabled, state.protectionThresholdC, state.timerMinutes))
    }

    @Test(expected = IllegalArgumentException::class)
    fun demoRejectsAFrameThatFailsTheCheck() {
        // Cutting the query frame to 4 bytes makes it fail the check, so apply throws
        // IllegalArgumentException.
        Br52DemoState.apply(Br52DemoState.initial(), Br52Protocol.queryMode().copyOf(4))
    }
}
