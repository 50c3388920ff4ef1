/*
 * A disposal result that detaches a window-focus listener from its ViewTreeObserver when the
 * owning effect is disposed.
 */
package com.b9x.controller.ui

import android.view.ViewTreeObserver

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private class WindowFocusListenerDisposable(
    private val observer: ViewTreeObserver,
    private val scope: DisposableEffectScope,
    private val listener: ViewTreeObserver.OnWindowFocusChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        // A ViewTreeObserver that is no longer alive throws on removal, so isAlive is checked
        // first, and runCatching absorbs any remaining failure.
        if (observer.isAlive) {
            runCatching {
                observer.removeOnWindowFocusChangeListener(listener)
            }
        }
    }
}
