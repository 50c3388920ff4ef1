/*
 * Packs a page and an optional anchor into one route string as page, marker and URL-encoded
 * anchor, and splits such a route back into its parts; a null or blank anchor yields the bare
 * page.
 */
package com.b9x.controller.ui

import java.net.URLDecoder
import java.net.URLEncoder

data class SettingsSearchDestination(val page: String, val anchor: String?) {
    companion object {
        private const val MARKER = "#setting="
        fun encode(page: String, anchor: String?): String =
            if (anchor.isNullOrBlank()) page else "$page$MARKER${URLEncoder.encode(anchor, "UTF-8")}"

        fun decode(route: String): SettingsSearchDestination {
            if (MARKER !in route) return SettingsSearchDestination(route, null)
            val encoded = route.substringAfter(MARKER)
            // A malformed escape makes decoding fail, so the page is kept with a null anchor, as
            // it is for a blank decoded anchor.
            val anchor = runCatching { URLDecoder.decode(encoded, "UTF-8") }.getOrNull()
            return SettingsSearchDestination(route.substringBefore(MARKER), anchor?.takeIf { it.isNotBlank() })
        }
    }
}
