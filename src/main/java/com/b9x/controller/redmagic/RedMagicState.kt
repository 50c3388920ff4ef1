/*
 * Snapshot of decoded controller readings; each field defaults to null, meaning nothing has been
 * decoded for it yet, and the parser only replaces fields it can read.
 */
package com.b9x.controller.redmagic

data class RedMagicState(
    val powered: Boolean? = null,
    val manualIndex: Int? = null,
    val fanRaw: Int? = null,
    val coldC: Float? = null,
    val rpm: Int? = null,
    val powerW: Int? = null,
    val smart: Boolean? = null,
    val overclock: Boolean? = null,
    val lowTempProtection: Boolean? = null,
    val ledEnabled: Boolean? = null,
    val ledMode: Int? = null,
    val ledRgb: Int? = null,
    val firmware: String? = null,
    val bluetoothModule: String? = null
)
