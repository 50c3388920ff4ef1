/*
 * Imports a picked media file as the custom background by reading its MIME type on the IO
 * dispatcher and copying it through MainActivity.importPickedImage, then either reports the
 * failure or stores the stored location and kind in the view model.
 */
package com.b9x.controller

import android.net.Uri
import com.b9x.controller.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ApplyBackgroundUriAction(
    private val vm: MainViewModel,
    private val uri: Uri,
    private val activity: MainActivity,
) {
    suspend operator fun invoke() {
        val picked = withContext(Dispatchers.IO) {
            val mimeType = runCatching { activity.contentResolver.getType(uri) }.getOrNull()
            // A null type or a failed lookup falls back to image, so video/mp4 gives the name
            // custom_background_video and anything else gives custom_background_image.
            val kind = if (mimeType?.startsWith("video/") == true) "video" else "image"
            val imported = MainActivity.importPickedImage(
                activity,
                uri,
                "custom_background_$kind",
            ) ?: return@withContext null
            imported to kind
        }
        // A null here means the import returned null, so the current background setting is left
        // unchanged.
        if (picked == null) {
            MainActivity.mediaImportFailed(activity)
            return
        }
        vm.setCustomBackground(picked.first, picked.second)
    }
}
