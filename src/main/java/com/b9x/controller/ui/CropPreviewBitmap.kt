/*
 * Renders a small cropped preview of an album entry using the current zoom and offsets, running
 * the store work on the IO dispatcher.
 */
package com.b9x.controller.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import com.b9x.controller.br62.Br62MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun cropPreviewBitmap(
    store: Br62MediaStore,
    entry: Br62MediaStore.Entry,
    cropZoom: MutableFloatState,
    cropX: MutableFloatState,
    cropY: MutableFloatState,
): Bitmap? = withContext(Dispatchers.IO) {
    // Any exception from the store becomes null, so callers only need to handle a missing bitmap.
    runCatching {
        store.croppedPreview(
            entry,
            cropZoom.floatValue,
            cropX.floatValue,
            cropY.floatValue,
            320,
        )
    }.getOrNull()
}
