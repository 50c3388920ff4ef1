// Stand-in for the miuix Compose library's Switch (top.yukonga.miuix.kmp), which no registry here serves.
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun Switch(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?) {
    val colors = MiuixTheme.colorScheme
    var track = Modifier.size(49.dp, 28.dp).clip(CircleShape).background(if (checked) colors.primary else colors.outline)
    if (onCheckedChange != null) track = track.toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange)
    Box(track.padding(4.dp), contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart) {
        Box(Modifier.size(20.dp).background(colors.onPrimary, CircleShape))
    }
}
