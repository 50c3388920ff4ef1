/*
 * Drives the app's automation engine with sticky battery-changed broadcasts and hand-called ticks,
 * then reads the owner named in the engine's state. Battery and charging automation are both
 * enabled, so the test shows which of them wins while the battery is hot, and that the master
 * switch turns both off.
 */
package com.b9x.controller.automation

import android.content.Intent
import android.os.BatteryManager
import androidx.test.core.app.ApplicationProvider
import com.b9x.controller.B9xApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class B9xAutomationEngineTest {
    private val app = ApplicationProvider.getApplicationContext<B9xApplication>()

    /**
     * Android reports battery temperature in tenths of a degree, so 41 °C goes out as 410; the
     * level is fixed at 50 of 100.
     */
    private fun battery(tempC: Int, plugged: Boolean) {
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tempC * 10)
                .putExtra(BatteryManager.EXTRA_PLUGGED, if (plugged) BatteryManager.BATTERY_PLUGGED_AC else 0)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50)
                .putExtra(BatteryManager.EXTRA_SCALE, 100),
        )
    }

    @Test
    fun aHotBatteryOutranksChargingAndTheLatchHoldsUntilRecovery() {
        val repository = app.repository
        val engine = app.automationEngine
        repository.setAutomationMaster(true)
        repository.setBatteryAutomationEnabled(true)
        repository.setChargingAutomationEnabled(true)
        // With 40 and 37 set, 41 °C plugged gives BATTERY, 38 keeps BATTERY, 37 hands over to
        // CHARGING, and unplugging at 37 gives NONE.
        repository.setBatteryThresholds(40f, 37f)

        battery(41, plugged = true)
        engine.tick()
        assertEquals(AutomationOwner.BATTERY, engine.state.value.owner)
        // Between the thresholds the hot latch holds.
        battery(38, plugged = true)
        engine.tick()
        assertEquals(AutomationOwner.BATTERY, engine.state.value.owner)
        battery(37, plugged = true)
        engine.tick()
        assertEquals(AutomationOwner.CHARGING, engine.state.value.owner)
        battery(37, plugged = false)
        engine.tick()
        assertEquals(AutomationOwner.NONE, engine.state.value.owner)

        battery(45, plugged = true)
        // A hot, plugged battery still yields NONE once the master switch is off, so the master
        // overrides both the battery and the charging rule.
        repository.setAutomationMaster(false)
        engine.tick()
        assertEquals(AutomationOwner.NONE, engine.state.value.owner)
    }
}
