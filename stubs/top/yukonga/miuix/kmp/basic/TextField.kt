// Stand-in for the miuix Compose library's TextField (top.yukonga.miuix.kmp), which no registry here serves.
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * The label sits above the input, or, with useLabelAsPlaceholder, inside it while it is empty.
 */
@Composable
fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "",
    useLabelAsPlaceholder: Boolean = false,
    textStyle: TextStyle = MiuixTheme.textStyles.main,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    singleLine: Boolean = false,
) {
    val colors = MiuixTheme.colorScheme
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = textStyle.merge(color = colors.onSurfaceContainer),
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        cursorBrush = SolidColor(colors.primary),
        decorationBox = { innerTextField ->
            Column(
                Modifier.background(colors.surfaceContainer, RoundedCornerShape(16.dp))
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                if (label.isNotEmpty() && !useLabelAsPlaceholder) {
                    Text(label, color = colors.onSurfaceVariantSummary, fontSize = 13.sp)
                }
                Box {
                    if (label.isNotEmpty() && useLabelAsPlaceholder && value.isEmpty()) {
                        Text(label, color = colors.onSurfaceVariantSummary, style = textStyle)
                    }
                    innerTextField()
                }
            }
        },
    )
}
