/*
 * Imports a picked file as the connection popup background on the IO dispatcher, classifying it as
 * video or image by MIME type before copying it through MainActivity.importPickedImage. If the
 * import fails, the failure is reported and the settings are left as they are. Otherwise the popup
 * settings are copied with the new URI and media type.
 */
package com.b9x.controller

import android.net.Uri
import com.b9x.controller.ui.B9xPopupVideoPoster
import com.b9x.controller.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ApplyConnectionPopupBackgroundUriAction(
    private val vm: MainViewModel,
    private val uri: Uri,
    private val activity: MainActivity,
) {
    suspend operator fun invoke() {
        val picked = withContext(Dispatchers.IO) {
            val mimeType = runCatching { activity.contentResolver.getType(uri) }.getOrNull()
            val kind = if (mimeType?.startsWith("video/") == true) "video" else "image"
            val imported = MainActivity.importPickedImage(
                activity,
                uri,
                "connection_popup_background_$kind",
            ) ?: return@withContext null
            // This runs on the IO dispatcher before the settings update: for video it extracts a
            // poster from the imported copy, and for an image it calls clear.
            if (kind == "video") {
                B9xPopupVideoPoster.extract(activity, Uri.parse(imported))
            } else {
                B9xPopupVideoPoster.clear(activity)
            }
            imported to kind
        }
        if (picked == null) {
            MainActivity.mediaImportFailed(activity)
            return
        }
        // Only the two background fields change, and every other connection popup setting is
        // carried over from the current value.
        vm.setConnectionPopup(
            vm.settings.value.connectionPopup.copy(
                backgroundUri = picked.first,
                backgroundMediaType = picked.second,
            ),
        )
    }
}
