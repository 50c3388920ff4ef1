package com.b9x.controller.blacksharklegacy

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.b9x.controller.ble.BleScanner
import com.b9x.controller.standin.StandInCoolers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** BR4 has no caller in the app: its client scans, connects, sets a mode and reads it back. */
@RunWith(RobolectricTestRunner::class)
class Br4StandInTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each idle advances the main looper 2 s, so the scan, the connection and the cooler's replies
     * can run their posted work.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    @Test
    fun br4SilentModeIsReportedBack() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        StandInCoolers.install("br4")
        var found: BluetoothDevice? = null
        val scanner = BleScanner(app.getSystemService(BluetoothManager::class.java).adapter)
        scanner.start(acceptedNames = Br4Protocol.BR42_NAMES, onFound = { found = it }, onError = {}, onTimeout = {})
        idle()
        scanner.stop()
        val notified = mutableListOf<ByteArray>()
        val client = BlackSharkLegacyBleManager(app, object : BlackSharkLegacyBleManager.Listener {
            override fun onConnection(state: String, device: BluetoothDevice?) {}
            override fun onNotify(payload: ByteArray) { notified += payload }
            override fun onLog(line: String) {}
        })
        client.connect(found!!, strictReplyHeaders = false)
        idle()

        Br4Protocol.setWorkMode(Br4Protocol.MODE_SILENT).forEach { assertTrue(client.enqueue(it)) }
        idle()
        // Payloads that do not parse, or parse without a mode, are skipped; the latest one with a
        // mode decides.
        assertEquals(Br4Protocol.MODE_SILENT, notified.mapNotNull(Br4StateParser::parse).last { it.modeWire != null }.modeWire)
    }
}
