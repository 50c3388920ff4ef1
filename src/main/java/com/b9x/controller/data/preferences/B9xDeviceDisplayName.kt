/*
 * Picks a display name for the cooler from the user settings, an optional BLE advertised name and
 * an optional address. Demo mode returns at once, using only the configured channel. Otherwise a
 * saved device is matched, and its nickname wins. Failing that, the catalog title for the resolved
 * identity channel is used, then a fixed label per model.
 */
package com.b9x.controller.data.preferences

import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.b9x.model.FlydigiCoolerModel
import com.b9x.controller.b9x.model.FlydigiDeviceProfiles

object B9xDeviceDisplayName {
    /**
     * configuredChannel defaults to the settings' channel and is used only when the matched device
     * has no usable channel of its own.
     */
    fun resolve(settings: B9xUserSettings, bleName: String? = null, configuredChannel: String? = settings.deviceChannel, address: String? = null): String {
        if (settings.demoModeEnabled) return CoolerDeviceCatalog.displayTitle(settings.deviceChannel) ?: FlydigiCoolerModel.fromChannel(settings.deviceChannel).displayName
        // The address match ignores case, and a null or blank address matches no device.
        val addressMatched = settings.savedDevices.firstOrNull { !address.isNullOrBlank() && it.bleAddress.equals(address, ignoreCase = true) }
        // Fall back to the active or last device only when no address was given
        val active = addressMatched
            ?: if (address.isNullOrBlank()) {
                // The active device id is tried before the last-used address.
                settings.savedDevices.firstOrNull { it.id == settings.activeDeviceId }
                    ?: settings.savedDevices.firstOrNull { !settings.lastDeviceAddress.isNullOrBlank() && it.bleAddress.equals(settings.lastDeviceAddress, ignoreCase = true) }
            } else null
        // A nickname that trims to blank is skipped rather than returned.
        active?.nickname?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        // A channel of "auto" counts as none, so configuredChannel is used in its place.
        val activeChannel = active?.channel?.takeIf { it.isNotBlank() && it != "auto" }
        val advertisedOrKnown = FlydigiDeviceProfiles.channelForAdvertisedName(bleName)
        val identityChannel = CoolerDeviceCatalog.resolveIdentityChannel(activeChannel ?: configuredChannel, advertisedOrKnown)
        CoolerDeviceCatalog.displayTitle(identityChannel)?.takeIf { it.isNotBlank() }?.let { return it }
        return when (FlydigiCoolerModel.fromChannel(identityChannel)) {
            FlydigiCoolerModel.B9X -> "B9X"; FlydigiCoolerModel.B8X -> "B8X"; FlydigiCoolerModel.B7X -> "B7X"; FlydigiCoolerModel.B6X -> "B6X"
            FlydigiCoolerModel.REDMAGIC_5_PRO -> "红魔 5 Pro"; FlydigiCoolerModel.REDMAGIC_6_PRO -> "红魔 6 Pro"
            FlydigiCoolerModel.REDMAGIC_6_PRO_PLUS -> "红魔 6 Pro+"; FlydigiCoolerModel.REDMAGIC_8_PRO -> "红魔 8 Pro"
            FlydigiCoolerModel.BLACKSHARK_5_PRO -> "黑鲨 5 Pro"; FlydigiCoolerModel.BLACKSHARK_6_PRO -> "黑鲨 6 Pro"
            // Only UNSELECTED falls back to the trimmed advertised name, and if that is null or
            // blank the generic cooler label is returned.
            FlydigiCoolerModel.UNSELECTED -> bleName?.trim()?.takeIf { it.isNotBlank() } ?: "散热器"
        }
    }
}
