package com.b9x.controller.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** The 22dp rounded card the settings pages and dialogs sit on; dark gives a faint light rim. */
@Composable
fun SurfaceCard(modifier: Modifier = Modifier, dark: Boolean, content: @Composable () -> Unit) {
    val surface = MiuixTheme.colorScheme.surface
    val shape = RoundedCornerShape(22.dp)
    Box(
        modifier
            .b9xRoundedSurface(22.dp, surface)
            .border(1.dp, if (dark) Color.White.copy(alpha = 0.06f) else Color.Black.copy(alpha = 0.04f), shape)
            .clip(shape)
    ) { content() }
}

/**
 * A device section: bold title, its description, then the hint on which link the writes take.
 * Outlined draws a rim instead of the filled surface.
 */
@Composable
fun UsbSectionCard(
    title: String,
    info: String,
    usbHint: String,
    outlined: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    val shape = RoundedCornerShape(22.dp)
    val secondary = MiuixTheme.colorScheme.onSurfaceVariantSummary
    Column(
        Modifier
            .fillMaxWidth()
            .then(
                if (outlined) Modifier.border(1.dp, MiuixTheme.colorScheme.outline.copy(alpha = 0.5f), shape)
                else Modifier.b9xRoundedSurface(22.dp, MiuixTheme.colorScheme.surface)
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        LocalizedText(title, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        LocalizedText(info, color = secondary, fontSize = 14.sp, lineHeight = 20.sp)
        LocalizedText(usbHint, color = secondary, fontSize = 12.sp)
        content()
    }
}

/** A setting's title with its one-line explanation under it. */
@Composable
fun b9xLabel(title: String, summary: String) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        LocalizedText(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        LocalizedText(summary, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, fontSize = 13.sp)
    }
}
