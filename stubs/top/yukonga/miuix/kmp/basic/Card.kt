// Stand-in for the miuix Compose library's Card (top.yukonga.miuix.kmp), which no registry here serves.
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.PressFeedbackType
import top.yukonga.miuix.kmp.utils.SinkFeedback
import top.yukonga.miuix.kmp.utils.pressable

class CardColors(val color: Color)

object CardDefaults {
    @Composable
    fun defaultColors(color: Color = MiuixTheme.colorScheme.surfaceContainer) = CardColors(color)
}

/** With onClick the card is clickable; Sink shrinks it while pressed, showIndication adds the press highlight. */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 16.dp,
    insideMargin: PaddingValues = PaddingValues(0.dp),
    colors: CardColors = CardDefaults.defaultColors(),
    pressFeedbackType: PressFeedbackType = PressFeedbackType.None,
    showIndication: Boolean = false,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    var box = modifier
    if (pressFeedbackType == PressFeedbackType.Sink) {
        box = box.pressable(remember { MutableInteractionSource() }, remember { SinkFeedback(0.94f) }, delay = null)
    }
    box = box.clip(RoundedCornerShape(cornerRadius)).background(colors.color)
    if (onClick != null) {
        box = box.clickable(interactionSource, if (showIndication) LocalIndication.current else null, onClick = onClick)
    }
    Column(box.padding(insideMargin), content = content)
}
