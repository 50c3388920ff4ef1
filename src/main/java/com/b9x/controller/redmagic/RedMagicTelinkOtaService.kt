package com.b9x.controller.redmagic

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.b9x.controller.B9xApplication
import com.b9x.controller.B9xBranding
import com.b9x.controller.i18n.UiStrings
import java.io.File

/**
 * Foreground host of one firmware flash: holds the OTA reservation, waits for the control link to
 * settle, runs the transfer and hands the result to the repository for the post-flash reconnect
 * and version check.
 */
class RedMagicTelinkOtaService : Service() {
    private val bridge by lazy { RedMagicFirmwareFlashBridge(this) }
    private var address: String? = null
    private var progress = 0 to 0
    private var status = "正在准备刷写…"
    private var finished = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        updateNotificationChannel()
        // Started through startForegroundService, so it must enter the foreground promptly.
        startForeground(ID, notification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val target = intent?.getStringExtra(EXTRA_ADDRESS)
        // One flash at a time; a second start while one runs is ignored.
        if (address != null || intent == null || target == null) return START_NOT_STICKY
        address = target
        val image = runCatching { File(intent.getStringExtra(EXTRA_FILE).orEmpty()).readBytes() }
            .mapCatching { RedMagicFirmwareFlashBridge.prepare(intent.getStringExtra(EXTRA_NAME).orEmpty(), it).getOrThrow() }
        image.onSuccess { awaitControlRelease(it, System.currentTimeMillis() + 10_000L) }
            .onFailure { finish("FAILED:${it.message.orEmpty()}") }
        return START_NOT_STICKY
    }

    /** The control link must have been closed for its settle window before the OTA link opens. */
    private fun awaitControlRelease(image: RedMagicFirmwareFlashBridge.Image, deadline: Long) {
        if (finished) return
        if (!RedMagicOtaGate.normalReleased()) {
            if (System.currentTimeMillis() >= deadline) return finish("FAILED:普通连接未释放")
            mainHandler.postDelayed({ awaitControlRelease(image, deadline) }, 200L)
            return
        }
        val device = runCatching {
            getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice(address)
        }.getOrNull() ?: return finish("FAILED:蓝牙不可用")
        status = "正在刷写固件…"
        update()
        val started = bridge.flash(device, image, object : RedMagicFirmwareFlashBridge.Listener {
            override fun onProgress(sent: Int, total: Int) {
                progress = sent to total
                // Refreshing on every 32nd block keeps the notification rate low.
                if (sent % 32 == 0 || sent == total) update()
            }

            override fun onFinished(result: String) = finish(result)
        })
        if (!started && !finished) finish("FAILED:未建立 GATT")
    }

    private fun finish(result: String) {
        if (finished) return
        finished = true
        val target = address
        RedMagicOtaGate.release()
        status = when {
            result.startsWith("DONE:") || result.startsWith("TRANSFERRED:") -> "固件传输完成，正在重新连接核对版本"
            else -> "固件刷写失败：${result.removePrefix("FAILED:")}"
        }
        if (target != null) (application as B9xApplication).repository.onRedMagicFirmwareFlashFinished(target, result)
        // The final state stays visible after the service stops.
        stopForeground(STOP_FOREGROUND_DETACH)
        update()
        stopSelf()
    }

    private fun update() {
        getSystemService(NotificationManager::class.java).notify(ID, notification())
    }

    /** Creating an existing channel again updates its name, which is how refreshLocale relabels it. */
    private fun updateNotificationChannel() {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, UiStrings.text("固件刷写"), NotificationManager.IMPORTANCE_LOW),
        )
    }

    private fun notification(): Notification {
        val (sent, total) = progress
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(B9xBranding.smallIconRes(this))
            .setContentTitle(UiStrings.text("散热器固件刷写"))
            .setContentText(UiStrings.text(status))
            .setOngoing(!finished)
            .setOnlyAlertOnce(true)
            .setProgress(total, sent, total == 0 && !finished)
            .build()
    }

    override fun onDestroy() {
        instance = null
        // A service torn down mid-flash still gives the reservation back and reports the failure.
        if (!finished) {
            bridge.cancel()
            finish("FAILED:已取消")
        }
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "redmagic_telink_ota"
        private const val ID = 85431
        private const val EXTRA_ADDRESS = "address"
        private const val EXTRA_FILE = "file"
        private const val EXTRA_NAME = "name"
        @Volatile private var instance: RedMagicTelinkOtaService? = null
        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Reserves the cooler for the flash, lets the repository close its control link and arm the
         * post-flash check, then starts the service. False when another flash holds the cooler or
         * the repository refuses (not the connected, ready 8 Pro at this address).
         */
        fun start(context: Context, address: String, image: RedMagicFirmwareFlashBridge.Image): Boolean {
            if (!RedMagicOtaGate.reserve()) return false
            val app = context.applicationContext as B9xApplication
            val file = runCatching {
                File(app.cacheDir, "redmagic_ota.bin").also { it.writeBytes(image.bytes) }
            }.getOrNull()
            if (file == null || !app.repository.prepareRedMagicFirmwareFlash(address, image.revision)) {
                RedMagicOtaGate.release()
                return false
            }
            val intent = Intent(app, RedMagicTelinkOtaService::class.java)
                .putExtra(EXTRA_ADDRESS, address)
                .putExtra(EXTRA_FILE, file.path)
                .putExtra(EXTRA_NAME, image.name)
            ContextCompat.startForegroundService(app, intent)
            return true
        }

        fun refreshLocale() {
            val service = instance ?: return
            mainHandler.post {
                if (instance === service) runCatching {
                    service.updateNotificationChannel()
                    service.update()
                }
            }
        }
    }
}
