/*
 * Access-ordered map that evicts its least recently used entry once it holds more than 256.
 */
package com.b9x.controller.i18n

internal class UiTextCache : LinkedHashMap<String, String>(256, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > 256
}
