/*
 * Imports a picked image off the main thread, then saves it as the connection popup's device image
 * or reports failure.
 */
package com.b9x.controller

import android.net.Uri
import com.b9x.controller.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyConnectionPopupDeviceImageUri(vm: MainViewModel, uri: Uri, activity: MainActivity) {
    val saved = withContext(Dispatchers.IO) {
        MainActivity.importPickedImage(activity, uri, "connection_popup_device_image")
    }
    if (saved != null) {
        // Only deviceImageUri changes; the other popup settings carry over.
        vm.setConnectionPopup(vm.settings.value.connectionPopup.copy(deviceImageUri = saved))
    } else {
        MainActivity.mediaImportFailed(activity)
    }
}
