package com.b9x.controller.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.b9x.controller.B9xApplication
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.blacksharklegacy.Br52LightingStore

import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun Br52LightPage(
    state: B9xDeviceState
) {
    val context = LocalContext.current
    val repository = (context.applicationContext as B9xApplication).repository
    val readbackState by repository.br52LightingReadback.collectAsState()
    val lightMessageState by repository.br52LightMessage.collectAsState()
    val mtuState by repository.br52Mtu.collectAsState()
    // Store and draft are keyed by address, so switching devices reloads both, while the editor
    // flag and effect indices below carry over.
    val store = remember(state.address) { Br52LightingStore(context, state.address) }
    val configState = remember(state.address) { mutableStateOf(store.load()) }
    val standardEditorState = remember { mutableStateOf(false) }
    var standardEffectIndex by remember { mutableIntStateOf(0) }
    var temperatureEffectIndex by remember { mutableIntStateOf(0) }
    var message by remember { mutableStateOf("") }
    val dirtyState = remember(state.address) { mutableStateOf(store.hasConfig()) }
    val loadedDeviceState = remember(state.address) { mutableStateOf(false) }
    val readback = readbackState

    // Without a local draft, take over the device's configuration once the readback is complete
    LaunchedEffect(readback, dirtyState.value) {
        // A local draft always wins, and the device config is adopted only once until a disconnect
        // resets loadedDeviceState.
        if (!dirtyState.value && !loadedDeviceState.value) {
            // A partial readback only updates the section, so the chips show the device's mode
            // before the full config arrives.
            if (readbackState.complete) {
                // A complete readback must carry a config; a null here throws.
                configState.value = requireNotNull(readbackState.config)
                loadedDeviceState.value = true
                // Persists the adopted device config for this address.
                store.save(configState.value)
            } else readbackState.section?.let { section ->
                configState.value = configState.value.copy(section = section)
            }
        }
    }
    // Keyed on address and ready, so it reads again after reconnecting or switching devices,
    // unless a complete readback is already held.
    LaunchedEffect(state.address, state.ready) {
        if (state.ready && !readbackState.complete) {
            repository.refreshBr52Lighting()
        }
    }
    LaunchedEffect(state.connected) {
        // Lets the next complete readback be adopted again after reconnecting.
        if (!state.connected) loadedDeviceState.value = false
    }
    // Only non-blank repository messages replace the footer text; a blank one leaves the last
    // message shown.
    LaunchedEffect(lightMessageState) {
        if (lightMessageState.isNotBlank()) message = lightMessageState
    }
    LaunchedEffect(configState.value.section, state.ready) {
        // Section 2 prepares the macro transfer whenever it is selected or the device becomes
        // ready.
        if (configState.value.section == 2 && state.ready) {
            repository.prepareBr52MacroTransfer()
        }
    }

    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            LocalizedText("5 Pro 灯光", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Title priority is draft, then loaded device config, then reading.
            Br52Section(if (dirtyState.value) "本地灯效草稿" else if (loadedDeviceState.value) "设备当前配置" else "读取设备灯效") {
                lightModeContent(state, repository, dirtyState, loadedDeviceState, readbackState) { message = it }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The chip index is the section number, matching the branches of the when below.
                listOf("标准", "温度", "魔方").forEachIndexed { index, label ->
                    ModeChip(
                        label,
                        configState.value.section == index,
                        MiuixTheme.colorScheme.primary,
                        Modifier.weight(1f),
                        true
                    ) {
                        selectSection(index, configState, store, dirtyState) {
                            message = it
                        }
                    }
                }
            }
            when (configState.value.section) {
                0 -> Br52Section("标准灯效") {
                    lightStandardContent(
                        dirtyState,
                        configState,
                        store,
                        standardEditorState,
                        { message = it },
                        standardEffectIndex
                    ) {
                        standardEffectIndex = it
                    }
                }

                1 -> Br52Section("温度灯效") {
                    temperatureSectionContent(
                        dirtyState,
                        configState,
                        store,
                        temperatureEffectIndex,
                        { message = it }
                    ) {
                        temperatureEffectIndex = it
                    }
                }

                2 -> Br52Section("魔方灯效") {
                    magicSectionContent(
                        store,
                        repository,
                        dirtyState,
                        configState,
                        mtuState,
                        loadedDeviceState,
                        { message = it }
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        Column(
            Modifier
                .fillMaxWidth()
                .background(MiuixTheme.colorScheme.surface)
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            if (message.isNotBlank()) {
                LocalizedText(message, fontSize = 14.sp, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                MiuixSecondaryButton(
                    onClick = { repository.setLightEnabled(false) },
                    modifier = Modifier.weight(1f),
                    enabled = state.ready
                ) { LocalizedText("关灯") }
                AppButton(
                    onClick = { applyLighting(repository, store, configState, { message = it }) },
                    modifier = Modifier.weight(1f),
                    enabled = state.ready &&
                        (dirtyState.value || loadedDeviceState.value) &&
                        (configState.value.section != 2 || repository.settings.value.demoModeEnabled || mtuState >= 70)
                ) {
                    LocalizedText("应用")
                }
            }
        }
    }
}
