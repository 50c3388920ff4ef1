package com.b9x.controller.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.b9x.controller.br62.Br62MacroConfigCodec
import com.b9x.controller.br62.Br62MacroStore

/**
 * Loads a macro config given as JSON text into the editor: its frames, name and JSON, with the
 * editor on the page of the config's source (simple, advanced or ai). With registerImported it is
 * also saved to the library and edited as that entry. Text that does not decode only sets
 * feedback and leaves the editor as it was.
 */
internal fun br62MacroImportJson(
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
    feedback: MutableState<String>,
    text: String,
    registerImported: Boolean = false,
) {
    runCatching {
        val config = Br62MacroConfigCodec.parseConfig(text)
        val saved = if (registerImported) store.saveNamed(
            config.name, config.frames, source = config.source, effectId = config.effectId,
            palette = config.palette, speed = config.speed, brightness = config.brightness
        ) else null
        frames.clear()
        frames.addAll(config.frames)
        selectedLeds.clear()
        selectedFrame.intValue = 0
        importedName.value = config.name
        configName.value = config.name
        aiJson.value = text
        editingSource.value = config.source
        editingId.value = saved?.id.orEmpty()
        if (saved != null) {
            savedConfigs.clear()
            savedConfigs.addAll(store.listSaved())
        }
        // A saved import matches its library entry; an unsaved one is a pending edit.
        dirty.value = saved == null
        page.value = config.source
        feedback.value = "已导入：${config.name}"
    }.onFailure { error -> feedback.value = "导入失败：${error.message}" }
}
