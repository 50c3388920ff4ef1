/*
 * Immutable state for the independent activation screen: a status message, search, busy and
 * connection flags, ports found so far (null until known), and the reconnect, fixed-port and
 * auto-start options.
 */
package com.b9x.controller.activation

data class IndependentActivationState(
    val message: String = "尚未激活",
    val searching: Boolean = false,
    val busy: Boolean = false,
    val connected: Boolean = false,
    val pairingPort: Int? = null,
    val connectPort: Int? = null,
    val autoReconnect: Boolean = true,
    val fixedPortEnabled: Boolean = false,
    val fixedPort: Int = 5555,
    val autoStart: Boolean = false,
)
