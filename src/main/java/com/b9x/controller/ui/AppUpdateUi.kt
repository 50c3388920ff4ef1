/*
 * Shows the settings controls that start and report an app update check, and the dialog shown when
 * a newer release is found. AppUpdateCheckControls takes the checker from LocalAppUpdateChecker,
 * collects its state flow with lifecycle awareness and starts manual checks. Result messages
 * appear only for checks that were started manually. AppUpdateAvailableDialog shows a release's
 * version, notes in the current language and link actions, using open and copyLink to launch or
 * copy URLs. It reports dismissal through onDismiss, with a flag that says whether to suppress
 * that version.
 */
package com.b9x.controller.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.b9x.controller.i18n.AppLanguage
import com.b9x.controller.i18n.UiStrings
import com.b9x.controller.updates.AppRelease
import com.b9x.controller.updates.AppUpdateChecker
import com.b9x.controller.updates.AppUpdateState
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Defaults to null, so a composition with no provided checker renders no update controls; being
 * static, changing the provided value recomposes everything beneath it.
 */
val LocalAppUpdateChecker = staticCompositionLocalOf<AppUpdateChecker?> { null }

@Composable
fun AppUpdateCheckControls() {
    // The early return leaves this composable empty when no checker is provided.
    val checker = LocalAppUpdateChecker.current ?: return
    val context = LocalContext.current
    // 读取配置，使配置（语言）变化时重新组合文本。
    LocalConfiguration.current
    val state by checker.state.collectAsStateWithLifecycle()
    // Drives both the disabled state and the label of the button, so a second check cannot start
    // while one is running.
    val checking = state is AppUpdateState.Checking

    // Passing manual = true makes the resulting state carry the manual flag that the when below
    // tests.
    AppButton(
        onClick = { checker.check(manual = true) },
        modifier = Modifier
            .fillMaxWidth()
            .settingsSearchAnchor("检查更新"),
        enabled = !checking,
    ) {
        LocalizedText(UiStrings.text(context, if (checking) "正在检查更新…" else "检查更新"))
    }

    // Binding state to current lets smart casts read manual; automatic checks that end up to date,
    // failed or not configured show nothing, and every other state falls through to Unit.
    when (val current = state) {
        is AppUpdateState.UpToDate -> if (current.manual) {
            LocalizedText("当前已是最新版本", color = MiuixTheme.colorScheme.onSurfaceContainer, fontSize = 14.sp)
        }
        is AppUpdateState.Failed -> if (current.manual) {
            LocalizedText("检查失败，请稍后重试", color = MiuixTheme.colorScheme.onSurfaceContainer, fontSize = 14.sp)
        }
        is AppUpdateState.NotConfigured -> if (current.manual) {
            LocalizedText("更新服务暂未配置", color = MiuixTheme.colorScheme.onSurfaceContainer, fontSize = 14.sp)
        }
        else -> Unit
    }
}

@Composable
internal fun AppUpdateAvailableDialog(
    release: AppRelease,
    dark: Boolean,
    onDismiss: (suppressThisVersion: Boolean) -> Unit,
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val language = AppLanguage.effective(context)
    // Keyed on versionCode, so the failure notice resets when a different release is shown but
    // survives recomposition for the same one.
    var showOpenFailure by remember(release.versionCode) { mutableStateOf(false) }

    // Back or an outside tap counts as a plain dismissal and never suppresses the version.
    Dialog(onDismissRequest = { onDismiss(false) }) {
        SurfaceCard(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = (configuration.screenHeightDp * 0.82f).dp),
            dark = dark,
        ) {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                LocalizedText("发现新版本", fontSize = 21.sp, fontWeight = FontWeight.Bold)
                LocalizedText(release.versionName, fontSize = 15.sp)

                // If the notes for the effective language are blank, the text is skipped entirely.
                val notes = release.notesFor(language)
                if (notes.isNotBlank()) {
                    LocalizedText(notes, fontSize = 15.sp, lineHeight = 23.sp)
                }

                LocalizedText(
                    "通过迅雷下载新版安装包",
                    color = MiuixTheme.colorScheme.onSurfaceContainer,
                    fontSize = 14.sp,
                )
                // Set by open, which passes false on success, so a later successful open hides
                // this notice again.
                if (showOpenFailure) {
                    LocalizedText("链接未能打开，请复制链接后在迅雷中打开", fontSize = 14.sp)
                }

                AppButton(
                    onClick = { open(context, release.promotionUrl) { showOpenFailure = it } },
                    modifier = Modifier.fillMaxWidth(),
                    content = AppUpdateLabels.xunleiUpdateLabel,
                )
                MiuixSecondaryButton(
                    onClick = { copyLink(context, release) },
                    modifier = Modifier.fillMaxWidth(),
                    content = AppUpdateLabels.copyUpdateLinkLabel,
                )
                // The fallback button appears only when a fallback URL exists and differs from the
                // promotion URL, so no two buttons open the same link.
                release.webFallbackUrl?.takeIf { it != release.promotionUrl }?.let { fallback ->
                    MiuixSecondaryButton(
                        onClick = { open(context, fallback) { showOpenFailure = it } },
                        modifier = Modifier.fillMaxWidth(),
                        content = AppUpdateLabels.openFallbackPageLabel,
                    )
                }
                MiuixSecondaryButton(
                    onClick = { onDismiss(false) },
                    modifier = Modifier.fillMaxWidth(),
                    content = AppUpdateLabels.laterLabel,
                )
                // The only action that passes true and so suppresses this version.
                MiuixTextButtonCompat(
                    onClick = { onDismiss(true) },
                    modifier = Modifier.fillMaxWidth(),
                    content = AppUpdateLabels.ignoreVersionLabel,
                )
            }
        }
    }
}

/**
 * runCatching turns any exception from startActivity into a failure result. One example is the
 * case where no app handles the view intent. FLAG_ACTIVITY_NEW_TASK lets the launch work from a
 * context that is not an Activity.
 */
private fun open(
    context: Context,
    url: String,
    setResult: (Boolean) -> Unit,
) {
    val failed = runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.isFailure
    setResult(failed)
}

/**
 * Copies only the promotion URL as plain text. If the clipboard service is not a ClipboardManager,
 * it returns silently with no toast.
 */
private fun copyLink(context: Context, release: AppRelease) {
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    manager.setPrimaryClip(ClipData.newPlainText("Binghuan X", release.promotionUrl))
    Toast.makeText(context, UiStrings.text(context, "更新链接已复制"), Toast.LENGTH_SHORT).show()
}
