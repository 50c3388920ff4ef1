package com.b9x.controller.ble

/** Result of a firmware-revision read. */
data class FirmwareRevisionReadResult(
    val status: FirmwareRevisionReadStatus,
    val version: String? = null,
    val detail: String? = null,
)
