/*
 * Turns manifest text into an AppRelease, failing with an exception on anything unexpected. The
 * text is size-checked in UTF-8 bytes and stripped of a leading byte-order mark. It then passes
 * the strict syntax check and is parsed with org.json, after which each field is read through the
 * typed helpers below.
 */
package com.b9x.controller.updates

import org.json.JSONObject
import org.json.JSONTokener

object AppUpdateManifest {
    fun parse(text: String, applicationId: String): AppRelease {
        val encoded = text.toByteArray(Charsets.UTF_8)
        require(encoded.size <= AppUpdatePolicy.MAX_MANIFEST_BYTES)
        val document = text.removePrefix("\uFEFF")
        AppUpdateJsonSyntax.validate(document)
        val tokener = JSONTokener(document)
        val root = tokener.nextValue() as? JSONObject ?: error("Invalid manifest")
        // nextClean returns NUL at the end of input, so this rejects any trailing content.
        require(tokener.nextClean() == '\u0000')
        require(root.integer("schemaVersion") == 1)
        require(root["applicationId"] == applicationId)
        val versionCode = root.integer("versionCode")
        require(versionCode > 0)
        val versionName = root.requiredString("versionName", 80)
        val promotionUrl = root.requiredString("promotionUrl", 4_096)
        require(AppUpdatePolicy.isXunleiUrl(promotionUrl))
        val webFallbackUrl = root.optionalString("webFallbackUrl", 4_096)
        require(webFallbackUrl == null || AppUpdatePolicy.isXunleiUrl(webFallbackUrl))
        val searchTerm = root.optionalString("searchTerm", 200)
        val notesObject = root["notes"] as? JSONObject ?: error("Missing notes")
        require(notesObject.length() <= 32)
        val notes = mutableMapOf<String, String>()
        // Only keys in the policy language set are kept. Other entries count toward the 32-key
        // limit but are dropped.
        for (language in AppUpdatePolicy.languages) {
            val note = notesObject.optionalString(language, AppUpdatePolicy.MAX_NOTES_LENGTH)
            if (note != null) notes[language] = note
        }
        require(!notes["en"].isNullOrBlank() || !notes["zh"].isNullOrBlank())
        return AppRelease(versionCode, versionName, notes.toMap(), promotionUrl, webFallbackUrl, searchTerm)
    }

    private fun JSONObject.integer(name: String): Int {
        val value = get(name) as? Number ?: error("Invalid number")
        val long = value.toLong()
        // The double comparison rejects fractions: 2.5 gives a long of 2, and 2.0 differs from
        // 2.5.
        require(long in 1..Int.MAX_VALUE.toLong() && value.toDouble() == long.toDouble())
        return long.toInt()
    }

    private fun JSONObject.requiredString(name: String, max: Int): String {
        val value = get(name) as? String ?: error("Invalid string")
        require(value.isNotBlank() && value.length <= max)
        require(value.all { it >= ' ' || it == '\n' || it == '\r' || it == '\t' })
        return value
    }

    /**
     * A missing key or a JSON null yields null, while a present non-string value still fails in
     * requiredString.
     */
    private fun JSONObject.optionalString(name: String, max: Int): String? =
        if (has(name) && !isNull(name)) requiredString(name, max) else null
}
