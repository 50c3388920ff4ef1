/*
 * Each call to collect starts a fresh collection of the upstream device-state flow through a
 * ControlUiStateCollector, so every upstream value reaches the caller after conversion.
 */
package com.b9x.controller.ui

import com.b9x.controller.b9x.model.B9xDeviceState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ControlUiStateFlow(
    private val upstream: Flow<B9xDeviceState>,
) : Flow<B9xDeviceState> {
    override suspend fun collect(collector: FlowCollector<B9xDeviceState>) {
        upstream.collect(ControlUiStateCollector(collector))
    }
}
