package com.b9x.controller

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import com.b9x.controller.data.preferences.b9xDataStore
import com.b9x.controller.i18n.UiStrings
import com.b9x.controller.ui.MainViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** Behind the integrity gate: saved appearance and home settings reach what the pages draw. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppAppearanceTest {
    /** The preference store is one per process: the screens are closed and what this run saved is cleared for the tests after it. */
    @After
    fun clearSavedSettings() = runBlocking { closeAppScreens(); RuntimeEnvironment.getApplication().b9xDataStore.edit { it.clear() }; Unit }

    @Test
    fun savedAccentBackgroundAndMetricOrderReachTheHomePage() {
        val activity = openAppScreens().get()
        val vm = ViewModelProvider(activity)[MainViewModel::class.java]
        vm.setCustomAccentArgb(0xFF12AB34.toInt())
        vm.setHomeContent("battery,cpu", "light,timer", "overview,quick")
        val image = File(activity.cacheDir, "background.png")
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFAA2200.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        vm.setCustomBackgroundUri(Uri.fromFile(image).toString())
        ShadowLooper.idleMainLooper()
        val texts = activity.screenTexts()
        val battery = texts.indexOf(UiStrings.text("电池温度"))
        assertTrue(texts.toString(), battery >= 0 && battery < texts.indexOf(UiStrings.text("CPU 温度")) && UiStrings.text("风扇转速") !in texts)
        // The selected tab's button is filled with the saved accent; the picked image lies behind the page (decoded off the main thread).
        val tab = activity.semanticsNodes(merged = true).first { UiStrings.text("设备") in it.texts() }.boundsInWindow
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        repeat(50) {
            if (bitmap.getPixel(2, 2) != 0xFFAA2200.toInt()) { Thread.sleep(100); ShadowLooper.idleMainLooper(); view.draw(Canvas(bitmap)) }
        }
        assertEquals(0xFF12AB34.toInt(), bitmap.getPixel(tab.left.toInt() + 16, tab.center.y.toInt()))
        assertEquals(0xFFAA2200.toInt(), bitmap.getPixel(2, 2))
    }
}
