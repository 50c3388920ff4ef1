package com.b9x.controller.ui

import androidx.compose.runtime.MutableFloatState
import com.b9x.controller.br62.Br62MediaStore

/**
 * The hue state is read once when the store builds the logo.
 */
internal suspend fun br62AlbumLogoBitmap(
    store: Br62MediaStore,
    hue: MutableFloatState
) = store.logoBitmap(hue.floatValue)
