/*
 * Keeps one lighting setup per controller as JSON in SharedPreferences and turns it into BR52
 * protocol packets. The store key comes from the constructor's address and optional mode. load
 * parses and clamps every field, falls back to defaults on any error, and saves the result back
 * when the data uses the older schema or holds too many macro frames. save always writes schema 2.
 * The companion's packets builds the byte arrays for the chosen section and reads no stored state.
 */
package com.b9x.controller.blacksharklegacy

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class Br52LightingStore(context: Context, address: String? = null, mode: Int? = null) {
    private val prefs = context.getSharedPreferences("br52_lighting_v1", Context.MODE_PRIVATE)
    /**
     * Uppercases the address and keeps it only if it has exactly 17 hex digits or colons. For
     * example, "aa:bb:cc:dd:ee:ff" with mode 1 gives "AA:BB:CC:DD:EE:FF:mode:1". Any other address
     * leaves the key null, so every store method returns defaults or does nothing.
     */
    private val key = address?.uppercase()?.takeIf { it.matches(Regex("[0-9A-F:]{17}")) }?.let { base ->
        if (mode != null) "$base:mode:$mode" else base
    }
    /**
     * Holds the raw JSON of a macro as it was before load shortened it. Entries use the same key
     * as the main store.
     */
    private val backup = context.getSharedPreferences("br52_lighting_before_15_frames", Context.MODE_PRIVATE)
    fun hasMacroBackup(): Boolean = key?.let(backup::contains) == true

    data class Frame(val colors: List<Int> = List(18) { 0xA8FF }, val duration: Int = 1000, val interval: Int = 0, val brightness: Int = 80)
    data class Config(
        val section: Int = 0, val effect: Int = 2, val speedIndex: Int = 1, val brightness: Int = 80,
        val colorCount: Int = 0, val colors: List<Int> = listOf(0xA8FF, 0xFF0080), val low: Int = -10,
        val hot: Int = 0, val tempColors: List<Int> = listOf(0x3D6BFF, 0xFF9A00, 0xFF1635),
        val frames: List<Frame> = listOf(Frame()),
        // The last effect picked while the light was on, which turning it back on restores; not stored.
        val prevOn: Int = 2
    )
    fun hasConfig(): Boolean = key?.let(prefs::contains) == true
    fun clear() { key ?: return; prefs.edit().remove(key).apply() }

    fun load(): Config {
        key ?: return Config()
        return runCatching {
            val text = prefs.getString(key, null) ?: return Config()
            val root = JSONObject(text); val defaults = Config()
            val schema = root.optInt("schema", 1)
            val oldFrameLimit = schema < 2
            // When the stored data has no brightness, schema 1 falls back to 204 and schema 2 to
            // 80. Br52Brightness.stored then reads the value according to the schema.
            val fallbackFrameBrightness = if (oldFrameLimit) 204 else 80
            fun colors(name: String, fallback: List<Int>): List<Int> =
                root.optJSONArray(name)?.let { a -> List(a.length()) { a.optInt(it) and 0xffffff } } ?: fallback
            val frames = root.optJSONArray("frames")?.let { a ->
                List(a.length().coerceAtMost(255)) { i ->
                    val f = a.getJSONObject(i)
                    val values = f.getJSONArray("colors")
                    // A frame without exactly 18 colors throws here, and getOrDefault then
                    // discards the whole config, not just that frame.
                    require(values.length() == 18)
                    Frame(List(18) { n -> values.getInt(n) and 0xffffff }, f.optInt("duration", 1000).coerceIn(0, 65535), f.optInt("interval", 0).coerceIn(0, 65535), Br52Brightness.stored(f.optInt("brightness", fallbackFrameBrightness), schema))
                }.ifEmpty { defaults.frames }
            } ?: defaults.frames
            // Unknown effect numbers fall back to 2. A colorCount other than 0, 1, 2 or 9 becomes
            // 0.
            Config(root.optInt("section").coerceIn(0, 3), root.optInt("effect", 2).let { if (Br52Effects.byWire(it) == null) 2 else it }, root.optInt("speedIndex", 1).coerceIn(0, 2), Br52Brightness.stored(root.optInt("brightness", fallbackFrameBrightness), schema), root.optInt("colorCount").takeIf { it in listOf(0, 1, 2, 9) } ?: 0,
                (colors("colors", defaults.colors) + defaults.colors).take(2), root.optInt("low", -10).coerceIn(-20, 9), root.optInt("hot", 0).coerceIn(-19, 10),
                colors("tempColors", defaults.tempColors).let { if (it.size in 2..3) it else defaults.tempColors }, Br52MacroEditor.compatible(frames)).also { loaded ->
                // Keep the original data once before a stored macro longer than 15 frames gets rewritten
                if (frames.size > Br52MacroEditor.MAX_FRAMES && !backup.contains(key)) backup.edit().putString(key, text).apply()
                // Writes the migrated config back so the next load reads schema 2 and compatible
                // frames. The backup step above runs first, so the original text is kept only
                // once.
                if (oldFrameLimit || frames.size > Br52MacroEditor.MAX_FRAMES) save(loaded)
            }
        }.getOrDefault(Config())
    }

    fun save(input: Config) {
        // Frames pass through compatible before the key check, so each save stores frames in that
        // form.
        val config = input.copy(frames = Br52MacroEditor.compatible(input.frames))
        key ?: return
        val root = JSONObject().put("schema", 2).put("section", config.section).put("effect", config.effect).put("speedIndex", config.speedIndex)
            .put("brightness", Br52Brightness.normalize(config.brightness)).put("colorCount", config.colorCount)
            .put("colors", JSONArray(config.colors)).put("low", config.low).put("hot", config.hot)
            .put("tempColors", JSONArray(config.tempColors)).put("frames", JSONArray().apply {
                config.frames.forEach { frame -> put(JSONObject().put("colors", JSONArray(frame.colors)).put("duration", frame.duration).put("interval", frame.interval).put("brightness", Br52Brightness.normalize(frame.brightness))) }
            })
        prefs.edit().putString(key, root.toString()).apply()
    }

    companion object {
        fun packets(c: Config): List<ByteArray> = when (c.section) {
            0 -> {
                val e = Br52Effects.byWire(c.effect) ?: error("Unsupported BR52 effect")
                // An effect with no color counts sends 0. Otherwise the stored count is used if
                // the effect allows it, or else the effect's first allowed count.
                val count = if (e.colorCounts.isEmpty()) 0 else c.colorCount.takeIf { e.colorCounts.contains(it) } ?: e.colorCounts.first()
                listOf(Br52Protocol.setLedMode(0), Br52Protocol.setLedStandard(c.effect, Br52Effects.speed(c.effect, c.speedIndex), c.brightness, count, c.colors))
            }
            // Low and hot are masked to one byte, so a low of -10 is sent as 246.
            1 -> listOf(Br52Protocol.setLedMode(1), Br52Protocol.setLedTemperature(c.tempColors.size - 1, c.low and 0xff, c.hot and 0xff, c.tempColors.size, c.tempColors))
            // Sends one mode packet, then one packet per frame with the frame total and its index.
            2 -> listOf(Br52Protocol.setLedMode(2)) + c.frames.mapIndexed { i, f -> Br52Protocol.setLedMacroFrame(c.frames.size, i, f.duration, f.interval, f.brightness, f.colors) }
            3 -> listOf(Br52Protocol.setLedMode(3))
            else -> error("Unsupported BR52 lighting section")
        }

    }
}
