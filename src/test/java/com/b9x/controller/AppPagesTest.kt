package com.b9x.controller

import androidx.lifecycle.ViewModelProvider
import com.b9x.controller.i18n.UiStrings
import com.b9x.controller.ui.MainViewModel
import com.b9x.controller.ui.SettingsSearchIndex
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Behind the integrity gate: the app MainActivity sets opens each page it routes to. */
@RunWith(RobolectricTestRunner::class)
class AppPagesTest {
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
        // The page transition runs out, so no frame of it is left pending for the next test in this JVM.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
    }
}
