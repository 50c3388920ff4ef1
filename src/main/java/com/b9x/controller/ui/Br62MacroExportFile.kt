/*
 * Writes a macro snapshot to the chosen document on the IO dispatcher, then reports the outcome
 * through feedback.
 */
package com.b9x.controller.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun br62MacroExportFile(
    context: Context,
    uri: Uri,
    snapshot: String,
    feedback: MutableState<String>,
    pendingExport: MutableState<String>
) {
    val result = withContext(Dispatchers.IO) {
        br62MacroExportResult(context, uri, snapshot)
    }
    feedback.value = result.fold(
        onSuccess = { "配置文件已导出" },
        onFailure = { error -> "导出失败：${error.message}" }
    )
    // Cleared after both success and failure, because fold has already reported either outcome.
    pendingExport.value = ""
}
