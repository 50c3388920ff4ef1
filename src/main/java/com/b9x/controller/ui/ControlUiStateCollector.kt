/*
 * Wraps a downstream collector and passes on each device state after mapping it with
 * toControlUiState, one output per input.
 */
package com.b9x.controller.ui

import com.b9x.controller.b9x.model.B9xDeviceState
import kotlinx.coroutines.flow.FlowCollector

class ControlUiStateCollector(
    private val downstream: FlowCollector<B9xDeviceState>,
) : FlowCollector<B9xDeviceState> {
    override suspend fun emit(value: B9xDeviceState) {
        downstream.emit(value.toControlUiState())
    }
}
