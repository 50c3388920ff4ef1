package com.b9x.controller.service

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Starts a service in the foreground where the platform allows it. A refused foreground start
 * (the app is in the background on Android 12+) falls back to a plain start; if that is refused
 * too, the failure is logged under the caller's tag and false is returned.
 */
object B9xServiceStartCompat {
    fun startForegroundService(context: Context, intent: Intent, tag: String): Boolean {
        val foreground = runCatching { ContextCompat.startForegroundService(context, intent) }
        if (foreground.isSuccess) return true
        Log.w("B9xServiceStart", "foreground start refused tag=$tag", foreground.exceptionOrNull())
        return runCatching { context.startService(intent) }
            .onFailure { Log.w("B9xServiceStart", "plain start refused tag=$tag", it) }
            .isSuccess
    }
}
