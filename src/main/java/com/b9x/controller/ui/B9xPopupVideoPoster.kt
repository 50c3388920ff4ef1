package com.b9x.controller.ui

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The still frame shown behind the connection popup while its video background loads, kept as one
 * JPEG in the app's files.
 */
object B9xPopupVideoPoster {
    private const val FILE_NAME = "connection_popup_video_poster.jpg"

    private fun file(context: Context): File = File(context.filesDir, FILE_NAME)

    /** The stored poster, or null when none has been extracted. */
    fun posterUri(context: Context): Uri? = file(context).takeIf { it.isFile && it.length() > 0L }?.let(Uri::fromFile)

    /**
     * Writes the first frame of video as the poster and returns its uri string. A video that
     * yields no frame removes any older poster and returns null.
     */
    suspend fun extract(context: Context, video: Uri): String? = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        val frame = try {
            retriever.setDataSource(context, video)
            retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } catch (error: RuntimeException) {
            null
        } finally {
            runCatching { retriever.release() }
        }
        val target = file(context)
        if (frame == null) {
            target.delete()
            return@withContext null
        }
        // Written beside the target first so a reader never sees a half-written poster.
        val temporary = File(target.parentFile, "$FILE_NAME.tmp")
        temporary.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        frame.recycle()
        if (!temporary.renameTo(target)) {
            temporary.delete()
            return@withContext null
        }
        Uri.fromFile(target).toString()
    }

    fun clear(context: Context) {
        file(context).delete()
    }
}
