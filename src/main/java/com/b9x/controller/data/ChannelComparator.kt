/*
 * Orders discovered devices by channel only, and compareValues sorts any null channel first.
 */
package com.b9x.controller.data

import kotlin.comparisons.compareValues

class ChannelComparator : Comparator<B9xDiscoveredDevice> {
    override fun compare(device: B9xDiscoveredDevice, other: B9xDiscoveredDevice): Int {
        return compareValues(device.channel, other.channel)
    }
}
