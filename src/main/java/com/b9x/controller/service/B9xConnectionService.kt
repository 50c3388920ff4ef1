/*
 * Runs as a long-lived started service that turns repository, settings and automation state into a
 * status notification, an optional island notification and the quick settings tile. It also drives
 * two repeating loops on the main handler: an automation tick every second and a popup scan every
 * 30 seconds. Flow collectors started in onCreate call scheduleRender, which throttles render to
 * once per second unless an immediate run is asked for. Notification buttons come back as
 * ACTION_SURFACE intents and go through handleAction. Island posts and removals run on one
 * background thread, so they keep their submission order.
 */
package com.b9x.controller.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.service.quicksettings.TileService
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.b9x.controller.B9xApplication
import com.b9x.controller.B9xBranding
import com.b9x.controller.BuildConfig
import com.b9x.controller.automation.AutomationRuntimeState
import com.b9x.controller.automation.B9xSoftwareThermalMode
import com.b9x.controller.b9x.model.B9xDeviceState
import com.b9x.controller.b9x.model.B9xRunMode
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.data.preferences.B9xUserSettings
import com.b9x.controller.i18n.UiStrings
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Keeps the cooler connection alive in the background and shows it: the status notification
 * (enhanced or promoted as the native island), the HyperOS Super Island, the automation tick and
 * the external popup's continuous scan. The rest of the app talks to the running instance through
 * the companion's requestInProcess* calls, which do nothing while no instance runs.
 */
class B9xConnectionService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failing collector from cancelling the other; onDestroy cancels both.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * A single thread runs island posts and removals one after another, in the order they were
     * submitted, off the main thread.
     */
    private val islandExecutor = Executors.newSingleThreadExecutor { task -> Thread(task, "B9xIsland").apply { isDaemon = true } }
    private val app get() = application as B9xApplication
    /**
     * True only while startForeground has succeeded; render uses it to choose between notify and
     * another foreground start.
     */
    private var foreground = false
    /**
     * Set when a post is queued and cleared when the island is removed; replayIsland does nothing
     * while it is false.
     */
    private var islandPosted = false
    private var lastRenderAtMs = 0L
    /**
     * The last (connected, ready) pair the tile was told about, so the tile is only asked to
     * listen when that pair changes.
     */
    private var lastLink: Pair<Boolean, Boolean>? = null
    /**
     * One shared instance, so removeCallbacks in scheduleRender drops any render already pending.
     */
    private val renderRunnable = Runnable { render() }
    // Each loop re-posts itself while its settings ask for it; a settings change restarts a loop
    // that has stopped.
    private var automationLooping = false
    private var scanLooping = false
    /**
     * Re-reads the settings on each run and stops by not re-posting itself. The flag then reads
     * false, so the settings collector can start the loop again.
     */
    private val automationRunnable = object : Runnable {
        override fun run() {
            automationLooping = automationWanted(app.repository.settings.value)
            if (!automationLooping) return
            // A failing tick is logged and the loop carries on.
            runCatching { app.automationEngine.tick() }.onFailure { Log.w(TAG, "automation tick failed", it) }
            handler.postDelayed(this, AUTOMATION_INTERVAL_MS)
        }
    }
    private val scanRunnable = object : Runnable {
        override fun run() {
            val repository = app.repository
            scanLooping = continuousScanWanted(repository.settings.value)
            if (!scanLooping) return
            // Starts a connection only when the link is idle and the popup may show, so an active
            // connection is never interrupted by the scan.
            if (repository.connectionState.value in IDLE_STATES && repository.canShowExternalConnectionPopup()) {
                repository.beginExternalInteractiveConnection()
            }
            handler.postDelayed(this, CONTINUOUS_SCAN_INTERVAL_MS)
        }
    }

    /**
     * Started only; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set first, so companion requests reach this instance from here on.
        instance = this
        createChannels()
        // Started through startForegroundService, so the notification goes up before anything
        // else can fail.
        enterForeground(buildStatusNotification())
        val repository = app.repository
        scope.launch {
            // The combined values are ignored because render reads the current values itself; any
            // change only schedules a throttled render.
            combine(repository.deviceState, repository.connectionState, repository.settings, app.automationEngine.state) { _, _, _, _ -> }
                .collect { scheduleRender(immediate = false) }
        }
        scope.launch {
            repository.settings.collect { settings ->
                if (!automationLooping && automationWanted(settings)) {
                    automationLooping = true
                    handler.post(automationRunnable)
                }
                if (!scanLooping && continuousScanWanted(settings)) {
                    scanLooping = true
                    handler.post(scanRunnable)
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start through startForegroundService must reach startForeground again even when the
        // current settings would leave the service in the background.
        if (!foreground) enterForeground(buildStatusNotification())
        // KEEP_ALIVE and a null action, including a sticky restart, only lead to the render below.
        handleAction(intent?.action, intent?.getStringExtra(EXTRA_SURFACE_KEY), "intent")
        scheduleRender(immediate = true)
        // START_STICKY lets the system restart the service, which then receives a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cleared first, so companion tasks still queued see a different instance and skip.
        instance = null
        scope.cancel()
        // Removes the pending render and both loops.
        handler.removeCallbacksAndMessages(null)
        val manager = getSystemService(NotificationManager::class.java)
        // Posted without foreground priority when the foreground start was refused.
        manager.cancel(notificationIdForVersion(BuildConfig.VERSION_CODE))
        // Queued before shutdown; shutdown still runs tasks already queued, so the island is
        // cancelled.
        removeIsland()
        islandExecutor.shutdown()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * Unknown actions are logged with their source and otherwise ignored.
     */
    private fun handleAction(action: String?, surfaceKey: String?, source: String) {
        val repository = app.repository
        when (action) {
            ACTION_RESUME -> repository.resumeSavedConnection()
            ACTION_AUTOMATION_TICK -> app.automationEngine.tick()
            ACTION_SURFACE -> surfaceKey?.let(::runSurfaceAction)
            ACTION_KEEP_ALIVE, null -> Unit
            else -> Log.w(TAG, "unknown action $action from $source")
        }
    }

    /** The buttons on the notification and the island: keys of B9X_SURFACE_ACTION_KEYS. */
    private fun runSurfaceAction(key: String) {
        // Mode keys other than the five known ones end up ignored in applyModeKey.
        val repository = app.repository
        val automation = app.automationEngine
        val state = repository.deviceState.value
        when (key) {
            "connection" -> if (repository.connectionState.value !in IDLE_STATES) {
                // The override is marked before disconnecting.
                automation.markManualOverride()
                repository.disconnect()
            } else {
                // autoConfirm is set because the button press is the user's confirmation.
                repository.beginExternalInteractiveConnection(autoConfirm = true)
            }
            "freeze" -> automation.runManualFreezeAction(!state.freezeSwitchChecked)
            "light" -> repository.setLightEnabled(!(state.ledRequested ?: state.ledEnabled))
            "mode" -> {
                val settings = repository.settings.value
                val cycle = cycleModes(settings).split(',').filter { it.isNotBlank() }
                if (cycle.isEmpty()) return
                // Example: cycle smart,manual,battery with current manual (index 1) gives battery;
                // a current key not in the cycle has index -1 and gives the first entry.
                val next = cycle[(cycle.indexOf(currentModeKey(state, settings)) + 1) % cycle.size]
                applyModeKey(next)
            }
            else -> applyModeKey(key)
        }
        // Immediate, so the button labels reflect the action at once.
        scheduleRender(immediate = true)
    }

    /**
     * A software target mode takes precedence over the hardware run mode. For the hardware mode,
     * the desired value beats the pending one, which beats the reported one; an unlisted mode
     * yields an empty key.
     */
    private fun currentModeKey(state: B9xDeviceState, settings: B9xUserSettings): String =
        when (B9xSoftwareThermalMode.fromTargetId(settings.softwareThermalMode)) {
            B9xSoftwareThermalMode.BATTERY_TARGET -> "battery"
            B9xSoftwareThermalMode.COOLER_TARGET -> "target"
            else -> when (state.desiredRunMode ?: state.pendingRunMode ?: state.runMode) {
                B9xRunMode.SMART, B9xRunMode.EXPERIMENTAL_SMART -> "smart"
                B9xRunMode.MANUAL -> "manual"
                B9xRunMode.CUSTOM -> "custom"
                else -> ""
            }
        }

    /** Hardware modes go through the manual-action path the mode screen uses. */
    private fun applyModeKey(key: String) {
        val automation = app.automationEngine
        val repository = app.repository
        val mode = when (key) {
            "smart" -> B9xRunMode.SMART
            "manual" -> B9xRunMode.MANUAL
            "custom" -> B9xRunMode.CUSTOM
            "battery" -> return automation.setUserSoftwareMode(B9xSoftwareThermalMode.BATTERY_TARGET)
            "target" -> return automation.setUserSoftwareMode(B9xSoftwareThermalMode.COOLER_TARGET)
            else -> return
        }
        // Hardware modes go through runManualHardwareAction, with the repository write as its
        // action.
        automation.runManualHardwareAction(mode) { repository.setRunMode(mode.raw) }
    }

    /**
     * Each call replaces the pending render. A delayed render runs one interval after the last
     * one: rendered at t=5000 with a change at t=5300 waits 700 ms, while a change at t=6500 runs
     * at once.
     */
    private fun scheduleRender(immediate: Boolean) {
        handler.removeCallbacks(renderRunnable)
        val wait = if (immediate) 0L else (lastRenderAtMs + RENDER_INTERVAL_MS - System.currentTimeMillis()).coerceAtLeast(0L)
        handler.postDelayed(renderRunnable, wait)
    }

    private fun render() {
        lastRenderAtMs = System.currentTimeMillis()
        val repository = app.repository
        val settings = repository.settings.value
        // The tile is an active tile: it only updates while asked to listen.
        val link = repository.deviceState.value.let { it.connected to it.ready }
        if (link != lastLink) {
            lastLink = link
            runCatching { TileService.requestListeningState(this, ComponentName(this, B9xQuickSettingsTileService::class.java)) }
        }
        val manager = getSystemService(NotificationManager::class.java)
        // Whether any enabled surface should be showing for the current link and settings.
        val surfaces = surfacesVisible(settings, repository.deviceState.value, repository.connectionState.value)
        if (surfaces || foregroundWanted(settings)) {
            val notification = buildStatusNotification()
            // Once in the foreground, only the notification is updated; otherwise another
            // foreground start is tried.
            if (foreground) manager.notify(notificationIdForVersion(BuildConfig.VERSION_CODE), notification) else enterForeground(notification)
        } else {
            // With nothing to show and no reason to stay in the foreground, the service leaves the
            // foreground and its notification is cancelled.
            if (foreground) ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            foreground = false
            manager.cancel(notificationIdForVersion(BuildConfig.VERSION_CODE))
        }
        // The island needs visible surfaces, its own switch and a supported device; otherwise an
        // island that was posted is removed once.
        if (surfaces && settings.superIslandEnabled && B9xHyperOsIslandSupport.isXiaomiDevice()) {
            postIsland(buildIslandNotification())
        } else if (islandPosted) {
            islandPosted = false
            removeIsland()
        }
    }

    /** Cancels the island on the island thread, after any post still queued there, and restores XMSF. */
    private fun removeIsland() {
        // Manager and context are taken on the main thread and used on the island thread.
        val manager = getSystemService(NotificationManager::class.java)
        val context = applicationContext
        islandExecutor.execute {
            manager.cancel(xiaomiIslandNotificationIdForVersion(BuildConfig.VERSION_CODE))
            runCatching { B9xHyperOsIslandSupport.restoreXmsf(context) }
        }
    }

    /** The island needs the helper's shell work first, so it is posted from the island thread. */
    private fun postIsland(notification: Notification, replay: Boolean = false) {
        val context = applicationContext
        val manager = getSystemService(NotificationManager::class.java)
        val id = xiaomiIslandNotificationIdForVersion(BuildConfig.VERSION_CODE)
        // Set on the main thread when the post is queued, even if prepareIsland later declines it.
        islandPosted = true
        // execute throws once the executor has been shut down; the post is then dropped.
        runCatching {
            islandExecutor.execute {
                if (!B9xHyperOsIslandSupport.prepareIsland(context)) return@execute
                // On replay the old island is cancelled before the new one is posted.
                if (replay) manager.cancel(id)
                manager.notify(id, notification)
            }
        }
    }

    private fun replayIsland(reason: String) {
        val settings = app.repository.settings.value
        // Only an island that is enabled and currently posted is replayed.
        if (!settings.superIslandEnabled || !islandPosted) return
        Log.i(TAG, "super island replay: $reason")
        postIsland(buildIslandNotification(), replay = true)
    }

    private fun enterForeground(notification: Notification) {
        // The foreground start can be refused while the app is in the background; the service
        // then keeps running as a started service.
        foreground = runCatching {
            startForeground(notificationIdForVersion(BuildConfig.VERSION_CODE), notification)
        }.onFailure { Log.w(TAG, "startForeground refused", it) }.isSuccess
        // Refused, the notification is still shown, only without foreground priority.
        if (!foreground) getSystemService(NotificationManager::class.java).notify(notificationIdForVersion(BuildConfig.VERSION_CODE), notification)
    }

    /**
     * Creating an existing channel again only updates its name, which is how a locale refresh
     * relabels both channels.
     */
    private fun createChannels() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_STATUS, UiStrings.text("连接状态"), NotificationManager.IMPORTANCE_LOW),
        )
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ISLAND, UiStrings.text("超级岛"), NotificationManager.IMPORTANCE_DEFAULT).apply {
                // Default importance, but with no sound or vibration.
                setSound(null, null)
                enableVibration(false)
            },
        )
    }

    private class Presentation(
        val state: B9xDeviceState,
        val runtime: AutomationRuntimeState,
        val batteryTemperature: Float?,
        val freezeActive: Boolean,
    )

    /**
     * Takes one snapshot of device state, automation runtime and battery temperature, so each
     * notification is built from consistent values.
     */
    private fun presentation(): Presentation {
        val repository = app.repository
        val runtime = app.automationEngine.state.value
        /**
         * The device state is adjusted for the active target mode before any text is formatted.
         */
        val state = B9xPresentationFormatter.sceneStateForPresentation(repository.deviceState.value, runtime.activeTargetMode)
        return Presentation(
            state,
            runtime,
            runtime.batteryTemperature ?: repository.phoneBatteryTemperatureC(),
            state.freezeSwitchChecked,
        )
    }

    internal fun buildStatusNotification(): Notification {
        val settings = app.repository.settings.value
        val shown = presentation()
        val display = settings.surfaceDisplay
        // Native means enabled and currently allowed to post promoted notifications; native also
        // forces the enhanced layout.
        val native = settings.nativeIslandEnabled && B9xNativeIslandSupport.canPostPromoted(this)
        val primaryMetric = if (native) display.nativePrimaryMetric else display.notificationPrimaryMetric
        val detailOrder = if (native) display.nativeDetailOrder else display.notificationDetailOrder
        val enhanced = settings.enhancedNotification || native
        // Falls back from the live device name to the last saved name, then to the branded title.
        val name = shown.state.deviceName ?: settings.lastDeviceName ?: B9xBranding.title(B9xBranding.style(this))
        val translate: (String) -> String = UiStrings::text
        val builder = NotificationCompat.Builder(this, CHANNEL_STATUS)
            .setSmallIcon(B9xBranding.smallIconRes(this))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(openAppIntent())
        // The plain layout shows only the name and the connection value, with no buttons.
        if (!enhanced) {
            return builder
                .setContentTitle(name)
                .setContentText(B9xPresentationFormatter.value("connection", shown.state, shown.runtime.owner, shown.batteryTemperature, shown.freezeActive, translate = translate))
                .build()
        }
        val primary = B9xPresentationFormatter.labelledValue(primaryMetric, shown.state, shown.runtime.owner, shown.batteryTemperature, shown.freezeActive, shown.runtime.activeTargetMode, translate)
        builder
            .setContentTitle("$name · $primary")
            .setContentText(B9xPresentationFormatter.detail(detailOrder, shown.state, shown.runtime.owner, shown.batteryTemperature, shown.freezeActive, activeTargetMode = shown.runtime.activeTargetMode, translate = translate))
            .setColor(B9xPresentationFormatter.accentArgb(settings))
        // In native mode the thumbnail replaces the large icon, even when the icon is set to
        // hidden.
        if (!display.notificationHideIcon) B9xBranding.largeIconBitmap(this)?.let(builder::setLargeIcon)
        if (native) {
            B9xBranding.nativeIslandThumbnailBitmap(this)?.let(builder::setLargeIcon)
            builder.addExtras(Bundle().apply { putBoolean(Notification.EXTRA_REQUEST_PROMOTED_ONGOING, true) })
        }
        val buttons = if (native) display.nativeButtons to display.nativeButtonCount else display.notificationButtons to display.notificationButtonCount
        // Request codes start at 400 here and at 410 for the island; with at most three buttons
        // each, the ranges never overlap.
        addSurfaceActions(builder, buttons.first, buttons.second, shown.state, 400)
        return builder.build()
    }

    private fun buildIslandNotification(): Notification {
        val settings = app.repository.settings.value
        val display = settings.surfaceDisplay
        val shown = presentation()
        val translate: (String) -> String = UiStrings::text
        val owner = shown.runtime.owner
        val target = shown.runtime.activeTargetMode
        fun value(key: String) = B9xPresentationFormatter.value(key, shown.state, owner, shown.batteryTemperature, shown.freezeActive, compact = true, activeTargetMode = target, translate = translate)
        val detail = B9xPresentationFormatter.compactDetail(display.superIslandDetailOrder, shown.state, owner, shown.batteryTemperature, shown.freezeActive, target, translate)
        val title = B9xPresentationFormatter.expandedModeLabel(shown.state, owner, shown.freezeActive, target, translate)
        // The island payload is nested JSON: big area left and right texts, a small-area text and
        // an optional highlight color.
        val island = JSONObject()
            .put("islandProperty", 1)
            .put(
                "bigIslandArea",
                JSONObject()
                    .put("imageTextInfoLeft", JSONObject().put("type", 1).put("textInfo", JSONObject().put("title", value(display.superIslandBigLeftMetric))))
                    .put("textInfo", JSONObject().put("title", value(display.superIslandBigRightMetric))),
            )
            .put("smallIslandArea", JSONObject().put("textInfo", JSONObject().put("title", value(display.superIslandSmallMetric))))
        if (display.superIslandOuterGlow) {
            // An explicit glow color wins over the theme glow; the format gives eight hex digits,
            // e.g. 0xFF00FF00 becomes #FF00FF00.
            island.put("highlightColor", String.format("#%08X", display.superIslandOuterGlowArgb ?: B9xPresentationFormatter.glowArgb(settings)))
        }
        val param = JSONObject()
            .put("protocol", 1)
            .put("ticker", detail)
            .put("aodTitle", B9xPresentationFormatter.aodValue(display.superIslandAodMetric, shown.state, owner, shown.batteryTemperature, shown.freezeActive, target, translate))
            .put("updatable", true)
            .put("baseInfo", JSONObject().put("type", 2).put("title", title).put("content", detail))
            .put("param_island", island)
        // The progress ring is added only when enabled, with a percent from the chosen metric.
        if (display.superIslandShowRpmRing) {
            param.put("progressInfo", JSONObject().put("progress", B9xPresentationFormatter.islandProgressPercent(shown.state, display.superIslandProgressMetric)))
        }
        val builder = NotificationCompat.Builder(this, CHANNEL_ISLAND)
            .setSmallIcon(B9xBranding.smallIconRes(this))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setContentTitle(title)
            .setContentText(detail)
            .setContentIntent(openAppIntent())
            .addExtras(Bundle().apply { putString("miui.focus.param", JSONObject().put("param_v2", param).toString()) })
        addSurfaceActions(builder, display.superIslandButtons, display.superIslandButtonCount, shown.state, 410)
        return builder.build()
    }

    private fun addSurfaceActions(builder: NotificationCompat.Builder, keys: String, count: Int, state: B9xDeviceState, requestCodeBase: Int) {
        // Entries are trimmed and blanks dropped, and at most three are used: keys 'mode,
        // ,light,freeze,smart' with count 5 give mode, light and freeze.
        keys.split(',').map { it.trim() }.filter { it.isNotBlank() }.take(count.coerceIn(0, 3)).forEachIndexed { index, key ->
            val label = when (key) {
                "connection" -> if (app.repository.connectionState.value !in IDLE_STATES) "断开" else "连接"
                "mode" -> "切换模式"
                "freeze" -> if (state.freezeSwitchChecked) "退出超频" else "超频"
                "light" -> "灯光"
                "smart" -> "智能"
                "manual" -> "固定"
                "custom" -> "变频"
                "battery" -> "电池"
                "target" -> "目标"
                else -> key
            }
            val intent = Intent(this, B9xConnectionService::class.java)
                .setAction(ACTION_SURFACE)
                .putExtra(EXTRA_SURFACE_KEY, key)
            // A distinct request code per button keeps their PendingIntents apart, since they
            // differ only in extras; FLAG_UPDATE_CURRENT refreshes those extras.
            val pending = PendingIntent.getService(this, requestCodeBase + index, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            builder.addAction(0, UiStrings.text(label), pending)
        }
    }

    private fun openAppIntent(): PendingIntent? {
        // Without a launcher intent the notification simply has no tap action.
        val launch = packageManager.getLaunchIntentForPackage(packageName) ?: return null
        return PendingIntent.getActivity(this, 399, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * The native island's cycle wins, then the super island's (only while the enhanced
     * notification is off), then the notification's.
     */
    private fun cycleModes(settings: B9xUserSettings): String {
        val display = settings.surfaceDisplay
        return when {
            settings.nativeIslandEnabled -> display.nativeCycleModes
            settings.superIslandEnabled && !settings.enhancedNotification -> display.superIslandCycleModes
            else -> display.notificationCycleModes
        }
    }

    private fun surfacesVisible(settings: B9xUserSettings, state: B9xDeviceState, connection: BleConnectionState): Boolean {
        val enabled = settings.enhancedNotification || settings.nativeIslandEnabled || settings.superIslandEnabled
        // Needs at least one surface enabled, and then either the keep-on-disconnect behaviour, a
        // connected device or a non-idle link.
        return enabled && (settings.disconnectSurfaceBehavior == "keep" || state.connected || connection !in IDLE_STATES)
    }

    /** Reasons, besides the surfaces, the app starts this service in the foreground. */
    private fun foregroundWanted(settings: B9xUserSettings): Boolean =
        (settings.backgroundStablePriority && !settings.demoModeEnabled) ||
            (!settings.demoModeEnabled && B9xKeepAliveAccessibilityService.isEnabled(this))

    private fun continuousScanWanted(settings: B9xUserSettings): Boolean =
        settings.connectionPopup.let { it.enabled && it.externalEnabled && it.continuousScan }

    /**
     * Runs when the master switch is on with any automation enabled, or whenever a software target
     * mode is set, even with the master switch off.
     */
    private fun automationWanted(settings: B9xUserSettings): Boolean =
        (settings.automationMaster && (settings.chargingAutomationEnabled || settings.gameAutomationEnabled || settings.batteryAutomationEnabled)) ||
            B9xSoftwareThermalMode.isSoftwareTarget(settings.softwareThermalMode)

    companion object {
        private const val TAG = "B9xConnectionService"
        private const val CHANNEL_STATUS = "b9x_connection_status"
        private const val CHANNEL_ISLAND = "b9x_super_island"
        private const val ACTION_RESUME = "com.magcooler.binghuan.x.action.RESUME"
        private const val ACTION_KEEP_ALIVE = "com.magcooler.binghuan.x.action.KEEP_ALIVE"
        private const val ACTION_AUTOMATION_TICK = "com.magcooler.binghuan.x.action.AUTOMATION_TICK"
        private const val ACTION_SURFACE = "com.magcooler.binghuan.x.action.SURFACE"
        private const val EXTRA_SURFACE_KEY = "surface_key"
        private const val NOTIFICATION_ID_BASE = 31_000
        private const val XIAOMI_ISLAND_ID_BASE = 32_000
        private const val RENDER_INTERVAL_MS = 1_000L
        private const val AUTOMATION_INTERVAL_MS = 1_000L
        private const val CONTINUOUS_SCAN_INTERVAL_MS = 30_000L
        // The states in which the link counts as not connected and not connecting.
        private val IDLE_STATES = setOf(BleConnectionState.IDLE, BleConnectionState.DISCONNECTED, BleConnectionState.ERROR)

        // Volatile because companion calls read it from any thread.
        @Volatile private var instance: B9xConnectionService? = null
        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Ids are scoped by version code, so an upgrade can cancel what the previous version
         * posted. The unscoped bases are the ids used before that.
         */
        fun notificationIdForVersion(versionCode: Int): Int = NOTIFICATION_ID_BASE + versionCode

        // Example: version code 57 gives 32057.
        fun xiaomiIslandNotificationIdForVersion(versionCode: Int): Int = XIAOMI_ISLAND_ID_BASE + versionCode

        fun legacyNotificationIds(): List<Int> = listOf(NOTIFICATION_ID_BASE, XIAOMI_ISLAND_ID_BASE)

        /**
         * Rebuilds the surfaces. A changed device configuration or session is shown at once; any
         * other change waits for the render interval. A changed session also replays the island.
         */
        fun requestInProcessRefresh(deviceConfigurationChanged: Boolean = false, sessionChanged: Boolean = false) =
            withRunningInstance {
                // Either flag makes the render immediate; otherwise it waits out the throttle.
                it.scheduleRender(immediate = deviceConfigurationChanged || sessionChanged)
                if (sessionChanged) it.replayIsland("会话变化")
            }

        fun requestInProcessSuperIslandReplay(reason: String, delayMs: Long) {
            // The instance is looked up when the delay ends, so a service stopped in the meantime
            // gets nothing.
            mainHandler.postDelayed({ withRunningInstance { it.replayIsland(reason) } }, delayMs.coerceAtLeast(0L))
        }

        fun requestInProcessLocaleRefresh() =
            withRunningInstance {
                // Channels are recreated so their names follow the new language.
                it.createChannels()
                it.scheduleRender(immediate = true)
            }

        fun requestInProcessExternalAction(action: String, source: String) =
            withRunningInstance { it.handleAction(action, null, source) }

        /** Runs action on the main thread for the live service; does nothing when none runs. */
        private fun withRunningInstance(action: (B9xConnectionService) -> Unit) {
            // Captures the instance now; the identity check in the task drops the request if this
            // instance has since stopped or been replaced.
            val service = instance ?: return
            val task = Runnable {
                if (instance === service) runCatching { action(service) }.onFailure { Log.w(TAG, "in-process request failed", it) }
            }
            // Runs inline when already on the main thread, and is posted there otherwise.
            if (Looper.myLooper() === Looper.getMainLooper()) task.run() else mainHandler.post(task)
        }
    }
}
