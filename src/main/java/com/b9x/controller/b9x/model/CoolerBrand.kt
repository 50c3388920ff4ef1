/*
 * Enumerates the supported cooler brands with a stable ID and display name.
 */
package com.b9x.controller.b9x.model

enum class CoolerBrand(
    val id: String,
    val displayName: String,
) {
    FLYDIGI("flydigi", "飞智"),
    BLACKSHARK("blackshark", "黑鲨"),
    REDMAGIC("redmagic", "红魔"),
}
