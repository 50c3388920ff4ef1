// Stand-in for the miuix Compose library's HorizontalDivider (top.yukonga.miuix.kmp), which no registry here serves.
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun HorizontalDivider(modifier: Modifier = Modifier, color: Color = MiuixTheme.colorScheme.dividerLine) {
    Box(modifier.fillMaxWidth().height(0.75.dp).background(color))
}
