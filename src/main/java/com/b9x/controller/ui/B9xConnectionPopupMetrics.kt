/*
 * Holds the popup's fixed dp sizes. Width is derived from the screen width, and heights from a
 * content-mode string, where only the exact value "compact" selects the smaller sizes.
 */
package com.b9x.controller.ui

/**
 * Shared layout geometry for connection-image popup surfaces.
 */
internal object B9xConnectionPopupMetrics {
    const val MIN_WIDTH_DP = 280
    const val MAX_WIDTH_DP = 420
    const val HORIZONTAL_MARGIN_DP = 12
    const val BOTTOM_MARGIN_DP = 8

    const val COMPACT_HEIGHT_DP = 206
    const val STANDARD_HEIGHT_DP = 338
    const val COMPACT_DEVICE_IMAGE_HEIGHT_DP = 76
    const val STANDARD_DEVICE_IMAGE_HEIGHT_DP = 178

    const val HEADER_HEIGHT_DP = 40
    const val ACTION_HEIGHT_DP = 46
    const val CORNER_RADIUS_DP = 28
    const val CONTENT_HORIZONTAL_PADDING_DP = 16
    const val CONTENT_VERTICAL_PADDING_DP = 10
    const val CONTENT_GAP_DP = 8

    fun popupWidthDp(screenWidthDp: Int): Int {
        // The margin is taken off both sides, with a floor of 1. For example, 320 dp gives 296,
        // kept as is; 280 gives 256, which is returned below the minimum rather than raised to it;
        // 500 gives 476, capped at 420.
        val available = (screenWidthDp - HORIZONTAL_MARGIN_DP * 2).coerceAtLeast(1)
        return when {
            available < MIN_WIDTH_DP -> available
            else -> available.coerceAtMost(MAX_WIDTH_DP)
        }
    }

    fun popupHeightDp(contentMode: String): Int =
        if (contentMode == "compact") COMPACT_HEIGHT_DP else STANDARD_HEIGHT_DP

    fun deviceImageHeightDp(contentMode: String): Int =
        if (contentMode == "compact") {
            COMPACT_DEVICE_IMAGE_HEIGHT_DP
        } else {
            STANDARD_DEVICE_IMAGE_HEIGHT_DP
        }
}
