/*
 * Adds an address tiebreak to another device comparator, so address is only checked on ties.
 */
package com.b9x.controller.data

import kotlin.comparisons.compareValues

class ThenByAddressComparator(
    private val previous: Comparator<B9xDiscoveredDevice>,
) : Comparator<B9xDiscoveredDevice> {
    override fun compare(device: B9xDiscoveredDevice, other: B9xDiscoveredDevice): Int {
        val result = previous.compare(device, other)
        // A nonzero result from the earlier comparator is final, and address never overrides it.
        if (result != 0) return result
        return compareValues(device.address, other.address)
    }
}
