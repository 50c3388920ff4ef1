/*
 * Adds a name tiebreak to another device comparator, so name is only checked on ties.
 */
package com.b9x.controller.data

import kotlin.comparisons.compareValues

class ThenByNameComparator(
    private val previous: Comparator<B9xDiscoveredDevice>,
) : Comparator<B9xDiscoveredDevice> {
    override fun compare(device: B9xDiscoveredDevice, other: B9xDiscoveredDevice): Int {
        val result = previous.compare(device, other)
        // A nonzero result from the earlier comparator is final, and name never overrides it.
        if (result != 0) return result
        return compareValues(device.name, other.name)
    }
}
