/*
 * Reads a config document on the IO dispatcher, then passes its text and all the editor state to
 * br62MacroImportJson, marking it as a registered import. A read failure only sets feedback to the
 * error message and leaves every editor state unchanged.
 */
package com.b9x.controller.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.b9x.controller.br62.Br62MacroStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun br62MacroImportFile(
    context: Context,
    uri: Uri,
    importedName: MutableState<String>,
    store: Br62MacroStore,
    frames: SnapshotStateList<Br62MacroStore.Frame>,
    selectedLeds: SnapshotStateList<Int>,
    selectedFrame: MutableIntState,
    dirty: MutableState<Boolean>,
    editingId: MutableState<String>,
    editingSource: MutableState<String>,
    configName: MutableState<String>,
    aiJson: MutableState<String>,
    savedConfigs: SnapshotStateList<Br62MacroStore.SavedConfig>,
    page: MutableState<String>,
    feedback: MutableState<String>
) {
    // Only the read runs on IO. The onSuccess and onFailure callbacks run after withContext
    // returns, on the caller's dispatcher.
    withContext(Dispatchers.IO) {
        br62MacroImportResult(context, uri)
    }.onSuccess { text ->
        br62MacroImportJson(
            importedName, store, frames, selectedLeds, selectedFrame, dirty, editingId,
            editingSource, configName, aiJson, savedConfigs, page, feedback,
            text, registerImported = true
        )
    }.onFailure { error -> feedback.value = "导入失败：${error.message}" }
}
