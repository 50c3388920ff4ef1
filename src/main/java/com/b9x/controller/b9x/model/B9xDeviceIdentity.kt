/*
 * Holds a resolved cooler's model name, edition label, optional appearance ID and confidence text.
 */
package com.b9x.controller.b9x.model

data class B9xDeviceIdentity(
    val modelName: String,
    val editionLabel: String,
    val appearanceId: Int?,
    val confidence: String,
)
