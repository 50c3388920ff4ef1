/*
 * Tests B9xPreferences in two ways. The suspend setters write to the real store, and
 * owner.settings reads them back. The *Edit functions change a MutablePreferences directly, and
 * read wraps that map in UserSettingsFlow. The second test follows per-device scopes: the first
 * remembered device seeds its scope from the flat legacy keys, a later device starts from
 * defaults, and switching or forgetting the active device copies its scope back into flat keys
 * such as CHARGING_MODE.
 */
package com.b9x.controller.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.test.core.app.ApplicationProvider
import com.b9x.controller.data.preferences.B9xPreferences.Keys
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class B9xPreferencesTest {
    private val owner = B9xPreferences(ApplicationProvider.getApplicationContext<Context>())

    /**
     * Wraps the map in a one-element flow, so first() returns the settings for exactly the map's
     * current contents.
     */
    private suspend fun read(prefs: MutablePreferences) = UserSettingsFlow(flowOf(prefs), owner).first()

    @Test
    fun settersPersistClampedValuesThatSettingsReadBack() = runBlocking {
        // The channel "b9x" is derived from the device name, as the first assert shows.
        owner.rememberDevice("AA:BB:CC:DD:EE:01", "Flydigi B9X", null)
        // Mode 3 is unknown and is stored as 0; preset 12 is capped to 9.
        owner.setChargingTarget(3, 12)
        // Recover 40 is not below hot 35, so it is stored as 34, one below hot.
        owner.setBatteryThresholds(35f, 40f)
        val settings = owner.settings.first()
        assertEquals("b9x", settings.savedDevices.single().channel)
        assertEquals("AA:BB:CC:DD:EE:01", settings.activeDeviceId)
        // An unknown mode becomes 0, the preset is capped at 9, and recover stays 1 below hot.
        assertEquals(0, settings.chargingTargetMode)
        assertEquals(9, settings.chargingTargetPreset)
        assertEquals(34f, settings.batteryRecoverThreshold)
    }

    @Test
    fun automationSettingsBelongToTheActiveDevice() = runBlocking {
        // GAME_PRESET 7 is a flat legacy key set before any device has a scope.
        val prefs = mutablePreferencesOf(Keys.GAME_PRESET to 7)
        owner.rememberDeviceEdit(prefs, "AA:BB:CC:DD:EE:01", "Flydigi B9X", null, null, null, true)
        // The first device's scope starts from the legacy flat keys.
        assertEquals(7, read(prefs).gameTargetPreset)
        // Mode 101 is kept as given, as the read after switching back shows.
        owner.setChargingTargetEdit(prefs, 101, 4)
        // Builds the edit and then invokes it on the same map.
        SetGameAutomationEnabledEdit(true, owner)(prefs)

        // After this call the second device is active, as the assert below checks.
        owner.rememberDeviceEdit(prefs, "AA:BB:CC:DD:EE:02", "Flydigi B8X", null, null, null, true)
        val second = read(prefs)
        assertEquals("AA:BB:CC:DD:EE:02", second.activeDeviceId)
        // Once a device has a scope, another one starts from the defaults, not the legacy keys.
        assertEquals(0, second.chargingTargetMode)
        // The default game preset is 2, and game automation is off by default.
        assertEquals(2, second.gameTargetPreset)
        assertFalse(second.gameAutomationEnabled)

        // Switching back to the first device restores its scope, so mode 101 is read and also
        // mirrored into the flat CHARGING_MODE.
        owner.setActiveSavedDeviceEdit(prefs, "AA:BB:CC:DD:EE:01")
        assertEquals(101, read(prefs).chargingTargetMode)
        assertEquals(101, prefs[Keys.CHARGING_MODE])

        // Forgetting the active device moves to the one left and mirrors its scope.
        owner.forgetDeviceEdit(prefs, null)
        // The flat CHARGING_MODE now holds the remaining device's 0 instead of the forgotten
        // device's 101.
        val left = read(prefs)
        assertEquals("AA:BB:CC:DD:EE:02", left.savedDevices.single().id)
        assertEquals(0, left.chargingTargetMode)
        assertEquals(0, prefs[Keys.CHARGING_MODE])
    }
}
