/*
 * Reads the usage-stats app-op for this app's own uid and package, using unsafeCheckOpNoThrow on
 * Android Q and newer and checkOpNoThrow before that.
 */
package com.b9x.controller.automation

import android.app.AppOpsManager
import android.content.Context
import android.os.Build
import android.os.Process

/**
 * 检查应用是否已获得使用情况访问权限。
 */
object B9xUsageAccess {
    fun isGranted(context: Context): Boolean {
        // Without an AppOpsManager this counts as not granted.
        val appOps = context.getSystemService(AppOpsManager::class.java) ?: return false
        // 查询出现异常时按未授权处理。
        return try {
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
            } else {
                @Suppress("DEPRECATION")
                appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
            }
            // Only MODE_ALLOWED counts as granted, so MODE_DEFAULT, MODE_IGNORED and others all
            // give false.
            mode == AppOpsManager.MODE_ALLOWED
        } catch (_: Throwable) {
            false
        }
    }
}
