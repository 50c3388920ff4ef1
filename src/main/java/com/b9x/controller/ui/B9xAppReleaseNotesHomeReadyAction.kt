package com.b9x.controller.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

import com.b9x.controller.data.B9xRuntimeLog

private class B9xAppReleaseNotesHomeReadyAction(
    private val isRoot: Boolean,
    private val releaseNotesPendingForCurrentBuild: Boolean,
    private val selectedRoot: MutableState<String>,
    private val releaseNotesHomeReady: MutableState<Boolean>,
    private val pendingReleaseNotesFrom: MutableIntState,
) {
    suspend fun run() {
        // Runs only on the root screen with "device" selected and release notes pending for this
        // build; otherwise the ready flag stays unchanged.
        if (!isRoot || selectedRoot.value != "device" || !releaseNotesPendingForCurrentBuild) return
        // Let two frames pass before marking the home screen as ready.
        withFrameNanos { }
        withFrameNanos { }
        releaseNotesHomeReady.value = true
        B9xRuntimeLog.append("RELEASE_NOTES home-ready version=340 from=${pendingReleaseNotesFrom.intValue}")
    }
}
