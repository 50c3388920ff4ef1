/*
 * Writes the portable settings as UTF-8 to a user-chosen document, then shows a success or failure
 * toast.
 */
package com.b9x.controller

import android.net.Uri
import android.widget.Toast
import com.b9x.controller.i18n.UiStrings
import com.b9x.controller.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportSettings(activity: MainActivity, uri: Uri, model: MainViewModel) {
    // Any exception, including a null stream, only makes ok false.
    val ok = runCatching {
        // Mode "wt" truncates the target, so shorter output leaves no stale tail.
        val stream = activity.contentResolver.openOutputStream(uri, "wt")
            ?: error("Cannot open output")
        stream.bufferedWriter(Charsets.UTF_8).use { it.write(model.exportPortableSettings()) }
    }.isSuccess
    // The toast must run on the main thread; the write stays on the caller's dispatcher.
    withContext(Dispatchers.Main) {
        Toast.makeText(
            activity,
            UiStrings.text(if (ok) "设置已导出" else "导出失败"),
            Toast.LENGTH_SHORT
        ).show()
    }
}
