/*
 * Generates a logo from the current hue on the IO dispatcher, then publishes the outcome to
 * Compose state on the caller's context and opens the crop step for a new entry.
 */
package com.b9x.controller.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.b9x.controller.br62.Br62MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun generateLogoAndOpenCrop(
    store: Br62MediaStore,
    hue: MutableFloatState,
    albumError: MutableState<String>,
    mediaBusy: MutableState<Boolean>,
    generation: MutableIntState,
    selected: MutableIntState,
    cropZoom: MutableFloatState,
    cropX: MutableFloatState,
    cropY: MutableFloatState,
    pending: MutableState<Br62MediaStore.Entry?>,
    albumNotice: MutableState<String>,
) {
    val generated = withContext(Dispatchers.IO) { generateLogoResult(store, hue) }
    val entry = generated.getOrNull()
    // An empty string clears a previous error when generation succeeds.
    albumError.value = generated.exceptionOrNull()?.message.orEmpty()
    mediaBusy.value = false
    // The counter changes on every attempt, whether generation succeeded or failed.
    generation.intValue += 1
    // openCrop is called only when an entry was produced.
    entry?.let { openCrop(selected, cropZoom, cropX, cropY, pending, albumError, albumNotice, it) }
}
