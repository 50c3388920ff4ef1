/*
 * Shows the flash result as a system notification under one fixed ID, so each post replaces the
 * last and clear and refreshLocale act on that same entry. show skips posting while the app is in
 * the foreground, and refreshLocale re-posts only a notification still showing. Every
 * NotificationManager call sits in runCatching, so failures are dropped silently.
 */
package com.b9x.controller.redmagic

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.b9x.controller.B9xApplication
import com.b9x.controller.B9xBranding
import com.b9x.controller.MainActivity
import com.b9x.controller.i18n.UiStrings

object RedMagicFlashResultNotification {
    private const val CHANNEL = "redmagic_flash_result"
    /**
     * Also serves as the PendingIntent request code.
     */
    private const val ID = 85430

    fun clear(context: Context) {
        runCatching {
            context.getSystemService(NotificationManager::class.java).cancel(ID)
        }
    }

    // Re-posts the notification only if it is currently shown, so its text follows the new locale.
    fun refreshLocale(context: Context, notice: RedMagicPostFlashVerification.Notice?) {
        val current = notice ?: return
        runCatching {
            val active = context.getSystemService(NotificationManager::class.java)
                .activeNotifications
                .any { it.id == ID }
            if (active) post(context, current)
        }
    }

    fun show(context: Context, notice: RedMagicPostFlashVerification.Notice) {
        // If applicationContext is not B9xApplication this is false, so the notification is
        // posted.
        val foreground = (context.applicationContext as? B9xApplication)
            ?.isAppForeground() == true
        if (foreground) return
        post(context, notice)
    }

    private fun post(
        context: Context,
        notice: RedMagicPostFlashVerification.Notice,
    ) {
        runCatching {
            val manager = context.getSystemService(NotificationManager::class.java)
            // Created on every post; re-creating an existing channel updates its name, so the
            // localized channel name follows the current language.
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    UiStrings.text("固件刷写结果"),
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
            val launch = PendingIntent.getActivity(
                context,
                ID,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val body = RedMagicFlashNoticeText.message(notice)
            val bigText = Notification.BigTextStyle().bigText(body)
            // setOnlyAlertOnce keeps a re-post, such as a locale refresh, from alerting again
            // while the notification is shown; auto-cancel removes it once tapped.
            manager.notify(
                ID,
                Notification.Builder(context, CHANNEL)
                    .setSmallIcon(B9xBranding.smallIconRes(context))
                    .setContentTitle(UiStrings.text(notice.title))
                    .setContentText(body)
                    .setStyle(bigText)
                    .setContentIntent(launch)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .build(),
            )
        }
    }
}
