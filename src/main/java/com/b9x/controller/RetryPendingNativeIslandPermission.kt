/*
 * Waits briefly, then asks the connection service for a refresh.
 */
package com.b9x.controller

import com.b9x.controller.service.B9xConnectionService
import kotlinx.coroutines.delay

internal suspend fun retryPendingNativeIslandPermissionAfterDelay() {
    delay(180)
    B9xConnectionService.requestInProcessRefresh()
}
