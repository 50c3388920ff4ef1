/*
 * Stages of a BLE connection from idle scanning through setup to ready or failure.
 */
package com.b9x.controller.ble

enum class BleConnectionState {
    IDLE,
    SCANNING,
    CONNECTING,
    LINK_CONNECTED,
    DISCOVERING_SERVICES,
    ENABLING_NOTIFY,
    SYNCING,
    READY,
    DISCONNECTED,
    RECONNECT_WAIT,
    ERROR
}
