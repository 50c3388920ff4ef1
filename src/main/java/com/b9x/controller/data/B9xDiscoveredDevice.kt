/*
 * An immutable record of one found device, compared by address, name and channel.
 */
package com.b9x.controller.data

data class B9xDiscoveredDevice(
    val address: String,
    val name: String,
    val channel: String,
)
