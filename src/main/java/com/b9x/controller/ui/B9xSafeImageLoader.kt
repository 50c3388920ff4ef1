/*
 * Decodes an image file into a Drawable shrunk so that neither its longest edge exceeds maxEdge
 * nor its pixel count exceeds maxPixels, returning null for a missing or empty file. On API 28 and
 * later ImageDecoder is given a target size and the low-RAM memory policy. Older versions read the
 * bounds first, then decode with a power-of-two inSampleSize in RGB_565. Any exception thrown
 * while decoding is caught by runCatching and also yields null.
 */
package com.b9x.controller.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import java.io.File
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object B9xSafeImageLoader {
    private const val DEFAULT_MAX_EDGE = 1440
    private const val DEFAULT_MAX_PIXELS = 2_073_600L // ~1440 x 1440

    fun decodeFile(
        file: File,
        maxEdge: Int = DEFAULT_MAX_EDGE,
        maxPixels: Long = DEFAULT_MAX_PIXELS
    ): Drawable? {
        if (!file.isFile || file.length() <= 0L) return null
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.decodeDrawable(ImageDecoder.createSource(file)) { decoder, info, _ ->
                    val width = info.size.width.coerceAtLeast(1)
                    val height = info.size.height.coerceAtLeast(1)
                    val edgeRatio = maxEdge.toDouble() / max(width, height).toDouble()
                    // Both ratios are needed; for a 4000x3000 image, edgeRatio is 1440/4000 = 0.36
                    // and pixelRatio is sqrt(2073600/12000000) ≈ 0.416, so the smaller, 0.36,
                    // gives a 1440x1080 target.
                    val pixelRatio = sqrt(maxPixels.toDouble() / (width.toLong() * height).toDouble())
                    val ratio = min(1.0, min(edgeRatio, pixelRatio))
                    // A ratio within rounding of 1 keeps the native size instead of resizing by a
                    // pixel or less.
                    if (ratio < 0.999) {
                        decoder.setTargetSize(
                            max(1, (width * ratio).toInt()),
                            max(1, (height * ratio).toInt())
                        )
                    }
                    decoder.memorySizePolicy = ImageDecoder.MEMORY_POLICY_LOW_RAM
                }
            } else {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // With inJustDecodeBounds set, this call only fills outWidth and outHeight and
                // allocates no pixels.
                BitmapFactory.decodeFile(file.absolutePath, bounds)
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    null
                } else {
                    val longEdge = max(bounds.outWidth, bounds.outHeight).toDouble()
                    var sampleSize = max(
                        1.0,
                        max(
                            longEdge / maxEdge.toDouble(),
                            sqrt((bounds.outWidth.toLong() * bounds.outHeight).toDouble() / maxPixels.toDouble())
                        )
                    ).let { requested ->
                        var power = 1
                        // Keeps the largest power of two not above ceil(requested); 4000x3000
                        // gives requested ≈ 2.78, ceil 3, so power 2 and a 2000x1500 decode.
                        while (power * 2 <= ceil(requested).toInt()) power *= 2
                        power
                    }
                    val decoded = BitmapFactory.decodeFile(
                        file.absolutePath,
                        BitmapFactory.Options().apply {
                            inSampleSize = max(1, sampleSize)
                            inPreferredConfig = Bitmap.Config.RGB_565
                        }
                    )
                    decoded?.let { BitmapDrawable(null, it) }
                }
            }
        }.getOrNull()
    }
}
