/*
 * On disposal, restores the window's earlier soft input mode; it does nothing when either the
 * saved mode or the window is null.
 */
package com.b9x.controller.ui

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult

private class SoftInputModeRestorer(
    private val previousSoftInputMode: Int?,
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        previousSoftInputMode?.let { previous -> window?.setSoftInputMode(previous) }
    }
}
