/*
 * Rebuilds the controller's lighting configuration from parsed state reports. Each accept call
 * reads the mode section and clears collected frames when the section changes. Once that section's
 * fields are all present and valid, it replaces the snapshot with a config copied onto the
 * previous one. Macro mode collects frames across several reports and only exposes a config when
 * the full set has arrived; reset drops everything.
 */
package com.b9x.controller.blacksharklegacy

import kotlin.math.abs

internal class Br52LightingReadback {
    var snapshot = Snapshot()
        private set
    /**
     * Macro frames keyed by index; sorted so values come out in frame order.
     */
    private val frames = sortedMapOf<Int, Br52LightingStore.Frame>()

    fun reset(): Snapshot {
        frames.clear()
        snapshot = Snapshot()
        return snapshot
    }

    /**
     * Any missing field leaves the current snapshot unchanged and returns it.
     */
    fun accept(state: Br52StateParser.State): Snapshot {
        val nextSection = state.lightMode ?: return snapshot
        if (nextSection != snapshot.section) {
            frames.clear()
            snapshot = Snapshot(section = nextSection)
        }
        val config = snapshot.config ?: Br52LightingStore.Config()
        when (nextSection) {
            0 -> {
                val effect = state.standardEffect ?: return snapshot
                val speed = state.standardSpeedMs ?: return snapshot
                val brightness = state.standardBrightness ?: return snapshot
                val colors = state.standardColorCount ?: return snapshot
                val value = state.standardColorsRgb ?: return snapshot
                // Unknown effect wires are rejected.
                Br52Effects.byWire(effect) ?: return snapshot
                // Picks the speed index closest to the reported value: effect 10 at 3000 ms is
                // 1500, 500 and 2000 away, so index 1.
                val nearest = (0..2).minBy { abs(Br52Effects.speed(effect, it) - speed) }
                snapshot = Snapshot(
                    0,
                    config.copy(
                        section = 0,
                        effect = effect,
                        speedIndex = nearest,
                        brightness = Br52Brightness.normalize(brightness),
                        colorCount = colors,
                        colors = value,
                    ),
                )
            }

            1 -> {
                val low = state.lightTemperatureLow ?: return snapshot
                val hot = state.lightTemperatureHot ?: return snapshot
                val colors = state.lightTemperatureColorsRgb ?: return snapshot
                val count = state.lightTemperatureColorCount ?: return snapshot
                if (count !in 2..3) return snapshot
                // Clamps low to -20..9 and hot to low+1..10 so hot stays above low; raw 250 reads
                // as -6.
                val signedLow = low.signed().coerceIn(-20, 9)
                snapshot = Snapshot(
                    1,
                    config.copy(
                        section = 1,
                        low = signedLow,
                        hot = hot.signed().coerceIn(signedLow + 1, 10),
                        tempColors = colors.take(count),
                    ),
                )
            }

            2 -> {
                val total = state.macroTotal ?: return snapshot
                val index = state.macroIndex ?: return snapshot
                val colors = state.macroColorsRgb ?: return snapshot
                val duration = state.macroDurationMs ?: return snapshot
                val interval = state.macroIntervalMs ?: return snapshot
                val brightness = state.macroBrightness ?: return snapshot
                // Each frame must carry exactly 18 color entries; a changed total discards earlier
                // frames.
                if (colors.size != 18) return snapshot
                if (snapshot.total != total) frames.clear()
                frames[index] = Br52LightingStore.Frame(colors, duration, interval, Br52Brightness.normalize(brightness))
                // The macro config is only exposed once every frame 0 until total has arrived.
                val macroConfig = if (frames.size == total && (0 until total).all { it in frames } && total <= 15) {
                    config.copy(section = 2, frames = frames.values.toList())
                } else {
                    null
                }
                // received reports how many frames are stored so far.
                snapshot = Snapshot(2, macroConfig, frames.size, total)
            }

            // Section 3 carries no fields; it only switches the config's section.
            3 -> snapshot = Snapshot(3, config.copy(section = 3))
        }
        return snapshot
    }

    // Interprets a raw byte value as a signed 8-bit number.
    private fun Int.signed(): Int = if (this > 127) this - 256 else this

    /**
     * complete holds only when a config exists and it belongs to the current section.
     */
    data class Snapshot(
        val section: Int? = null,
        val config: Br52LightingStore.Config? = null,
        val received: Int = 0,
        val total: Int = 0,
    ) { val complete: Boolean get() = config != null && config.section == section }
}
