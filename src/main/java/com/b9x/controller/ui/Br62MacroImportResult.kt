/*
 * Reads a document into a UTF-8 string in 4 KB chunks. A file that cannot be opened or is too
 * large yields a failed Result.
 */
package com.b9x.controller.ui

import android.content.Context
import android.net.Uri

internal suspend fun br62MacroImportResult(
    context: Context,
    uri: Uri
) = runCatching {
    context.contentResolver.openInputStream(uri)?.use { input ->
        val output = java.io.ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        var total = 0
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            total += count
            // Checked on each chunk before writing, so a file of exactly 262144 bytes still
            // passes.
            require(total <= 256 * 1024) { "配置文件超过 256 KB" }
            output.write(buffer, 0, count)
        }
        output.toString(Charsets.UTF_8.name())
    } ?: error("无法读取配置文件")
}
