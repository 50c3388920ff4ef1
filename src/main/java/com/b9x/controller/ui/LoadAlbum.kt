/*
 * Lists the media store's album entries on the IO dispatcher so the caller's thread is not
 * blocked.
 */
package com.b9x.controller.ui

import com.b9x.controller.br62.Br62MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadAlbum(store: Br62MediaStore): List<Br62MediaStore.Entry> =
    withContext(Dispatchers.IO) { store.list() }
