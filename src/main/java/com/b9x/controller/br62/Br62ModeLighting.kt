/*
 * Models one lighting configuration per controller mode and turns it into protocol packets. Config
 * values are cleaned up by normalized(), which checks them against the effect catalog before they
 * are stored or sent. standardPackets then turns the result into a three-packet sequence through
 * Br62Protocol. modeId works separately: it collapses the software, hardware, preset and overclock
 * state into one of the ids in modes.
 */
package com.b9x.controller.br62

/** Lighting configuration model for the six modes; no Android or BLE state. */
object Br62ModeLighting {
    const val SILENT = 201
    val modes = listOf(SILENT to "静音", 0 to "智享", 1 to "自定义", 100 to "电池温控", 101 to "目标温控", 2 to "超频")

    enum class Kind { FOLLOW, OFF, STANDARD, MACRO }

    data class Config(
        val kind: Kind = Kind.FOLLOW,
        val effectId: Int = 8,
        val speed: Int = 50,
        val brightness: Int = 80,
        val colorCount: Int = 1,
        val colors: List<Int> = listOf(0x00A8FF, 0x8A5CFF),
        val macroId: String? = null,
        val enabled: Boolean = true,
    ) {
        /**
         * FOLLOW never counts as independent lighting, even when enabled is true.
         */
        val independentEnabled: Boolean get() = enabled && kind != Kind.FOLLOW

        /**
         * Turning independent lighting on from FOLLOW switches kind to STANDARD, so
         * independentEnabled becomes true. Turning it off keeps kind unchanged.
         */
        fun withIndependentEnabled(value: Boolean): Config =
            copy(enabled = value, kind = if (value && kind == Kind.FOLLOW) Kind.STANDARD else kind)

        fun normalized(): Config {
            // Unknown effect ids fall back to effect 8. The !! depends on 8 staying in the
            // catalog.
            val effect = Br62OfficialStandardEffects.byId(effectId) ?: Br62OfficialStandardEffects.byId(8)!!
            // An unsupported count falls back to the effect's first count. For example, count 3 on
            // effect 7 (allowing 1, 2 and 16) becomes 1.
            val count = colorCount.takeIf { it in effect.colorCounts } ?: effect.defaultColorCount
            // Colors are masked to 24-bit RGB and cut to two entries.
            val normalizedColors = colors.map { it and 0xFFFFFF }.take(2).toMutableList()
            // Two colors are always kept. An empty list becomes two copies of 0x00A8FF, and a
            // single color is duplicated.
            while (normalizedColors.size < 2) normalizedColors.add(if (normalizedColors.isEmpty()) 0x00A8FF else normalizedColors.first())
            return copy(
                effectId = effect.id,
                speed = speed.coerceIn(0, 100),
                brightness = brightness.coerceIn(1, 100),
                colorCount = count,
                colors = normalizedColors,
                macroId = macroId?.takeIf(String::isNotBlank),
            )
        }
    }

    /**
     * Checks run in order, so software 100 or 101 wins over overclock. For example, software 0,
     * hardware 0 and preset 1 give SILENT.
     */
    fun modeId(software: Int, hardwareMode: Int, smartPreset: Int, overclock: Boolean): Int = when {
        software == 100 || software == 101 -> software
        overclock || hardwareMode == 2 -> 2
        hardwareMode == 0 && smartPreset == 1 -> SILENT
        hardwareMode == 0 -> 0
        else -> 1
    }

    fun standardPackets(config: Config): List<ByteArray> {
        val normalized = config.normalized()
        return listOf(
            Br62Protocol.setLightingMode(0),
            Br62Protocol.setStandardLighting(
                normalized.effectId,
                Br62SelectionPolicy.speedPeriod(normalized.effectId, 100 - normalized.speed),
                Br62Protocol.brightnessPercentToRaw(normalized.brightness),
                normalized.colorCount,
                normalized.colors[0],
                normalized.colors[1],
            ),
            Br62Protocol.queryLightingMode(),
        )
    }
}
