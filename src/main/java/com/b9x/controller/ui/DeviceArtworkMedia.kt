/*
 * Hosts a B9xDeviceMediaView in Compose and ties its playback to the host lifecycle. The factory
 * stores the created view in state, which rekeys the DisposableEffect. The effect then enables
 * playback only at STARTED or above, and disables it on dispose.
 */
package com.b9x.controller.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner

/** Device artwork media view; playback runs only while the lifecycle owner is at least STARTED. */
@Composable
fun DeviceArtworkMedia(
    uri: String?,
    fallbackRes: Int,
    description: String,
    modifier: Modifier = Modifier,
) {
    // Holds null until the AndroidView factory creates the view. Assigning it recomposes, so the
    // effect below gets the real view.
    val playerView = remember { mutableStateOf<B9xDeviceMediaView?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current
    AndroidView(
        factory = { context -> B9xDeviceMediaView(context).also { playerView.value = it } },
        modifier = modifier,
        onRelease = { it.release() },
        update = {
            it.contentDescription = description
            it.setMedia(uri, fallbackRes)
        },
    )
    val currentPlayer = playerView.value
    DisposableEffect(lifecycleOwner, currentPlayer) {
        fun syncPlaybackState() {
            // Any lifecycle event re-derives the flag from the current state, so the playback flag
            // follows the lifecycle state.
            currentPlayer?.setPlaybackEnabled(
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            )
        }
        val observer = LifecycleEventObserver { _, _ -> syncPlaybackState() }
        lifecycleOwner.lifecycle.addObserver(observer)
        syncPlaybackState()
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Stops playback before the effect rekeys or leaves composition, so a replaced owner
            // or view does not keep playing.
            currentPlayer?.setPlaybackEnabled(false)
        }
    }
}
