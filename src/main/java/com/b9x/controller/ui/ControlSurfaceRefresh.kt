/*
 * Waits 180 milliseconds, then asks the connection service for an in-process refresh.
 */
package com.b9x.controller.ui

import com.b9x.controller.service.B9xConnectionService
import kotlinx.coroutines.delay

internal class ControlSurfaceRefresh {
    suspend operator fun invoke() {
        delay(180L)
        B9xConnectionService.requestInProcessRefresh()
    }
}
