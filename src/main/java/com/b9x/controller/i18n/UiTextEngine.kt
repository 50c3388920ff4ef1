/*
 * Translates UI strings in three ways: exact entries go through lookup; text containing a
 * character in the checked code-point range is matched against numbered-placeholder templates;
 * anything else is split at delimiters and each piece is translated recursively. Results are
 * memoized per input in the bounded cache, and text() is synchronized so only one caller touches
 * that shared cache at a time.
 */
package com.b9x.controller.i18n

class UiTextEngine(
    private val entries: Map<String, String>,
    private val lookup: (String) -> String
) {
    /**
     * Entry sources containing a {n} placeholder become templates, ordered by longest literal
     * anchor so more specific patterns are tried first.
     */
    private val templates = entries
        .filterKeys { Regex("""\{[0-9]+\}""").containsMatchIn(it) }
        .map { (source, key) -> Template(source, key) }
        .sortedByDescending { it.anchor.length }
    private val cache = UiTextCache()

    @Synchronized
    fun text(value: String) = cache[value] ?: translate(value, depth = 0).also { cache[value] = it }

    private fun translate(value: String, depth: Int): String {
        // Depth above 4 returns the text unchanged, capping recursion through slots and delimiter
        // pieces.
        if (value.isEmpty() || depth > 4) return value
        entries[value]?.let { return lookup(it) }
        if (value.none { it.code in 0x3400..0x9FFF }) return value
        for (template in templates) {
            // Since && binds tighter than ||, this skips when a non-empty prefix doesn't start the
            // text, or when the anchor is shorter than 2 characters.
            if (template.prefix.isNotEmpty() && !value.startsWith(template.prefix) || template.anchor.length < 2) continue
            if (template.anchor !in value) continue
            val match = template.regex.matchEntire(value) ?: continue
            val translatedTemplate = lookup(template.key)
            // For source "Delete {0} items", matching "Delete 3 items" maps slot 0 to "3";
            // placeholders in the translation with no captured slot stay literal.
            val tokens = template.slots.zip(match.groupValues.drop(1)).toMap()
            return translatedTemplate.replace(Regex("\\{([0-9]+)\\}")) { token ->
                tokens[token.groupValues[1].toInt()]?.let { translate(it, depth + 1) } ?: token.value
            }
        }
        val delimiters = Regex("""(\n| · | / |：|: | ›| → |✓ |● )""").findAll(value).toList()
        if (delimiters.isEmpty()) return value
        val translated = StringBuilder()
        var start = 0
        delimiters.forEach { delimiter ->
            translated.append(translate(value.substring(start, delimiter.range.first), depth + 1))
            translated.append(delimiter.value)
            start = delimiter.range.last + 1
        }
        translated.append(translate(value.substring(start), depth + 1))
        return translated.toString()
    }

    private data class Template(val source: String, val key: String) {
        val slots = Regex("""\{([0-9]+)\}""").findAll(source).map { it.groupValues[1].toInt() }.toList()
        // Literal text between the numbered placeholders
        val fixed = source.split(Regex("""\{[0-9]+\}"""))
        val prefix = fixed.first()
        val anchor = fixed.maxByOrNull(String::length) ?: ""
        /**
         * Built only for templates that pass the prefix and anchor checks.
         */
        val regex by lazy {
            Regex(fixed.joinToString("(.*?)") { Regex.escape(it) }, setOf(RegexOption.DOT_MATCHES_ALL))
        }
    }
}
