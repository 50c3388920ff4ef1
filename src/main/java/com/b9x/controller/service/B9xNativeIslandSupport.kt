package com.b9x.controller.service

import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * The native island is the platform's promoted ongoing notification (Android 16, API 36).
 */
object B9xNativeIslandSupport {
    fun platformSupported(): Boolean = Build.VERSION.SDK_INT >= 36

    /** False below API 36, or while the user has not allowed promoted notifications for the app. */
    fun canPostPromoted(context: Context): Boolean {
        if (!platformSupported()) return false
        return runCatching {
            context.getSystemService(NotificationManager::class.java).canPostPromotedNotifications()
        }.getOrDefault(false)
    }
}
