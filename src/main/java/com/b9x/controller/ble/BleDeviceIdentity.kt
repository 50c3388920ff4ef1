/*
 * Resolves which name and connection channel a cooler device uses. A trimmed, non-blank advertised
 * name wins over the cached one, and a saved channel other than "auto" wins over anything derived
 * from that name.
 */
package com.b9x.controller.ble

import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.b9x.model.FlydigiDeviceProfiles

object BleDeviceIdentity {
    val redMagic6Names = setOf(
        "RM Magcooler 6", "RM Magcooler 4pro", "红魔散热器6", "红魔散热器 6",
        "JACKET6", "REDMAGIC Cooler 6"
    )

    val redMagic6PlusNames = setOf(
        "RM Magcooler 6pro", "RM Magcooler 6 Pro", "红魔散热器6pro", "红魔散热器 6pro",
        "PA1246", "JACKET6Pro", "JACKET6 Pro", "REDMAGIC Cooler 6 pro+", "REDMAGIC Cooler 6 pro +",
        "REDMAGIC Cooler 6pro+"
    )

    fun observedName(advertised: String?, cached: String?): String? =
        advertised?.trim()?.takeIf { it.isNotBlank() } ?: cached?.trim()?.takeIf { it.isNotBlank() }

    /**
     * Example: if the saved channel is "auto" and no profile matches the observed name, the result
     * is the normalized configured channel.
     */
    fun connectionChannel(saved: String?, configured: String?, advertised: String?, cached: String?): String {
        val normalizedSaved = CoolerDeviceCatalog.normalizeChannel(saved)
        if (normalizedSaved != "auto") return normalizedSaved
        val observed = observedName(advertised, cached)
        return FlydigiDeviceProfiles.channelForAdvertisedName(observed)
            ?: CoolerDeviceCatalog.normalizeChannel(configured)
    }
}
