/*
 * Decides from firmware revision strings which palette-light features a device gets, and encodes
 * light settings as 4-byte packets. Each revision test is a regex whose lookarounds keep a version
 * from matching inside a longer one, so 18.5.2 or 8.5.20 never count as 8.5.2. configuration and
 * pixelFrame both pass every color through scale and then limitColor, and split the result over
 * two packets per index.
 */
package com.b9x.controller.redmagic

import com.b9x.controller.b9x.model.CoolerDeviceCatalog
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.text.Regex

object RedMagicFirmwareLight {
    /**
     * Matches 8.5.2 or 8.5.3 followed by R3, either directly or inside ASCII or full-width
     * parentheses, ignoring case; the trailing lookahead rejects any further letter, digit or dot.
     */
    private val memory16R3 = Regex("(?i)(?<![0-9.])v?8\\.5\\.[23](?:R3|\\s*[（(]\\s*R3(?:版)?\\s*[）)])(?![a-z0-9.])")

    fun selectable(channel: String?, revision: String?): Boolean =
        RedMagicProtocol.supportsNewTelemetryChannel(CoolerDeviceCatalog.baseChannel(channel)) &&
            ((revision?.contains(Regex("(?i)(?<![0-9.])v?8\\.5\\.[123](?![0-9.])")) == true) ||
                hasDevicePaletteMemory(revision))

    fun isMemory16R3(revision: String?): Boolean =
        revision?.contains(memory16R3) == true

    /**
     * For an R3 revision, cuts the match down to the bare version and adds the full-width suffix,
     * so "v8.5.2R3" becomes "8.5.2（R3版）"; anything else, null included, comes back unchanged.
     */
    fun displayRevision(revision: String?): String? =
        memory16R3.find(revision.orEmpty())
            ?.value
            ?.let { value -> Regex("8\\.5\\.[23]").find(value)?.value }
            ?.let { version -> "$version（R3版）" }
            ?: revision

    fun hasDevicePaletteMemory(revision: String?): Boolean =
        isMemory16R3(revision) ||
            revision?.contains(Regex("(?i)(?<![0-9.])v?8\\.[89]\\.[23](?![0-9.])")) == true

    /**
     * Null or blank revisions defer as well, not only those with palette memory.
     */
    fun deferNormalCacheReplay(revision: String?): Boolean =
        revision.isNullOrBlank() || hasDevicePaletteMemory(revision)

    fun paletteCapacity(revision: String?): Int = when {
        // The R3 test must come first: "8.5.2R3" also matches the 8.5.[23] pattern, because R is
        // neither digit nor dot, and would otherwise get 64 instead of 16. Revisions 8.8.2 and
        // 8.8.3 fall through to 8 even though hasDevicePaletteMemory accepts them.
        isMemory16R3(revision) || revision?.contains(Regex("(?i)(?<![0-9.])v?8\\.9\\.[23](?![0-9.])")) == true -> 16
        revision?.contains(Regex("(?i)(?<![0-9.])v?8\\.5\\.[23](?![0-9.])")) == true -> 64
        else -> 8
    }

    data class Effect(val id: Int, val name: String, val defaultColors: List<Int>)

    val effects = listOf(
        Effect(1, "跳动", listOf(0xFFFF364A.toInt(), 0xFF4387E8.toInt())),
        Effect(2, "多色旋转", listOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0xFFFFFF00.toInt())),
        Effect(3, "切换渐变", listOf(0xFFFF4BB4.toInt(), 0xFF527EFF.toInt())),
        Effect(4, "碰撞", listOf(0xFF00DCFF.toInt(), 0xFFFF3CD2.toInt())),
        Effect(5, "赛博朋克", listOf(0xFF00E5FF.toInt(), 0xFFFF26BE.toInt(), 0xFF7850FF.toInt())),
        Effect(6, "多彩跑马", listOf(0xFFFF0000.toInt(), 0xFFFF7800.toInt(), 0xFFFFFF00.toInt(), 0xFF00FF00.toInt(), 0xFF00FFFF.toInt(), 0xFF0000FF.toInt(), 0xFFFF00FF.toInt())),
        Effect(7, "环形流水", listOf(0xFF377EFF.toInt(), 0xFF00E1FF.toInt(), 0xFFFFFFFF.toInt())),
        Effect(8, "幻彩双追光", listOf(0xFFFF2ABE.toInt(), 0xFF00E0FF.toInt(), 0xFF7D52FF.toInt())),
    )

    const val MAX_RGB_SUM = 382
    const val MAX_WHITE_CHANNEL = 127

    private fun rgbSum(color: Int): Int =
        ((color shr 16) and 0xFF) + ((color shr 8) and 0xFF) + (color and 0xFF)

    private fun limitChannel(color: Int, rgbSum: Int, shift: Int): Int =
        (((color shr shift) and 0xFF) * MAX_RGB_SUM / rgbSum)

    // Scales all channels down proportionally so their sum does not exceed MAX_RGB_SUM.
    fun limitColor(color: Int): Int {
        val sum = rgbSum(color)
        // Colors within the cap keep their channels and only get alpha forced opaque. Otherwise
        // each channel is scaled by 382/sum with truncation: white (sum 765) gives 255*382/765 =
        // 127 per channel, sum 381.
        if (sum <= MAX_RGB_SUM) return color or 0xFF000000.toInt()
        return 0xFF000000.toInt() or
            (limitChannel(color, sum, 16) shl 16) or
            (limitChannel(color, sum, 8) shl 8) or
            limitChannel(color, sum, 0)
    }

    private fun scale(color: Int, brightness: Int): Int {
        val value = brightness.coerceIn(0, 100)
        // Adding 50 before dividing rounds to nearest: channel 255 at brightness 50 gives
        // (12750+50)/100 = 128.
        fun channel(shift: Int) = (((color shr shift) and 0xFF) * value + 50) / 100
        return 0xFF000000.toInt() or (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
    }

    fun period(speed: Int, effect: Int = 0): Int {
        // ratio falls from 1 at speed 0 to 0 at speed 100, so higher speed means a shorter period.
        // Effect 1 spans 240 down to 12 (speed 50: 12*√20 ≈ 53.7, so 54); other effects span 24
        // down to 3 (speed 50: 3*√8 ≈ 8.5, so 8).
        val ratio = 1.0 - speed.coerceIn(0, 100) / 100.0
        return when {
            effect == 1 -> (12.0 * 20.0.pow(ratio)).roundToInt().coerceIn(12, 240)
            else -> (3.0 * 8.0.pow(ratio)).roundToInt().coerceIn(3, 24)
        }
    }

    // Builds the packet sequence: header (0xF5), two packets per palette color (0xF2/0xF3), then effect settings (0xF4).
    fun configuration(
        effect: Int,
        colors: List<Int>,
        speed: Int,
        brightness: Int,
    ): List<ByteArray> {
        require(effect in 1..8)
        require(colors.isNotEmpty() && colors.size <= 64)
        // A single color is doubled so the palette has at least two entries, and the header's
        // count byte then reads 2.
        val palette = if (colors.size == 1) listOf(colors[0], colors[0]) else colors.toList()
        val packets = mutableListOf(byteArrayOf(0xF5.toByte(), palette.size.toByte(), 0, 0))
        palette.forEachIndexed { index, color ->
            val adjusted = limitColor(scale(color, brightness))
            // toByte keeps the low 8 bits, so this packet carries red and green and the 0xF3
            // packet carries blue.
            packets += byteArrayOf(
                0xF2.toByte(),
                index.toByte(),
                (adjusted shr 16).toByte(),
                (adjusted shr 8).toByte(),
            )
            packets += byteArrayOf(0xF3.toByte(), index.toByte(), adjusted.toByte(), 0)
        }
        // Brightness 100 maps to 255 and is capped to 127; brightness 40 gives 102.
        packets += byteArrayOf(
            0xF4.toByte(),
            effect.toByte(),
            period(speed, effect).toByte(),
            (brightness.coerceIn(0, 100) * 255 / 100)
                .coerceAtMost(MAX_WHITE_CHANNEL)
                .toByte(),
        )
        return packets
    }

    fun pixelFrame(colors: List<Int>, brightness: Int): List<ByteArray> {
        // Yields 32 packets with no header, using 0xF0/0xF1 in the same byte layout as 0xF2/0xF3.
        require(colors.size == 16)
        return buildList {
            colors.forEachIndexed { index, color ->
                val adjusted = limitColor(scale(color, brightness))
                add(byteArrayOf(0xF0.toByte(), index.toByte(), (adjusted shr 16).toByte(), (adjusted shr 8).toByte()))
                add(byteArrayOf(0xF1.toByte(), index.toByte(), adjusted.toByte(), 0))
            }
        }
    }
}
