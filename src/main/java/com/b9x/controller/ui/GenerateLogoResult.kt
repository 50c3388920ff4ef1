/*
 * Asks the store for a logo built from the current hue, capturing any exception in a Result
 * instead of throwing.
 */
package com.b9x.controller.ui

import androidx.compose.runtime.MutableFloatState
import com.b9x.controller.br62.Br62MediaStore

internal fun generateLogoResult(
    store: Br62MediaStore,
    hue: MutableFloatState,
): Result<Br62MediaStore.Entry> = runCatching { store.generateLogo(hue.floatValue) }
