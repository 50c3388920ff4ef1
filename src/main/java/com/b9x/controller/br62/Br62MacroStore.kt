/*
 * Stores light-effect frame lists and their settings for one device address, all in one
 * SharedPreferences file. Under the address key it keeps the working frame list, simple presets
 * for each effect, a list of named configurations and a one-time backup. Readers are lenient: data
 * that fails to parse falls back to defaults or is skipped. Writers check their input with require
 * and throw IllegalArgumentException when it is bad. JSON conversion goes through the private
 * toJson, toFrame and toSavedConfig extensions, and listSaved can rewrite stored ringFlow entries
 * through resolveGeneratedFrames.
 */
package com.b9x.controller.br62

import android.content.Context
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Br62MacroStore(context: Context, address: String?) {
    /**
     * One step of an effect. save and saveNamed accept it only with exactly 16 colors, duration
     * 10..65535, interval 0..65535 and brightness 1..100, and the defaults meet all of these.
     */
    data class Frame(
        val duration: Int = 1000,
        val interval: Int = 0,
        val brightness: Int = 80,
        val colors: List<Int> = List(16) { 0x00A8FF }
    )

    private val prefs = context.getSharedPreferences("br62_macro_v08160", Context.MODE_PRIVATE)
    /**
     * Upper-casing makes addresses that differ only in letter case share entries, and every key
     * used below starts with this value.
     */
    private val key = (address ?: "").uppercase()

    /**
     * Reads at most the first 15 frames. An empty array, or any parse error such as a frame
     * without exactly 16 colors, yields a single default Frame, so the result is never empty.
     */
    fun load(): List<Frame> = runCatching {
        val arr = JSONArray(prefs.getString(key, "[]"))
        (0 until minOf(arr.length(), 15)).map { arr.getJSONObject(it).toFrame() }.ifEmpty { listOf(Frame()) }
    }.getOrElse { listOf(Frame()) }

    /**
     * Throws IllegalArgumentException for zero or more than 15 frames, or for any out-of-range
     * frame. commit writes synchronously and its result is returned.
     */
    fun save(frames: List<Frame>): Boolean {
        require(frames.size in 1..15)
        require(frames.all { it.colors.size == 16 && it.duration in 10..65535 && it.interval in 0..65535 && it.brightness in 1..100 })
        val arr = JSONArray()
        frames.forEach { arr.put(it.toJson()) }
        return prefs.edit().putString(key, arr.toString()).commit()
    }

    /**
     * A named configuration. When it is built by saveNamed or read back from storage, speed is
     * kept in 0..100 and brightness in 1..100.
     */
    data class SavedConfig(
        val id: String,
        val name: String,
        val frames: List<Frame>,
        val source: String = "advanced",
        val effectId: String? = null,
        val palette: List<Int> = emptyList(),
        val speed: Int = 50,
        val brightness: Int = 80
    )

    data class SimplePreset(
        val colors: List<Int>,
        val speed: Int,
        val brightness: Int
    )

    /**
     * The "signal" effect needs two colors and every other effect needs one.
     */
    private fun minimumSimpleColors(effect: String): Int =
        if (effect == "signal") 2 else 1

    fun factorySimplePreset(effect: String): SimplePreset =
        defaultSimplePreset(effect)

    /**
     * A missing entry reads as an empty string, which JSONObject rejects. That case, and any bad
     * or too-short color list, falls back to defaultSimplePreset, while an out-of-range speed or
     * brightness is clamped rather than rejected.
     */
    fun loadSimplePreset(effect: String): SimplePreset {
        return runCatching {
            val json = JSONObject(prefs.getString("$key.simple.$effect", "") ?: "")
            val array = json.getJSONArray("colors")
            // Colors are cut to their low 24 bits and to six entries, so the size < 7 check below
            // can only fail on too few colors.
            val colors = (0 until array.length()).map { array.getInt(it) and 0xFFFFFF }.take(6)
            require(colors.size >= minimumSimpleColors(effect) && colors.size < 7)
            SimplePreset(
                colors = colors,
                speed = json.optInt("speed", 55).coerceIn(0, 100),
                brightness = json.optInt("brightness", 85).coerceIn(1, 100)
            )
        }.getOrElse { defaultSimplePreset(effect) }
    }

    /**
     * Unlike loading, too few or more than six colors throw here. Colors are masked, and speed and
     * brightness clamped, before writing.
     */
    fun saveSimplePreset(effect: String, preset: SimplePreset) {
        require(preset.colors.size >= minimumSimpleColors(effect) && preset.colors.size < 7)
        val json = JSONObject()
            .put("colors", JSONArray(preset.colors.map { it and 0xFFFFFF }))
            .put("speed", preset.speed.coerceIn(0, 100))
            .put("brightness", preset.brightness.coerceIn(1, 100))
        // apply writes asynchronously, so unlike save there is no success result.
        prefs.edit().putString("$key.simple.$effect", json.toString()).apply()
    }

    /**
     * Factory values for each effect id. Unknown ids, including "collision" as used by
     * builtInConfigs, get the last branch.
     */
    private fun defaultSimplePreset(effect: String): SimplePreset = when (effect) {
        "ringFlow" -> SimplePreset(listOf(0x38E07B, 0x00E1FF), 56, 88)
        "breathSpiral" -> SimplePreset(listOf(0x00D8FF, 0x7D5CFF, 0xFF36D1, 0x38E07B), 46, 88)
        "mosaicPulse" -> SimplePreset(listOf(0x00D8FF, 0x7D5CFF, 0xFF36D1, 0x38E07B), 45, 85)
        "comet" -> SimplePreset(listOf(0x00D8FF, 0x7D5CFF, 0x38E07B, 0xFFE56A), 60, 85)
        "orbit" -> SimplePreset(listOf(0x00D8FF, 0xFF36D1, 0x7D5CFF, 0x38E07B), 55, 85)
        "radar" -> SimplePreset(listOf(0x00D8FF, 0x7D5CFF), 58, 90)
        "dualChase" -> SimplePreset(listOf(0x00D8FF, 0xFF36D1), 58, 90)
        "symmetricWave" -> SimplePreset(listOf(0x00D8FF, 0x7D5CFF, 0xFFFFFF), 50, 90)
        "halfCollision" -> SimplePreset(listOf(0x00D8FF, 0xFF36D1, 0xFFFFFF), 52, 90)
        "fullFade" -> SimplePreset(listOf(0x00D8FF, 0x7D5CFF, 0xFF36D1, 0x38E07B), 42, 88)
        "dualArcGlow" -> SimplePreset(listOf(0xFF2ABE, 0x00E0FF, 0x7D52FF), 58, 94)
        "pulse" -> SimplePreset(listOf(0x5B6CFF, 0x9C49FF), 50, 100)
        "signal" -> SimplePreset(listOf(0xFF0000, 0x0000FF), 50, 100)
        else -> SimplePreset(listOf(0x00D8FF, 0xFF36D1, 0xFFE56A, 0x7D5CFF), 55, 85)
    }

    /**
     * Each entry is parsed on its own, so one bad entry is skipped without losing the rest. The
     * call returns an empty list only when the stored array itself cannot be read.
     */
    fun listSaved(): List<SavedConfig> = runCatching {
        val array = JSONArray(prefs.getString("$key.saved", "[]") ?: "[]")
        var migrated = false
        val configs = ArrayList<SavedConfig>()
        for (index in 0 until array.length()) {
            runCatching {
                val json = array.getJSONObject(index)
                val config = json.toSavedConfig() ?: return@runCatching null
                // When resolveGeneratedFrames replaces the frames, the raw JSON entry is updated
                // in place so that the rewrite below stores the new frames.
                val repaired = resolveGeneratedFrames(
                    config.frames,
                    config.source,
                    config.effectId,
                    config.palette,
                    config.speed,
                    config.brightness
                )
                if (repaired != config.frames) {
                    json.put("frames", JSONArray().also { frames -> repaired.forEach { frames.put(it.toJson()) } })
                    migrated = true
                }
                config.copy(frames = repaired)
            }.getOrNull()?.let(configs::add)
        }
        // The raw array is written back, so entries that failed to parse stay stored. The
        // pre-migration list is backed up only if no backup exists, so later migrations never
        // overwrite the first one.
        if (migrated) {
            prefs.edit().also { edit ->
                val backupKey = "$key.ringFlowPaletteBackup334"
                if (!prefs.contains(backupKey)) edit.putString(backupKey, prefs.getString("$key.saved", "[]") ?: "[]")
            }.putString("$key.saved", array.toString()).commit()
        }
        configs
    }.getOrElse { emptyList() }

    fun saveNamed(
        name: String,
        frames: List<Frame>,
        id: String? = null,
        source: String = "advanced",
        effectId: String? = null,
        palette: List<Int> = emptyList(),
        speed: Int = 50,
        brightness: Int = 80
    ): SavedConfig {
        // Same frame rules as save. A failure throws before anything is written.
        require(frames.size in 1..15)
        require(frames.all { it.colors.size == 16 && it.duration in 10..65535 && it.interval in 0..65535 && it.brightness in 1..100 })
        // For example, "  " becomes the default name, and a 50-character name keeps only its first
        // 40 characters.
        val cleanName = name.trim().take(40).ifBlank { "自定义灯效" }
        val cleanPalette = palette.map { it and 0xFFFFFF }.take(6)
        val config = SavedConfig(
            id = id ?: UUID.randomUUID().toString(),
            name = cleanName,
            frames = resolveGeneratedFrames(
                frames,
                source,
                effectId,
                cleanPalette,
                speed.coerceIn(0, 100),
                brightness.coerceIn(1, 100)
            ).map {
                // toList gives each stored frame a color list separate from the caller's list.
                it.copy(colors = it.colors.toList())
            },
            source = source.take(20).ifBlank { "advanced" },
            effectId = effectId,
            palette = cleanPalette,
            speed = speed.coerceIn(0, 100),
            brightness = brightness.coerceIn(1, 100)
        )
        // Called for its side effect. Any pending ringFlow migration is written before
        // storedEntriesWithout reads the raw list, so this save does not overwrite it.
        listSaved()
        // Any entry with the same id is removed and the new one appended, so an updated entry
        // moves to the end. Only the last 24 are kept, so saving a 25th entry drops the oldest.
        val saved = (storedEntriesWithout(config.id) + config.toJson()).takeLast(24)
        val array = JSONArray().also { arr -> saved.forEach { arr.put(it) } }
        val ok = prefs.edit().putString("$key.saved", array.toString()).commit()
        // A failed commit surfaces as an exception rather than as a result value.
        if (!ok) throw IllegalArgumentException("配置保存失败")
        return config
    }

    /**
     * No id is passed, so the copy gets a fresh UUID and is appended as a new entry. Returns null
     * when the id is not among the parsed entries.
     */
    fun duplicateNamed(id: String, newName: String? = null): SavedConfig? {
        val source = listSaved().firstOrNull { it.id == id } ?: return null
        return saveNamed(newName ?: "${source.name} 副本", source.frames, source = source.source, effectId = source.effectId, palette = source.palette, speed = source.speed, brightness = source.brightness)
    }

    /**
     * These configurations are built on each call and never stored. duplicateNamed and renameNamed
     * search only stored entries, so a "builtin:" id passed to them returns null unless an entry
     * was saved under that id.
     */
    fun builtInConfigs(): List<SavedConfig> {
        val effects = listOf(
            "collision" to "双向碰撞",
            "halfCollision" to "双向追光",
            "comet" to "旋转彗星",
            "orbit" to "双星环绕",
            "dualChase" to "碰撞",
            "pulse" to "呼吸环",
            "ringFlow" to "环形流水",
            "dualArcGlow" to "双弧流光",
            "mosaicPulse" to "拼色呼吸",
            "fullFade" to "全环渐变",
            "symmetricWave" to "环形扩散脉冲",
            "radar" to "雷达扫描",
            "breathSpiral" to "呼吸旋涡",
            "signal" to "双灯交闪"
        )
        return effects.map { (effectId, name) ->
            val preset = defaultSimplePreset(effectId)
            SavedConfig(
                id = "builtin:$effectId",
                name = name,
                frames = Br62MacroEffects.generate(effectId, preset.colors, preset.speed, preset.brightness),
                source = "simple",
                effectId = effectId,
                palette = preset.colors,
                speed = preset.speed,
                brightness = preset.brightness
            )
        }
    }

    /**
     * The id is kept, so saveNamed replaces the entry but also moves it to the end of the list.
     * The frames pass through resolveGeneratedFrames again.
     */
    fun renameNamed(id: String, name: String): SavedConfig? {
        val source = listSaved().firstOrNull { it.id == id } ?: return null
        return saveNamed(name, source.frames, id = source.id, source = source.source, effectId = source.effectId, palette = source.palette, speed = source.speed, brightness = source.brightness)
    }

    /**
     * Entries that fail to parse are kept. Deleting an unknown id rewrites the list unchanged, and
     * the commit result is returned.
     */
    fun deleteNamed(id: String): Boolean {
        val array = JSONArray().also { arr -> storedEntriesWithout(id).forEach { arr.put(it) } }
        return prefs.edit().putString("$key.saved", array.toString()).commit()
    }

    /**
     * The stored entries other than [id], as they are, so entries that fail to parse are kept. An
     * unreadable stored list counts as empty.
     */
    private fun storedEntriesWithout(id: String): List<Any> = runCatching {
        val stored = JSONArray(prefs.getString("$key.saved", "[]") ?: "[]")
        (0 until stored.length()).map { stored.get(it) }.filterNot { (it as? JSONObject)?.optString("id") == id }
    }.getOrElse { emptyList() }

    private fun Frame.toJson(): JSONObject = JSONObject()
        .put("duration", duration)
        .put("interval", interval)
        .put("brightness", brightness)
        .put("colors", JSONArray(colors))

    /**
     * Out-of-range numbers are clamped rather than rejected. A color count other than 16, or a
     * missing field, throws.
     */
    private fun JSONObject.toFrame(): Frame {
        val array = getJSONArray("colors")
        require(array.length() == 16)
        return Frame(
            getInt("duration").coerceIn(10, 65535),
            getInt("interval").coerceIn(0, 65535),
            getInt("brightness").coerceIn(1, 100),
            (0..15).map { array.getInt(it) and 0xFFFFFF }
        )
    }

    /**
     * A null effectId is written as JSON null. schema is written here but toSavedConfig never
     * reads it.
     */
    private fun SavedConfig.toJson(): JSONObject = JSONObject()
        .put("schema", 2)
        .put("id", id)
        .put("name", name)
        .put("source", source)
        .put("effectId", effectId ?: JSONObject.NULL)
        .put("palette", JSONArray(palette.map { it and 0xFFFFFF }))
        .put("speed", speed.coerceIn(0, 100))
        .put("brightness", brightness.coerceIn(1, 100))
        .put("frames", JSONArray().also { arr -> frames.forEach { arr.put(it.toJson()) } })

    /**
     * Returns null when the frame array is empty. A missing id, a missing frames array or a bad
     * frame throws, and listSaved then skips that entry.
     */
    private fun JSONObject.toSavedConfig(): SavedConfig? {
        val frameArray = getJSONArray("frames")
        val frames = (0 until minOf(frameArray.length(), 15)).map { frameArray.getJSONObject(it).toFrame() }
        if (frames.isEmpty()) return null
        val paletteArray = optJSONArray("palette")
        val palette = if (paletteArray == null) emptyList() else (0 until paletteArray.length()).map { paletteArray.optInt(it) and 0xFFFFFF }.take(6)
        // The "null" check covers an effectId written as JSON null, which optString returns as
        // that text.
        return SavedConfig(
            id = getString("id"),
            name = optString("name", "自定义灯效").take(40),
            frames = frames,
            source = optString("source", "advanced").ifBlank { "advanced" },
            effectId = optString("effectId", "").takeIf { it.isNotBlank() && it != "null" },
            palette = palette,
            speed = optInt("speed", 50).coerceIn(0, 100),
            brightness = optInt("brightness", 80).coerceIn(1, 100)
        )
    }

    companion object {
        /**
         * Rebuilds ringFlow frames from the full palette, but only while they still equal what
         * ringFlow yields for the palette's first two colors. For example, a simple ringFlow
         * config with a four-color palette, whose frames match ringFlow(first two colors, speed,
         * brightness), gets ringFlow(all four colors, speed, brightness) instead. Frames that were
         * edited or generated some other way are returned unchanged.
         */
        fun resolveGeneratedFrames(
            frames: List<Frame>,
            source: String,
            effectId: String?,
            palette: List<Int>,
            speed: Int,
            brightness: Int
        ): List<Frame> {
            // Applies only to "simple" ringFlow configs with 3 to 6 palette colors; anything else
            // passes through unchanged.
            if (source != "simple" || effectId != "ringFlow" || palette.size !in 3..6) return frames
            val previousDefault = Br62MacroEffects.ringFlow(palette.take(2), speed, brightness)
            // Frame is a data class, so this compares every frame's fields and color lists element
            // by element.
            if (frames != previousDefault) return frames
            return Br62MacroEffects.ringFlow(palette, speed, brightness)
        }
    }
}
