/*
 * Feeds in-memory MutablePreferences built with mutablePreferencesOf to
 * B9xPreferences.applyMigrations, which edits the map in place, so every schema step can be
 * checked without a DataStore by reading the keys back afterwards. One case starts from a store
 * with only the legacy single-device keys and no SETTINGS_SCHEMA_VERSION, and checks the
 * saved-device list, device scope, notification flags and version bookkeeping this produces.
 * Another shows that a lower-case legacy address is removed with its name instead of being
 * migrated. The last runs two stores stored at versions 22 and 37 to show that only steps above
 * the stored version apply.
 */
package com.b9x.controller.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.test.core.app.ApplicationProvider
import com.b9x.controller.data.preferences.B9xPreferences.Keys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class B9xPreferencesMigrationsTest {
    /**
     * Robolectric supplies the application Context the constructor needs; the tests only call
     * applyMigrations on this instance.
     */
    private val owner = B9xPreferences(ApplicationProvider.getApplicationContext<Context>())

    @Test
    fun aLegacySingleDeviceStoreBecomesOneScopedSavedDevice() {
        // No SETTINGS_SCHEMA_VERSION is present, and the asserts below show steps from the
        // saved-device move up to v40 all taking effect.
        val prefs = mutablePreferencesOf(
            Keys.LAST_DEVICE_ADDRESS to "AA:BB:CC:DD:EE:01",
            Keys.LAST_DEVICE_NAME to "Flydigi B8X",
            Keys.SUPER_ISLAND_ENABLED to true,
            Keys.NATIVE_ISLAND_ENABLED to true,
            Keys.ENHANCED_NOTIFICATION to true,
            Keys.CHARGING_MODE to 3,
        )
        // 340 is the app version code; the migration stores it in LAST_APP_VERSION_CODE, as
        // checked at the end.
        owner.applyMigrations(prefs, 340)

        // single() fails unless exactly one saved device was built from the legacy address and
        // name pair.
        val device = decodeSavedDevices(prefs[Keys.SAVED_DEVICES]).single()
        assertEquals("AA:BB:CC:DD:EE:01", device.id)
        assertEquals("AA:BB:CC:DD:EE:01", prefs[Keys.ACTIVE_DEVICE_ID])
        // The only device is made both the active and the default device.
        assertEquals("AA:BB:CC:DD:EE:01", prefs[Keys.DEFAULT_DEVICE_ID])
        // The channel is reset to auto, then taken from the device name.
        assertEquals("b8x", prefs[Keys.DEVICE_CHANNEL])
        // Only the highest-priority notification surface stays on.
        assertEquals(true, prefs[Keys.SUPER_ISLAND_ENABLED])
        // Native island and enhanced notification were both true before the migration and are
        // switched off here.
        assertEquals(false, prefs[Keys.NATIVE_ISLAND_ENABLED])
        assertEquals(false, prefs[Keys.ENHANCED_NOTIFICATION])
        // v40 copies the legacy values into the device's scope, an unknown mode becoming 0.
        val scope = decodeDeviceScopedSettingsMap(prefs[Keys.DEVICE_SCOPED_SETTINGS]).getValue(device.id)
        // The legacy CHARGING_MODE of 3 is copied into the scope as 0, and the flat key below is
        // rewritten to match.
        assertEquals(0, scope.chargingTargetMode)
        assertEquals(0, prefs[Keys.CHARGING_MODE])
        // The schema version ends at 40, and the app version code is recorded beside it.
        assertEquals(40, prefs[Keys.SETTINGS_SCHEMA_VERSION])
        assertEquals(340, prefs[Keys.LAST_APP_VERSION_CODE])
    }

    @Test
    fun aLowerCaseLastAddressIsDroppedWithItsName() {
        // The address is lower case, so it is not turned into a saved device.
        val prefs = mutablePreferencesOf(
            Keys.LAST_DEVICE_ADDRESS to "aa:bb:cc:dd:ee:01",
            Keys.LAST_DEVICE_NAME to "Flydigi B8X",
        )
        owner.applyMigrations(prefs, 340)
        // Both legacy keys are removed, and no device list or device scope is created for them.
        assertNull(prefs[Keys.LAST_DEVICE_ADDRESS])
        assertNull(prefs[Keys.LAST_DEVICE_NAME])
        assertNull(prefs[Keys.SAVED_DEVICES])
        assertNull(prefs[Keys.DEVICE_SCOPED_SETTINGS])
    }

    @Test
    fun onlyTheStepsAboveTheStoredVersionRun() {
        // The same encoded profile, mode 21 at speed 40, goes into both stores so the effect of
        // the v23 step can be compared.
        val collision = B9xThermalLightProfile(mode = 21, speed = 40).encode()
        // Stored at version 22, so only the steps from 23 onward run on this store.
        val old = mutablePreferencesOf(
            Keys.SETTINGS_SCHEMA_VERSION to 22,
            Keys.DEVICE_CHANNEL to "b7x",
            Keys.REMEMBERED_SMART_PRESET to 2,
            Keys.REMEMBERED_MANUAL_PRESET to 5,
            Keys.BATTERY_HOT to 45f,
            Keys.SMART_MODE_LIGHT_PROFILE to collision,
            Keys.SUPER_ISLAND_CYCLE_MODES to "smart,manual",
            Keys.DEMO_MODE_ENABLED to true,
        )
        owner.applyMigrations(old, 340)
        // v23 mirrors the mode-21 speed, v29 appends battery and target, v33 narrows presets to
        // what a B7X offers; v38 leaves the thresholds of a store older than 36.
        assertEquals(76, decodeThermalLightProfile(old[Keys.SMART_MODE_LIGHT_PROFILE]).speed)
        assertEquals("smart,manual,battery,target", old[Keys.SUPER_ISLAND_CYCLE_MODES])
        // On the b7x channel the smart preset goes from 2 to 0 and the manual preset from 5 to 3.
        assertEquals(0, old[Keys.REMEMBERED_SMART_PRESET])
        assertEquals(3, old[Keys.REMEMBERED_MANUAL_PRESET])
        assertEquals(45f, old[Keys.BATTERY_HOT])
        // DEMO_MODE_ENABLED was true in the store and comes out false.
        assertFalse(old[Keys.DEMO_MODE_ENABLED]!!)

        // Stored at version 37, so v23 does not run again and v38 rewrites the battery thresholds.
        val recent = mutablePreferencesOf(
            Keys.SETTINGS_SCHEMA_VERSION to 37,
            Keys.BATTERY_HOT to 45f,
            Keys.BATTERY_CONTROL_TARGET to 30f,
            Keys.SMART_MODE_LIGHT_PROFILE to collision,
        )
        owner.applyMigrations(recent, 340)
        // Hot 45 becomes 40, and the upper limit is set to 31 from the control target of 30.
        assertEquals(40f, recent[Keys.BATTERY_HOT])
        assertEquals(31f, recent[Keys.BATTERY_CONTROL_UPPER])
        // The speed stays 40 because the mirroring step is below the stored version.
        assertEquals(40, decodeThermalLightProfile(recent[Keys.SMART_MODE_LIGHT_PROFILE]).speed)
        assertEquals(40, recent[Keys.SETTINGS_SCHEMA_VERSION])
    }
}
