package com.b9x.controller.service

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import com.b9x.controller.automation.B9xForegroundAppSignal

/**
 * An enabled accessibility service keeps the process alive and reports which app's window came to
 * the front, which game automation reads through B9xForegroundAppSignal.
 */
class B9xKeepAliveAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        B9xForegroundAppSignal.recordWindowState(event.packageName, event.eventType)
    }

    override fun onInterrupt() = Unit

    override fun onUnbind(intent: Intent?): Boolean {
        // A signal from a service that is no longer bound would go stale, so it is dropped.
        B9xForegroundAppSignal.clear()
        return super.onUnbind(intent)
    }

    companion object {
        /** Reads the system list of enabled services; a missing or unreadable list means disabled. */
        fun isEnabled(context: Context): Boolean {
            val enabled = runCatching {
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            }.getOrNull() ?: return false
            val self = ComponentName(context, B9xKeepAliveAccessibilityService::class.java)
            return enabled.split(':').any { ComponentName.unflattenFromString(it.trim()) == self }
        }
    }
}
