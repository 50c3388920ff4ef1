package com.b9x.controller.activation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Copies a discovered connect port into the connect port input field.
internal fun syncConnectPort(
    state: State<IndependentActivationState>,
    connectPort: MutableState<String>,
) {
    val port = state.value.connectPort
    // With no discovered port, the field keeps its current text, including user edits.
    if (port != null) {
        connectPort.value = port.toString()
    }
}
