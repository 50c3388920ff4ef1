/*
 * Uses the photo picker only from SDK 33 when it is available, returns true from SDK 37 onward,
 * and in between requires a manufacturer or brand in trustedPhotoPicker with neither in
 * unreliablePhotoPicker.
 */
package com.b9x.controller.media

object B9xMediaPickerPolicy {
    private val trustedPhotoPicker = setOf("oneplus", "oppo", "oplus", "realme")
    private val unreliablePhotoPicker = setOf("xiaomi", "redmi", "poco")

    fun preferPhotoPicker(sdk: Int, manufacturer: String?, brand: String?, available: Boolean): Boolean {
        if (sdk < 33 || !available) return false
        if (sdk >= 37) return true

        val tokens = listOfNotNull(manufacturer, brand)
            .map { it.trim().lowercase() }
        return tokens.none(unreliablePhotoPicker::contains) &&
            tokens.any(trustedPhotoPicker::contains)
    }
}
