/*
 * Keeps RedMagic lighting settings for one device in private SharedPreferences, under keys made
 * from the uppercased address and a slot or field name. Each slot holds one Config stored as a
 * JSON string. The policy string and the consent marker are stored beside the slots. The consent
 * marker uses a single key shared by every address. config() falls back to the same defaults that
 * Config declares, so a slot that is missing or damaged reads as the default preset.
 */
package com.b9x.controller.redmagic

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/** APK-owned RedMagic extended lighting settings. */
class RedMagicLightingStore(context: Context, address: String?) {
    data class Config(
        val mode: Int = 11,
        val speed: Int = 70,
        val brightness: Int = 80,
        val colors: List<Int> = listOf(0x00A8FF),
        val on: Boolean = true,
    )
    private val prefs: SharedPreferences = context.getSharedPreferences("redmagic_light_v08160", Context.MODE_PRIVATE)
    /**
     * A null address becomes an empty key, so reads look up keys such as ".normal"; save refuses
     * to write with a blank key.
     */
    private val key = (address ?: "").uppercase(Locale.ROOT)

    fun hasConfig(slot: String = "normal"): Boolean = prefs.contains("$key.$slot")

    /** True once the app-level consent marker is set; a legacy per-device consent is migrated to it. */
    fun consentGranted(): Boolean {
        /**
         * runCatching turns a value of another type stored under this key into 0, which counts as
         * not granted.
         */
        val marker = runCatching { prefs.getInt(GLOBAL_CONSENT_KEY, 0) }.getOrDefault(0)
        if (marker >= CONSENT_VERSION) return true
        // Migrate an older pairing consent without prompting twice.
        val legacy = prefs.all.any { (k, v) ->
            k.endsWith(".consent") &&
                when (v) {
                    is Int -> v >= 1
                    is Long -> v >= 1
                    is Boolean -> v
                    is String -> (v.toIntOrNull() ?: 0) >= 1
                    else -> false
                }
        }
        if (!legacy) return false
        /**
         * commit writes synchronously, and the marker is read back so the result reflects what was
         * actually stored.
         */
        prefs.edit().putInt(GLOBAL_CONSENT_KEY, CONSENT_VERSION).commit()
        return runCatching { prefs.getInt(GLOBAL_CONSENT_KEY, 0) }.getOrDefault(0) >= CONSENT_VERSION
    }

    /** Persist the one app-level consent marker. */
    fun grantConsent(): Boolean =
        prefs.edit().putInt(GLOBAL_CONSENT_KEY, CONSENT_VERSION).commit() && consentGranted()

    fun policy(): String = prefs.getString("$key.policy", "normal") ?: "normal"

    fun setPolicy(value: String): Boolean =
        value in setOf("normal", "linked", "temperature", "state", "freeTemperature") &&
            prefs.edit().putString("$key.policy", value).commit()

    /**
     * A parse failure of any kind returns Config(). Colors are capped at 64, and an empty array
     * becomes the single default color.
     */
    fun config(slot: String = "normal"): Config = try {
        val json = JSONObject(prefs.getString("$key.$slot", "{}") ?: "{}")
        val colorArray = json.optJSONArray("colors") ?: JSONArray().put(0x00A8FF)
        Config(
            json.optInt("mode", 11), json.optInt("speed", 70), json.optInt("brightness", 80),
            (0 until colorArray.length()).map(colorArray::getInt).take(64).ifEmpty { listOf(0x00A8FF) },
            json.optBoolean("on", true),
        )
    } catch (_: Throwable) { Config() }

    fun save(config: Config, slot: String = "normal"): Boolean {
        // A list of 65 colors, or no colors at all, is rejected. Speed and brightness are clamped
        // instead, so a speed of 150 is stored as 100.
        if (key.isBlank() || config.colors.isEmpty() || config.colors.size > 64) return false
        val json = JSONObject()
            .put("mode", config.mode)
            .put("speed", config.speed.coerceIn(0, 100))
            .put("brightness", config.brightness.coerceIn(0, 100))
            .put("on", config.on)
            .put("colors", JSONArray(config.colors))
        return prefs.edit().putString("$key.$slot", json.toString()).commit()
    }

    companion object {
        private const val CONSENT_VERSION = 4

        private const val GLOBAL_CONSENT_KEY = "__extended_light_consent"
    }
}
