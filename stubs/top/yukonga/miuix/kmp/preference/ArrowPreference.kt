// Stand-in for the miuix Compose library's ArrowPreference (top.yukonga.miuix.kmp), which no registry here serves.
package top.yukonga.miuix.kmp.preference

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** A clickable row ending in an arrow. */
@Composable
fun ArrowPreference(
    title: String,
    modifier: Modifier = Modifier,
    summary: String? = null,
    onClick: (() -> Unit)? = null,
) {
    BasicComponent(
        modifier = modifier,
        title = title,
        summary = summary,
        endActions = { Text("›", color = MiuixTheme.colorScheme.onSurfaceVariantSummary, fontSize = 24.sp) },
        onClick = onClick,
    )
}
