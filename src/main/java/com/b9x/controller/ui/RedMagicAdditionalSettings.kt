/*
 * Renders a settings column for the RedMagic controls, reached through the application's
 * repository. The performance policy and the telemetry-pause flag are read into remembered Compose
 * state, and each tap sets that state first so the screen redraws, then passes the new value on. A
 * last button asks the repository to recover the Bluetooth connection.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.b9x.controller.B9xApplication

@Composable
fun RedMagicAdditionalSettings() {
    val context = LocalContext.current
    val repository = (context.applicationContext as B9xApplication).repository
    val controls = repository.redMagicControls
    // remember has no key, so these values are read from the controls only when the composable
    // enters composition, and changes made elsewhere later do not show here.
    val performance = remember { mutableStateOf(controls.performancePolicy()) }
    val pauseWhenOff = remember { mutableStateOf(controls.pauseTelemetryWhenOff()) }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        LocalizedText("红魔运行")
        Row(Modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Each pair holds the policy value sent to the controls and its label; only the button
            // matching the remembered value gets a leading dot.
            listOf("powersave" to "省电", "balanced" to "均衡", "performance" to "性能").forEach { (value, label) ->
                MiuixSecondaryButton({
                    performance.value = value
                    controls.setPerformancePolicy(value)
                }, Modifier.weight(1f)) {
                    LocalizedText(if (performance.value == value) "● $label" else label)
                }
            }
        }
        Row(Modifier, verticalAlignment = Alignment.Top) {
            LocalizedText("关机时暂停温度采样", modifier = Modifier.weight(1f))
            // The switch starts from the controls' value, but changes go through the repository.
            AppSwitch(
                checked = pauseWhenOff.value,
                onCheckedChange = {
                    pauseWhenOff.value = it
                    repository.setPauseRedMagicTemperatureWhenOff(it)
                },
            )
        }
        LocalizedText("开启后，散热器关机时 CPU、电池和冷面温度显示为 --，只保留低频电源状态探测。")
        MiuixSecondaryButton(onClick = { repository.recoverBleConnection() }, content = RedMagicAdditionalSettingsLabels.bluetoothRestoreLabel)
    }
}
