/*
 * Parses rawUri and passes it with the context to B9xPopupVideoPoster.extract, returning that
 * call's nullable string.
 */
package com.b9x.controller.ui

import android.content.Context
import android.net.Uri

internal class PosterUriLoader(
    private val context: Context,
    private val rawUri: String
) {
    suspend fun load(): String? = B9xPopupVideoPoster.extract(
        context,
        Uri.parse(rawUri),
    )
}
