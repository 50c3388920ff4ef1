/*
 * Holds one cooler edition's channel, base channel, brand, display texts and optional
 * collaboration and appearance data.
 */
package com.b9x.controller.b9x.model

data class CoolerDeviceEdition(
    val channel: String,
    val baseChannel: String,
    val brand: CoolerBrand,
    val familyName: String,
    val editionName: String,
    val displayName: String,
    val tagline: String,
    val collaboration: Boolean = false,
    val appearanceId: Int? = null,
    val selectable: Boolean = true,
)
