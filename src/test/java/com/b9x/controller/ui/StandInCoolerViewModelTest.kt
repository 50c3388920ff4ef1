package com.b9x.controller.ui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.ImageView
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.b9x.controller.B9xApplication
import com.b9x.controller.MainActivity
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.clickText
import com.b9x.controller.closeAppScreens
import com.b9x.controller.data.preferences.b9xDataStore
import com.b9x.controller.i18n.UiStrings
import com.b9x.controller.openAppScreens
import com.b9x.controller.redmagic.RedMagicLightConfigCodec
import com.b9x.controller.redmagic.RedMagicLightingStore
import com.b9x.controller.redmagic.RedMagicTelinkOtaService
import com.b9x.controller.screenTexts
import com.b9x.controller.standin.StandInCoolers
import java.io.File
import java.time.Duration
import java.util.zip.CRC32
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Started with a stand-in cooler, the app discovers it, connects, shows its state and reads a mode set from the screen back. */
@RunWith(RobolectricTestRunner::class)
class StandInCoolerViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<B9xApplication>()
    /** The repository times some waits by System.currentTimeMillis, which Robolectric leaves on the wall clock: the looper's clock moves with it. */
    private fun idle(until: (() -> Boolean)? = null) {
        repeat(if (until == null) 60 else 200) {
            if (until?.invoke() == true) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private var connected: MainViewModel? = null

    /**
     * The preference store and the main looper are one per process: the cooler is let go and what
     * these runs saved is cleared, for the tests after them.
     */
    @After
    fun disconnectAndClearSavedSettings() = runBlocking {
        connected?.repository?.disconnect()
        closeAppScreens()
        idle()
        app.b9xDataStore.edit { it.clear() }; Unit
    }

    private fun connectedTo(family: String): MainViewModel {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val cooler = StandInCoolers.install(family)
        val vm = MainViewModel(app)
        vm.startDeviceDiscovery()
        idle()
        vm.connectDiscoveredDevice(vm.discoveredDevices.value.single { it.address == cooler.address }.address)
        idle()
        assertEquals(BleConnectionState.READY, vm.connectionState.value)
        connected = vm
        return vm
    }

    /** The app's screens on a connected BR52: its pages follow the channel the connection saves. */
    private fun br52Screens(): Pair<MainViewModel, MainActivity> {
        val vm = connectedTo("br52")
        idle { vm.settings.value.deviceChannel == "br52" }
        return vm to appScreens()
    }

    /** MainActivity's screens, started behind the integrity gate. */
    private fun appScreens(): MainActivity {
        val activity = openAppScreens().get()
        idle()
        return activity
    }

    @Test
    fun br52ManualPresetIsReportedBack() {
        val vm = connectedTo("br52")
        assertEquals(0, vm.repository.deviceState.value.reportedSmartPreset)
        vm.setManualPreset(2)
        idle()
        assertEquals(2, vm.repository.deviceState.value.reportedManualPreset)
    }

    @Test
    fun redMagicManualPresetIsReportedBack() {
        val vm = connectedTo("redmagic")
        assertEquals(0, vm.repository.deviceState.value.reportedManualPreset)
        vm.setManualPreset(3)
        idle()
        assertEquals(3, vm.repository.deviceState.value.reportedManualPreset)
    }

    @Test
    fun br52LightPageSendsTheStandardEffectPicked() {
        val (vm, activity) = br52Screens()
        activity.clickText(UiStrings.text("灯光"))
        idle()
        activity.clickText(UiStrings.text("彩虹流动") + "  ▾")
        activity.clickText(UiStrings.text("常亮"))
        activity.clickText(UiStrings.text("应用"))
        idle { vm.repository.legacy52State.value.standardEffect == 9 }
        assertEquals(9, vm.repository.legacy52State.value.standardEffect)
    }

    @Test
    fun br52ModeLightIsAppliedWhenThatModeStarts() {
        val (vm, activity) = br52Screens()
        activity.clickText(UiStrings.text("散热模式"))
        idle()
        // The first row of the mode-lighting card is 静音 (smart mode, preset 1): its light is set to off.
        activity.clickText(UiStrings.text("设置"))
        activity.clickText(UiStrings.text("关闭灯光"))
        assertEquals(0, vm.repository.legacy52State.value.lightMode)
        vm.setSmartPreset(1)
        idle { vm.repository.legacy52State.value.lightMode == 3 }
        assertEquals(3, vm.repository.legacy52State.value.lightMode)
    }

    @Test
    fun br52FreezeSwitchTurnsFreezeOnAndOff() {
        val (vm, activity) = br52Screens()
        activity.clickText(UiStrings.text("散热模式"))
        idle()
        activity.clickText(UiStrings.text("急冻模式"))
        idle { vm.repository.legacy52State.value.modeWire == 1 }
        assertEquals(1, vm.repository.legacy52State.value.modeWire)
        // The switch shows freeze on, so the second tap turns it off.
        activity.clickText(UiStrings.text("急冻模式"))
        idle { vm.repository.legacy52State.value.modeWire != 1 }
        assertTrue(vm.repository.legacy52State.value.modeWire != 1)
    }

    @Test
    fun br52SoftwareThermalChoiceSetsTheTargetModeAndNoTuningSlidersShow() {
        val (vm, activity) = br52Screens()
        activity.clickText(UiStrings.text("散热模式"))
        idle()
        activity.clickText(UiStrings.text("目标温控"))
        idle { vm.settings.value.softwareThermalMode == 101 }
        assertEquals(101, vm.settings.value.softwareThermalMode)
        assertTrue(activity.screenTexts().toString(), UiStrings.text("温控灯光") in activity.screenTexts())
        // The BR52 profile tunes no run-mode parameters, so their sliders are not offered.
        assertTrue(activity.screenTexts().toString(), activity.screenTexts().none { it.startsWith("目标温度") || it.startsWith("风扇档位") })
    }

    @Test
    fun br52ProtectionAndTimerPagesReachTheCooler() {
        val (vm, activity) = br52Screens()
        activity.clickText(UiStrings.text("保护机制"))
        // Each page's own refresh goes first: a query still queued would stand for the one after the write.
        idle()
        activity.clickText(UiStrings.text("低温保护：已关闭"))
        idle { vm.repository.legacy52State.value.protectionEnabled == true }
        assertEquals(true, vm.repository.legacy52State.value.protectionEnabled)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        activity.clickText(UiStrings.text("定时关机"))
        idle()
        activity.clickText(UiStrings.text("90分钟"))
        activity.clickText(UiStrings.text("开启定时"))
        idle { vm.repository.legacy52State.value.timerMinutes == 90 }
        assertEquals(90, vm.repository.legacy52State.value.timerMinutes)
    }

    @Test
    fun br52TimerOfNoWholeHalfHourShowsItsRefusal() {
        val (vm, _) = br52Screens()
        vm.setTimedShutdown(true, false, 45 * 60)
        idle()
        assertEquals(UiStrings.text("5 Pro 定时请使用 30 分钟的整数倍，不支持重复"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun redMagicLightPageImportsAConfigAndSetsThePolicy() {
        // The demo cooler stands in for a RedMagic 8 Pro, whose extended lighting the 6 Pro stand-in lacks.
        app.repository.setDeviceChannel("redmagic_8_pro")
        app.repository.setDemoModeEnabled(true)
        idle { app.repository.connectionState.value == BleConnectionState.READY }
        val activity = appScreens()
        activity.clickText(UiStrings.text("灯光"))
        activity.clickText(UiStrings.text("确认扩展灯效风险"))
        val imported = RedMagicLightingStore.Config(mode = 303, speed = 40, brightness = 60, colors = listOf(0xFF3B30))
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("config", RedMagicLightConfigCodec.encode(imported)))
        activity.clickText(UiStrings.text("读取剪贴板并导入"))
        idle { app.repository.deviceState.value.ledMode == 303 }
        assertEquals(303, app.repository.deviceState.value.ledMode)
        // The demo keys the imported config on its address; the light switch shows on and turns the light off.
        assertEquals(imported, app.repository.redMagicLightingStore().config())
        assertTrue(app.repository.deviceState.value.ledSwitchChecked)
        activity.clickText(UiStrings.text("灯光"))
        assertEquals(false, app.repository.deviceState.value.ledSwitchChecked)
        // The firmware effect list names the imported mode's effect (303 is effect 3).
        assertTrue(activity.screenTexts().toString(), UiStrings.text("切换渐变") + "  ▾" in activity.screenTexts())
        activity.clickText(UiStrings.text("电池温度变色"))
        assertEquals("temperature", app.repository.redMagicLightingStore().policy())
        // The battery-temperature gradient opens with its five colours to edit.
        assertTrue(activity.screenTexts().toString(), UiStrings.text("46℃ 以上") in activity.screenTexts())
    }

    /** Picks a Telink image named V8.5.2R3.bin on the firmware page: KNLT at 8, its length at 24, the complemented CRC32 last. */
    private fun pickFirmwareImage(activity: MainActivity) {
        val b = ByteArray(0x404) { it.toByte() }
        "KNLT".toByteArray().copyInto(b, 8)
        "V8.5.2R3".toByteArray().copyInto(b, 0x100)
        for (i in 0..3) b[24 + i] = (b.size ushr (8 * i)).toByte()
        val crc = CRC32().apply { update(b, 0, b.size - 4) }.value xor 0xFFFFFFFFL
        for (i in 0..3) b[b.size - 4 + i] = (crc ushr (8 * i)).toByte()
        val file = File(app.cacheDir, "V8.5.2R3.bin").apply { writeBytes(b) }
        activity.clickText(UiStrings.text("刷写灯效固件"))
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    @Test
    fun redMagic8ProIsFlashedToTheFirmwareItsLightingNeeds() {
        val vm = connectedTo("redmagic8")
        val activity = appScreens()
        // V8.3.0 is no 8.5.x: the light page opens with the requirement, which leads to the flash.
        activity.clickText(UiStrings.text("灯光"))
        activity.clickText(UiStrings.text("前往刷写固件"))
        pickFirmwareImage(activity)
        // The app starts its OTA service; the test host hands the intent to it as Android would.
        val ota = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == RedMagicTelinkOtaService::class.java.name }
        Robolectric.buildService(RedMagicTelinkOtaService::class.java, ota).create().startCommand(0, 1)
        // The cooler restarts into the image; the app reconnects and reads the version back.
        repeat(2) { idle { vm.repository.redMagicFlashNotice.value != null } }
        assertEquals("V8.5.2R3", vm.repository.deviceState.value.firmwareVersion)
        assertTrue(activity.screenTexts().toString(), UiStrings.text("刷写后版本核对") in activity.screenTexts())
        activity.clickText(UiStrings.text("知道了"))
        assertEquals(null, vm.repository.redMagicFlashNotice.value)
        assertFalse(UiStrings.text("刷写后版本核对") in activity.screenTexts())
    }

    @Test
    fun aFlashTheRepositoryRefusesTellsWhatItNeeds() {
        val vm = connectedTo("redmagic")
        val activity = appScreens()
        activity.clickText(UiStrings.text("散热模式"))
        activity.clickText(UiStrings.text("固件信息"))
        pickFirmwareImage(activity)
        assertEquals(UiStrings.text(vm.repository.redMagicFirmwareFlashRequirement), ShadowToast.getTextOfLatestToast())
    }

    /** Native graphics decode the picked image as the device does. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun modelChoiceOffersTheCoolerAgainAfterThePopupIsCancelled() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        StandInCoolers.install("br52")
        // A picked popup device image, 7 pixels wide.
        val image = File(app.filesDir, "popup-device.png")
        image.outputStream().use { Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        app.repository.setConnectionPopup(app.repository.settings.value.connectionPopup.copy(deviceImageUri = Uri.fromFile(image).toString()))
        val activity = appScreens()
        connected = ViewModelProvider(activity)[MainViewModel::class.java]
        activity.clickText(UiStrings.text("设置"))
        activity.clickText(UiStrings.text(SettingsSearchIndex.pageTitle("device_settings")))
        activity.clickText(UiStrings.text(SettingsSearchIndex.pageTitle("device_model_settings")))
        activity.clickText(UiStrings.text("黑鲨 5 Pro"))
        idle { UiStrings.text("取消") in activity.screenTexts() }
        fun images(view: View): List<ImageView> = when (view) {
            is ImageView -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { images(view.getChildAt(it)) }
            else -> emptyList()
        }
        val shown = { WindowManagerGlobal.getInstance().windowViews.flatMap(::images).any { (it.drawable as? BitmapDrawable)?.bitmap?.width == 7 } }
        idle(shown)
        assertTrue(shown())
        activity.clickText(UiStrings.text("取消"))
        assertEquals(BleConnectionState.IDLE, app.repository.connectionState.value)
        // The stand-in's name, RM Magcooler 6pro, is the 6 Pro+ by the app's name sets.
        val redMagic = StandInCoolers.install("redmagic")
        activity.clickText(UiStrings.text("未选择"))
        activity.clickText(UiStrings.text("红魔 6 Pro+"))
        idle { app.repository.connectionPopupState.value.address == redMagic.address }
        assertTrue(activity.screenTexts().toString(), redMagic.name in activity.screenTexts())
        activity.clickText(UiStrings.text("连接"))
        idle { app.repository.connectionState.value == BleConnectionState.READY }
        assertEquals(BleConnectionState.READY, app.repository.connectionState.value)
    }
}
