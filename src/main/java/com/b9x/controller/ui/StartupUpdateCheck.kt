/*
 * Waits 1.5 seconds, then asks the update checker to run its startup check.
 */
package com.b9x.controller.ui

import com.b9x.controller.updates.AppUpdateChecker

import kotlinx.coroutines.delay

internal class StartupUpdateCheck(
    private val appUpdateChecker: AppUpdateChecker,
) {
    suspend fun run() {
        delay(1500L)
        appUpdateChecker.checkOnStartup()
    }
}
