/*
 * Puts turning on game automation behind the usage-access permission.
 * rememberGameAutomationPermissionRequest returns a toggle callback. Turning on without access
 * opens an explanatory dialog. Its confirm button marks the request pending and calls
 * onOpenUsageAccess. On the next resume the pending flag is cleared and access is checked again:
 * if granted, onEnabled(true) is reported, otherwise the dialog reopens. Turning off, or turning
 * on with access already granted, goes straight to onEnabled.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.b9x.controller.automation.B9xUsageAccess
import top.yukonga.miuix.kmp.theme.MiuixTheme
import androidx.compose.foundation.layout.RowScope

@Composable
internal fun rememberGameAutomationPermissionRequest(
    onEnabled: (Boolean) -> Unit,
    onOpenUsageAccess: () -> Unit,
): (Boolean) -> Unit {
    val context = LocalContext.current
    // The resume effect and the returned lambda read these wrappers, so they always call the
    // callbacks from the latest composition, even after the caller passes new ones.
    val currentOnEnabled by rememberUpdatedState(onEnabled)
    val currentOnOpenUsageAccess by rememberUpdatedState(onOpenUsageAccess)
    // Saveable so the open dialog survives recreation while the user is away in system settings.
    var showDialog by rememberSaveable { mutableStateOf(false) }
    // Also saveable, because the settings trip it tracks can outlast a configuration change.
    var pending by rememberSaveable { mutableStateOf(false) }

    // Re-check usage access when returning from the system settings screen.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Only a resume that follows the confirm button acts. Every other resume finds pending
        // false and does nothing.
        if (pending) {
            pending = false
            val granted = B9xUsageAccess.isGranted(context)
            if (granted) {
                currentOnEnabled(true)
            } else {
                // Access is still missing, so the dialog comes back instead of enabling
                // automation.
                showDialog = true
            }
        }
    }

    if (showDialog) {
        Dialog(
            onDismissRequest = {
                showDialog = false
                pending = false
            },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier
                        .widthIn(max = 440.dp)
                        .fillMaxWidth()
                        .b9xRoundedSurface(26.dp, MiuixTheme.colorScheme.surface)
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    LocalizedText(
                        text = "开启游戏联动",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    LocalizedText(
                        text = "游戏联动需要识别前台应用。请先允许冰环 X 访问应用使用情况。",
                        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                        fontSize = 14.sp,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Cancel behaves like dismissing: it closes the dialog and drops any
                        // pending request.
                        MiuixSecondaryButton(
                            onClick = {
                                showDialog = false
                                pending = false
                            },
                            modifier = Modifier.weight(1f),
                            content = {
                                LocalizedText(
                                    text = "取消",
                                    color = MiuixTheme.colorScheme.onSurface,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            },
                        )
                        AppButton(
                            onClick = {
                                showDialog = false
                                pending = true
                                currentOnOpenUsageAccess()
                            },
                            modifier = Modifier.weight(1f),
                            content = {
                                LocalizedText(
                                    text = "前往授权",
                                    color = MiuixTheme.colorScheme.onPrimary,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            },
                        )
                    }
                }
            }
        }
    }

    // A new lambda is built when these keys change. Each call reads the permission fresh, so
    // access granted by other means takes effect at once.
    return remember(context, pending, showDialog, currentOnEnabled) {
        { enabled: Boolean ->
            if (enabled && !B9xUsageAccess.isGranted(context)) {
                showDialog = true
            } else {
                // Clearing pending here stops a leftover request from firing onEnabled(true) on a
                // later resume after the setting has already changed directly.
                pending = false
                currentOnEnabled(enabled)
            }
        }
    }
}

/**
 * Caption lambda for a cancel button, kept private to this file.
 */
private val gameAutomationCancelLabel: @Composable RowScope.() -> Unit = {
    LocalizedText(
        text = "取消",
    )
}

/**
 * Caption lambda for a button that leads to the permission grant.
 */
private val goAuthorizeLabel: @Composable RowScope.() -> Unit = {
    LocalizedText(
        text = "去授权",
    )
}
