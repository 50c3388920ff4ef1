/*
 * Lets the user choose game apps from the apps the launcher lists, in a scrollable dialog.
 * launchableApps queries the launcher activities once for each context. GameAppPicker parses the
 * stored package string into a mutable state list and toggles entries on tap. On confirm it joins
 * the list with commas, passes it to onPick and then dismisses.
 */
package com.b9x.controller.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.theme.MiuixTheme

private val gameAppPickerCancelLabel: @Composable RowScope.() -> Unit = {
    LocalizedText(
        text = "取消",
    )
}

/** The apps with a launcher entry, other than this one, by label. */
internal fun launchableApps(context: Context): List<LaunchableApp> {
    val packageManager = context.packageManager
    // Each launcher activity becomes one entry, so an app with several launcher activities appears
    // more than once until distinctBy keeps the first entry for that package. Sorting lowercases
    // the labels, so "apex" and "Zed" order as a before z.
    return packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
        .map { LaunchableApp(it.loadLabel(packageManager).toString(), it.activityInfo.packageName) }
        .filter { it.packageName != context.packageName }
        .distinctBy { it.packageName }
        .sortedBy { it.label.lowercase() }
}

/**
 * Picks the game packages from the launchable apps. [packages] is the stored comma-separated list;
 * packages in it that no launcher lists stay picked. [onPick] gets the new list.
 */
@Composable
internal fun GameAppPicker(packages: String, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Keyed on context, so the package-manager query is not repeated on every recomposition.
    val apps = remember(context) { launchableApps(context) }
    val picked = remember(packages) {
        // Commas, newlines and semicolons all separate entries. For example, "a.b; c.d\n a.b"
        // becomes [a.b, c.d]. Keying on packages resets the picks whenever the stored value
        // changes. Entries with no matching app stay in the list and are saved again.
        mutableStateListOf<String>().apply { addAll(packages.split(',', '\n', ';').map { it.trim() }.filter { it.isNotBlank() }.distinct()) }
    }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.82f).dp)
                .b9xRoundedSurface(26.dp, MiuixTheme.colorScheme.surface)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            LocalizedText("选择游戏", Modifier.padding(horizontal = 20.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (apps.isEmpty()) LocalizedText("未找到可启动的应用", Modifier.padding(horizontal = 20.dp), fontSize = 14.sp)
            apps.forEach { app ->
                BasicComponent(
                    title = app.label,
                    summary = app.packageName,
                    endActions = { if (app.packageName in picked) LocalizedText("✓", color = MiuixTheme.colorScheme.primary, fontSize = 20.sp) },
                    onClick = { if (!picked.remove(app.packageName)) picked.add(app.packageName) },
                )
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                MiuixSecondaryButton(onClick = onDismiss, modifier = Modifier.weight(1f), content = gameAppPickerCancelLabel)
                // The saved form uses commas only, even when the stored input used newlines or
                // semicolons.
                AppButton(onClick = { onPick(picked.joinToString(",")); onDismiss() }, modifier = Modifier.weight(1f)) {
                    LocalizedText("确定")
                }
            }
        }
    }
}
