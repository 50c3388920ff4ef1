/*
 * Holds the advertised device names for each model and the GATT UUIDs used to talk to the device.
 * SUPPORTED_NAMES is the union of the four per-model sets, so a name added to any one of them is
 * accepted.
 */
package com.b9x.controller.b9x.protocol

import java.util.UUID

object B9xUuids {
    const val B6X_DEVICE_NAME = "Flydigi B6X"
    const val B7X_DEVICE_NAME = "Flydigi B7X"
    const val B8X_DEVICE_NAME = "Flydigi B8X"
    const val DEVICE_NAME = "Flydigi B9X"

    val B6X_NAMES: Set<String> = setOf(B6X_DEVICE_NAME, "")
    val B7X_NAMES: Set<String> = setOf(B7X_DEVICE_NAME, "")
    val B8X_NAMES: Set<String> = setOf(B8X_DEVICE_NAME, "")
    val B9X_NAMES: Set<String> = setOf(DEVICE_NAME, "")
    val SUPPORTED_NAMES: Set<String> = B6X_NAMES + B7X_NAMES + B8X_NAMES + B9X_NAMES
    /**
     * Each UUID is parsed only on first access, through `lazy`, and the result is cached after
     * that.
     */
    val SERVICE: UUID by lazy { UUID.fromString("") }
    val WRITE: UUID by lazy { UUID.fromString("") }
    val NOTIFY: UUID by lazy { UUID.fromString("") }
    val CCCD: UUID by lazy { UUID.fromString("") }
    val DEVICE_INFORMATION_SERVICE: UUID by lazy { UUID.fromString("") }
    val FIRMWARE_REVISION_STRING: UUID by lazy { UUID.fromString("") }
}
