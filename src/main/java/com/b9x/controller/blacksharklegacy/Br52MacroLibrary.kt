/*
 * Stores named lighting macros as JSON strings in private preferences and reads them back,
 * upgrading older formats. save checks the frames and writes the schema-2 object form. load parses
 * that form or a bare frame array and keeps a one-time copy of any over-long original. It then
 * shrinks the macro to MAX_FRAMES and rewrites it through save.
 */
package com.b9x.controller.blacksharklegacy

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class Br52MacroLibrary(context: Context) {
    private val prefs = context.getSharedPreferences("br52_macro_library_v1", Context.MODE_PRIVATE)
    private val backup = context.getSharedPreferences("br52_macro_before_15_frames", Context.MODE_PRIVATE)

    fun names(): List<String> = prefs.all.keys.sorted()

    fun save(name: String, frames: List<Br52LightingStore.Frame>): Boolean {
        val key = name.trim().take(32)
        // Names are trimmed and cut to 32 characters; a new name is refused once 20 exist, but an
        // existing one may still be overwritten.
        if (key.isBlank() || frames.size !in 1..Br52MacroEditor.MAX_FRAMES || names().size >= 20 && !prefs.contains(key)) return false
        require(frames.all { it.colors.size == 18 && it.colors.all { color -> color in 0..0xFFFFFF } })
        val data = JSONArray()
        frames.forEach {
            data.put(JSONObject().put("colors", JSONArray(it.colors)).put("duration", it.duration)
                .put("interval", it.interval).put("brightness", Br52Brightness.normalize(it.brightness)))
        }
        prefs.edit().putString(key, JSONObject().put("schema", 2).put("frames", data).toString()).apply()
        return true
    }

    fun load(name: String): List<Br52LightingStore.Frame>? = runCatching {
        val text = prefs.getString(name, null) ?: return null
        // Text that does not start with an object brace is the bare-array format and is read as
        // schema 1.
        val wrapped = text.trimStart().startsWith("{")
        val root = if (wrapped) JSONObject(text) else null
        val schema = root?.optInt("schema", 1) ?: 1
        val data = root?.getJSONArray("frames") ?: JSONArray(text)
        require(data.length() in 1..255)
        val frames = List(data.length()) {
            val item = data.getJSONObject(it)
            val colors = item.getJSONArray("colors")
            require(colors.length() == 18)
            Br52LightingStore.Frame(List(18) { zone ->
                val color = colors.getInt(zone)
                require(color in 0..0xFFFFFF)
                color
            }, item.getInt("duration").coerceIn(0, 65_535), item.getInt("interval").coerceIn(0, 65_535), Br52Brightness.stored(item.getInt("brightness"), schema))
        }
        // Only the first over-long original is copied; an existing backup is never overwritten.
        if (frames.size > Br52MacroEditor.MAX_FRAMES && !backup.contains(name)) {
            backup.edit().putString(name, text).apply()
        }
        val compatible = Br52MacroEditor.compatible(frames)
        // After this rewrite the next load finds schema 2 within MAX_FRAMES and skips it; any
        // exception here, including one from save, makes load return null.
        if (schema < 2 || frames.size > Br52MacroEditor.MAX_FRAMES) save(name, compatible)
        compatible
    }.getOrNull()

    fun delete(name: String) = prefs.edit().remove(name).apply()
}
