/*
 * Robolectric tests that open the app screens and drive them as a user would: tapping visible
 * texts, typing into the search field and touching sliders. They check what appears on screen, the
 * view model's settings, the repository's device state, started intents and toasts. Every label is
 * looked up through UiStrings.text, so the assertions match the current UI language. Some tests
 * switch the device channel or the demo mode through the view model and switch them back before
 * ending. The await and tapSlider helpers cover polling for settings and touching slider tracks.
 */
package com.b9x.controller

import android.app.Activity
import android.app.AppOpsManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Process
import android.provider.Settings
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.b9x.controller.activation.B9xActivationActivity
import com.b9x.controller.activation.B9xIndependentActivation
import com.b9x.controller.data.B9xRuntimeLog
import com.b9x.controller.data.preferences.b9xDataStore
import com.b9x.controller.i18n.AppReleaseNotes
import com.b9x.controller.i18n.UiStrings
import com.b9x.controller.ui.MainViewModel
import com.b9x.controller.ui.SettingsSearchIndex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

/** Behind the integrity gate: the app MainActivity sets opens each page it routes to. */
@RunWith(RobolectricTestRunner::class)
class AppPagesTest {
    /** The preference store is one per process: each test closes its screens and leaves no saved settings behind. */
    @After
    fun clearSavedSettings() = runBlocking {
        // The screens are closed first, then the preference store is emptied.
        closeAppScreens()
        // edit returns the preferences, so the trailing Unit makes runBlocking, and with it this
        // JUnit method, return Unit.
        ApplicationProvider.getApplicationContext<B9xApplication>().b9xDataStore.edit { it.clear() }; Unit
    }

    /**
     * Walks the home device rows, then every settings page, then the BR62-only pages, returning
     * with the back text or the system back each time.
     */
    @Test
    fun devicePagesOpenFromHomeAndSettingsPagesFromTheSettingsTab() {
        // After an update B9xApplication marks this version's notes pending; home shows them once.
        val install = RuntimeEnvironment.getApplication().getSharedPreferences("b9x_install_state", Context.MODE_PRIVATE)
        // commit writes synchronously, so the pending flag is saved before the activity opens and
        // reads it.
        install.edit().putInt("pending_release_notes_version", 340).commit()
        val activity = openAppScreens().get()
        val note = UiStrings.text(AppReleaseNotes.highlights.first())
        assertTrue(activity.screenTexts().toString(), note in activity.screenTexts())
        activity.clickText(UiStrings.text("知道了"))
        // After the dialog is confirmed, the note must be gone from the screen and the pending key
        // removed from the preferences, so it is shown only once.
        assertFalse(note in activity.screenTexts() || install.contains("pending_release_notes_version"))
        assertTrue(activity.screenTexts().toString(), UiStrings.text("我的设备") in activity.screenTexts())
        val back = UiStrings.text("返回")
        // Each of these rows must open a page that offers the back text. Pressing it returns home
        // for the next row.
        for (row in listOf("散热模式", "自动化", "我的设备")) {
            activity.clickText(UiStrings.text(row))
            assertTrue("$row: ${activity.screenTexts()}", back in activity.screenTexts())
            activity.clickText(back)
        }
        activity.clickText(UiStrings.text("设置"))
        // Pages are named by their settings index id, and each title is resolved through
        // SettingsSearchIndex and then localized.
        for (page in listOf("language_settings", "appearance_settings", "home_content", "animation_settings", "device_settings", "data_advanced_settings", "runtime_log", "about_us")) {
            val title = UiStrings.text(SettingsSearchIndex.pageTitle(page))
            activity.clickText(title)
            assertTrue("$page: ${activity.screenTexts()}", title in activity.screenTexts() && back in activity.screenTexts() || page == "language_settings")
            if (back in activity.screenTexts()) activity.clickText(back) else activity.onBackPressedDispatcher.onBackPressed()
            ShadowLooper.idleMainLooper()
        }
        // A BR62 opens its own mode and timer pages.
        ViewModelProvider(activity)[MainViewModel::class.java].setDeviceChannel("br62")
        ShadowLooper.idleMainLooper()
        activity.clickText(UiStrings.text("设备"))
        activity.clickText(UiStrings.text("散热模式"))
        assertTrue(activity.screenTexts().toString(), UiStrings.text("自定义") in activity.screenTexts())
        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        activity.clickText(UiStrings.text("定时关机"))
        assertTrue(activity.screenTexts().toString(), UiStrings.text("关机时间") in activity.screenTexts())
    }

    @Test
    fun gameSwitchAsksForUsageAccessAndGamesArePickedFromTheLaunchableApps() {
        // The controller is kept so the activity can be paused and resumed after access is
        // granted.
        val controller = openAppScreens()
        val activity = controller.get()
        // A fake launcher app, Racer, is registered so the game picker has an entry to choose.
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { nonLocalizedLabel = "Racer"; activityInfo = ActivityInfo().apply { packageName = "com.example.racer"; name = "Main" } },
        )
        val settings = ViewModelProvider(activity)[MainViewModel::class.java].settings
        val usageAccess = shadowOf(activity.getSystemService(AppOpsManager::class.java))
        // With usage stats set to ignored, turning on game automation leads to the grant button
        // instead of turning it on.
        usageAccess.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.packageName, AppOpsManager.MODE_IGNORED)
        activity.clickText(UiStrings.text("自动化"))
        activity.clickText(UiStrings.text("游戏自动化"))
        activity.clickText(UiStrings.text("前往授权"))
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        usageAccess.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.packageName, AppOpsManager.MODE_ALLOWED)
        // Access is now allowed. The test relies on a pause and resume cycle for the app to notice
        // and turn the switch on.
        controller.pause().resume()
        await { settings.value.gameAutomationEnabled }
        activity.clickText(UiStrings.text("选择游戏"))
        activity.clickText("Racer")
        activity.clickText(UiStrings.text("确定"))
        // Picking one game stores its package name alone as the gamePackages string.
        await { settings.value.gamePackages == "com.example.racer" }
    }

    @Test
    fun activationChoiceShowsAndTheChosenMethodIsKept() {
        val activity = openAppScreens().get()
        activity.clickText(UiStrings.text("设置"))
        activity.clickText(UiStrings.text(SettingsSearchIndex.pageTitle("integration_settings")))
        activity.clickText(UiStrings.text("选择激活方式"))
        activity.clickText(UiStrings.text("独立激活"))
        // The chosen method is kept by B9xIndependentActivation and also passed to the activation
        // screen as its method extra.
        assertEquals("independent", B9xIndependentActivation.selectedMethod())
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(B9xActivationActivity::class.java.name, started.component?.className)
        assertEquals("independent", started.getStringExtra("method"))
    }

    /**
     * Polls the condition every 50 ms, running the main looper between checks, for up to 20 s
     * (20_000_000_000 ns). check throws IllegalStateException once the deadline passes.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.nanoTime() + 20_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < end)
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
    }

    @Test
    fun demoFanSpeedFollowsTheLoopAndTheBr62SaverSwitchHoldsItsState() {
        val activity = openAppScreens().get()
        val vm = ViewModelProvider(activity)[MainViewModel::class.java]
        vm.setDeviceChannel("br62")
        vm.setDemoModeEnabled(true)
        // Advances the looper by five seconds so the demo session is running before any speeds are
        // sampled.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        // Each demo tick (1.1 s) moves the fan speed the home page shows.
        val speeds = (1..3).map {
            // Each sample advances one 1.1 s demo tick. single requires exactly one text ending in
            // RPM on the home page.
            ShadowLooper.idleMainLooper(1_100, TimeUnit.MILLISECONDS)
            activity.screenTexts().single { it.endsWith("RPM") }
        }
        // None of the three readings may be 0RPM, and at least two of them must differ.
        assertTrue(speeds.toString(), "0RPM" !in speeds && speeds.toSet().size > 1)
        // The settings search leads to the BR62 screen page.
        activity.clickText(UiStrings.text("设置"))
        activity.typeText(UiStrings.text("屏幕显示"))
        activity.clickText(UiStrings.text("屏幕显示"))
        activity.clickText(UiStrings.text("屏保"))
        // The first tap on the saver switch must set br62LcdSaverOn in the repository's device
        // state.
        assertEquals(true, vm.repository.deviceState.value.br62LcdSaverOn)
        // The switch reads the state back, so a second tap turns the saver off.
        activity.clickText(UiStrings.text("屏保"))
        assertEquals(false, vm.repository.deviceState.value.br62LcdSaverOn)
        vm.setDemoModeEnabled(false)
        // Leaving the demo leaves no connected cooler behind to block a real connection.
        assertFalse(vm.repository.deviceState.value.connected || vm.repository.deviceState.value.ready)
        // The channel is reset to auto so later tests start from the default.
        vm.setDeviceChannel("auto")
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun searchLeadsToTheDemoSwitchAndTheRuntimeLogShowsItsEntriesAndTheLastCrash() {
        val activity = openAppScreens().get()
        // The crash is recorded before the page opens, so the data page must show it.
        B9xRuntimeLog.recordCrash(Thread.currentThread(), IllegalStateException("crash for the page"))
        activity.clickText(UiStrings.text("设置"))
        activity.typeText(UiStrings.text("演示模式密码"))
        activity.clickText(UiStrings.text("宣传演示模式"))
        // The data page shows the last crash beside its clear row, and the demo switch.
        assertTrue(activity.screenTexts().toString(), activity.screenTexts().any { "crash for the page" in it })
        activity.clickText(UiStrings.text("清除最近崩溃记录"))
        assertTrue(activity.screenTexts().none { "crash for the page" in it })
        activity.clickText(UiStrings.text(SettingsSearchIndex.pageTitle("runtime_log")))
        // The runtime log is enabled here so the demo session started below leaves an entry.
        activity.clickText(UiStrings.text("启用运行日志"))
        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        activity.clickText(UiStrings.text("宣传演示模式"))
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        // Leaving the demo session from the home page is logged.
        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        activity.clickText(UiStrings.text("设备"))
        // Disconnecting from the device tab ends the demo session. The log page is then checked
        // for that entry.
        activity.clickText(UiStrings.text("断开连接"))
        activity.clickText(UiStrings.text("设置"))
        activity.clickText(UiStrings.text(SettingsSearchIndex.pageTitle("runtime_log")))
        assertTrue(activity.screenTexts().toString(), activity.screenTexts().any { "宣传演示" in it })
        // Logging and demo mode are turned off again.
        B9xRuntimeLog.setEnabled(activity, false)
        ViewModelProvider(activity)[MainViewModel::class.java].setDemoModeEnabled(false)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun aScanWithBluetoothOffSaysSo() {
        val activity = openAppScreens().get()
        // With the shadow adapter disabled, the scan must report through a toast instead of
        // starting.
        shadowOf(activity.getSystemService(BluetoothManager::class.java).adapter).setEnabled(false)
        activity.clickText(UiStrings.text("我的设备"))
        activity.clickText(UiStrings.text("扫描设备"))
        assertEquals(UiStrings.text("蓝牙未开启"), ShadowToast.getTextOfLatestToast())
    }

    /** Taps the slider under the row titled [title] at [fraction] of its track, which has the label's margin either side. */
    private fun Activity.tapSlider(title: String, fraction: Float) {
        // startsWith finds a row whose text begins with the title, even if more text follows it.
        val label = semanticsNodes(merged = false).first { node -> node.texts().any { it.startsWith(title) } }.boundsInWindow
        // The track is taken to have the label's left margin on both sides. The minus one keeps
        // fraction 1 inside the track's end. For example, with width 400 and left 16, fraction 0.8
        // gives 16 + 368 × 0.8 − 1 = 309.4.
        val x = label.left + (window.decorView.width - 2 * label.left) * fraction - 1
        // The touch lands 20dp below the label, where the slider track is expected.
        val y = label.bottom + 20 * resources.displayMetrics.density
        // The start and end x are the same, so the touch does not move along the track.
        touchAlong(y, x, x)
    }

    /** On a screen tall enough for the slider. */
    @Test
    @Config(qualifiers = "h1000dp")
    fun fullChargeDelaySliderSpansTheRangeOfTheDeviceInUse() {
        // The slider's range depends on the device channel, so the same gesture is checked for two
        // devices.
        val activity = openAppScreens().get()
        val vm = ViewModelProvider(activity)[MainViewModel::class.java]
        vm.setDeviceChannel("br52")
        ShadowLooper.idleMainLooper()
        activity.clickText(UiStrings.text("自动化"))
        // A BR52 takes 30..180 in half hours: four fifths along is 150.
        activity.tapSlider("充满后延迟", 0.8f)
        // 0.8 of the 30 to 180 span gives 30 + 0.8 × 150 = 150.
        assertEquals(150, vm.settings.value.chargingFullShutdownDelayMinutes)
        vm.setDeviceChannel("redmagic_6_pro")
        ShadowLooper.idleMainLooper()
        // At the far end the RedMagic channel's slider must give 120.
        activity.tapSlider("充满后延迟", 1f)
        assertEquals(120, vm.settings.value.chargingFullShutdownDelayMinutes)
    }
}
