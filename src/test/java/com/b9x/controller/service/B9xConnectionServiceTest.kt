/*
 * Starts the real B9xApplication under Robolectric, connects a cooler through its repository and
 * then starts B9xConnectionService. It checks the foreground notification built from that cooler's
 * state and the overlay popup that connects a cooler found by continuous scan. The main looper is
 * paused, so scans and connection steps run only as idle(seconds) advances its clock.
 */
package com.b9x.controller.service

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import com.b9x.controller.B9xApplication
import com.b9x.controller.BuildConfig
import com.b9x.controller.ble.BleConnectionState
import com.b9x.controller.i18n.UiStrings
import com.b9x.controller.standin.StandInCoolers
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class B9xConnectionServiceTest {
    /**
     * Advances the paused main looper's clock by the given seconds and runs every task that falls
     * due.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun startsInTheForegroundShowingTheConnectedCoolersState() {
        val app = ApplicationProvider.getApplicationContext<B9xApplication>()
        // Scan and connect permissions are granted before discovery starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // With the br52 coolers installed, discovery finds exactly one device, which single()
        // below relies on.
        StandInCoolers.install("br52")
        val repository = app.repository
        // Enhanced notification is switched on before the service starts, so the notification
        // lists metrics.
        repository.setEnhancedNotification(true)
        repository.startDeviceDiscovery()
        // Three seconds are allowed for scan results, then six for the connection to reach a ready
        // state.
        idle(3)
        repository.connectDiscoveredDevice(repository.discoveredDevices.value.single().address)
        idle(6)
        val state = repository.deviceState.value
        assertTrue(state.ready)

        // The service is started with the KEEP_ALIVE action through startCommand, with flags 0 and
        // start id 1.
        val service = Robolectric.buildService(B9xConnectionService::class.java, Intent().setAction("com.magcooler.binghuan.x.action.KEEP_ALIVE"))
            .create().startCommand(0, 1).get()
        idle(2)
        val shadow = shadowOf(service)
        // The foreground notification id is derived from the version code by
        // notificationIdForVersion.
        assertEquals(B9xConnectionService.notificationIdForVersion(BuildConfig.VERSION_CODE), shadow.lastForegroundNotificationId)
        val extras = shadow.lastForegroundNotification.extras
        // The enhanced notification names the cooler and lists the chosen metrics from its state.
        assertTrue(extras.getCharSequence(Notification.EXTRA_TITLE)!!.startsWith(state.deviceName!!))
        val text = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        // The text must begin with the cooler temperature label and coldTemperature truncated by
        // toInt.
        assertTrue(text, text.startsWith("背夹温度 ${state.coldTemperature!!.toInt()}℃"))
    }

    @Test
    fun overlayPopupConnectsTheCoolerTheContinuousScanFinds() {
        val app = ApplicationProvider.getApplicationContext<B9xApplication>()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Overlay drawing is allowed, so the service can add its popup window.
        ShadowSettings.setCanDrawOverlays(true)
        StandInCoolers.install("redmagic")
        val repository = app.repository
        // copy keeps the other popup settings and turns on only the external popup and continuous
        // scan.
        repository.setConnectionPopup(repository.settings.value.connectionPopup.copy(externalEnabled = true, continuousScan = true))
        // The service is created without a start command; creation alone is enough for the scan
        // and popup asserted below.
        Robolectric.buildService(B9xConnectionService::class.java).create()
        idle(3)
        // Walks the view tree recursively and collects every Button.
        fun buttons(view: View): List<Button> = when (view) {
            is Button -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
            else -> emptyList()
        }
        // The found cooler waits in the overlay window until its connect button is pressed.
        assertEquals(BleConnectionState.IDLE, repository.connectionState.value)
        // single requires exactly one button labelled with the localized "连接" text among all
        // windows.
        WindowManagerGlobal.getInstance().windowViews.flatMap(::buttons).single { it.text == UiStrings.text("连接") }.performClick()
        idle(6)
        assertEquals(BleConnectionState.READY, repository.connectionState.value)
    }
}
