/*
 * Writes the snapshot as UTF-8 in mode "wt", which truncates old content. A null stream or any
 * throw becomes a failed Result.
 */
package com.b9x.controller.ui

import android.content.Context
import android.net.Uri

internal suspend fun br62MacroExportResult(
    context: Context,
    uri: Uri,
    snapshot: String
) = runCatching {
    context.contentResolver.openOutputStream(uri, "wt")
        ?.use { stream -> stream.write(snapshot.toByteArray(Charsets.UTF_8)) }
        ?: error("无法写入文件")
}
