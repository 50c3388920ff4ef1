/*
 * Groups the connection popup's options into one immutable value, and since every field has a
 * default, a no-argument instance gives the standard setup.
 */
package com.b9x.controller.data.preferences

/**
 * contentMode and backgroundMediaType are free strings that are not checked here.
 */
data class B9xConnectionPopupSettings(
    val enabled: Boolean = true,
    val externalEnabled: Boolean = false,
    val continuousScan: Boolean = false,
    val savedOnly: Boolean = false,
    val landscapeGuard: Boolean = true,
    val contentMode: String = "standard",
    val customTitle: String = "",
    val customSubtitle: String = "",
    val primaryLabel: String = "连接",
    val buttonFollowTheme: Boolean = true,
    val backgroundUri: String? = null,
    val backgroundMediaType: String = "image",
    val deviceImageUri: String? = null,
)
