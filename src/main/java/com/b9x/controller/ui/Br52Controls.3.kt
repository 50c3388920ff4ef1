package com.b9x.controller.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.blacksharklegacy.Br52LightingStore
import com.b9x.controller.data.B9xRepository

@Composable
internal fun ColumnScope.lightingSectionContent(
    state: B9xDeviceState,
    repository: B9xRepository,
    dirty: MutableState<Boolean>,
    refreshRequested: MutableState<Boolean>,
    snapshot: State<Br52LightingReadback.Snapshot>,
    status: MutableState<String>
) {
    val device = snapshot.value
    // Any section outside 0–3 means no report yet.
    val currentName = when (device.section) {
        0 -> "标准灯效"
        1 -> "温度灯效"
        2 -> "魔方灯效"
        3 -> "灯光已关闭"
        else -> "等待设备回报"
    }
    LocalizedText("设备：$currentName", fontSize = 15.sp)
    if (!device.complete && device.section == 2) {
        // More than 15 frames exceeds the editing limit; otherwise progress shows received/total,
        // with "?" while total is 0 or less.
        val message = if (device.total > 15) "设备作品共 ${device.total} 帧，超过当前编辑上限，请保留原作品或新建。" else "已读取 ${device.received}/${device.total.takeIf { it > 0 } ?: "?"} 帧；全部到齐后显示作品。"
        LocalizedText(message, fontSize = 14.sp)
    }
    MiuixSecondaryButton(onClick = {
        if (repository.refreshBr52Lighting()) {
            // Both flags are cleared only when the refresh request is accepted; a refused request
            // leaves them unchanged.
            dirty.value = false; refreshRequested.value = false
            status.value = "正在读取设备配置"
        } else status.value = "暂时无法读取，请等待灯效发送完成后重试"
    }, modifier = Modifier.fillMaxWidth(), enabled = state.ready) { LocalizedText("刷新设备配置") }
}

private fun onConfigChanged(
    store: Br52LightingStore,
    dirty: MutableState<Boolean>,
    current: MutableState<Br52LightingStore.Config>,
    status: MutableState<String>,
    config: Br52LightingStore.Config
) {
    dirty.value = true
    current.value = config
    // Every edit is persisted at once, before any send, so the store can hold settings the device
    // never received.
    store.save(config)
    status.value = ""
}

private fun applyLighting(
    repository: B9xRepository,
    store: Br52LightingStore,
    current: MutableState<Br52LightingStore.Config>,
    status: MutableState<String>
) {
    // The config is saved again only after all frames are sent.
    if (repository.sendLegacyLightingFrames(Br52LightingStore.packets(current.value))) {
        store.save(current.value)
        val demo = repository.settings.value.demoModeEnabled
        status.value = if (demo) "演示灯效已更新" else "已发送，等待散热器回报"
    } else status.value = "发送未完成，请检查连接后重试"
}
