/*
 * Maps each settings value from the source flow to its demo mode flag, emitting one Boolean per
 * settings emission.
 */
package com.b9x.controller.ui

import com.b9x.controller.data.preferences.B9xUserSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class DemoModeFlow(
    private val source: Flow<B9xUserSettings>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect { collector.emit(it.demoModeEnabled) }
    }
}
