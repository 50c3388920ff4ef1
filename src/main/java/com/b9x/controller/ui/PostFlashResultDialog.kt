/*
 * Shows a dialog for as long as the repository's redMagicFlashNotice flow holds a notice, and
 * composes nothing while it holds null. show is always true, so the dialog disappears only when
 * the flow goes back to null. Both the outside dismiss and the button call
 * dismissRedMagicFlashNotice.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.b9x.controller.data.B9xRepository
import com.b9x.controller.i18n.UiStrings
import com.b9x.controller.redmagic.RedMagicFlashNoticeText
import top.yukonga.miuix.kmp.overlay.OverlayDialog

/** The result of the last firmware flash, once the app has checked the version; 知道了 dismisses it. */
@Composable
internal fun PostFlashResultDialog(repository: B9xRepository) {
    // Collection follows the lifecycle, so a notice posted while the screen is stopped appears
    // once it starts again.
    val notice by repository.redMagicFlashNotice.collectAsStateWithLifecycle()
    // Returning early on null keeps the dialog out of composition entirely, rather than showing it
    // hidden.
    val shown = notice ?: return
    OverlayDialog(show = true, title = UiStrings.text(shown.title), onDismissRequest = repository::dismissRedMagicFlashNotice) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // localize is false because RedMagicFlashNoticeText.message builds the finished text
            // itself. The title, by contrast, goes through UiStrings.text.
            LocalizedText(RedMagicFlashNoticeText.message(shown), fontSize = 15.sp, lineHeight = 22.sp, localize = false)
            // The button takes the same dismiss callback as onDismissRequest, so tapping it and
            // dismissing from outside end the same way.
            AppButton(repository::dismissRedMagicFlashNotice, Modifier.fillMaxWidth(), content = PostFlashResultDialogLabels.gotItButton)
        }
    }
}
