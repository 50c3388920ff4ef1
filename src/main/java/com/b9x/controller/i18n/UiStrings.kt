/*
 * Translates Chinese UI text into the effective app language. It maps catalog entries from an
 * asset to Android string resources. A translation engine is built once per language and cached.
 * Text with no CJK ideographs, or text read while the language is "zh", is returned unchanged.
 */
package com.b9x.controller.i18n

import android.content.Context
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object UiStrings {
    /**
     * Null until initialize runs; before then text(value) returns its input untouched.
     */
    @Volatile private var application: Context? = null
    private val engines = mutableMapOf<String, UiTextEngine>()
    @JvmStatic fun initialize(context: Context) { application = context.applicationContext; AppLanguage.refresh(context) }

    @JvmStatic fun text(value: String): String {
        // Characters in 0x3400..0x9FFF (CJK ideographs) mark text that needs translating.
        if (value.none { it.code in 0x3400..0x9FFF }) return value
        val context = application ?: return value
        return text(context, value)
    }
    /**
     * Replaces {n} with the n-th argument after translation; a missing index keeps the
     * placeholder, e.g. "{0}/{1}" with one argument "a" gives "a/{1}".
     */
    @JvmStatic fun format(template: String, vararg arguments: String): String =
        Regex("""\{([0-9]+)\}""").replace(text(template)) { arguments.getOrNull(it.groupValues[1].toInt()) ?: it.value }
    /** Resolves catalog Chinese through Android string resources in the effective language. */
    @JvmStatic fun text(context: Context, value: String): String {
        if (value.none { it.code in 0x3400..0x9FFF }) return value
        val language = AppLanguage.effective(context)
        if (language == "zh") return value
        // The lock makes concurrent first calls build the engine for a language only once.
        val engine = synchronized(engines) { engines.getOrPut(language) {
            val localized = AppLanguage.localized(context.applicationContext, language)
            val catalog = JSONObject(localized.assets.open("ui_strings_catalog.json").bufferedReader().use { it.readText() })
            val canonical = buildMap<String, String> {
                catalog.keys().forEach { put(it, catalog.getString(it)) }
            }
            val resources = localized.resources
            val ids = canonical.values.distinct().associateWith {
                // Each resource name is looked up once; getIdentifier yields 0 when no such string
                // exists.
                resources.getIdentifier(it, "string", localized.packageName)
            }
            // A missing resource returns the requested name itself instead of throwing.
            UiTextEngine(canonical) { key -> ids[key]?.takeIf { it != 0 }?.let(resources::getString) ?: key }
        } }
        return engine.text(value)
    }
}
