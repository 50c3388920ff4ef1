/*
 * Renders a settings search box and, below it, a list of matching entries that a tap hands back to
 * the caller. Each recomposition reads the saved query and runs SettingsSearchIndex.search over
 * the given entries, passing UiStrings::text. A blank query shows only the field. A non-blank
 * query with no results shows a message line. Otherwise it shows a scrollable column of rows, each
 * carrying the entry's title, an optional page title, and a chevron.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.b9x.controller.i18n.UiStrings
import top.yukonga.miuix.kmp.basic.HorizontalDivider
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Settings search field followed, only while the query is non-blank, by the matching entries.
 * Tapping an entry hides the keyboard, clears focus and passes the entry to [onSelect].
 */
@Composable
fun SettingsSearch(
    entries: List<SettingsSearchEntry>,
    onSelect: (SettingsSearchEntry) -> Unit,
) {
    LocalConfiguration.current
    // rememberSaveable keeps the typed query across recompositions and configuration changes, so
    // the results list reappears after a rotation.
    var query by rememberSaveable { mutableStateOf("") }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // isBlank is true for whitespace-only input too, so a query of "  " shows neither results nor
    // the empty message.
    val blank = query.isBlank()
    // The search runs on every recomposition, including when the query is blank; in that case the
    // result is simply not shown.
    val results = SettingsSearchIndex.search(entries, query, UiStrings::text)

    Column(modifier = Modifier.fillMaxWidth()) {
        TextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            label = UiStrings.text("搜索设置"),
            useLabelAsPlaceholder = true,
            textStyle = TextStyle(fontSize = 17.sp),
            singleLine = true,
        )
        // The results area is drawn only for a non-blank query.
        if (!blank) {
            // With a non-blank query and an empty result list, one message row is shown in place
            // of the list.
            if (results.isEmpty()) {
                Text(
                    text = UiStrings.text("未找到相关设置"),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                    fontSize = 17.sp,
                )
            } else {
                // Caps the result list height and scrolls within it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 320.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // The index is kept only to decide where dividers go. Each row gets the test
                    // tag "setting-result:<page>:<anchor>", and a null anchor becomes an empty
                    // suffix.
                    results.forEachIndexed { index, entry ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("setting-result:${entry.page}:${entry.anchor.orEmpty()}")
                                .clickable {
                                    // The safe call skips hiding when no keyboard controller is
                                    // available. Keyboard and focus are dismissed before onSelect
                                    // runs, so the callback sees the field already unfocused.
                                    keyboardController?.hide()
                                    focusManager.clearFocus()
                                    onSelect(entry)
                                }
                                .heightIn(min = 56.dp)
                                .padding(
                                    horizontal = 20.dp,
                                    vertical = 14.dp,
                                ),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) gives the text column all width left after the chevron,
                            // keeping the chevron at the row's right edge however long the title
                            // is.
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(3.dp),
                            ) {
                                // Titles wrap to at most two lines and are cut with an ellipsis
                                // beyond that.
                                Text(
                                    text = UiStrings.text(entry.title),
                                    fontSize = 17.sp,
                                    color = MiuixTheme.colorScheme.onSurface,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 2,
                                )
                                // The page title appears as a one-line subtitle only for entries
                                // with an anchor. Entries whose anchor is null show just their
                                // title.
                                if (entry.anchor != null) {
                                    Text(
                                        text = UiStrings.text(entry.pageTitle),
                                        fontSize = 13.sp,
                                        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                    )
                                }
                            }
                            // A fixed chevron glyph, not localized, marks each row as navigable.
                            Text(
                                text = "›",
                                fontSize = 24.sp,
                                color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                            )
                        }
                        // Dividers go only between rows. With 3 results, dividers follow indices 0
                        // and 1 but not 2. With a single result, no divider is drawn.
                        if (index < results.size - 1) {
                            HorizontalDivider(
                                modifier = Modifier.padding(horizontal = 20.dp),
                                color = MiuixTheme.colorScheme.dividerLine.copy(alpha = 0.65f),
                            )
                        }
                    }
                }
            }
        }
    }
}
