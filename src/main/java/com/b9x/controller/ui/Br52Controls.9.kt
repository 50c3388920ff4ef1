package com.b9x.controller.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.b9x.controller.blacksharklegacy.Br52LightingReadback
import com.b9x.controller.blacksharklegacy.Br52LightingStore
import com.b9x.controller.blacksharklegacy.Br52StateParser

// Collapses the light if it is already selected, otherwise selects it.
private fun toggleIndependentLight(
    index: Int,
    state: MutableState<Int?>
) {
    // A single nullable index holds the selection, so opening one light closes any other, and
    // tapping the open one stores null.
    setIndependentLightSelection(
        state,
        if (independentLightSelection(state) == index) null else index
    )
}

@Composable
private fun RowScope.IndependentLightButtonLabel(
    index: Int,
    state: MutableState<Int?>
) {
    // Uses the same comparison as toggleIndependentLight, so the label shows the collapse text
    // exactly when a tap would collapse.
    LocalizedText("${if (independentLightSelection(state) == index) "收起" else "设置"}")
}

/**
 * Reading value from a composable subscribes that caller to recomposition when the snapshot
 * changes; a null snapshot passes through.
 */
private fun lightPageSnapshot(state: State<Br52LightingReadback.Snapshot?>) = state.value

private fun lightPageString(state: State<String>) = state.value

private fun lightPageInt(state: State<Int>) = state.value

private fun setLightPageConfig(state: MutableState<Br52LightingStore.Config>, value: Br52LightingStore.Config) {
    state.value = value
}

private fun setLightPageIntFirst(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setLightPageIntSecond(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setLightPageString(state: MutableState<String>, value: String) {
    state.value = value
}

private fun protectionPageState(state: State<Br52StateParser.State?>) = state.value

private fun setProtectionPageFloat(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun setTimerPageInt(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setIndependentLightInt(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Null means no independent light is selected.
 */
private fun setIndependentLightSelection(state: MutableState<Int?>, value: Int?) {
    state.value = value
}
