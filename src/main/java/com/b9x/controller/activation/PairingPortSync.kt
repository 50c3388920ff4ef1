package com.b9x.controller.activation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Copies a discovered pairing port into the pairing port input field.
internal fun syncPairingPort(
    state: State<IndependentActivationState>,
    pairingPort: MutableState<String>,
) {
    val port = state.value.pairingPort
    // A null port leaves whatever is already in the field, including typed text.
    if (port != null) pairingPort.value = port.toString()
}
