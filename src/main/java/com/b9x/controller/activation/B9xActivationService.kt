/*
 * Foreground service that keeps an activation notification up and routes its intents to
 * B9xIndependentActivation. onStartCommand maps the connect, search, pair and stop actions to
 * activation calls, then reposts a notification built from the current activation state. The
 * companion's start launches the service; update and refreshLocale repaint a running instance's
 * notification on the main thread.
 */
package com.b9x.controller.activation

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat

import com.b9x.controller.B9xBranding
import com.b9x.controller.i18n.UiStrings

class B9xActivationService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    // The companion helpers reach the running service through instance; startForeground runs here
    // because the service is launched with startForegroundService.
    instance = this
    B9xIndependentActivation.initialize(this)
    updateNotificationChannel()
    startForeground(ID, notification())
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      "connect" -> {
        // A missing or out-of-range port extra (default -1) becomes null, so connect is called
        // without a port.
        B9xIndependentActivation.search()
        val port = intent?.getIntExtra("port", -1)?.takeIf { it in 1024..65535 }
        if (port != null) B9xIndependentActivation.connect(port) else B9xIndependentActivation.connect()
      }
      "search" -> B9xIndependentActivation.search()
      "pair" -> {
        // The typed code comes from the notification's RemoteInput under key "code"; if there is
        // no result, an empty code is passed and pair gets to reject it.
        val code = RemoteInput.getResultsFromIntent(intent!!)?.getCharSequence("code")?.toString() ?: ""
        val port = intent.getIntExtra("port", -1)
        B9xIndependentActivation.pair(port, code)
      }
      "stop" -> {
        B9xIndependentActivation.disconnect()
        // Returns early, so no notification is reposted after a stop.
        return START_NOT_STICKY
      }
    }
    // Reposts the notification so it shows the state after the action ran.
    getSystemService(NotificationManager::class.java).notify(ID, notification())
    return START_NOT_STICKY
  }

  private fun updateNotificationChannel() {
    getSystemService(NotificationManager::class.java).createNotificationChannel(
      NotificationChannel(
        CHANNEL,
        UiStrings.text("独立激活与配对"),
        NotificationManager.IMPORTANCE_DEFAULT,
      ),
    )
  }

  private fun notification(): Notification {
    val state = B9xIndependentActivation.state.value
    // Request codes 310, 311 and 312 keep the three PendingIntents apart, and FLAG_UPDATE_CURRENT
    // refreshes their extras.
    val open = PendingIntent.getActivity(
      this,
      310,
      Intent(this, B9xActivationActivity::class.java)
        .putExtra("independent", true),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val stop = PendingIntent.getService(
      this,
      311,
      Intent(this, B9xActivationService::class.java).setAction("stop"),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val builder = NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(B9xBranding.smallIconRes(this))
      .setContentTitle(UiStrings.text("冰环 X · 独立激活"))
      .setContentText(UiStrings.text(state.message))
      .setContentIntent(open)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .addAction(0, UiStrings.text("停止"), stop)
    // The reply action appears only when a pairing port is known and the service is neither busy
    // nor connected.
    state.pairingPort?.takeIf { !state.busy && !state.connected }?.let { port ->
      val reply = PendingIntent.getService(
        this,
        312,
        Intent(this, B9xActivationService::class.java)
          .setAction("pair")
          .putExtra("port", port),
        PendingIntent.FLAG_UPDATE_CURRENT or
          (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0),
      )
      val input = RemoteInput.Builder("code").setLabel(UiStrings.text("6 位配对码")).build()
      builder.addAction(
        NotificationCompat.Action.Builder(0, UiStrings.text("输入配对码"), reply)
          .addRemoteInput(input)
          .build(),
      )
    }
    return builder.build()
  }

  override fun onDestroy() {
    instance = null
    // Clearing instance first makes any queued withRunningInstance task skip this service.
    B9xIndependentActivation.stopSearch()
    super.onDestroy()
  }

  companion object {
    private const val CHANNEL = "binghuan_independent_activation"
    private const val ID = 8310
    /**
     * Volatile because withRunningInstance reads it from any thread.
     */
    @Volatile private var instance: B9xActivationService? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    fun start(context: Context, action: String, port: Int? = null) {
      val intent = Intent(context, B9xActivationService::class.java).setAction(action)
      if (port != null) intent.putExtra("port", port)
      ContextCompat.startForegroundService(context, intent)
    }
    fun update(context: Context) =
      withRunningInstance {
        context.applicationContext.getSystemService(NotificationManager::class.java).notify(ID, it.notification())
      }

    /**
     * Recreating the channel with the same id updates its localized name.
     */
    fun refreshLocale() =
      withRunningInstance {
        it.updateNotificationChannel()
        it.getSystemService(NotificationManager::class.java).notify(ID, it.notification())
      }

    /**
     * Runs the action at once on the main thread, otherwise posts it there. The posted task checks
     * that the same service is still current, so a destroyed or replaced one is skipped.
     * Exceptions from the action are swallowed.
     */
    private fun withRunningInstance(action: (B9xActivationService) -> Unit) {
      val service = instance ?: return
      val task = Runnable {
        if (instance === service) {
          runCatching { action(service) }
        }
      }
      if (Looper.myLooper() === Looper.getMainLooper()) task.run() else mainHandler.post(task)
    }
  }
}
