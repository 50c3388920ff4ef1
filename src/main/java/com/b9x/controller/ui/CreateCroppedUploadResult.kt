/*
 * Reads the current crop zoom and offsets from Compose state and asks the media store to build a
 * cropped upload file, returning any thrown exception as a failed Result.
 */
package com.b9x.controller.ui

import androidx.compose.runtime.MutableFloatState
import com.b9x.controller.br62.Br62MediaStore
import java.io.File

internal fun createCroppedUploadResult(
    store: Br62MediaStore,
    entry: Br62MediaStore.Entry,
    cropZoom: MutableFloatState,
    cropX: MutableFloatState,
    cropY: MutableFloatState,
): Result<File> = runCatching {
    store.createCroppedUpload(
        entry,
        cropZoom.floatValue,
        cropX.floatValue,
        cropY.floatValue,
    )
}
