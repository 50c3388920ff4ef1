/*
 * Shows a full-screen dialog that places a card with a title, a summary and caller-supplied
 * content at the bottom, and only while show is true. While the dialog is shown, its window is
 * switched to adjust-nothing input mode, and the earlier mode is restored when it closes. The
 * card's bottom padding follows the taller of the keyboard and navigation-bar insets. The card is
 * capped at 520dp wide and scrolls when its content is taller than the space left.
 */
package com.b9x.controller.ui

import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun DemoPasswordDialog(
    show: Boolean,
    title: String,
    summary: String,
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit,
) {
    // When show turns false, the Dialog leaves composition, which runs onDispose below and
    // restores the window's input mode.
    if (!show) return
    // Turning off the platform default width lets the Box span the whole window, so its padding
    // alone sets the side margins.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        )
    ) {
        val dialogView = LocalView.current
        // The window itself must not resize for the keyboard; the bottom padding below follows the IME inset instead.
        DisposableEffect(dialogView) {
            // If the view's parent does not provide a window, dialogWindow is null, the mode is
            // left unchanged and onDispose restores nothing.
            val dialogWindow = (dialogView.parent as? DialogWindowProvider)?.window
            val previousInputMode = dialogWindow?.attributes?.softInputMode
            dialogWindow?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            onDispose {
                previousInputMode?.let { dialogWindow?.setSoftInputMode(it) }
            }
        }

        val density = LocalDensity.current
        // For example, a 900px keyboard inset and a 120px navigation bar give 900. With the
        // keyboard closed the IME inset is 0, so the result is 120.
        val keyboardInset = maxOf(
            WindowInsets.ime.getBottom(density),
            WindowInsets.navigationBars.getBottom(density),
        )
        val bottomInset = with(density) { keyboardInset.toDp() }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 12.dp, end = 12.dp, top = 32.dp, bottom = bottomInset + 12.dp),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 520.dp)
                    .fillMaxWidth()
                    .b9xRoundedSurface(26.dp, MiuixTheme.colorScheme.surface)
                    .verticalScroll(rememberScrollState())
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                LocalizedText(title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                LocalizedText(summary, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, fontSize = 14.sp)
                content()
            }
        }
    }
}
