/*
 * Lists appearance variants keyed by channel, where each base model's entries share its channel
 * prefix, and looks up their display names in CoolerDeviceCatalog.
 */
package com.b9x.controller.b9x.model

/** Flydigi appearance variants; [officialName] is the catalog's edition name for [channel]. */
enum class FlydigiDeviceVariant(val channel: String?) {
    /**
     * UNKNOWN carries no channel, so its officialName is whatever the catalog gives for null, or
     * an empty string.
     */
    UNKNOWN(null),
    B6X_STANDARD("b6x"), B6X_ONEPIECE("b6x_1"), B6X_HONKAI3("b6x_2"), B6X_COLLAB("b6x_collab"),
    B7X_STANDARD("b7x"), B7X_HONKAI3("b7x_2"), B7X_EVA("b7x_3"), B7X_JINGLIU("b7x_4"), B7X_GANYU("b7x_5"), B7X_COLLAB("b7x_collab"),
    B8X_STANDARD("b8x"), B8X_EVA("b8x_3"), B8X_DANHENG("b8x_4"), B8X_PANDAER("b8x_6"), B8X_COLLAB("b8x_collab"),
    B9X_STANDARD("b9x"), B9X_CYRENE("b9x_10"), B9X_EVA("b9x_11"), B9X_COLLAB("b9x_collab");

    /**
     * Computed on every read rather than stored; orEmpty turns a missing edition name into an
     * empty string.
     */
    val officialName: String get() = CoolerDeviceCatalog.editionName(channel).orEmpty()
}
