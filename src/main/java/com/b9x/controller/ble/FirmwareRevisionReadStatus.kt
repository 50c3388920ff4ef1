/*
 * Outcome categories for a firmware-revision read, stored as the status of
 * FirmwareRevisionReadResult.
 */
package com.b9x.controller.ble

enum class FirmwareRevisionReadStatus {
    SUCCESS,

    UNSUPPORTED,

    FAILED,
}
