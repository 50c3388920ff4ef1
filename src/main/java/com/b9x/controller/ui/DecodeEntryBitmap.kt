/*
 * Decodes an entry's image file into a Bitmap off the main thread; the result is null when
 * decoding fails.
 */
package com.b9x.controller.ui

import android.graphics.Bitmap
import com.b9x.controller.br62.Br62MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun decodeEntryBitmap(entry: Br62MediaStore.Entry): Bitmap? = withContext(Dispatchers.IO) {
    android.graphics.BitmapFactory.decodeFile(entry.file.path)
}
