/*
 * Checks how FlydigiDeviceVariants.resolve picks a variant from a key, a number and an optional
 * name: b7x_3 gives JINGLIU for 4 and EVA for 0, while keys such as b6x and br62 give UNKNOWN
 * whatever else is passed.
 */
package com.b9x.controller.b9x.model

import org.junit.Assert.assertEquals
import org.junit.Test

class FlydigiDeviceVariantsTest {
    @Test
    fun appearanceIdWinsOverChannelAndUnlistedIdsAreUnknown() {
        assertEquals(FlydigiDeviceVariant.B7X_JINGLIU, FlydigiDeviceVariants.resolve("b7x_3", 4, null))
        assertEquals(FlydigiDeviceVariant.B7X_EVA, FlydigiDeviceVariants.resolve("b7x_3", 0, null))
        assertEquals(FlydigiDeviceVariant.B8X_EVA, FlydigiDeviceVariants.resolve("auto", 3, "Flydigi B8X"))
        assertEquals(FlydigiDeviceVariant.B9X_STANDARD, FlydigiDeviceVariants.resolve("b9x", null, null))
        assertEquals(FlydigiDeviceVariant.UNKNOWN, FlydigiDeviceVariants.resolve("b6x", 3, null))
        assertEquals(FlydigiDeviceVariant.UNKNOWN, FlydigiDeviceVariants.resolve("br62", 1, "Flydigi B6X"))
        assertEquals("镜流", FlydigiDeviceVariant.B7X_JINGLIU.officialName)
    }
}
