/*
 * Sorts saved devices so the one whose id equals activeId comes before all others.
 */
package com.b9x.controller.ui

import com.b9x.controller.data.preferences.B9xSavedDevice

private class ActiveDeviceFirstComparator(
    private val activeId: String?
) : Comparator<B9xSavedDevice> {
    override fun compare(
        a: B9xSavedDevice,
        b: B9xSavedDevice
    ): Int =
        compareValues(
            b.id == activeId,
            a.id == activeId,
        )
}
