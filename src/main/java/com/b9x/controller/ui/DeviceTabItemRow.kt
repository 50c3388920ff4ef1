/*
 * Draws one row of quick-feature cards for a lazy list, where each row is a list of page names.
 * Every card in the row gets the same device state, telemetry and shutdown-timer flows, theme
 * flag, callbacks and the channel from the user settings.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.data.B9xLocalShutdownTimerState
import com.b9x.controller.data.preferences.B9xUserSettings
import kotlinx.coroutines.flow.StateFlow

/**
 * The row is items[index], so index must be a valid position in items or the lookup throws.
 */
@Composable
internal fun DeviceTabItemRow(
    scope: LazyItemScope,
    index: Int,
    items: List<List<String>>,
    state: B9xDeviceState,
    telemetryFlow: StateFlow<B9xTelemetryUiState>,
    localShutdownTimerFlow: StateFlow<B9xLocalShutdownTimerState>,
    dark: Boolean,
    onNavigate: (String) -> Unit,
    onFreezeChanged: (Boolean) -> Unit,
    requestFreeze: () -> Unit,
    settings: B9xUserSettings
) {
    val cell = items[index]
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each card takes weight 1f, so the cards split the row width evenly after the 8dp gaps.
        // For example, a cell of two pages gives each card half of the width left after one 8dp
        // gap. An empty cell draws an empty row.
        cell.forEach { page ->
            HomeQuickFeatureCard(
                page = page,
                state = state,
                telemetryFlow = telemetryFlow,
                localShutdownTimerFlow = localShutdownTimerFlow,
                dark = dark,
                onNavigate = onNavigate,
                onFreezeChanged = onFreezeChanged,
                requestFreeze = requestFreeze,
                channel = settings.deviceChannel,
                modifier = Modifier.weight(1f)
            )
        }
    }
}
