/*
 * Shows a dialog explaining that firmware light effects need 8.5.x firmware, worded by whether a
 * firmware revision has been read yet. The caller owns the show flag and each action callback, so
 * the dialog closes only when the caller flips show to false. A keyed effect asks the caller to
 * dismiss as soon as the revision belongs to the 8.5 family.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.b9x.controller.i18n.UiStrings
import com.b9x.controller.redmagic.RedMagicFirmwareLightEntryPolicy
import top.yukonga.miuix.kmp.overlay.OverlayDialog

/**
 * None of the buttons change state here; each only forwards to the matching callback.
 */
@Composable
fun RedMagicFirmwareLightRequirementDialog(
    show: Boolean,
    revision: String?,
    onDismiss: () -> Unit,
    onRefreshVersion: () -> Unit,
    onOpenFirmware: () -> Unit,
) {
    val configuration = LocalConfiguration.current
    // Both null and whitespace-only revisions count as unknown. For example, "" or " " picks the
    // unknown title and body text and adds the re-read button.
    val unknownVersion = revision.isNullOrBlank()
    val dialogTitle = if (unknownVersion) {
        UiStrings.text("尚未识别固件版本")
    } else {
        UiStrings.text("需要 8.5.x 固件")
    }
    // Close on its own once an 8.5.x firmware has been detected.
    LaunchedEffect(show, revision) {
        // Keyed on show and revision, so a revision read while the dialog is open re-runs this
        // check and triggers onDismiss without user input.
        if (show && RedMagicFirmwareLightEntryPolicy.is85Family(revision)) onDismiss()
    }
    OverlayDialog(
        show = show,
        title = dialogTitle,
        onDismissRequest = onDismiss,
        content = {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                LocalizedText(
                    text = if (unknownVersion) {
                        "尚未读取到固件版本，请重新读取或重新连接后再试。固件灯效需刷写 8.5.x 固件后使用。"
                    } else {
                        "固件灯效需刷写 8.5.x 固件后使用。是否前往刷写固件界面？"
                    },
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                )
                // Re-reading is offered only when no revision is known. A known but non-8.5
                // revision gets just cancel and flash.
                if (unknownVersion) {
                    MiuixSecondaryButton(
                        onClick = onRefreshVersion,
                        modifier = Modifier.fillMaxWidth(),
                        content = RedMagicFirmwareLightRequirementDialogLabels.rereadVersionLabel,
                    )
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel uses the same onDismiss as a tap outside the dialog.
                    MiuixTextButtonCompat(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                        content = RedMagicFirmwareLightRequirementDialogLabels.cancelLabel,
                    )
                    // Opening the firmware screen does not call onDismiss, so the caller must hide
                    // the dialog if needed.
                    MiuixSecondaryButton(
                        onClick = onOpenFirmware,
                        modifier = Modifier.weight(1f),
                        content = RedMagicFirmwareLightRequirementDialogLabels.flashFirmwareLabel,
                    )
                }
            }
        },
    )
}
