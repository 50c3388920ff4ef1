/*
 * Cleanup for a popup image: stops the drawable if the view holds an animated one, then clears the
 * view reference.
 */
package com.b9x.controller.ui

import android.graphics.drawable.AnimatedImageDrawable
import android.widget.ImageView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class PopupImageViewDisposer(
    private val imageView: MutableState<ImageView?>
) : DisposableEffectResult {
    override fun dispose() {
        (imageView.value?.drawable as? AnimatedImageDrawable)?.stop()
        imageView.value = null
    }
}
