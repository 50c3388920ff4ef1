/*
 * Shows a modal dialog that asks the user to pick an activation method and passes the choice to
 * the caller as a string key. Two side-by-side buttons send "independent" or "shizuku" through
 * onSelect, each with a caption below it. Cancel, a back press or a tap outside all call
 * onDismiss. Picking a method does not close the dialog itself, so the caller decides when to stop
 * showing it.
 */
package com.b9x.controller.activation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.b9x.controller.ui.AppButton
import com.b9x.controller.ui.LocalizedText
import com.b9x.controller.ui.MiuixTextButtonCompat

import top.yukonga.miuix.kmp.basic.Card

/**
 * Defaults to a no-op lambda, so reading it with no provider above does nothing instead of
 * failing. Because it is static, providing a new value recomposes the whole subtree below the
 * provider, not just the places that read it.
 */
val LocalB9xActivationRequest: ProvidableCompositionLocal<() -> Unit> = staticCompositionLocalOf { {} }

@Composable
fun B9xActivationMethodDialog(
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        // widthIn then fillMaxWidth caps the card at 420dp on wide screens while filling narrower
        // ones.
        Card(Modifier.widthIn(max = 420.dp).fillMaxWidth(), cornerRadius = 24.dp, insideMargin = PaddingValues(20.dp)) {
            // Scrolling keeps the cancel button reachable when the content is taller than the
            // screen, for example in landscape.
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                LocalizedText("请选择激活方式", Modifier.fillMaxWidth(), fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                LocalizedText("用于超级岛及需要权限的 CPU 温度读取。电池温度无需激活。",
                    fontSize = 15.sp, lineHeight = 22.sp)
                // Top alignment keeps both buttons level even when one caption wraps to more lines
                // than the other.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Equal weights give each method half of the row width left after the 12dp
                    // gap.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        AppButton(onClick = { onSelect("independent") }, modifier = Modifier.fillMaxWidth(), content = ActivationMethodDialogLabels.StandaloneActivateLabel)
                        LocalizedText("本机无线调试配对\n无需安装 Shizuku",
                            Modifier.fillMaxWidth(), fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 21.sp)
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Only this literal key is passed out, so it alone tells the caller which
                        // button was pressed.
                        AppButton(onClick = { onSelect("shizuku") }, modifier = Modifier.fillMaxWidth(), content = ActivationMethodDialogLabels.ShizukuAuthorizeLabel)
                        LocalizedText("使用 Shizuku 服务\n启动后授权即可",
                            Modifier.fillMaxWidth(), fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 21.sp)
                    }
                }
                // Full width places cancel on its own row beneath both method columns.
                MiuixTextButtonCompat(onClick = onDismiss, modifier = Modifier.fillMaxWidth(), content = ActivationMethodDialogLabels.CancelLabel)
            }
        }
    }
}
