/*
 * Holds the limits for update checks and the predicates that decide whether an update is offered,
 * whether a URL is accepted and whether an automatic check is due.
 */
package com.b9x.controller.updates

import java.net.URI
import java.util.Locale

object AppUpdatePolicy {
    const val MAX_MANIFEST_BYTES = 64 * 1024
    const val MAX_NOTES_LENGTH = 6_000
    const val CHECK_INTERVAL_MS = 24L * 60L * 60L * 1000L
    val languages = setOf("zh", "en", "es", "pt", "fr", "de", "ru", "ja", "ko")

    /**
     * A manual check skips the ignored and dismissed filters. With current 5, available 6 and
     * ignored 6, only a manual check offers the update.
     */
    fun shouldOffer(
        current: Int,
        available: Int,
        ignored: Int,
        dismissed: Set<Int>,
        manual: Boolean,
    ) = available > current &&
        (manual || (available != ignored && available !in dismissed))

    fun isManifestUrl(value: String): Boolean = validHttps(value) && runCatching {
        URI(value).fragment == null
    }.getOrDefault(false)

    fun isXunleiUrl(value: String): Boolean = validHttps(value) && runCatching {
        // The leading dot in each suffix means only the exact domain or its subdomains match, not
        // another name that merely ends in the same letters.
        val host = requireNotNull(URI(value).host).lowercase(Locale.ROOT)
        host == "xunlei.com" || host.endsWith(".xunlei.com") ||
            host == "xunlei.cn" || host.endsWith(".xunlei.cn")
    }.getOrDefault(false)

    private fun validHttps(value: String): Boolean {
        if (value.isBlank() || value.length > 4_096 || value.any { it <= ' ' || it == '\u007F' }) return false
        return runCatching {
            val uri = URI(value)
            "https".equals(uri.scheme, ignoreCase = true) &&
                !uri.host.isNullOrBlank() &&
                uri.rawUserInfo == null &&
                (uri.port == -1 || uri.port == 443)
        }.getOrDefault(false)
    }

    fun safeETag(value: String?): String? =
        value?.takeIf { it.length in 1..512 && it.all { char -> char in ' '..'~' } }

    /**
     * A clock that moved backwards, with now before lastAttempt, also makes a check due.
     */
    fun automaticCheckDue(lastAttempt: Long, now: Long): Boolean =
        lastAttempt <= 0L || now < lastAttempt || now - lastAttempt >= CHECK_INTERVAL_MS
}
