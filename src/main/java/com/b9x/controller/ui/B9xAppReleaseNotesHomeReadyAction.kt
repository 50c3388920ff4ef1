/*
 * Shows the current build's release highlights in a dialog once the home screen is ready. The
 * composable reads the pending version and origin from the b9x_install_state preferences. A
 * launched effect runs the home-ready action, which waits two frames before setting homeReady. The
 * dialog appears only while both pending and homeReady are true. Closing it removes both
 * preference keys and clears pending, so the dialog stays hidden for the rest of this build.
 */
package com.b9x.controller.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.b9x.controller.BuildConfig
import com.b9x.controller.data.B9xRuntimeLog
import com.b9x.controller.i18n.AppReleaseNotes

private class B9xAppReleaseNotesHomeReadyAction(
    private val isRoot: Boolean,
    private val releaseNotesPendingForCurrentBuild: Boolean,
    private val selectedRoot: MutableState<String>,
    private val releaseNotesHomeReady: MutableState<Boolean>,
    private val pendingReleaseNotesFrom: MutableIntState,
) {
    suspend fun run() {
        // Returns without marking ready unless this is the root screen, the selected root is
        // "device" and notes are pending; on any other root, homeReady stays false.
        if (!isRoot || selectedRoot.value != "device" || !releaseNotesPendingForCurrentBuild) return
        // Let two frames pass before marking the home screen as ready.
        withFrameNanos { }
        withFrameNanos { }
        releaseNotesHomeReady.value = true
        // Logs the build's version code and the stored origin value, which reads as 0 when no
        // origin key was saved.
        B9xRuntimeLog.append("RELEASE_NOTES home-ready version=${BuildConfig.VERSION_CODE} from=${pendingReleaseNotesFrom.intValue}")
    }
}

/**
 * Shows this version's highlights once on home after an update: B9xApplication marks them pending
 * (pending_release_notes_version 340); closing the dialog clears the mark.
 */
@Composable
internal fun B9xAppReleaseNotes(isRoot: Boolean, selectedRoot: MutableState<String>, dark: Boolean) {
    val context = LocalContext.current
    val install = remember { context.getSharedPreferences("b9x_install_state", Context.MODE_PRIVATE) }
    // Pending only when the stored version equals this build's version code; a missing key reads
    // as 0.
    val pending = remember { mutableStateOf(install.getInt("pending_release_notes_version", 0) == BuildConfig.VERSION_CODE) }
    val homeReady = remember { mutableStateOf(false) }
    val from = remember { mutableIntStateOf(install.getInt("pending_release_notes_from", 0)) }
    // Relaunched whenever the root flag, the selected root or pending changes, so switching to the
    // device root later still triggers the ready check.
    LaunchedEffect(isRoot, selectedRoot.value, pending.value) {
        B9xAppReleaseNotesHomeReadyAction(isRoot, pending.value, selectedRoot, homeReady, from).run()
    }
    if (!pending.value || !homeReady.value) return
    val close = {
        install.edit().remove("pending_release_notes_version").remove("pending_release_notes_from").apply()
        pending.value = false
    }
    Dialog(onDismissRequest = close) {
        SurfaceCard(Modifier.fillMaxWidth(), dark) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                LocalizedText("更新内容", fontSize = 21.sp, fontWeight = FontWeight.Bold)
                AppReleaseNotes.highlights.forEach { LocalizedText(it, fontSize = 15.sp, lineHeight = 23.sp) }
                AppButton(onClick = close, modifier = Modifier.fillMaxWidth()) { LocalizedText("知道了") }
            }
        }
    }
}
