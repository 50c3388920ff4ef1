package com.b9x.controller.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.b9x.controller.br62.Br62MediaStore

/**
 * Selects the entry and opens its crop uncropped (zoom 1, no pan, as Br62ImageCodec's static
 * conversion), clearing the album's messages.
 */
internal fun openCrop(
    selected: MutableIntState,
    cropZoom: MutableFloatState,
    cropX: MutableFloatState,
    cropY: MutableFloatState,
    pending: MutableState<Br62MediaStore.Entry?>,
    albumError: MutableState<String>,
    albumNotice: MutableState<String>,
    entry: Br62MediaStore.Entry,
) {
    selected.intValue = entry.id
    cropZoom.floatValue = 1f
    cropX.floatValue = 0f
    cropY.floatValue = 0f
    albumError.value = ""
    albumNotice.value = ""
    pending.value = entry
}
