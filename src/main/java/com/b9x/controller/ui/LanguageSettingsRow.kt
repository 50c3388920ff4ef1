/*
 * Renders a scrollable settings page that lists AppLanguage.languages as a radio-style group
 * inside one card. The current choice is read from AppLanguage.selection into local state. Tapping
 * a different row updates that state and then passes the code to AppLanguage.apply. The "system"
 * entry is shown through UiStrings instead of its raw label.
 */
package com.b9x.controller.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.b9x.controller.i18n.AppLanguage
import com.b9x.controller.i18n.UiStrings
import top.yukonga.miuix.kmp.basic.HorizontalDivider
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * The dark flag is only passed through to SurfaceCard.
 */
@Composable
fun LanguageSettingsPage(dark: Boolean) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // The locale list as one language-tag string is used only as a remember key below, so a change
    // in system locales yields a new key.
    val systemLanguage = configuration.locales.toLanguageTags()
    // Keyed on context and systemLanguage: when either changes, the local selection is discarded
    // and re-read from AppLanguage.selection.
    var selection by remember(context, systemLanguage) { mutableStateOf(AppLanguage.selection(context)) }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        SurfaceCard(Modifier.fillMaxWidth(), dark) {
            // Clipping to the card's 22dp corners keeps each row's click indication inside the
            // rounded shape, and selectableGroup lets accessibility services treat the rows as one
            // set of radio options.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .selectableGroup()
            ) {
                // Each map entry is destructured into its code and label, and rows follow the
                // map's iteration order.
                AppLanguage.languages.entries.forEachIndexed { index, (code, label) ->
                    val selected = selection == code
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = selected,
                                onClick = {
                                    if (selection != code) {
                                        // State is set before apply so the checkmark moves at
                                        // once; the enclosing check skips apply when the
                                        // already-selected row is tapped.
                                        selection = code
                                        AppLanguage.apply(context, code)
                                    }
                                },
                                role = Role.RadioButton
                            )
                            .heightIn(min = 58.dp)
                            .padding(horizontal = 20.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The "system" entry's label is a string key that needs localizing
                        val displayName = if (code == "system") {
                            UiStrings.text(context, label)
                        } else {
                            label
                        }
                        Text(
                            displayName,
                            Modifier.weight(1f),
                            color = MiuixTheme.colorScheme.onSurface,
                            fontSize = 17.sp
                        )
                        // Map keys are unique, so at most one row shows the checkmark, and none
                        // does if selection matches no code.
                        if (selection == code) {
                            Text(
                                "\u2713",
                                color = MiuixTheme.colorScheme.primary,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                    // Dividers go only between rows: with three languages, indexes 0 and 1 get
                    // one, and index 2 (size - 1) does not.
                    if (index < AppLanguage.languages.size - 1) {
                        HorizontalDivider(
                            modifier = Modifier.padding(horizontal = 20.dp),
                            color = MiuixTheme.colorScheme.dividerLine.copy(alpha = 0.65f)
                        )
                    }
                }
            }
        }
    }
}
