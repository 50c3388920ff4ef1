/*
 * Each call to collect runs the upstream device-state flow once, converting every value through
 * TelemetryUiStateCollector before it reaches the caller.
 */
package com.b9x.controller.ui

import com.b9x.controller.b9x.model.B9xDeviceState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TelemetryUiStateFlow(
    private val upstream: Flow<B9xDeviceState>,
) : Flow<B9xTelemetryUiState> {
    override suspend fun collect(collector: FlowCollector<B9xTelemetryUiState>) {
        upstream.collect(TelemetryUiStateCollector(collector))
    }
}
