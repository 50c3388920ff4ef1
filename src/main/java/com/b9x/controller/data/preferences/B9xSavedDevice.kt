/*
 * Describes a saved BLE cooler device, deriving its brand, model, transport and backend labels
 * from the channel on every read through CoolerDeviceCatalog.
 */
package com.b9x.controller.data.preferences

import com.b9x.controller.b9x.model.CoolerDeviceCatalog

data class B9xSavedDevice(
    val id: String,
    val bleAddress: String,
    val name: String,
    val channel: String,
    val hardwareMac: String? = null,
    val nickname: String? = null,
    val logicalMode: Int = -1,
    val lastSeenAt: Long = 0L,
) {
    val brand: String
        get() = CoolerDeviceCatalog.find(channel)?.brand?.id ?: "unknown"

    val model: String
        get() = CoolerDeviceCatalog.baseChannel(channel)

    val transport: String
        get() = when {
            CoolerDeviceCatalog.isRedMagic(channel) -> "redmagic_1011"
            CoolerDeviceCatalog.isBr62(channel) -> "br62_f530"
            CoolerDeviceCatalog.isLegacyBlackShark(channel) -> "blackshark_a0a0"
            else -> "flydigi_ffe0"
        }

    val backend: String
        get() = when {
            CoolerDeviceCatalog.isBr62(channel) -> "br62"
            CoolerDeviceCatalog.isLegacyBlackShark(channel) -> "blackshark_legacy"
            CoolerDeviceCatalog.isRedMagic(channel) -> "redmagic"
            else -> "flydigi"
        }

    /**
     * A blank nickname is skipped, then the catalog title is tried, then the name; a blank name
     * with channel "abc" yields "ABC".
     */
    val displayName: String
        get() = nickname?.takeIf { it.isNotBlank() }
            ?: CoolerDeviceCatalog.displayTitle(channel)
            ?: name.ifBlank { channel.uppercase() }
}
