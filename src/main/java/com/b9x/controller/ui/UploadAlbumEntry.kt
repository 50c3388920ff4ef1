/*
 * Builds a cropped upload file for an album entry on the IO dispatcher and clears the busy flag.
 * It then either hands the file to the repository as a static wallpaper upload for that entry id
 * or records the failure message.
 */
package com.b9x.controller.ui

import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.b9x.controller.br62.Br62MediaStore
import com.b9x.controller.data.B9xRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadAlbumEntry(
    repository: B9xRepository?,
    entry: Br62MediaStore.Entry,
    store: Br62MediaStore,
    cropZoom: MutableFloatState,
    cropX: MutableFloatState,
    cropY: MutableFloatState,
    mediaBusy: MutableState<Boolean>,
    albumError: MutableState<String>,
) {
    val upload = withContext(Dispatchers.IO) {
        createCroppedUploadResult(store, entry, cropZoom, cropX, cropY)
    }
    // Cleared before the outcome is handled, so it resets on both success and failure.
    mediaBusy.value = false
    // With a null repository, a successful crop uploads nothing and sets no error.
    upload
        .onSuccess { file -> repository?.uploadBr62StaticWallpaper(Uri.fromFile(file), entry.id) }
        .onFailure { error -> albumError.value = error.message.orEmpty() }
}
