/*
 * Shows a row with a fixed label and a button that displays the currently selected firmware light
 * effect. Pressing the button opens a dialog that lists every entry of
 * RedMagicFirmwareLight.effects as a card. The caller owns the selection: this function only reads
 * `selected` and reports picks through onSelected. Its one piece of local state is whether the
 * dialog is open, and tapping a card closes the dialog before passing that effect's id to
 * onSelected.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.b9x.controller.i18n.UiStrings
import com.b9x.controller.redmagic.RedMagicFirmwareLight
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.CardDefaults
import top.yukonga.miuix.kmp.overlay.OverlayDialog
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.PressFeedbackType

@Composable
fun FirmwareLightDropdown(
    selected: Int,
    enabled: Boolean,
    onSelected: (Int) -> Unit
) {
    // Remembered so the open or closed state survives recomposition. Only the button sets it to
    // true, and both dismissing the dialog and picking a card reset it.
    var expanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        LocalizedText(
            "\u706F\u6548\u6A21\u5F0F",
            fontSize = 19.sp,
            modifier = Modifier.weight(1f)
        )
        MiuixSecondaryButton(
            enabled = enabled,
            onClick = { expanded = true }
        ) {
            // If no effect's id equals selected, the name falls back to an empty string, so the
            // button shows only the arrow glyph.
            val selectedEffect = RedMagicFirmwareLight.effects.firstOrNull { it.id == selected }
            // The label is already translated here, so it is not localized a second time.
            LocalizedText("${UiStrings.text(selectedEffect?.name ?: "")}  \u25BE", localize = false)
        }
    }

    // If enabled turns false while the dialog is open, the dialog hides but expanded stays true.
    // It reopens as soon as enabled returns.
    OverlayDialog(
        show = expanded && enabled,
        title = UiStrings.text("\u9009\u62E9\u706F\u6548\u6A21\u5F0F"),
        onDismissRequest = { expanded = false }
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.6f).dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            RedMagicFirmwareLight.effects.forEach { effect ->
                Card(
                    colors = CardDefaults.defaultColors(color = MiuixTheme.colorScheme.surface),
                    modifier = Modifier.fillMaxWidth(),
                    cornerRadius = 16.dp,
                    insideMargin = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
                    pressFeedbackType = PressFeedbackType.Sink,
                    showIndication = true,
                    onClick = {
                        expanded = false
                        onSelected(effect.id)
                    }
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Here effect.name is passed without the UiStrings.text call used for the
                        // button label.
                        LocalizedText(effect.name, Modifier.weight(1f))
                        // Marks every card whose id matches selected. With no match, no card gets
                        // a check mark.
                        if (selected == effect.id) {
                            LocalizedText("\u2713", color = MiuixTheme.colorScheme.primary)
                        }
                    }
                }
            }
        }
    }
}
