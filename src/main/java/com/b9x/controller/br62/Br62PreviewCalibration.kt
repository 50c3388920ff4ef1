/*
 * Converts a packet RGB value and a brightness into the color used for an on-screen preview. The
 * correction settings are kept in private shared preferences: the device's white value, whether
 * pure 0xffffff shows as black, and a preview gamma. toPreviewRgb reads all three on each call,
 * picks a base color, then scales every channel by the same brightness factor.
 */
package com.b9x.controller.br62

import android.content.Context
import android.content.SharedPreferences
import kotlin.math.pow
import kotlin.math.roundToInt

class Br62PreviewCalibration(context: Context) {
    private val prefs = context.getSharedPreferences("br62_preview_calibration_v13", Context.MODE_PRIVATE)

    var deviceWhiteRgb: Int
        get() = prefs.getInt(KEY_WHITE, DEFAULT_WHITE) and 0xffffff
        set(value) { prefs.edit().putInt(KEY_WHITE, value and 0xffffff).apply() }

    var full255LooksBlack: Boolean
        get() = prefs.getBoolean(KEY_255_BLACK, true)
        set(value) { prefs.edit().putBoolean(KEY_255_BLACK, value).apply() }

    var previewGamma: Float
        get() = prefs.getFloat(KEY_GAMMA, 1f).coerceIn(0.55f, 2.2f)
        set(value) { prefs.edit().putFloat(KEY_GAMMA, value.coerceIn(0.55f, 2.2f)).apply() }

    fun reset() = prefs.edit().clear().apply()

    fun toPreviewRgb(packetRgb: Int, brightness: Int): Int {
        val source = packetRgb and 0xffffff
        val base = when {
            // Checked first, so if deviceWhiteRgb is 0xffffff this branch wins over the black rule
            // below.
            source == deviceWhiteRgb -> 0xffffff
            full255LooksBlack && source == 0xffffff -> 0
            else -> OBSERVED_COLOR_LUT[source] ?: source
        }
        // Brightness is clamped to at least 1, so the factor never reaches zero; at 50 with gamma
        // 1 it is 0.5, and a 0xff channel becomes round(127.5) = 128.
        val amount = (brightness.coerceIn(1, 100) / 100f).pow(previewGamma)
        fun ch(shift: Int) = (((base shr shift) and 0xff) * amount).roundToInt().coerceIn(0, 255)
        return (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    companion object {
        const val DEFAULT_WHITE = 0xff19ff
        private const val KEY_WHITE = "device_white_rgb"
        private const val KEY_255_BLACK = "full_255_looks_black"
        private const val KEY_GAMMA = "preview_gamma"

        // Packet RGB -> observed preview RGB.
        private val OBSERVED_COLOR_LUT = mapOf(
            0xff0000 to 0xff6a3a,
            0x00ff00 to 0x17fff2,
            0x0000ff to 0x18c7ff,
            0x00ffff to 0x14f5ff,
            0xff00ff to 0xf4a0ff,
            0xffff00 to 0xf5ffd8
        )
    }
}
