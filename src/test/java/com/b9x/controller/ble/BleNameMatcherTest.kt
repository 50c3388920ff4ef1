/*
 * Checks BleNameMatcher.matches between an advertised name and an accepted name, and
 * Br62Protocol.looksLikeBr62Name, against names from several cooler families.
 */
package com.b9x.controller.ble

import com.b9x.controller.br62.Br62Protocol
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BleNameMatcherTest {
    @Test
    fun acceptedNamesMatchTheirFamiliesOnly() {
        assertTrue(BleNameMatcher.matches("Skirk Cooler X", "Skirk Heat Dissipator"))
        // These cases accept a leading space, a change of case and a trailing number, but not a
        // longer model word (B9XS) or an extra word (Pro, or B9X after Flydigi).
        assertTrue(BleNameMatcher.matches(" cooler b9x 2", "Cooler B9X"))
        assertFalse(BleNameMatcher.matches("Cooler B9XS", "Cooler B9X"))
        assertFalse(BleNameMatcher.matches("JACKET6 Pro", "JACKET6"))
        assertTrue(BleNameMatcher.matches("Black Shark MagCooler 6Pro 01", "Black Shark MagCooler 6Pro"))
        assertFalse(BleNameMatcher.matches("Flydigi B9X 1", "Flydigi"))
    }

    @Test
    fun br62NamesAreToldFromOtherCoolers() {
        assertTrue(Br62Protocol.looksLikeBr62Name("Black Shark MagCooler 6Pro"))
        assertTrue(Br62Protocol.SCAN_NAMES.all(Br62Protocol::looksLikeBr62Name))
        assertFalse(Br62Protocol.looksLikeBr62Name("Black Shark MagCooler 5pro"))
        assertFalse(Br62Protocol.looksLikeBr62Name("Flydigi B8X"))
        // A missing name never counts as BR62.
        assertFalse(Br62Protocol.looksLikeBr62Name(null))
    }
}
