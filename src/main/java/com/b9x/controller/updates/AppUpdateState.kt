/*
 * Models an update check as a set of states. Every state except the idle one records whether the
 * user started the check, and an available state also carries the release.
 */
package com.b9x.controller.updates

sealed interface AppUpdateState {
    data object Idle : AppUpdateState
    data class Checking(val manual: Boolean) : AppUpdateState
    data class NotConfigured(val manual: Boolean) : AppUpdateState
    data class UpToDate(val manual: Boolean) : AppUpdateState
    data class Available(val release: AppRelease, val manual: Boolean) : AppUpdateState
    data class Failed(val manual: Boolean) : AppUpdateState
}
