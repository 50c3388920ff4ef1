/*
 * A search jump to an anchor on a page, told apart by its id.
 */
package com.b9x.controller.ui

data class SettingsSearchRequest(
    val page: String,
    val anchor: String,
    val id: Int,
)
