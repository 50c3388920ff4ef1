/*
 * Computes the 16 LED colors that a lighting config shows at a given moment. frame turns elapsed
 * milliseconds into time units, then into a step counter using RedMagicFirmwareLight.period.
 * frameAtStep then draws that step: pixel mode maps colors directly, while effects 1–8 index a
 * palette scaled by brightness. Colors are 0xRRGGBB ints, and effects 5 and 8 add white comets
 * capped at MAX_WHITE_CHANNEL.
 */
package com.b9x.controller.redmagic

object RedMagicLightPreview {
    fun frame(config: RedMagicLightingStore.Config, elapsedMs: Long): List<Int> {
        val effectId = (config.mode - 300)
            .coerceIn(1, 8)
        val period = RedMagicFirmwareLight.period(config.speed, effectId)
        // Each unit is 4.096 ms, so 1000 ms gives 244 units. Negative times count as 0.
        val elapsedUnit = elapsedMs.coerceAtLeast(0L) * 1_000L / 4_096L
        // Effect 1 alternates a lit step of `period` with a dark gap before the next color.
        val counter = if (effectId == 1) {
            // With period 30 the cycle is 40 units. At unit 75, 75/40 = 1 gives 2, and 75%40 = 35
            // ≥ 30 adds 1, so the counter is 3: an odd, dark step.
            elapsedUnit / (period + (period / 3).coerceAtLeast(3)) * 2L +
                if (elapsedUnit % (period + (period / 3).coerceAtLeast(3)) >= period) 1L else 0L
        } else {
            elapsedUnit / period
        }
        return frameAtStep(config, counter)
    }

    fun frameAtStep(config: RedMagicLightingStore.Config, step: Long): List<Int> {
        // An empty palette becomes a single black entry.
        val colors = config.colors.ifEmpty { listOf(0) }
        if (config.mode == 400) {
            return List(16) { pos ->
                val physical = colors.getOrElse(pos) { 0 }
                output(physical, config.brightness)
            }
        }
        // A single color is doubled so that the wrap-around and blend steps have two entries.
        val expanded = if (colors.size == 1) colors + colors else colors
        val palette = expanded.map { output(it, config.brightness) }
        val effectId = (config.mode - 300)
            .coerceIn(1, 8)
        val counter = step.coerceAtLeast(0)
        val count = 16
        // The index wraps modulo the palette size.
        fun colorAt(index: Long): Int = palette[(index % palette.size).toInt()]
        val frame = MutableList(count) { 0 }
        when (effectId) {
            1 -> {
                return List(count) { if (counter % 2L == 0L) colorAt(counter / 2L) else 0 }
            }

            2 -> {
                return List(count) { led ->
                    colorAt(
                        if (palette.size > count) {
                            (led + counter) % palette.size
                        } else {
                            (((led - counter).toInt() and 0x0F) * palette.size shr 4).toLong()
                        },
                    )
                }
            }

            3, 8 -> {
                // At step 20 this is 12/16 of color 1 plus 4/16 of color 2. The fade moves to the
                // next color pair every 16 steps.
                val fading = blend(colorAt(counter / count), colorAt(counter / count + 1L), (counter % count).toInt())
                frame.indices.forEach { frame[it] = fading }
            }

            4 -> {
                // "and 0x0F" wraps negative positions too, since -1 becomes 15. Where the two
                // segments overlap, the second write wins.
                repeat(3) { frame[(counter - it).toInt() and 0x0F] = colorAt(counter / count) }
                repeat(2) { frame[(count / 2 - counter + it).toInt() and 0x0F] = colorAt(counter / count + 1L) }
            }

            5 -> {
                for (index in frame.indices) {
                    val source = if (palette.size > count) {
                        (index + counter % 256L / 4L) % palette.size
                    } else {
                        ((((index + counter / 4L).toInt()) and 0x0F) * palette.size shr 4).toLong()
                    }
                    frame[index] = colorAt(source)
                }
            }

            6 -> {
                repeat(3) { tail ->
                    var color = colorAt(counter / 2L + tail)
                    if (tail > 0) {
                        // Factor 8 scales each channel to 5/8 and factor 16 to 5/16, so 200
                        // becomes 125 and then 62.
                        color = tailColor(color, if (tail == 1) 8 else 16)
                    }
                    frame[(counter - tail).toInt() and 0x0F] = color
                }
            }

            7 -> {
                // Phases 0–15 fill LEDs 0 to phase, and phases 16–30 clear from LED 0. At phase
                // 20, LEDs 5–15 are lit. The color changes once per 31-step cycle.
                val phase = (counter % 31L).toInt()
                return List(count) { led ->
                    val visible = if (phase < 16) led <= phase else led > phase - 16
                    if (visible) colorAt(counter / 31L) else 0
                }
            }
        }
        // Effects 5 and 8 overlay fading white comets, one or two of them.
        if (effectId == 5 || effectId == 8) {
            // Brightness 80 gives 204, before the firmware cap.
            val whiteLevel = (config.brightness.coerceIn(0, 100) * 255 / 100).coerceAtMost(RedMagicFirmwareLight.MAX_WHITE_CHANNEL)
            val whiteGroups = if (effectId == 8) 2 else 1
            repeat(whiteGroups) { group ->
                repeat(3) { tail ->
                    val level = whiteLevel shr tail
                    // The second group is offset by 8 LEDs, to the opposite side. The level halves
                    // along each tail, 204, 102, 51, as equal-channel gray.
                    frame[(group * 8 + counter - tail).toInt() and 0x0F] =
                        level or (level shl 16) or (level shl 8)
                }
            }
        }
        return frame
    }

    private fun output(rgb: Int, brightness: Int): Int {
        val scale = brightness.coerceIn(0, 100)
        // Rounds to nearest, so 255 at brightness 50 gives (12750+50)/100 = 128.
        fun channel(shift: Int): Int = ((((rgb ushr shift) and 0xFF) * scale) + 50) / 100
        return RedMagicFirmwareLight.limitColor((channel(16) shl 16) or (channel(8) shl 8) or channel(0)) and 0xFFFFFF
    }

    private fun blend(from: Int, to: Int, amount: Int): Int {
        fun channel(shift: Int): Int = ((((from ushr shift) and 0xFF) * (16 - amount)) +
            (((to ushr shift) and 0xFF) * amount)) shr 4
        return (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
    }

    private fun tailColor(rgb: Int, factor: Int): Int {
        fun channel(shift: Int): Int = ((rgb ushr shift) and 0xFF) * 5 / factor
        return (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
    }
}
