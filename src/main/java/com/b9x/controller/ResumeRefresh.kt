/*
 * Refreshes foreground state from the latest settings in a fixed order. It waits for settings to
 * load, then applies orientation and connection-popup state. It marks island permission requests
 * that still need asking. It starts the connection service when a post-upgrade reconcile is
 * pending and an enabled feature needs it. Finally it retries the marked requests and asks the
 * service to refresh.
 */
package com.b9x.controller

import android.content.Intent
import com.b9x.controller.service.B9xConnectionService
import com.b9x.controller.service.B9xHyperOsIslandSupport
import com.b9x.controller.service.B9xNativeIslandSupport
import com.b9x.controller.service.B9xServiceStartCompat
import com.b9x.controller.data.B9xRepository
import kotlinx.coroutines.delay

internal suspend fun resumeRefresh(
    repository: B9xRepository,
    activity: MainActivity,
    app: B9xApplication
) {
    // Suspends until settings are loaded, so the value read next reflects stored settings rather
    // than whatever was there before.
    repository.awaitSettingsHydrated()
    val latestSettings = repository.settings.value
    activity.applyOrientationMode(latestSettings.orientationMode)
    repository.reconcileConnectionPopupForForeground()
    if (latestSettings.superIslandEnabled && !B9xHyperOsIslandSupport.isHelperReady(activity)) {
        // While the helper waits for the Shizuku binder, it pauses and then asks the service to
        // replay; otherwise it flags a permission request for the retry below.
        if (B9xHyperOsIslandSupport.isWaitingForShizukuBinder()) {
            delay(420)
            B9xConnectionService.requestInProcessSuperIslandReplay(
                "前台等待Shizuku Binder",
                0L
            )
        } else {
            activity.pendingSuperIslandPermissionRequest = true
        }
    }
    if (latestSettings.nativeIslandEnabled && !B9xNativeIslandSupport.canPostPromoted(activity)) {
        activity.pendingNativeIslandPermissionRequest = true
    }
    // The service start below runs only when the application reports a post-upgrade reconcile to
    // consume.
    if (app.consumePostUpgradeReconcile()) {
        // The service is only restarted when some enabled feature depends on it.
        val needsService = latestSettings.superIslandEnabled ||
            latestSettings.nativeIslandEnabled ||
            (latestSettings.automationMaster && (latestSettings.chargingAutomationEnabled ||
                latestSettings.gameAutomationEnabled || latestSettings.batteryAutomationEnabled)) ||
            latestSettings.softwareThermalMode != -1 ||
            repository.hasActiveLocalShutdownTimer() ||
            (latestSettings.connectionPopup.enabled && latestSettings.connectionPopup.externalEnabled &&
                latestSettings.connectionPopup.continuousScan) ||
            (latestSettings.autoReconnect && latestSettings.lastDeviceAddress != null)
        if (needsService) {
            // RESUME needs both autoReconnect and a last device address; with autoReconnect on but
            // no address, the action is KEEP_ALIVE.
            val intent = Intent(activity, B9xConnectionService::class.java).setAction(
                if (latestSettings.autoReconnect && latestSettings.lastDeviceAddress != null) {
                    "com.magcooler.binghuan.x.action.RESUME"
                } else {
                    "com.magcooler.binghuan.x.action.KEEP_ALIVE"
                }
            )
            // A foreground start is used when a notification or island feature is on; otherwise a
            // plain start is used, and any failure is swallowed.
            if (latestSettings.enhancedNotification || latestSettings.superIslandEnabled || latestSettings.nativeIslandEnabled) {
                B9xServiceStartCompat.startForegroundService(activity, intent, "post-upgrade-reconcile")
            } else {
                runCatching { activity.startService(intent) }
            }
            delay(260)
        }
    }
    // The retries run after the flags above, so a request flagged in this pass is retried in the
    // same pass.
    activity.retryPendingSuperIslandPermission()
    activity.retryPendingNativeIslandPermission()
    B9xConnectionService.requestInProcessRefresh()
}
