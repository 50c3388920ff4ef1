/*
 * Holds one release's version data and per-language notes, and returns notes for a base language,
 * falling back to the "en" entry, then "zh", then an empty string.
 */
package com.b9x.controller.updates

data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val notes: Map<String, String>,
    val promotionUrl: String,
    val webFallbackUrl: String? = null,
    val searchTerm: String? = null,
) {
    fun notesFor(language: String): String {
        // Region and case are dropped first, so "pt-BR" and "PT_br" both look up "pt".
        val normalized = language.substringBefore('-').substringBefore('_').lowercase()
        return notes[normalized]?.takeIf { it.isNotBlank() }
            ?: notes["en"]?.takeIf { it.isNotBlank() }
            ?: notes["zh"]?.takeIf { it.isNotBlank() }
            ?: ""
    }
}
