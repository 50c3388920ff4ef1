package com.b9x.controller.service

import com.b9x.controller.automation.AutomationOwner
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import org.junit.Assert.assertEquals
import org.junit.Test

class B9xPresentationFormatterTest {
    private val ready = B9xDeviceState(
        deviceChannel = "b9x", connected = true, ready = true, deviceName = "B9X",
        runMode = B9xRunMode.MANUAL, rpm = 3200, coldTemperature = 12f,
    )

    @Test
    fun statusLineFollowsTheChosenOrderAndFallsBackToTheConnection() {
        // Blank and repeated keys drop out, so the line keeps cooler and fan in the order given.
        assertEquals(
            "背夹温度 12℃ · 风扇转速 3200RPM",
            B9xPresentationFormatter.detail("cooler, ,fan,cooler", ready, AutomationOwner.NONE, null, false),
        )
        // Before sync every metric is "--"; the connection key still reads the link.
        val syncing = ready.copy(ready = false)
        assertEquals("背夹温度 --", B9xPresentationFormatter.labelledValue("cooler", syncing, AutomationOwner.NONE, null, false))
        assertEquals("同步中", B9xPresentationFormatter.detail("", syncing, AutomationOwner.NONE, null, false))
    }

    @Test
    fun modeLabelCarriesTheAutomationOwner() {
        assertEquals("固定功率·游戏", B9xPresentationFormatter.value("mode", ready, AutomationOwner.GAME, null, false))
        assertEquals("固定&🎮", B9xPresentationFormatter.value("mode", ready, AutomationOwner.GAME, null, false, compact = true))
        // Freeze replaces the hardware label with the channel's overclock title and drops the suffix.
        assertEquals("超频", B9xPresentationFormatter.value("mode", ready, AutomationOwner.GAME, null, true))
    }
}
