/*
 * Waits 220 milliseconds, then asks the connection service for an in-process refresh.
 */
package com.b9x.controller

import com.b9x.controller.service.B9xConnectionService
import kotlinx.coroutines.delay

internal suspend fun CompleteSuperIslandEnableRefresh() {
    delay(220)
    B9xConnectionService.requestInProcessRefresh()
}
