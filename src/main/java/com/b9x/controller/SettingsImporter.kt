/*
 * Reads a document as UTF-8 text, imports it into the view model and shows the outcome on the main
 * thread.
 */
package com.b9x.controller

import android.net.Uri
import com.b9x.controller.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importSettingsFromUri(
    vm: MainViewModel,
    activity: MainActivity,
    uri: Uri
) {
    val text = runCatching {
        activity.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
    }.getOrNull()
    // A failed read, missing stream or blank text counts as a failed import without calling the
    // view model.
    val result = if (text.isNullOrBlank()) false else vm.importPortableSettings(text)
    withContext(Dispatchers.Main) { showSettingsImportResult(activity, result) }
}
