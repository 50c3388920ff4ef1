/*
 * Marks a settings row as a search target. It works only when a search scope is provided and the
 * scope lists the key. Such rows get a test tag built from the rendered page and the key. If the
 * scope's current target names this key, the row waits until it is laid out with a real size, then
 * waits for the page transition and two frames. It then scrolls into view, draws an accent
 * highlight, and after 2.4 s reports the request id back to the scope.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import top.yukonga.miuix.kmp.theme.MiuixTheme

val LocalSettingsSearchScope: ProvidableCompositionLocal<SettingsSearchScope?> =
    staticCompositionLocalOf<SettingsSearchScope?> { null }

@Composable
fun Modifier.settingsSearchAnchor(key: String): Modifier {
    val scope = LocalSettingsSearchScope.current ?: return this
    // Keys missing from the scope's anchors get no tag and leave the modifier unchanged.
    if (key !in scope.anchors) return this
    val base = testTag("setting:${scope.renderedPage}:$key")
        .semantics { testTagsAsResourceId = true }
    // Rows that are not the current target keep only the tag; the state below is keyed on
    // request.id, so a new request for the same anchor starts again unmeasured and unhighlighted.
    val request = scope.target()?.takeIf { it.anchor == key } ?: return base
    val requester = remember(request.id) { BringIntoViewRequester() }
    val laidOut = remember(request.id) { mutableStateOf(false) }
    val highlighted = remember(request.id) { mutableStateOf(false) }
    val accent = MiuixTheme.colorScheme.primary
    // Keying on laidOut restarts the effect once layout reports a size, so scrolling never begins
    // for an unmeasured row.
    LaunchedEffect(request.id, laidOut.value) {
        if (!laidOut.value) return@LaunchedEffect
        // Wait for the page transition, then let two frames pass before scrolling.
        delay(scope.transitionMs.toLong().coerceIn(0L, 1_200L))
        withFrameNanos { }
        withFrameNanos { }
        requester.bringIntoView()
        highlighted.value = true
        delay(2_400)
        // The highlight stays drawn for 2.4 s before the scope is told the request is done.
        scope.complete(request.id)
    }
    return base
        .bringIntoViewRequester(requester)
        .onGloballyPositioned { laidOut.value = it.size.width > 0 && it.size.height > 0 }
        .drawWithContent {
            drawContent()
            if (highlighted.value) {
                // A faint fill and then a 2 dp outline are drawn over the row's own content.
                drawRoundRect(accent.copy(alpha = 0.1f), cornerRadius = CornerRadius(10.dp.toPx()))
                drawRoundRect(
                    color = accent,
                    cornerRadius = CornerRadius(10.dp.toPx()),
                    style = Stroke(width = 2.dp.toPx())
                )
            }
        }
}
