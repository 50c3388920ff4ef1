/*
 * Decodes an image from a URI string off the main thread and exposes it as Compose state, which
 * stays null while loading, when the text is blank, or when decoding fails. Each load opens the
 * stream twice: once to read only the bounds, then again to decode downsampled pixels.
 */
package com.b9x.controller.ui

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.FileInputStream
import java.io.InputStream

@Composable
fun rememberUriImageBitmap(uriText: String?, maxPx: Int): ImageBitmap? {
    val context = LocalContext.current
    // Passing uriText and maxPx as keys restarts the loader whenever either one changes.
    val image by produceState<ImageBitmap?>(initialValue = null, uriText, maxPx) {
        value = if (uriText.isNullOrBlank()) null else withContext(Dispatchers.IO) {
            runCatching {
                val uri = Uri.parse(uriText)
                val resolver = context.contentResolver
                // First pass reads only the image dimensions.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                resolver.openStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
                // The coercion keeps the size at one or more, so the loop below still works if
                // reading the bounds fails.
                val originalSize = maxOf(bounds.outWidth, bounds.outHeight).coerceAtLeast(1)
                // Double the sample size until the decoded size is at most twice maxPx.
                var sample = 1
                // Example: with originalSize 4000 and maxPx 500, sample goes 1, 2, 4 and stops at
                // 4 because 1000 is not above 1000.
                while (originalSize / sample > maxPx * 2) sample *= 2
                val options = BitmapFactory.Options().apply {
                    inSampleSize = sample
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
                resolver.openStream(uri)
                    ?.use { BitmapFactory.decodeStream(it, null, options)?.asImageBitmap() }
            }.getOrNull()
        }
    }
    return image
}

/**
 * File URIs are read through their path directly and all other schemes go through the resolver.
 */
private fun ContentResolver.openStream(uri: android.net.Uri): InputStream? =
    if (uri.scheme == "file") FileInputStream(requireNotNull(uri.path)) else openInputStream(uri)
