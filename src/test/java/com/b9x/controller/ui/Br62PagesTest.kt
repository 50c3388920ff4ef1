package com.b9x.controller.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.b9x.controller.B9xApplication
import com.b9x.controller.MainActivity
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.br62.Br62MacroConfigCodec
import com.b9x.controller.br62.Br62MacroStore
import com.b9x.controller.br62.Br62MediaStore
import com.b9x.controller.clickText
import com.b9x.controller.closeAppScreens
import com.b9x.controller.data.preferences.b9xDataStore
import com.b9x.controller.i18n.UiStrings
import com.b9x.controller.openAppScreens
import com.b9x.controller.screenTexts
import com.b9x.controller.semanticsNodes
import com.b9x.controller.texts
import com.b9x.controller.touchAlong
import com.b9x.controller.typeText
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A BR62 in demo mode, from MainActivity behind the integrity gate: its light, protection and album pages. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Br62PagesTest {
    private val app = ApplicationProvider.getApplicationContext<B9xApplication>()

    /** The demo and the pages' file work run on other threads: waits in real time too. */
    private fun idle(until: () -> Boolean = { false }) = repeat(60) {
        if (until()) return
        Thread.sleep(30)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * The view-model factory, the preference store and the main looper are one per process: what
     * these runs made and saved is let go, for the tests after them.
     */
    @After
    fun clearSavedSettings() = runBlocking {
        app.repository.setDemoModeEnabled(false)
        closeAppScreens()
        idle()
        app.b9xDataStore.edit { it.clear() }; Unit
    }

    /** The BR62 demo cooler, connected, and the app's BR62 mode page. */
    private fun br62ModePage(): MainActivity {
        app.repository.setDeviceChannel("br62")
        app.repository.setDemoModeEnabled(true)
        idle { app.repository.connectionState.value == BleConnectionState.READY }
        val activity = openAppScreens().get()
        idle()
        activity.clickText(UiStrings.text("散热模式"))
        return activity
    }

    /** Answers the document picker the page opened with [uri]. */
    private fun Activity.pick(uri: Uri) {
        val request = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun macroIsEditedExportedAndImportedBackAndModeLightingAndProtectionAreSaved() {
        val activity = br62ModePage()
        // The mode page's own lighting card: a mode set to a standard effect reads back saved.
        activity.clickText(UiStrings.text("设置"))
        activity.clickText(UiStrings.text("标准 · 呼吸"))
        activity.clickText(UiStrings.text("保存"))
        assertEquals(9, app.repository.br62ModeLightingStore().load(com.b9x.controller.br62.Br62ModeLighting.SILENT).effectId)
        activity.clickText(UiStrings.text("灯光"))
        activity.clickText(UiStrings.text("魔方"))
        val store = Br62MacroStore(app, app.repository.deviceState.value.address)
        // A stored entry this build can't read stays through the saves and the delete below.
        val stored = app.getSharedPreferences("br62_macro_v08160", 0)
        val savedKey = "${app.repository.deviceState.value.address.orEmpty().uppercase()}.saved"
        stored.edit().putString(savedKey, "[\"unreadable\"]").commit()
        // A built-in macro opens in the frame editor; LEDs 1–8 of its first frame are cleared and saved.
        activity.clickText(UiStrings.text("编辑"))
        activity.clickText(UiStrings.text("高级逐帧调整 ›"))
        activity.clickText(UiStrings.text("灯珠 1\u20138"))
        activity.clickText(UiStrings.text("清除颜色"))
        activity.clickText(UiStrings.text("保存配置"))
        val saved = store.listSaved().single()
        assertEquals(List(8) { 0 }, saved.frames[0].colors.take(8))
        // The first approach frame's heads are as bright as the next frame's, not dimmed by their trail.
        fun peak(colors: List<Int>) = colors.maxOf { (it shr 16) + (it shr 8 and 0xFF) + (it and 0xFF) }
        assertEquals(peak(saved.frames[1].colors), peak(saved.frames[0].colors))
        // Applying reaches the repository, whose write stops at the unconnected BR62 client.
        activity.clickText(UiStrings.text("应用当前配置"))
        assertTrue(activity.screenTexts().toString(), UiStrings.text("宏灯效队列忙或连接不可用") in activity.screenTexts())
        activity.clickText(UiStrings.text("← 返回配置列表"))
        val file = File(app.cacheDir, "macro.json")
        activity.clickText(UiStrings.text("导出"))
        activity.pick(Uri.fromFile(file))
        idle { file.length() > 0 }
        activity.clickText(UiStrings.text("删除"))
        assertTrue(store.listSaved().isEmpty())
        activity.clickText(UiStrings.text("文件导入"))
        activity.pick(Uri.fromFile(file))
        idle { store.listSaved().isNotEmpty() }
        assertEquals(listOf(saved.name to saved.frames), store.listSaved().map { it.name to it.frames })
        assertTrue("unreadable" in stored.getString(savedKey, "").orEmpty())
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // Protection: the minimum temperature is saved and table mode toggles.
        activity.clickText(UiStrings.text("保护机制"))
        activity.clickText(UiStrings.text("保存最低温度"))
        assertEquals(-10, app.repository.deviceState.value.br62ProtectionC)
        activity.clickText(UiStrings.text("桌面模式：等待回报"))
        assertEquals(true, app.repository.deviceState.value.br62TableMode)
    }

    /** The BR62 demo's light page on its standard, temperature or macro [section]. */
    private fun br62LightPage(section: String) = br62ModePage().apply {
        clickText(UiStrings.text("灯光"))
        clickText(UiStrings.text(section))
    }

    @Test
    fun lightSwitchTurnsTheLightOnAndOffAndAStandardEffectIsSentAtItsSpeed() {
        val activity = br62LightPage("标准")
        val state = app.repository.deviceState
        // The demo state starts with the light off.
        activity.clickText(UiStrings.text("灯光"))
        assertEquals(true, state.value.ledEnabled)
        activity.clickText(UiStrings.text("灯光"))
        assertEquals(false, state.value.ledEnabled)
        activity.clickText(UiStrings.text("呼吸"))
        activity.clickText(UiStrings.text("慢"))
        activity.clickText(UiStrings.text("应用"))
        // 呼吸 is standard effect 9; slow is the percent of its longest period.
        assertEquals(109 to 100, state.value.ledMode to state.value.ledPeriod)
    }

    @Test
    fun temperatureLightIsSentAndItsHighThresholdStaysAboveTheLow() {
        val activity = br62LightPage("温度")
        // The high handle (0 ℃ of -25..10) is dragged to the scale's left end, past the low one (-10 ℃).
        val label = activity.semanticsNodes(merged = false).first { node -> node.texts().any { it.contains("高温分界") } }.boundsInWindow
        val padding = 18 * activity.resources.displayMetrics.density
        val highX = label.left + padding + (activity.window.decorView.width - 2 * label.left - 2 * padding) * 25 / 35
        val y = label.bottom + 30 * activity.resources.displayMetrics.density
        // Small steps first, so the drag starts (past the touch slop) nearer the high handle.
        activity.touchAlong(y, highX, *FloatArray(5) { highX - (it + 1) * 4 }, label.left, label.left)
        assertTrue(activity.screenTexts().toString(), activity.screenTexts().any { it.contains("高温分界 -9℃") })
        activity.clickText(UiStrings.text("应用"))
        assertEquals(200, app.repository.deviceState.value.ledMode)
    }

    @Test
    fun builtInColoursAreChangedAppliedKeptAndRestoredToTheFactoryPreset() {
        val activity = br62LightPage("魔方")
        val store = Br62MacroStore(app, app.repository.deviceState.value.address)
        // The first built-in, 双向碰撞, opens the simple editor; its first colour is typed in.
        activity.clickText(UiStrings.text("编辑"))
        activity.typeText("FF0000")
        activity.clickText(UiStrings.text("应用到设备"))
        assertTrue(activity.screenTexts().toString(), UiStrings.text("宏灯效队列忙或连接不可用") in activity.screenTexts())
        assertEquals(0xFF0000, store.loadSimplePreset("collision").colors[0])
        activity.clickText(UiStrings.text("推荐配色"))
        assertEquals(store.factorySimplePreset("collision"), store.loadSimplePreset("collision"))
    }

    @Test
    fun pastedConfigIsParsedPreviewedAndSavedABadOneIsRefusedAndTheAiPromptIsCopied() {
        val activity = br62LightPage("魔方")
        val store = Br62MacroStore(app, app.repository.deviceState.value.address)
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("", "不是配置"))
        activity.clickText(UiStrings.text("剪贴板导入"))
        assertTrue(activity.screenTexts().toString(), activity.screenTexts().any { it.startsWith(UiStrings.text("导入失败")) })
        // A config without an editor section is an AI one: it opens the AI import, unsaved.
        clipboard.setPrimaryClip(ClipData.newPlainText("", Br62MacroConfigCodec.encode("海浪", listOf(Br62MacroStore.Frame()))))
        activity.clickText(UiStrings.text("剪贴板导入"))
        assertTrue("海浪" in activity.screenTexts())
        activity.clickText(UiStrings.text("保存前预览"))
        assertTrue(UiStrings.text("宏灯效队列忙或连接不可用") in activity.screenTexts())
        activity.clickText(UiStrings.text("保存并应用"))
        assertEquals(listOf("海浪" to "ai"), store.listSaved().map { it.name to it.source })
        activity.clickText(UiStrings.text("复制 AI 提示词"))
        assertEquals(Br62MacroConfigCodec.aiPrompt, clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun pickedImageLandsInTheAlbumAndIsCroppedForTheUpload() {
        val activity = br62ModePage()
        activity.clickText(UiStrings.text("屏幕显示"))
        val image = File(app.cacheDir, "photo.png")
        image.outputStream().use { Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        activity.clickText(UiStrings.text("文件导入"))
        activity.pick(Uri.fromFile(image))
        val album = Br62MediaStore(app, app.repository.deviceState.value.address)
        idle { UiStrings.text("图片 12") in activity.screenTexts() }
        assertEquals(listOf(12), album.list().map { it.id })
        activity.clickText(UiStrings.text("图片 12"))
        activity.clickText(UiStrings.text("裁剪并上传"))
        idle { app.repository.deviceState.value.br62WallpaperUploadStatus != null }
        // The crop is written and handed to the upload, which stops at the unconnected client.
        assertTrue(File(album.list().single().file.parentFile, "12_upload.png").isFile)
        assertEquals("未连接", app.repository.deviceState.value.br62WallpaperUploadStatus)
    }
}
