/*
 * Hosts a short-lived activity that obtains the Shizuku permission. onCreate registers result,
 * binder-received and binder-dead listeners, asks for the binder, and schedules a first check and
 * a timeout. Each listener moves to the UI thread. There, requestIfReady and finishWithResult
 * share the requestIssued and finished flags, so the request is sent at most once and the first
 * outcome wins. onDestroy removes the listeners and any pending callbacks.
 */
package com.b9x.controller

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuProvider

/**
 * Requests the Shizuku permission and finishes with the outcome in [EXTRA_GRANTED] and
 * [EXTRA_REASON]. Gives up with "timeout" after [REQUEST_TIMEOUT_MS].
 */
class ShizukuPermissionActivity : Activity() {
    /**
     * Set before the request call, so later binder callbacks cannot send a second request.
     */
    private var requestIssued = false
    /**
     * Guards finishWithResult, so the timeout, the listeners and the checks can only report one
     * result.
     */
    private var finished = false
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Results for other request codes are ignored.
     */
    private val permissionListener = Shizuku.OnRequestPermissionResultListener { requestCode, grantResult ->
        if (requestCode != REQUEST_CODE) return@OnRequestPermissionResultListener
        val granted = grantResult == PackageManager.PERMISSION_GRANTED
        runOnUiThread { finishWithResult(granted, if (granted) "granted" else "denied") }
    }

    private val binderListener = Shizuku.OnBinderReceivedListener {
        runOnUiThread { requestIfReady() }
    }

    private val binderDeadListener = Shizuku.OnBinderDeadListener {
        runOnUiThread { finishWithResult(false, "binder-dead") }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runCatching { Shizuku.addRequestPermissionResultListener(permissionListener) }
        // The sticky variant also notifies immediately if a binder is already present.
        runCatching { Shizuku.addBinderReceivedListenerSticky(binderListener) }
        runCatching { Shizuku.addBinderDeadListener(binderDeadListener) }
        runCatching { ShizukuProvider.requestBinderForNonProviderProcess(this) }
        handler.post { requestIfReady() }
        // If no outcome arrives within eight seconds, the activity finishes with granted false and
        // reason "timeout".
        handler.postDelayed({ finishWithResult(false, "timeout") }, REQUEST_TIMEOUT_MS)
    }

    private fun requestIfReady() {
        if (finished) return
        val binder = runCatching { Shizuku.pingBinder() }.getOrDefault(false)
        // Without a binder, it asks for one again and waits for binderListener to call back.
        if (!binder) {
            runCatching { ShizukuProvider.requestBinderForNonProviderProcess(this) }
            return
        }
        // A failed check is treated as denied, so it leads to a request instead of a false grant.
        val status = runCatching { Shizuku.checkSelfPermission() }
            .getOrDefault(PackageManager.PERMISSION_DENIED)
        if (status == PackageManager.PERMISSION_GRANTED) {
            finishWithResult(true, "already-granted")
            return
        }
        if (requestIssued) return
        requestIssued = true
        try {
            Shizuku.requestPermission(REQUEST_CODE)
        } catch (e: Throwable) {
            Log.e(TAG, "Shizuku permission request failed", e)
            // The reason carries the exception class name, for example
            // "request-SecurityException".
            finishWithResult(false, "request-${e.javaClass.simpleName}")
        }
    }

    private fun finishWithResult(granted: Boolean, reason: String) {
        if (finished) return
        finished = true
        // Drops the pending timeout, so it cannot fire after a real result.
        handler.removeCallbacksAndMessages(null)
        setResult(if (granted) RESULT_OK else RESULT_CANCELED, Intent().apply {
            putExtra(EXTRA_GRANTED, granted)
            putExtra(EXTRA_REASON, reason)
        })
        finish()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        runCatching { Shizuku.removeRequestPermissionResultListener(permissionListener) }
        runCatching { Shizuku.removeBinderReceivedListener(binderListener) }
        runCatching { Shizuku.removeBinderDeadListener(binderDeadListener) }
        super.onDestroy()
    }

    companion object {
        const val EXTRA_GRANTED = "shizuku_granted"
        const val EXTRA_REASON = "shizuku_reason"
        private const val REQUEST_CODE = 8214
        private const val REQUEST_TIMEOUT_MS = 8_000L
        private const val TAG = "B9xShizukuPermission"
    }
}
