/*
 * Breaks ties left by an earlier device comparator using lastSeenAt.
 */
package com.b9x.controller.ui

import com.b9x.controller.data.preferences.B9xSavedDevice

private class SavedDevicesLastSeenComparator(
    private val previous: Comparator<B9xSavedDevice>
) : Comparator<B9xSavedDevice> {
    override fun compare(left: B9xSavedDevice, right: B9xSavedDevice): Int {
        val previousResult = previous.compare(left, right)
        if (previousResult != 0) return previousResult
        // Comparing right against left reverses the natural order, so a larger lastSeenAt sorts
        // earlier.
        return compareValues(right.lastSeenAt, left.lastSeenAt)
    }
}
