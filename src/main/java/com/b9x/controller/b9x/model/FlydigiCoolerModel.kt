/*
 * Lists the supported cooler models, each with a channel string and a display name, and resolves a
 * channel string back to its model.
 */
package com.b9x.controller.b9x.model

enum class FlydigiCoolerModel(
    val channel: String,
    val displayName: String,
) {
    /**
     * Fallback model for any channel that matches no other entry.
     */
    UNSELECTED("auto", "未选择"),
    B6X("b6x", "B6X"),
    B7X("b7x", "B7X"),
    B8X("b8x", "B8X"),
    B9X("b9x", "B9X"),
    BLACKSHARK_6_PRO("br62", "黑鲨 6 Pro"),
    BLACKSHARK_5_PRO("br52", "黑鲨 5 Pro"),
    REDMAGIC_5_PRO("redmagic_5_pro", "红魔 5 Pro"),
    REDMAGIC_6_PRO("redmagic_6_pro", "红魔 6 Pro"),
    REDMAGIC_6_PRO_PLUS("redmagic_6_pro_plus", "红魔 6 Pro+"),
    REDMAGIC_8_PRO("redmagic_8_pro", "红魔 8 Pro");

    companion object {
        /**
         * Reduces the input with CoolerDeviceCatalog.baseChannel first, then matches the result
         * exactly; any value not listed here, including "auto", gives UNSELECTED.
         */
        fun fromChannel(channel: String?): FlydigiCoolerModel =
            when (CoolerDeviceCatalog.baseChannel(channel)) {
                "b6x" -> B6X
                "b7x" -> B7X
                "b8x" -> B8X
                "b9x" -> B9X
                "br62" -> BLACKSHARK_6_PRO
                "br52" -> BLACKSHARK_5_PRO
                "redmagic_5_pro" -> REDMAGIC_5_PRO
                "redmagic_6_pro" -> REDMAGIC_6_PRO
                "redmagic_6_pro_plus" -> REDMAGIC_6_PRO_PLUS
                "redmagic_8_pro" -> REDMAGIC_8_PRO
                else -> UNSELECTED
            }
    }
}
