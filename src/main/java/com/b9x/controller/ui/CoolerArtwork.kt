/*
 * Maps a controller's advertised name, stored channel and optional appearance ID to a drawable
 * resource for its artwork. resolvedChannel first derives a channel from the name through
 * FlydigiDeviceProfiles. It then lets CoolerDeviceCatalog combine that with the given channel, and
 * swaps in a collaboration-variant channel when the appearance ID matches one listed for the base.
 * deviceRes looks that channel up exactly, retries on its base channel, and finally falls back to
 * the b9x image. homeRes overrides the br-series entries and delegates the rest to deviceRes. No
 * state is kept, so each call recomputes the channel.
 */
package com.b9x.controller.ui

import com.b9x.controller.R
import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import com.b9x.controller.b9x.model.FlydigiDeviceProfiles

object CoolerArtwork {

    /** 按外观 ID 映射到联名款渠道，未匹配时返回 null。 */
    private fun channelFromAppearance(base: String, appearanceId: Int?): String? = when (base) {
        "b6x" -> when (appearanceId) {
            // Only the IDs listed under each base map to a variant; a null ID or an unlisted one,
            // such as 1 for b7x, falls to else and returns null.
            1 -> "b6x_1"
            2 -> "b6x_2"
            else -> null
        }
        "b7x" -> when (appearanceId) {
            2 -> "b7x_2"
            3 -> "b7x_3"
            4 -> "b7x_4"
            5 -> "b7x_5"
            else -> null
        }
        "b8x" -> when (appearanceId) {
            3 -> "b8x_3"
            4 -> "b8x_4"
            6 -> "b8x_6"
            else -> null
        }
        "b9x" -> when (appearanceId) {
            10 -> "b9x_10"
            11 -> "b9x_11"
            else -> null
        }
        else -> null
    }

    /**
     * Returns the appearance variant when one exists for the base, else the catalog-resolved
     * channel; for example, base b8x with appearanceId 4 gives b8x_4, while a null appearanceId
     * leaves resolved as it is.
     */
    fun resolvedChannel(name: String?, channel: String?, appearanceId: Int? = null): String {
        val advertised = FlydigiDeviceProfiles.channelForAdvertisedName(name)
        val resolved = CoolerDeviceCatalog.resolveIdentityChannel(channel, advertised)
        val base = CoolerDeviceCatalog.baseChannel(resolved)
        // A br62 base skips the appearance lookup, so its catalog-resolved channel is returned
        // untouched.
        if (base != "br62") {
            channelFromAppearance(base, appearanceId)?.let { return it }
        }
        return resolved
    }

    /**
     * Exact channel names are matched first, and anything unmatched is retried on its base
     * channel. An unknown base falls back to the b9x artwork, so a drawable is always returned,
     * even for a null name and channel.
     */
    fun deviceRes(name: String?, channel: String? = null, appearanceId: Int? = null): Int {
        val ch = resolvedChannel(name, channel, appearanceId)
        return when (ch) {
            "br41" -> R.drawable.blackshark_br41
            "br42" -> R.drawable.blackshark_br42
            "br52" -> R.drawable.blackshark_br52
            "br52_ag" -> R.drawable.blackshark_br52_ag
            "br62_fanren" -> R.drawable.blackshark_br62_fanren
            "br62_yuanshen" -> R.drawable.blackshark_br62_yuanshen
            "br62" -> R.drawable.blackshark_br62_standard
            "redmagic_5_pro" -> R.drawable.redmagic_5_pro
            "redmagic_6_pro" -> R.drawable.redmagic_6_pro_plus
            "redmagic_6_pro_plus" -> R.drawable.redmagic_6_pro_plus_black
            "redmagic_6_pro_plus_black" -> R.drawable.redmagic_6_pro_plus_black
            "redmagic_6_pro_plus_white" -> R.drawable.redmagic_6_pro_plus_white
            "redmagic_8_pro" -> R.drawable.redmagic_8_pro
            "redmagic_8_pro_black" -> R.drawable.redmagic_8_pro_black
            "redmagic_8_pro_white" -> R.drawable.redmagic_8_pro_white
            "b6x" -> R.drawable.flydigi_device_b6x
            "b6x_2" -> R.drawable.flydigi_b6x_honkai3
            "b6x_collab" -> R.drawable.flydigi_b6x_onepiece
            "b6x_1" -> R.drawable.flydigi_b6x_onepiece
            "b7x" -> R.drawable.flydigi_device_b7x
            "b7x_2" -> R.drawable.flydigi_b7x_honkai3
            "b7x_3" -> R.drawable.flydigi_b7x_eva
            "b7x_4" -> R.drawable.flydigi_b7x_jingliu
            "b7x_5" -> R.drawable.flydigi_b7x_ganyu
            "b7x_collab" -> R.drawable.flydigi_b7x_eva
            "b8x" -> R.drawable.flydigi_device_b8x
            "b8x_3" -> R.drawable.flydigi_b8x_eva
            "b8x_4" -> R.drawable.flydigi_b8x_danheng_imbibitor_lunae
            "b8x_6" -> R.drawable.flydigi_b8x_pandaer
            "b9x" -> R.drawable.flydigi_device_b9x
            "b9x_10" -> R.drawable.flydigi_b9x_cyrene
            "b9x_11" -> R.drawable.flydigi_b9x_eva
            else -> when (CoolerDeviceCatalog.baseChannel(ch)) {
                "br41" -> R.drawable.blackshark_br41
                "br42" -> R.drawable.blackshark_br42
                "br52" -> R.drawable.blackshark_br52
                "br62" -> R.drawable.blackshark_br62_standard
                "redmagic_5_pro" -> R.drawable.redmagic_5_pro
                "redmagic_6_pro" -> R.drawable.redmagic_6_pro_plus
                "redmagic_6_pro_plus" -> R.drawable.redmagic_6_pro_plus_black
                "redmagic_8_pro" -> R.drawable.redmagic_8_pro
                "b6x" -> R.drawable.flydigi_device_b6x
                "b7x" -> R.drawable.flydigi_device_b7x
                "b8x" -> R.drawable.flydigi_device_b8x
                "b9x" -> R.drawable.flydigi_device_b9x
                else -> R.drawable.flydigi_device_b9x
            }
        }
    }

    /** 首页主图：br62 系列使用正面图，其余同 [deviceRes]。 */
    fun homeRes(name: String?, channel: String? = null, appearanceId: Int? = null): Int {
        // The channel is resolved here only to pick the br-series home images; every other channel
        // calls deviceRes, which resolves the same inputs again.
        val ch = resolvedChannel(name, channel, appearanceId)
        return when (ch) {
            "br62" -> R.drawable.blackshark_br62_standard_front
            "br62_fanren" -> R.drawable.blackshark_br62_fanren_front
            "br62_yuanshen" -> R.drawable.blackshark_br62_yuanshen_front
            "br41" -> R.drawable.blackshark_br41
            "br42" -> R.drawable.blackshark_br42
            "br52" -> R.drawable.blackshark_br52
            "br52_ag" -> R.drawable.blackshark_br52_ag
            else -> deviceRes(name, channel, appearanceId)
        }
    }
}
