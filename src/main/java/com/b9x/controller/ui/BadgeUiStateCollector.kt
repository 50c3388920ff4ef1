/*
 * Adapts a collector of badge UI state so it can receive automation runtime states, converting
 * each one with toBadgeUiState before forwarding it.
 */
package com.b9x.controller.ui

import com.b9x.controller.automation.AutomationRuntimeState
import kotlinx.coroutines.flow.FlowCollector

class BadgeUiStateCollector(
    private val downstream: FlowCollector<AutomationBadgeUiState>,
) : FlowCollector<AutomationRuntimeState> {
    override suspend fun emit(value: AutomationRuntimeState) {
        downstream.emit(value.toBadgeUiState())
    }
}
