/*
 * Stores one lighting Config per mode and per device address as JSON strings in shared
 * preferences. Keys have the form "<ADDRESS>.<mode>". load falls back to "default.<mode>" and then
 * to a default Config. Values are normalized on both save and load.
 */
package com.b9x.controller.br62

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class Br62ModeLightingStore(context: Context, address: String?) {
    private val prefs = context.getSharedPreferences("br62_mode_lighting_v1", Context.MODE_PRIVATE)
    /**
     * A null or blank address maps to "default", so that store writes the same keys other stores
     * fall back to.
     */
    private val key = address.orEmpty().uppercase().ifBlank { "default" }

    fun load(mode: Int): Br62ModeLighting.Config {
        return runCatching {
            // The address-specific entry is read first, then the default entry, then an empty
            // object.
            val json = JSONObject(prefs.getString("$key.$mode", null) ?: prefs.getString("default.$mode", "{}") ?: "{}")
            val colorArray = json.optJSONArray("colors")
            Br62ModeLighting.Config(
                kind = runCatching { Br62ModeLighting.Kind.valueOf(json.optString("kind", Br62ModeLighting.Kind.FOLLOW.name)) }
                    .getOrDefault(Br62ModeLighting.Kind.FOLLOW),
                effectId = json.optInt("effect", 8),
                speed = json.optInt("speed", 50),
                brightness = json.optInt("brightness", 80),
                colorCount = json.optInt("count", 1),
                colors = if (colorArray == null) listOf(0x00A8FF, 0x8A5CFF)
                else (0 until minOf(colorArray.length(), 2)).map(colorArray::optInt),
                macroId = json.optString("macro", "").takeIf(String::isNotBlank),
                enabled = json.optBoolean("enabled", true),
            ).normalized()
        }.getOrDefault(Br62ModeLighting.Config())
    }

    fun save(mode: Int, config: Br62ModeLighting.Config): Boolean {
        // Unknown mode ids are rejected with false and nothing is written.
        if (Br62ModeLighting.modes.none { it.first == mode }) return false
        val normalized = config.normalized()
        val json = JSONObject()
            .put("kind", normalized.kind.name)
            .put("effect", normalized.effectId)
            .put("speed", normalized.speed)
            .put("brightness", normalized.brightness)
            .put("count", normalized.colorCount)
            .put("colors", JSONArray(normalized.colors))
            .put("macro", normalized.macroId ?: "")
            .put("enabled", normalized.enabled)
        // commit writes synchronously and returns whether the write succeeded.
        return prefs.edit().putString("$key.$mode", json.toString()).commit()
    }
}
