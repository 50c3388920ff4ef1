package com.b9x.controller

import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.b9x.controller.data.B9xRuntimeLog
import com.b9x.controller.data.preferences.b9xDataStore
import com.b9x.controller.i18n.UiStrings
import com.b9x.controller.ui.MainViewModel
import com.b9x.controller.ui.SettingsSearchIndex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

/** Behind the integrity gate: the app MainActivity sets opens each page it routes to. */
@RunWith(RobolectricTestRunner::class)
class AppPagesTest {
    /**
     * The view-model factory and the preference store are one per process: each test starts with
     * a factory of its own Application and leaves no saved settings behind.
     */
    @Before
    fun freshViewModelFactory() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun clearSavedSettings() = runBlocking {
        ApplicationProvider.getApplicationContext<B9xApplication>().b9xDataStore.edit { it.clear() }; Unit
    }

    @Test
    fun devicePagesOpenFromHomeAndSettingsPagesFromTheSettingsTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.showApp(playStartup = false)
        ShadowLooper.idleMainLooper()
        assertTrue(activity.screenTexts().toString(), UiStrings.text("我的设备") in activity.screenTexts())
        val back = UiStrings.text("返回")
        for (row in listOf("散热模式", "自动化", "我的设备")) {
            activity.clickText(UiStrings.text(row))
            assertTrue("$row: ${activity.screenTexts()}", back in activity.screenTexts())
            activity.clickText(back)
        }
        activity.clickText(UiStrings.text("设置"))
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
    fun demoFanSpeedFollowsTheLoopAndTheBr62SaverSwitchHoldsItsState() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.showApp(playStartup = false)
        val vm = ViewModelProvider(activity)[MainViewModel::class.java]
        vm.setDeviceChannel("br62")
        vm.setDemoModeEnabled(true)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        // Each demo tick (1.1 s) moves the fan speed the home page shows.
        val speeds = (1..3).map {
            ShadowLooper.idleMainLooper(1_100, TimeUnit.MILLISECONDS)
            activity.screenTexts().single { it.endsWith(" RPM") }
        }
        assertTrue(speeds.toString(), "0 RPM" !in speeds && speeds.toSet().size > 1)
        // The settings search leads to the BR62 screen page.
        activity.clickText(UiStrings.text("设置"))
        activity.typeText(UiStrings.text("屏幕显示"))
        activity.clickText(UiStrings.text("屏幕显示"))
        activity.clickText(UiStrings.text("屏保"))
        assertEquals(true, vm.repository.deviceState.value.br62LcdSaverOn)
        // The switch reads the state back, so a second tap turns the saver off.
        activity.clickText(UiStrings.text("屏保"))
        assertEquals(false, vm.repository.deviceState.value.br62LcdSaverOn)
        vm.setDemoModeEnabled(false)
        vm.setDeviceChannel("auto")
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun searchLeadsToTheDemoSwitchAndTheRuntimeLogShowsItsEntriesAndTheLastCrash() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.showApp(playStartup = false)
        ShadowLooper.idleMainLooper()
        B9xRuntimeLog.recordCrash(Thread.currentThread(), IllegalStateException("crash for the page"))
        activity.clickText(UiStrings.text("设置"))
        activity.typeText(UiStrings.text("演示模式密码"))
        activity.clickText(UiStrings.text("宣传演示模式"))
        // The data page shows the last crash beside its clear row, and the demo switch.
        assertTrue(activity.screenTexts().toString(), activity.screenTexts().any { "crash for the page" in it })
        activity.clickText(UiStrings.text("清除最近崩溃记录"))
        assertTrue(activity.screenTexts().none { "crash for the page" in it })
        activity.clickText(UiStrings.text(SettingsSearchIndex.pageTitle("runtime_log")))
        activity.clickText(UiStrings.text("启用运行日志"))
        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        activity.clickText(UiStrings.text("宣传演示模式"))
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        // Leaving the demo session from the home page is logged.
        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        activity.clickText(UiStrings.text("设备"))
        activity.clickText(UiStrings.text("断开连接"))
        activity.clickText(UiStrings.text("设置"))
        activity.clickText(UiStrings.text(SettingsSearchIndex.pageTitle("runtime_log")))
        assertTrue(activity.screenTexts().toString(), activity.screenTexts().any { "宣传演示" in it })
        B9xRuntimeLog.setEnabled(activity, false)
        ViewModelProvider(activity)[MainViewModel::class.java].setDemoModeEnabled(false)
        ShadowLooper.idleMainLooper()
    }
}
