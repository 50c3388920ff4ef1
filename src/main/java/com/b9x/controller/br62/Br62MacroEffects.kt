/*
 * Builds frame lists for named lighting effects on a ring of 16 LED slots, each returned as a list
 * of Br62MacroStore.Frame. Every effect except dualZoneFlash sends its input colours through
 * palette() and turns speedPercent into a per-frame time with frameDuration(). It then paints 16
 * visual slots per pose, passes most poses through Br62LedLayout.placeVisualColors, and wraps each
 * pose with frame(), which clamps timing and brightness. Colours are recalibrated at each stage,
 * so pure white leaves as DEVICE_WHITE. generate() maps string ids to effects; the object holds no
 * mutable state.
 */
package com.b9x.controller.br62

import kotlin.math.abs

object Br62MacroEffects {
    /**
     * Black, and also the unlit marker that dualArcGlow later replaces with DEVICE_WHITE.
     */
    private const val OFF = 0x000000
    /**
     * Shortest frame time: frameDuration raises each fast limit to this value, and frame() clamps
     * every duration to at least this value.
     */
    private const val CALIBRATED_MIN_FRAME_MS = 55
    /**
     * Fallback when the caller passes no colours, and the default colour list for several effects.
     */
    private val DEFAULT_PALETTE = listOf(0x00D8FF, 0xFF36D1, 0xFFE56A, 0x7D5CFF)
    /**
     * Stands in for pure white through calibratedDeviceColor, and also serves as the flash and
     * highlight colour in the collision and glow effects.
     */
    private const val DEVICE_WHITE = 0xFF19FF

    /**
     * Scales each 8-bit channel by factor, truncating and clamping to 0..255, and drops bits above
     * 24; dim(0x00D8FF, 0.5f) gives green 216 * 0.5 = 108 and blue 127.5 → 127, so 0x006C7F.
     */
    private fun dim(color: Int, factor: Float): Int {
        val red = (((color shr 16) and 0xFF) * factor).toInt().coerceIn(0, 255)
        val green = (((color shr 8) and 0xFF) * factor).toInt().coerceIn(0, 255)
        val blue = ((color and 0xFF) * factor).toInt().coerceIn(0, 255)
        return (red shl 16) or (green shl 8) or blue
    }

    /**
     * Linear per-channel mix with amount clamped to 0..1, so 0 returns a and 1 returns b; a
     * channel going from 0 to 255 at 0.5 yields 127 after truncation.
     */
    private fun blend(a: Int, b: Int, amount: Float): Int {
        val t = amount.coerceIn(0f, 1f)
        fun channel(shift: Int): Int {
            val start = (a shr shift) and 0xFF
            val end = (b shr shift) and 0xFF
            return (start + (end - start) * t).toInt().coerceIn(0, 255)
        }

        return (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
    }

    /**
     * Keeps at most six colours, calibrates them and never returns an empty list, so color()'s
     * modulo by palette.size cannot divide by zero.
     */
    private fun palette(input: List<Int>): List<Int> = input
        .take(6)
        .map { calibratedDeviceColor(it) }
        .ifEmpty { DEFAULT_PALETTE.map { calibratedDeviceColor(it) } }

    /**
     * Floored modulo, so negative indexes wrap too: index -1 with four colours gives ((-1 % 4) +
     * 4) % 4 = 3, which the trails in comet and twinOrbit rely on.
     */
    private fun color(palette: List<Int>, index: Int): Int =
        palette[((index % palette.size) + palette.size) % palette.size]

    /**
     * Paints (slot, colour) pairs over a 16-slot base and wraps any slot number, negative or above
     * 15, into 0..15. Later pairs overwrite earlier ones at the same slot, so the order inside the
     * array decides which colour shows.
     */
    private fun ring(points: Array<Pair<Int, Int>>, base: Int = OFF): List<Int> {
        val visualColors = MutableList(16) { base }
        for ((slot, color) in points) visualColors[((slot % 16) + 16) % 16] = calibratedDeviceColor(color)
        return Br62LedLayout.placeVisualColors(visualColors)
    }

    /**
     * Puts the same colour on all 16 slots; it is handed to frame() without going through
     * Br62LedLayout.
     */
    private fun uniform(color: Int): List<Int> =
        List(16) { calibratedDeviceColor(color) }

    /**
     * True when slot lies within length slots counted forward from start, wrapping past 15; start
     * 12 with length 8 covers slots 12..15 and 0..3.
     */
    private fun inArc(slot: Int, start: Int, length: Int = 8): Boolean =
        ((slot - start) % 16 + 16) % 16 < length

    /**
     * Maps speed 0 to slow and 100 to the fast limit linearly, after raising fast to
     * CALIBRATED_MIN_FRAME_MS. With slow 175 and fast 52 the limit becomes 55, so speed 50 gives
     * 175 - 120 * 0.5 = 115 ms.
     */
    private fun frameDuration(speedPercent: Int, slow: Int = 175, fast: Int = 52): Int {
        val circularSpeed = speedPercent.coerceIn(0, 100)
        val effectiveFast = maxOf(fast, CALIBRATED_MIN_FRAME_MS)
        return (slow - (slow - effectiveFast) * circularSpeed / 100f)
            .toInt()
            .coerceIn(effectiveFast, slow)
    }

    /**
     * Final wrap for every frame: duration is kept within 55..0xFFFF, interval within 0..0xFFFF
     * and brightness within 1..100. Colours are calibrated again, which leaves DEVICE_WHITE and
     * any colour that is already calibrated unchanged.
     */
    private fun frame(colors: List<Int>, duration: Int, brightness: Int, interval: Int = 0) =
        Br62MacroStore.Frame(
            duration.coerceIn(CALIBRATED_MIN_FRAME_MS, 0xFFFF),
            interval.coerceIn(0, 0xFFFF),
            brightness.coerceIn(1, 100),
            colors.map { calibratedDeviceColor(it) },
        )

    /**
     * Returns 15 frames: four approach poses, a white impact ring, a gold afterglow, four poses
     * that carry the colours back on swapped sides, four fading poses and a blank frame. Missing
     * palette entries cascade: gold falls back to DEVICE_WHITE, purple to gold, and orange and
     * blue to purple. The default four-colour palette therefore draws orange and blue in its
     * fourth colour.
     */
    fun collision(colors: List<Int> = DEFAULT_PALETTE, speedPercent: Int = 55, brightnessPercent: Int = 100): List<Br62MacroStore.Frame> {
        val palette = palette(colors)
        val cyan = color(palette, 0)
        val pink = color(palette, 1)
        val gold = if (palette.size >= 3) color(palette, 2) else DEVICE_WHITE
        val purple = if (palette.size >= 4) color(palette, 3) else gold
        val orange = if (palette.size >= 5) color(palette, 4) else purple
        val blue = if (palette.size >= 6) color(palette, 5) else purple
        // Speed maps to 205..62 ms. The default 55% gives 205 - 143 * 0.55 = 126 ms, and later
        // frames scale this value, for example 0.86 * 126 = 108 ms for the impact ring.
        val duration = frameDuration(speedPercent, slow = 205, fast = 62)

        val frames = mutableListOf<Br62MacroStore.Frame>()
        // Steps 0..3 move the bright heads from slots 0, 1, 8 and 9 until they reach 4, 5, 12 and
        // 13.
        repeat(4) { step ->
            frames += frame(collisionApproachFrame(pink, cyan, step), duration, brightnessPercent)
        }
        // Impact ring: white on the four slots the heads reached, gold on each side and 30% gold
        // beyond, held slightly shorter than a normal frame.
        frames += frame(
            ring(
                arrayOf(
                    4 to DEVICE_WHITE,
                    5 to DEVICE_WHITE,
                    12 to DEVICE_WHITE,
                    13 to DEVICE_WHITE,
                    3 to gold,
                    6 to gold,
                    11 to gold,
                    14 to gold,
                    2 to dim(gold, 0.3f),
                    7 to dim(gold, 0.3f),
                    10 to dim(gold, 0.3f),
                    15 to dim(gold, 0.3f),
                ),
            ),
            (duration * 0.86f).toInt(),
            brightnessPercent,
        )
        // Afterglow keeps only the centre slots and their neighbours lit in gold, and lowers
        // brightness to 94%, never below 1.
        frames += frame(
            ring(
                arrayOf(
                    4 to gold,
                    5 to gold,
                    12 to gold,
                    13 to gold,
                    3 to dim(gold, 0.62f),
                    6 to dim(gold, 0.62f),
                    11 to dim(gold, 0.62f),
                    14 to dim(gold, 0.62f),
                ),
            ),
            (duration * 0.78f).toInt(),
            (brightnessPercent * 0.94f).toInt().coerceAtLeast(1),
        )
        // Distances run 3, 2, 1, 0 with mirrored set, so the heads travel back toward slots 0/1
        // and 8/9 while pink now takes the 0/1 side and cyan the 8/9 side.
        repeat(4) { distance ->
            frames += frame(collisionApproachFrame(pink, cyan, 3 - distance, mirrored = true), duration, brightnessPercent)
        }

        // The four fade poses keep the heads at 0/1 and 8/9 and each lasts longer than the one
        // before (1.18 to 1.62 times). From the second pose on, colours and brightness step down,
        // and the side slots 15, 2, 7 and 10 switch among purple, orange and blue.
        frames += frame(
            ring(
                arrayOf(
                    0 to pink,
                    1 to pink,
                    8 to cyan,
                    9 to cyan,
                    15 to dim(purple, 0.52f),
                    2 to dim(purple, 0.52f),
                    7 to dim(purple, 0.52f),
                    10 to dim(purple, 0.52f),
                ),
            ),
            (duration * 1.18f).toInt(),
            brightnessPercent,
        )
        frames += frame(
            ring(
                arrayOf(
                    0 to dim(pink, 0.72f),
                    1 to dim(pink, 0.72f),
                    8 to dim(cyan, 0.72f),
                    9 to dim(cyan, 0.72f),
                    15 to dim(orange, 0.4f),
                    2 to dim(orange, 0.4f),
                    7 to dim(blue, 0.4f),
                    10 to dim(blue, 0.4f),
                ),
            ),
            (duration * 1.32f).toInt(),
            (brightnessPercent * 0.84f).toInt().coerceAtLeast(1),
        )
        frames += frame(
            ring(
                arrayOf(
                    0 to dim(pink, 0.42f),
                    1 to dim(pink, 0.42f),
                    8 to dim(cyan, 0.42f),
                    9 to dim(cyan, 0.42f),
                    15 to dim(blue, 0.28f),
                    2 to dim(blue, 0.28f),
                    7 to dim(orange, 0.28f),
                    10 to dim(orange, 0.28f),
                ),
            ),
            (duration * 1.46f).toInt(),
            (brightnessPercent * 0.66f).toInt().coerceAtLeast(1),
        )
        frames += frame(
            ring(
                arrayOf(
                    0 to dim(pink, 0.18f),
                    1 to dim(pink, 0.18f),
                    8 to dim(cyan, 0.18f),
                    9 to dim(cyan, 0.18f),
                    15 to dim(purple, 0.12f),
                    2 to dim(purple, 0.12f),
                    7 to dim(purple, 0.12f),
                    10 to dim(purple, 0.12f),
                ),
            ),
            (duration * 1.62f).toInt(),
            (brightnessPercent * 0.46f).toInt().coerceAtLeast(1),
        )
        // Closing blank frame at brightness 1, the lowest value frame() allows.
        frames += frame(MutableList(16) { OFF }, (duration * 1.12f).toInt(), 1)
        return frames
    }

    private fun collisionApproachFrame(
        first: Int,
        second: Int,
        distance: Int,
        mirrored: Boolean = false,
    ): List<Int> {
        // Unmirrored calls put second on the 0/1 side and first on the 8/9 side; mirrored swaps
        // them, which is how collision's colours change sides across the impact.
        val left = if (mirrored) first else second
        val right = if (mirrored) second else first
        // At distance d the left color's bright pair sits on d+1 and 16-d, and the right color's
        // on 8-d and d+9. At distance 3 that is 4/13 and 5/12, the slots the impact ring lights.
        // The dim trail comes first, so at distance 0, where it falls on the heads, they win.
        return ring(
            arrayOf(
                distance to dim(left, 0.28f),
                ((16 - distance) and 15) + 1 to dim(left, 0.28f),
                9 - distance to dim(right, 0.28f),
                distance + 8 to dim(right, 0.28f),
                distance + 1 to left,
                (16 - distance) and 15 to left,
                8 - distance to right,
                distance + 9 to right,
            ),
        )
    }

    // 两段 8 格弧分别从 12 与 4 起反向旋转，重叠处显示第三色。
    fun fullHalfCollision(
        colors: List<Int> = listOf(0x00D8FF, 0xFF36D1, 0xFFFFFF),
        speedPercent: Int = 52,
        brightnessPercent: Int = 100,
    ): List<Br62MacroStore.Frame> {
        val palette = palette(colors)
        val cyan = color(palette, 0)
        val pink = color(palette, 1)
        // The default third colour 0xFFFFFF is calibrated into DEVICE_WHITE, so unless the caller
        // supplies another third colour, the overlap and the flash look the same.
        val gold = if (palette.size >= 3) color(palette, 2) else DEVICE_WHITE
        val duration = frameDuration(speedPercent, slow = 220, fast = 62)

        // Ten frames: distances 0..3, a flash pose and a plain pose at 4 held 0.72 and 0.82 times
        // as long, then distances 3..0.
        return buildList {
            repeat(4) {
                add(frame(fullHalfCollisionPose(gold, cyan, pink, it), duration, brightnessPercent))
            }
            add(frame(fullHalfCollisionPose(gold, cyan, pink, 4, flash = true), (duration * 0.72f).toInt(), brightnessPercent))
            add(frame(fullHalfCollisionPose(gold, cyan, pink, 4), (duration * 0.82f).toInt(), brightnessPercent))
            repeat(4) {
                add(frame(fullHalfCollisionPose(gold, cyan, pink, 3 - it), duration, brightnessPercent))
            }
        }
    }

    private fun fullHalfCollisionPose(
        gold: Int,
        cyan: Int,
        pink: Int,
        distance: Int,
        flash: Boolean = false,
    ): List<Int> {
        // The cyan start moves forward and the pink start moves backward, so the overlap grows by
        // two slots per step. At 0 the arcs are 12..3 and 4..11 with no overlap; at 1 they share
        // slots 3 and 4; at 4 both cover 0..7.
        val cyanStart = (distance + 12) and 15
        val pinkStart = (20 - distance) and 15
        val visualColors = MutableList(16) { OFF }
        for (slot in 0 until 16) {
            val inCyan = inArc(slot, cyanStart)
            val inPink = inArc(slot, pinkStart)
            visualColors[slot] = when {
                inCyan && inPink -> if (flash) DEVICE_WHITE else gold
                inCyan -> cyan
                inPink -> pink
                // Only in the flash pose do slots outside both arcs (8..15 at distance 4) glow at
                // 10% gold instead of going dark.
                flash -> dim(gold, 0.1f)
                else -> OFF
            }
        }
        return Br62LedLayout.placeVisualColors(visualColors)
    }

    fun comet(colors: List<Int> = DEFAULT_PALETTE, speedPercent: Int = 60, brightnessPercent: Int = 100): List<Br62MacroStore.Frame> {
        val palette = palette(colors)
        val duration = frameDuration(speedPercent, slow = 180, fast = 48)
        // Eight frames step the head two slots at a time, from 0 to 14. Each frame uses the next
        // palette colour for the head and the two previous colours for the 72% and 30% trail, so
        // at offset 0 with four colours, slots 15 and 14 use colours 3 and 2.
        return List(8) { offset ->
            val head = offset * 2
            frame(
                ring(
                    arrayOf(
                        head to color(palette, offset),
                        head - 1 to dim(color(palette, offset - 1), 0.72f),
                        head - 2 to dim(color(palette, offset - 2), 0.30f),
                    ),
                ),
                duration,
                brightnessPercent,
            )
        }
    }

    fun twinOrbit(colors: List<Int> = DEFAULT_PALETTE, speedPercent: Int = 55, brightnessPercent: Int = 100): List<Br62MacroStore.Frame> {
        val palette = palette(colors)
        val duration = frameDuration(speedPercent, slow = 185, fast = 52)
        return List(8) { offset ->
            val first = offset * 2
            // The second head sits opposite the first and takes a palette entry half a palette
            // ahead: offset + 2 with four colours, offset + 1 with one to three.
            val second = (first + 8) % 16
            frame(
                ring(
                    arrayOf(
                        first to color(palette, offset),
                        first - 1 to dim(color(palette, offset - 1), 0.34f),
                        second to color(palette, offset + maxOf(palette.size / 2, 1)),
                        second - 1 to dim(color(palette, offset + 1), 0.34f),
                    ),
                ),
                duration,
                brightnessPercent,
            )
        }
    }

    fun dualChase(colors: List<Int> = listOf(0x00D8FF, 0xFF36D1), speedPercent: Int = 58, brightnessPercent: Int = 100): List<Br62MacroStore.Frame> {
        val palette = palette(colors)
        val duration = frameDuration(speedPercent, slow = 175, fast = 45)
        return List(8) { offset ->
            val clockwise = (offset * 2 + 4) and 15
            val counter = (44 - offset * 2) and 15
            // With the default two colours, the two heads swap palette entries every frame.
            val cyan = color(palette, offset)
            val pink = color(palette, offset + 1)
            // The heads share slot 8 at offset 2 and slot 0 at offset 6; the pink entries come
            // last in the array, so ring() shows pink there.
            frame(
                ring(
                    arrayOf(
                        clockwise to cyan,
                        clockwise - 1 to dim(cyan, 0.64f),
                        clockwise - 2 to dim(cyan, 0.24f),
                        counter to pink,
                        counter + 1 to dim(pink, 0.64f),
                        counter + 2 to dim(pink, 0.24f),
                    ),
                ),
                duration,
                brightnessPercent,
            )
        }
    }

    fun pulse(colors: List<Int> = listOf(0x5B6CFF, 0x9C49FF), speedPercent: Int = 50, brightnessPercent: Int = 100): List<Br62MacroStore.Frame> {
        val palette = palette(colors)
        val inner = color(palette, 0)
        val outer = if (palette.size >= 2) color(palette, 1) else inner
        // Even slots take the first colour and odd slots the second, or the first again if there
        // is only one; this pose goes to frame() unchanged, and only brightness varies.
        val colorPose = List(16) { if (it % 2 == 0) inner else outer }
        val duration = frameDuration(speedPercent, slow = 180, fast = 60)
        val brightness = brightnessPercent.coerceIn(1, 100)
        // Brightness envelope as percentages of the clamped brightness: at 50, scale 16 gives 8
        // and scale 100 gives 50, never below 1.
        return listOf(16, 28, 46, 70, 100, 70, 46, 28).map { scale ->
            frame(colorPose, duration, (scale * brightness / 100f).toInt().coerceAtLeast(1))
        }
    }

    // 三色以上时整圈颜色每帧旋转两格；否则先从第 2 格铺满第一色，再从第 4 格铺回第二色。
    fun ringFlow(
        colors: List<Int> = listOf(0x38E07B, 0x00E1FF),
        speedPercent: Int = 56,
        brightnessPercent: Int = 100,
    ): List<Br62MacroStore.Frame> {
        val palette = palette(colors)
        // A fast limit of 24 is below CALIBRATED_MIN_FRAME_MS, so durations only range from 70
        // down to 55 ms.
        val duration = frameDuration(speedPercent, slow = 70, fast = 24)
        if (palette.size >= 3) {
            // Splits the ring into contiguous bands by slot * size / 16; with three colours, slots
            // 0..5, 6..10 and 11..15 get colours 0, 1 and 2.
            val slotColors = List(16) { slot -> palette[slot * palette.size / 16] }
            return List(8) { step ->
                val shift = step * 2
                // Visual slot v takes band slot v - shift, so the bands move two slots forward per
                // frame and the eight frames cover shifts 0 to 14.
                val visualColors = List(16) { visual ->
                    slotColors[(visual - shift + 16) and 15]
                }
                frame(Br62LedLayout.placeVisualColors(visualColors), duration, brightnessPercent)
            }
        }

        val base = color(palette, 0)
        // A single colour wipes against itself dimmed to 8%.
        val wave = if (palette.size >= 2) color(palette, 1) else dim(base, 0.08f)
        // Eight frames grow base from slot 2, two slots at a time, until the whole ring is base.
        // Seven frames then grow wave from slot 4 up to 14 slots, leaving slots 2 and 3 in base,
        // where the first wipe starts.
        return buildList {
            for (head in 2..16 step 2) {
                add(frame(ringFlowWipe(base, wave, directedTail = 2, head = head), duration, brightnessPercent))
            }
            for (tail in 2..14 step 2) {
                add(frame(ringFlowWipe(wave, base, directedTail = 4, head = tail), duration, brightnessPercent))
            }
        }
    }

    /**
     * Starts from all wave and paints head slots with base, counting forward from directedTail and
     * wrapping; head 16 or more fills everything, and 0 or less paints nothing.
     */
    private fun ringFlowWipe(base: Int, wave: Int, directedTail: Int, head: Int): List<Int> {
        val visualColors = MutableList(16) { wave }
        val visibleHead = head.coerceIn(0, 16)
        for (visual in 0 until visibleHead) {
            visualColors[(directedTail + visual) and 15] = base
        }
        return Br62LedLayout.placeVisualColors(visualColors)
    }

    // 两段亮弧相隔 8 格同步旋转，颜色沿调色板渐变，未点亮的位置填充设备白。
    fun dualArcGlow(
        colors: List<Int> = listOf(0xFF2ABE, 0x00E0FF, 0x7D52FF),
        speedPercent: Int = 54,
        brightnessPercent: Int = 100,
    ): List<Br62MacroStore.Frame> {
        val palette = palette(colors)
        val duration = frameDuration(speedPercent, slow = 88, fast = 32)
        // Seven intensities for the slots from center - 3 to center + 3.
        val profile = floatArrayOf(0.18f, 0.42f, 0.72f, 1f, 0.84f, 0.52f, 0.24f)

        // In each of the 15 frames both arc centres move one slot and position walks the palette.
        // With three colours, offset 7 gives 21 / 15 = 1.4, so the first arc blends colour 1
        // toward colour 2 at 0.4 and the second blends colour 2 toward colour 0.
        return List(15) { offset ->
            val position = if (palette.size <= 1) 0f else offset * palette.size / 15f
            val basePosition = position.toInt()
            val amount = position - basePosition
            val cyan: Int
            val pink: Int
            if (palette.size <= 1) {
                cyan = color(palette, 0)
                pink = cyan
            } else {
                cyan = blend(color(palette, basePosition), color(palette, basePosition + 1), amount)
                pink = blend(color(palette, basePosition + 1), color(palette, basePosition + 2), amount)
            }

            val visualLevels = MutableList(16) { OFF }

            fun addArc(center: Int, color: Int) {
                for (delta in -3..3) {
                    val slot = (center + delta + 16) and 15
                    val profileIndex = delta + 3
                    val intensity = profile[profileIndex]
                    val shaded = dim(color, intensity)
                    // After profile dimming, the centre slot is pushed 34% toward DEVICE_WHITE and
                    // its two neighbours 16%.
                    val core = if (abs(delta) <= 1) blend(shaded, DEVICE_WHITE, if (delta == 0) 0.34f else 0.16f) else shaded
                    val current = visualLevels[slot]
                    // Merges each channel with max, so a slot painted twice keeps the brighter
                    // value of each channel rather than the latest one.
                    visualLevels[slot] = maxOf(current and 0xFF, core and 0xFF) or
                        (maxOf((current shr 8) and 0xFF, (core shr 8) and 0xFF) shl 8) or
                        (maxOf((current shr 16) and 0xFF, (core shr 16) and 0xFF) shl 16)
                }
            }

            addArc(offset and 15, cyan)
            addArc((offset + 8) and 15, pink)
            // The arcs are centred eight apart and cover seven slots each, so the two slots four
            // away from both centres stay OFF; those slots, and any slot shaded to exactly black,
            // become DEVICE_WHITE.
            val visualColors = visualLevels.map { if (it == OFF) DEVICE_WHITE else it }
            frame(Br62LedLayout.placeVisualColors(visualColors), duration, brightnessPercent)
        }
    }

    // 调色板均分到整圈，整体按亮度包络呼吸。
    fun mosaicPulse(
        colors: List<Int> = DEFAULT_PALETTE,
        speedPercent: Int = 45,
        brightnessPercent: Int = 100,
    ): List<Br62MacroStore.Frame> {
        val palette = palette(colors)
        // Same banding as ringFlow, colour index slot * size / 16, so four colours get four slots
        // each.
        val visualColors = List(16) { slot -> color(palette, slot * palette.size / 16) }
        val colorPose = Br62LedLayout.placeVisualColors(visualColors)
        val duration = frameDuration(speedPercent, slow = 230, fast = 70)
        // The pose is built once, and the eight frames differ only in brightness, scaled the same
        // way as in pulse.
        return listOf(14, 24, 40, 64, 100, 70, 44, 25).map { scale ->
            frame(colorPose, duration, (scale * brightnessPercent.coerceIn(1, 100) / 100f).toInt().coerceAtLeast(1))
        }
    }

    // 单色时整圈呼吸；多色时整圈在调色板各色之间渐变。
    fun fullRingFade(
        colors: List<Int> = DEFAULT_PALETTE,
        speedPercent: Int = 42,
        brightnessPercent: Int = 100,
    ): List<Br62MacroStore.Frame> {
        val palette = palette(colors)
        val duration = frameDuration(speedPercent, slow = 245, fast = 72)
        return if (palette.size == 1) {
            // A single colour only breathes, at 18..100..26 percent of brightnessPercent; frame()
            // clamps any result above 100.
            listOf(18, 32, 55, 82, 100, 76, 48, 26).map { scale ->
                frame(uniform(palette.first()), duration, (brightnessPercent * scale / 100f).toInt().coerceAtLeast(1))
            }
        } else {
            // Fifteen frames walk the palette once, blending each colour into the next and the
            // last back into the first through color()'s wrap. With two colours, step 10 gives 20
            // / 15 ≈ 1.33, a blend from colour 1 toward colour 0 at 0.33.
            List(15) { step ->
                val position = step * palette.size / 15f
                val base = position.toInt()
                frame(
                    uniform(blend(color(palette, base), color(palette, base + 1), position - base)),
                    duration,
                    brightnessPercent,
                )
            }
        }
    }

    // 两段弧分别围绕 0 与 8 对称展开再收回，重叠处显示中间色。
    fun symmetricWave(
        colors: List<Int> = listOf(0x00D8FF, 0x7D5CFF),
        speedPercent: Int = 50,
        brightnessPercent: Int = 100,
    ): List<Br62MacroStore.Frame> {
        val palette = palette(colors)
        val cyan = color(palette, 0)
        // With one colour, index 1 wraps to the same entry, so both arcs and the blended centre
        // share it.
        val violet = color(palette, 1)
        val center = if (palette.size >= 3) color(palette, 2) else blend(cyan, violet, 0.5f)
        val duration = frameDuration(speedPercent, slow = 205, fast = 58)
        // Radii go 0..4..1 over eight frames, and the widest pose, at step 4, is held 0.72 times
        // as long.
        return listOf(0, 1, 2, 3, 4, 3, 2, 1).mapIndexed { step, radius ->
            frame(
                symmetricWavePose(center, cyan, violet, radius),
                if (step == 4) (duration * 0.72f).toInt() else duration,
                brightnessPercent,
            )
        }
    }

    private fun symmetricWavePose(center: Int, cyan: Int, violet: Int, radius: Int): List<Int> {
        val visualColors = MutableList(16) { OFF }
        for (slot in 0 until 16) {
            // Each arc spans 2 * radius + 2 slots, starting radius slots before 0 (cyan) or 8
            // (violet). Radius 0 lights 0–1 and 8–9; radius 4 lights 12..5 and 4..13, which
            // overlap on 4, 5, 12 and 13.
            val inCyan = ((slot - ((16 - radius) and 15)) and 15) <= radius * 2 + 1
            val inViolet = ((slot - ((24 - radius) and 15)) and 15) <= radius * 2 + 1
            visualColors[slot] = when {
                inCyan && inViolet -> center
                inCyan -> cyan
                inViolet -> violet
                else -> OFF
            }
        }
        return Br62LedLayout.placeVisualColors(visualColors)
    }

    // 扫描头每帧前进两格，后方留下渐暗余辉。
    fun radarSweep(
        colors: List<Int> = listOf(0x00D8FF, 0x7D5CFF),
        speedPercent: Int = 58,
        brightnessPercent: Int = 100,
    ): List<Br62MacroStore.Frame> {
        val palette = palette(colors)
        val duration = frameDuration(speedPercent, slow = 180, fast = 48)
        return List(8) { step ->
            val slot = (step * 2) and 15
            // Each frame moves to the next palette colour, and the slot opposite the head shows
            // the following colour at 12%.
            val primary = color(palette, step)
            frame(
                ring(
                    arrayOf(
                        slot to primary,
                        slot - 1 to dim(primary, 0.82f),
                        slot - 2 to dim(primary, 0.56f),
                        slot - 3 to dim(primary, 0.32f),
                        slot - 4 to dim(primary, 0.14f),
                        slot + 8 to dim(color(palette, step + 1), 0.12f),
                    ),
                ),
                duration,
                brightnessPercent,
            )
        }
    }

    // 调色板每帧旋转两格，同时按亮度包络呼吸。
    fun breathSpiral(
        colors: List<Int> = DEFAULT_PALETTE,
        speedPercent: Int = 46,
        brightnessPercent: Int = 100,
    ): List<Br62MacroStore.Frame> {
        val palette = palette(colors)
        val duration = frameDuration(speedPercent, slow = 220, fast = 65)
        return listOf(28, 46, 72, 100, 78, 58, 40, 30).mapIndexed { step, scale ->
            val visualColors = List(16) { slot -> color(palette, step * 2 + slot) }
            val pose = Br62LedLayout.placeVisualColors(visualColors)
            frame(pose, duration, (scale * brightnessPercent.coerceIn(1, 100) / 100f).toInt().coerceAtLeast(1))
        }
    }

    // 复用 Br62PoliceTemplate 的双区闪烁帧。
    fun dualZoneFlash(
        colors: List<Int> = listOf(0xFF0000, 0x0000FF),
        speedPercent: Int = 50,
        brightnessPercent: Int = 100,
    ): List<Br62MacroStore.Frame> =
        Br62PoliceTemplate.frames(colors.toIntArray(), speedPercent, brightnessPercent)
            .map { frame(it.colors.toList(), it.duration, it.brightness, it.interval) }

    /**
     * Ids do not all match function names ("radar", "signal", "fullFade", "halfCollision",
     * "orbit"), and any unrecognised id plays collision. "signal" hands colours to
     * Br62PoliceTemplate without palette(), and only the returned frames pass through frame().
     */
    fun generate(id: String, colors: List<Int>, speedPercent: Int, brightnessPercent: Int): List<Br62MacroStore.Frame> =
        when (id) {
            "mosaicPulse" -> mosaicPulse(colors, speedPercent, brightnessPercent)
            "ringFlow" -> ringFlow(colors, speedPercent, brightnessPercent)
            "dualArcGlow" -> dualArcGlow(colors, speedPercent, brightnessPercent)
            "symmetricWave" -> symmetricWave(colors, speedPercent, brightnessPercent)
            "radar" -> radarSweep(colors, speedPercent, brightnessPercent)
            "breathSpiral" -> breathSpiral(colors, speedPercent, brightnessPercent)
            "signal" -> dualZoneFlash(colors, speedPercent, brightnessPercent)
            "fullFade" -> fullRingFade(colors, speedPercent, brightnessPercent)
            "halfCollision" -> fullHalfCollision(colors, speedPercent, brightnessPercent)
            "collision" -> collision(colors, speedPercent, brightnessPercent)
            "comet" -> comet(colors, speedPercent, brightnessPercent)
            "orbit" -> twinOrbit(colors, speedPercent, brightnessPercent)
            "dualChase" -> dualChase(colors, speedPercent, brightnessPercent)
            "pulse" -> pulse(colors, speedPercent, brightnessPercent)
            else -> collision(colors, speedPercent, brightnessPercent)
        }

        /**
         * Two-colour form: the pair becomes the palette, so effects that read a third colour use
         * their fallbacks.
         */
        fun generate(id: String, primary: Int, secondary: Int, speedPercent: Int, brightnessPercent: Int): List<Br62MacroStore.Frame> =
            generate(id, listOf(primary, secondary), speedPercent, brightnessPercent)

    // 纯白替换为设备校准白。
    private fun calibratedDeviceColor(color: Int): Int {
        // Masks off the top byte first, so 0xFFFFFFFF also maps to DEVICE_WHITE and every result
        // fits in 24 bits; DEVICE_WHITE itself passes through, so repeated calls give the same
        // result.
        val rgb = color and 0xFFFFFF
        return if (rgb == 0xFFFFFF) DEVICE_WHITE else rgb
    }
}
