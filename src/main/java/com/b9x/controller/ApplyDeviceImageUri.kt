/*
 * Imports a picked image off the main thread, then saves it as the custom device image or reports
 * failure.
 */
package com.b9x.controller

import android.net.Uri
import com.b9x.controller.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyDeviceImageUri(vm: MainViewModel, uri: Uri, activity: MainActivity) {
    val saved = withContext(Dispatchers.IO) {
        MainActivity.importPickedImage(activity, uri, "custom_device_image")
    }
    // A null result means the import failed.
    if (saved != null) {
        vm.setCustomDeviceImageUri(saved)
    } else {
        MainActivity.mediaImportFailed(activity)
    }
}
