/*
 * Round-trips a fully populated B9xUserSettings through toPortableBackupJson and
 * parsePortableBackup, and checks that the parsed value equals the original. It then rewrites the
 * "schema" field with withSchema: schema 21 parses with a speed conversion, while schema 34 and
 * text that is not JSON both give null.
 */
package com.b9x.controller.data.preferences

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class B9xSettingsBackupTest {
    /**
     * Parses the backup, replaces only its "schema" field and serialises it again, so every other
     * field stays as written.
     */
    private fun withSchema(json: String, schema: Int) = JSONObject(json).put("schema", schema).toString()

    @Test
    fun aBackupRestoresWhatItWasWrittenFromAndOnlyKnownSchemas() {
        val device = B9xSavedDevice("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:01", "Flydigi B9X", "b9x", logicalMode = 101)
        val settings = B9xUserSettings(
            savedDevices = listOf(device), activeDeviceId = device.id, defaultDeviceId = device.id,
            darkMode = "dark", accentPreset = 3, homeCardAlpha = 0.5f,
            chargingAutomationEnabled = true, chargingTargetMode = 101, chargingTargetPreset = 4,
            batteryHotThreshold = 42f, batteryRecoverThreshold = 38f,
            smartModeLight = B9xThermalLightProfile(mode = 21, speed = 40),
        )
        val json = settings.toPortableBackupJson()
        // Default settings are passed as the base, and the result must equal the source settings
        // field by field.
        assertEquals(settings, parsePortableBackup(B9xUserSettings(), json))
        // Backups before schema 22 stored the mode-21 speed mirrored.
        assertEquals(76, parsePortableBackup(B9xUserSettings(), withSchema(json, 21))!!.smartModeLight.speed)
        // Schema 34 is rejected as a whole, giving null instead of partial settings.
        assertNull(parsePortableBackup(B9xUserSettings(), withSchema(json, 34)))
        assertNull(parsePortableBackup(B9xUserSettings(), "not json"))
    }
}
