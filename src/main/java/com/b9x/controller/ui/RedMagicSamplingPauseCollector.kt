/*
 * Turns each device-state emission into a Boolean from the repository's pause check; the state
 * itself is never read and only triggers a fresh query.
 */
package com.b9x.controller.ui

import com.b9x.controller.b9x.model.B9xDeviceState
import kotlinx.coroutines.flow.FlowCollector

class RedMagicSamplingPauseCollector(
    private val downstream: FlowCollector<Boolean>,
    private val viewModel: MainViewModel,
) : FlowCollector<B9xDeviceState> {
    override suspend fun emit(state: B9xDeviceState) {
        downstream.emit(viewModel.repository.shouldPauseRedMagicTemperatureSampling())
    }
}
