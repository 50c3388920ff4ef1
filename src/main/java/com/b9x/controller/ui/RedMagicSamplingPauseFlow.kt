/*
 * Exposes the pause check as a Boolean flow: each collection subscribes to the upstream device
 * states and asks the view model's repository again on every emission, so equal values can repeat.
 */
package com.b9x.controller.ui

import com.b9x.controller.b9x.model.B9xDeviceState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RedMagicSamplingPauseFlow(
    private val upstream: Flow<B9xDeviceState>,
    private val viewModel: MainViewModel,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(RedMagicSamplingPauseCollector(collector, viewModel))
    }
}
