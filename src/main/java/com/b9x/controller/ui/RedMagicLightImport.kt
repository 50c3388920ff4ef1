/*
 * Loads a user-chosen config file on the IO dispatcher, rejects anything over 64 KB, decodes it as
 * UTF-8 and passes the text to importRedMagicLightText. The busy flag is raised before the read
 * and cleared once the result is back. Read errors are captured by runCatching and shown in
 * feedback.
 */
package com.b9x.controller.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.b9x.controller.redmagic.RedMagicLightConfigCodec
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importRedMagicLightConfig(
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    paletteCapacity: Int,
    onImport: (RedMagicLightConfigCodec.Decoded) -> Unit,
    panel: MutableState<String>,
    input: MutableState<String>,
    feedback: MutableState<String>
) {
    busy.value = true
    val loaded = withContext(Dispatchers.IO) {
        runCatching {
            // If openInputStream returns null, the elvis throws IllegalStateException, and use
            // closes the stream on every exit.
            context.contentResolver.openInputStream(uri)?.use { stream ->
                val output = ByteArrayOutputStream()
                val chunk = ByteArray(4096)
                while (true) {
                    val read = stream.read(chunk)
                    if (read < 0) break
                    // The limit is checked before writing. For example, 63,000 bytes buffered plus
                    // a 4096-byte read gives 67,096, which exceeds 65,536 and throws.
                    if (output.size() + read > 64 * 1024) {
                        throw IllegalArgumentException("配置不能超过 64 KB")
                    }
                    output.write(chunk, 0, read)
                }
                val bytes = output.toByteArray()
                if (bytes.size > 64 * 1024) {
                    throw IllegalArgumentException("配置不能超过 64 KB")
                }
                String(bytes, Charsets.UTF_8)
            } ?: throw IllegalStateException("无法读取配置文件")
        }
    }
    busy.value = false
    // Only a successful read reaches the text importer; the exception message is placed in the
    // failure text.
    loaded.onSuccess { importRedMagicLightText(paletteCapacity, onImport, panel, input, feedback, it) }
        .onFailure { feedback.value = "导入失败：${it.message}" }
}
