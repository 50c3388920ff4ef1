/*
 * On disposal, releases the held cover video view, if there is one, and clears the state so it is
 * not used again.
 */
package com.b9x.controller.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class PopupVideoViewDisposer(
    private val videoView: MutableState<B9xCoverVideoView?>
) : DisposableEffectResult {
    override fun dispose() {
        videoView.value?.release()
        videoView.value = null
    }
}
