/*
 * One searchable settings item, whose page title is looked up by page in SettingsSearchIndex.
 */
package com.b9x.controller.ui

data class SettingsSearchEntry(
    val page: String,
    val title: String,
    val anchor: String? = null,
    val keywords: List<String> = emptyList(),
) {
    val pageTitle: String get() = SettingsSearchIndex.pageTitle(page)
}
