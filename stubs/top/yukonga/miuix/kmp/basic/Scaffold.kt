// Stand-in for the miuix Compose library's Scaffold (top.yukonga.miuix.kmp), which no registry here serves.
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.systemBars
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** Fills with the surface colour and hands the content the system bars' padding. */
@Composable
fun Scaffold(modifier: Modifier = Modifier, content: @Composable (PaddingValues) -> Unit) {
    Box(modifier.background(MiuixTheme.colorScheme.surface)) {
        content(WindowInsets.systemBars.asPaddingValues())
    }
}
