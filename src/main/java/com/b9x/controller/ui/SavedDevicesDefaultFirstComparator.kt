/*
 * Chains onto an earlier device comparator and, only when that comparator reports a tie, sorts the
 * device whose id equals the settings' default id ahead of the others.
 */
package com.b9x.controller.ui

import com.b9x.controller.data.preferences.B9xSavedDevice
import com.b9x.controller.data.preferences.B9xUserSettings

private class SavedDevicesDefaultFirstComparator(
    private val previous: Comparator<B9xSavedDevice>,
    private val settings: B9xUserSettings
) : Comparator<B9xSavedDevice> {
    override fun compare(left: B9xSavedDevice, right: B9xSavedDevice): Int {
        val previousResult = previous.compare(left, right)
        if (previousResult != 0) return previousResult
        val leftDefault = left.id == settings.defaultDeviceId
        val rightDefault = right.id == settings.defaultDeviceId
        // Swapped arguments make true sort first: if left is the default and right is not,
        // compareValues(false, true) is negative, so left comes first; if both or neither are the
        // default, the result is 0.
        return compareValues(rightDefault, leftDefault)
    }
}
