/*
 * Forwards each device state to a telemetry UI state collector after converting it with
 * toTelemetryUiState, one output per input.
 */
package com.b9x.controller.ui

import com.b9x.controller.b9x.model.B9xDeviceState
import kotlinx.coroutines.flow.FlowCollector

class TelemetryUiStateCollector(
    private val downstream: FlowCollector<B9xTelemetryUiState>,
) : FlowCollector<B9xDeviceState> {
    override suspend fun emit(value: B9xDeviceState) {
        downstream.emit(value.toTelemetryUiState())
    }
}
