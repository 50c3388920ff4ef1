/*
 * Rules for entering the firmware light modes: one base channel needs a revision in the 8.5
 * family, and mode values 301–308 and 400 count as firmware modes.
 */
package com.b9x.controller.redmagic

import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import kotlin.text.Regex

object RedMagicFirmwareLightEntryPolicy {
    private val firmware85 = Regex("(?i)(?<![0-9.])v?8\\.5\\.[0-9]+(?![0-9.])")

    fun is85Family(revision: String?): Boolean =
        revision?.contains(firmware85) == true

    fun requiresFirmware(channel: String?, revision: String?): Boolean =
        CoolerDeviceCatalog.baseChannel(channel) == "redmagic_8_pro" &&
            !is85Family(revision)

    fun isFirmwareMode(mode: Int): Boolean =
        mode in 301..308 || mode == 400
}
