/*
 * Sets up process-wide state for the app. Each process first gets a language-wrapped context and
 * is classed by its process name as either the Shizuku permission process or a main process, and
 * onCreate branches on that flag. The permission process only installs its own crash recorder and
 * requests a Shizuku binder. Main processes initialize logging, branding, activation and the
 * integrity check, reconcile install state after a version change, and then count started
 * activities. The repository and automation engine are built lazily, and the upgrade flag set
 * during onCreate is handed out once through consumePostUpgradeReconcile.
 */
package com.b9x.controller

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.service.quicksettings.TileService
import android.util.Log

import com.b9x.controller.activation.B9xActivationService
import com.b9x.controller.activation.B9xIndependentActivation
import com.b9x.controller.automation.B9xAutomationEngine
import com.b9x.controller.data.B9xRepository
import com.b9x.controller.data.B9xRuntimeLog
import com.b9x.controller.i18n.AppLanguage
import com.b9x.controller.i18n.UiStrings
import com.b9x.controller.redmagic.RedMagicTelinkOtaService
import com.b9x.controller.security.B9xIntegrityGuard
import com.b9x.controller.service.B9xConnectionService
import com.b9x.controller.service.B9xQuickSettingsTileService
import com.b9x.controller.service.B9xShizukuManager

import java.io.File

import kotlin.system.exitProcess

import rikka.shizuku.ShizukuProvider

class B9xApplication : Application(), Application.ActivityLifecycleCallbacks {
    /**
     * Kept as a Lazy delegate so refreshPresentationLanguage can check isInitialized instead of
     * building the repository just to refresh it.
     */
    private val repositoryDelegate = lazy {
        B9xRepository(this)
    }
    /**
     * Reads repository, so the first access to automationEngine also creates the repository.
     */
    private val automationEngineDelegate = lazy {
        B9xAutomationEngine(this, repository)
    }

    /**
     * Set during onCreate by reconcileCoverInstallProcessState and cleared by
     * consumePostUpgradeReconcile; volatile so its unlocked first read sees the latest write.
     */
    @Volatile
    private var postUpgradeReconcilePending = false

    /**
     * Set in attachBaseContext, which runs before onCreate, so onCreate and
     * refreshPresentationLanguage can branch on it.
     */
    @Volatile
    private var shizukuPermissionProcess = false

    /**
     * Holds the stored version code only when it was positive and differed from the current one;
     * stays null on a fresh install, an unchanged version, and in the permission process.
     */
    @Volatile
    var upgradedFromVersionCode: Int? = null
        private set

    /**
     * Keeps this default Result(true) until verify runs near the end of a main-process onCreate;
     * the permission process never replaces it.
     */
    @Volatile
    var integrityResult: B9xIntegrityGuard.Result = B9xIntegrityGuard.Result(true)
        private set

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLanguage.wrapLegacy(base))
        // Only a name ending in ":shizuku_permission" sets the flag; the package-name fallback
        // from currentProcessName leaves it false.
        shizukuPermissionProcess = currentProcessName(base).endsWith(":shizuku_permission")
        runCatching {
            // Multi-process support is enabled in every process except the
            // Shizuku permission process.
            ShizukuProvider.enableMultiProcessSupport(!shizukuPermissionProcess)
        }.onFailure { error ->
            Log.w("B9xShizuku", "enable multi-process support failed", error)
        }
    }

    /**
     * Uses Application.getProcessName on API 28 and above when it is not blank. Otherwise it reads
     * /proc/self/cmdline, trimming NUL and control characters from both ends. If that read fails,
     * it returns the package name.
     */
    private fun currentProcessName(context: Context): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return runCatching {
            File("/proc/self/cmdline").bufferedReader().use { reader ->
                reader.readText().trim { it <= ' ' || it == '\u0000' }
            }
        }.getOrDefault(context.packageName)
    }

    val repository: B9xRepository
        get() = repositoryDelegate.value

    val automationEngine: B9xAutomationEngine
        get() = automationEngineDelegate.value

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The refresh runs only when AppLanguage.refresh returns true.
        if (AppLanguage.refresh(this)) refreshPresentationLanguage()
    }

    fun refreshPresentationLanguage() {
        // Returns at once in the permission process, whose onCreate never ran the main-process
        // setup.
        if (shizukuPermissionProcess) return
        if (repositoryDelegate.isInitialized()) {
            // Only an already created repository needs its localized state rebuilt.
            repository.onPresentationLanguageChanged()
        }
        B9xConnectionService.requestInProcessLocaleRefresh()
        B9xActivationService.refreshLocale()
        RedMagicTelinkOtaService.refreshLocale()
        // Wrapped so a failed tile request does not throw out of this method after the services
        // have already been told to refresh.
        runCatching {
            TileService.requestListeningState(
                this,
                ComponentName(this, B9xQuickSettingsTileService::class.java)
            )
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Runs before the process branch, so UI strings are also ready in the permission process.
        UiStrings.initialize(this)
        if (shizukuPermissionProcess) {
            // The Shizuku permission process records crashes to its own file,
            // requests the binder and skips the main-process setup.
            installShizukuPermissionCrashRecorder()
            runCatching { ShizukuProvider.requestBinderForNonProviderProcess(this) }
                .onFailure { error -> Log.w("B9xShizuku", "permission-process binder request failed", error) }
            return
        }
        // Initialized before the crash recorder and the later steps that append to the runtime
        // log.
        B9xRuntimeLog.init(this)
        B9xBranding.applyStoredLauncherAlias(this)
        B9xShizukuManager.ensureLifecycleTracking()
        installLastCrashRecorder()
        B9xIndependentActivation.initialize(this)
        auditInstalledBrandIcons()
        reconcileCoverInstallProcessState()
        // Runs after the install-state reconciliation, and its result replaces the default.
        integrityResult = B9xIntegrityGuard.verify(this)
        // Registered last, so activity counting starts only after setup; the permission process
        // never registers.
        registerActivityLifecycleCallbacks(this)
    }

    private fun installShizukuPermissionCrashRecorder() {
        // The handler present at install time is captured so it can be called after the crash file
        // is written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                File(filesDir, "shizuku_permission_last_crash.txt")
                    .writeText("thread=${thread.name}\n${Log.getStackTraceString(throwable)}")
            }
            // With no earlier handler the process kills itself and exits with code 11, distinct
            // from the main recorder's 10.
            if (previous != null) previous.uncaughtException(thread, throwable)
            else {
                Process.killProcess(Process.myPid())
                exitProcess(11)
            }
        }
    }

    private fun installLastCrashRecorder() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Recording is wrapped in runCatching so a failure while logging cannot skip the chained
        // handler or the process exit.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { B9xRuntimeLog.recordCrash(thread, throwable) }
            if (previous != null) {
                previous.uncaughtException(thread, throwable)
            } else {
                Log.e("B9xCrash", "Uncaught exception on ${thread.name}", throwable)
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }
    }

    /**
     * Logs the icon resource names of the installed application and MainActivity next to the one
     * branding expects. Any lookup failure becomes a one-line ICON_AUDIT failed entry instead of
     * being thrown.
     */
    private fun auditInstalledBrandIcons() {
        runCatching {
            val application = packageManager.getApplicationInfo(packageName, 0)
            val activity = packageManager.getActivityInfo(android.content.ComponentName(this, MainActivity::class.java), 0)
            val line = "ICON_AUDIT app=${resourceName(application.icon)} activity=${resourceName(activity.icon)} expected=${resources.getResourceName(B9xBranding.launcherIconRes(this))}"
            Log.i("B9xIconAudit", line)
            B9xRuntimeLog.append(line)
        }.onFailure { error ->
            Log.w("B9xIconAudit", "installed icon audit failed", error)
            B9xRuntimeLog.append("ICON_AUDIT failed=${error.javaClass.simpleName}:${error.message.orEmpty()}")
        }
    }

    /**
     * Returns "none" for id 0, the resource name when it resolves, and otherwise a hex form; for
     * example, an unresolvable 2131230720 becomes "0x7f080000".
     */
    private fun B9xApplication.resourceName(resourceId: Int): String {
        if (resourceId == 0) return "none"
        return runCatching { resources.getResourceName(resourceId) }
            .getOrElse { "0x" + resourceId.toString(16) }
    }

    private fun reconcileCoverInstallProcessState() {
        val preferences = getSharedPreferences("b9x_install_state", Context.MODE_PRIVATE)
        // A missing key reads as -1, as on a fresh install, and fails the previous > 0 test below.
        val previous = runCatching { preferences.getInt("last_version_code", -1) }.getOrDefault(-1)
        // With current code 42, a stored 41 enters this branch, and so does a stored 43, since
        // only inequality is checked; a stored 42 or -1 does not.
        if (previous > 0 && previous != BuildConfig.VERSION_CODE) {
            upgradedFromVersionCode = previous
            postUpgradeReconcilePending = true
            // commit writes synchronously and returns whether the write succeeded, which is logged
            // as persisted.
            val released = preferences.edit()
                .putInt("pending_release_notes_version", BuildConfig.VERSION_CODE)
                .putInt("pending_release_notes_from", previous)
                .commit()
            B9xRuntimeLog.append(
                "RELEASE_NOTES pending from=$previous to=${BuildConfig.VERSION_CODE} persisted=$released"
            )

            // After an upgrade, stop the old connection service and cancel its
            // notifications now and once more after a short delay.
            runCatching { stopService(Intent(this, B9xConnectionService::class.java)) }
            clearPresentationSessions(this, previous, clearUpgradeNotice = true)
            Handler(Looper.getMainLooper()).postDelayed({
                clearPresentationSessions(this, previous, clearUpgradeNotice = true)
            }, 180)

            // Ask SystemUI to re-evaluate the Quick Settings tile.
            runCatching {
                TileService.requestListeningState(
                    this,
                    android.content.ComponentName(this, B9xQuickSettingsTileService::class.java)
                )
            }
        }
        // Runs on every main-process start, upgrade or not, so the next start compares against
        // this version.
        preferences.edit().putInt("last_version_code", BuildConfig.VERSION_CODE).commit()
    }

    /**
     * Cancels the legacy ids, the previous version's connection and island ids, and, when asked,
     * 8500 and 8501. A missing NotificationManager returns early, and any exception silently skips
     * the remaining cancels.
     */
    private fun clearPresentationSessions(
        application: B9xApplication,
        previousVersion: Int,
        clearUpgradeNotice: Boolean
    ) {
        runCatching {
            val manager = application.getSystemService(NotificationManager::class.java) ?: return
            for (id in B9xConnectionService.legacyNotificationIds()) {
                manager.cancel(id)
            }
            manager.cancel(B9xConnectionService.notificationIdForVersion(previousVersion))
            manager.cancel(B9xConnectionService.xiaomiIslandNotificationIdForVersion(previousVersion))
            if (clearUpgradeNotice) {
                manager.cancel(8500)
                manager.cancel(8501)
            }
        }
    }

    /**
     * Double-checked: the volatile read returns false without locking, and the recheck under the
     * lock stops two concurrent callers from both getting true.
     */
    fun consumePostUpgradeReconcile(): Boolean {
        if (!postUpgradeReconcilePending) return false
        // Only the first caller after an upgrade gets true.
        synchronized(this) {
            if (!postUpgradeReconcilePending) return false
            postUpgradeReconcilePending = false
            return true
        }
    }

    /**
     * Started minus stopped activities; the Android lifecycle callbacks that change it arrive on
     * the main thread.
     */
    @Volatile
    private var startedActivities = 0

    fun isAppForeground(): Boolean = startedActivities > 0

    override fun onActivityStarted(activity: Activity) { startedActivities += 1 }
    override fun onActivityStopped(activity: Activity) {
        // Clamped at zero so an unmatched stop cannot push the count negative and break
        // isAppForeground.
        startedActivities = (startedActivities - 1).coerceAtLeast(0)
        if (startedActivities == 0) {
            // Replay the Super Island once the app has gone to the background.
            B9xConnectionService.requestInProcessSuperIslandReplay("应用进入后台", 260L)
        }
    }
    /**
     * The remaining callbacks are required by the interface and do nothing here.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: android.os.Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: android.os.Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
