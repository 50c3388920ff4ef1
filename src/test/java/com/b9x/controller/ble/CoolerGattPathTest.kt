package com.b9x.controller.ble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.b9x.controller.blacksharklegacy.BlackSharkLegacyBleManager
import com.b9x.controller.blacksharklegacy.Br4Protocol
import com.b9x.controller.blacksharklegacy.Br4StateParser
import com.b9x.controller.blacksharklegacy.Br52Protocol
import com.b9x.controller.blacksharklegacy.Br52StateParser
import com.b9x.controller.redmagic.RedMagicBleManager
import com.b9x.controller.redmagic.RedMagicProtocol
import com.b9x.controller.redmagic.RedMagicState
import com.b9x.controller.redmagic.RedMagicStateParser
import com.b9x.controller.standin.StandInCoolers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Each family's client scans, connects, sets a mode and reads it back from a cooler in range. */
@RunWith(RobolectricTestRunner::class)
class CoolerGattPathTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notified = mutableListOf<ByteArray>()
    private val states = mutableListOf<String>()

    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    private fun idle(seconds: Long = 2) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun scan(names: Set<String>): BluetoothDevice {
        var found: BluetoothDevice? = null
        val scanner = BleScanner(app.getSystemService(BluetoothManager::class.java).adapter)
        scanner.start(acceptedNames = names, onFound = { found = it }, onError = {}, onTimeout = {})
        idle()
        scanner.stop()
        return found!!
    }

    private fun blackShark() = BlackSharkLegacyBleManager(app, object : BlackSharkLegacyBleManager.Listener {
        override fun onConnection(state: String, device: BluetoothDevice?) { states += state }
        override fun onNotify(payload: ByteArray) { notified += payload }
        override fun onLog(line: String) {}
    })

    @Test
    fun br52CustomModeIsAcknowledgedAndReportedBack() {
        StandInCoolers.install("br52")
        val client = blackShark()
        client.connect(scan(Br52Protocol.SCAN_NAMES))
        idle()
        assertTrue(states.toString(), client.isReady)

        assertTrue(client.replaceModeBatch(listOf(Br52Protocol.setWorkMode(Br52Protocol.MODE_CUSTOM, 3), Br52Protocol.queryMode())))
        idle()
        val state = notified.mapNotNull(Br52StateParser::parse).fold(Br52StateParser.State(), Br52StateParser::merge)
        assertEquals(Br52Protocol.MODE_CUSTOM, state.modeWire)
        assertEquals(3, state.gearWire)
        assertTrue(client.isReady)
    }

    @Test
    fun br4SilentModeIsReportedBack() {
        StandInCoolers.install("br4")
        val client = blackShark()
        client.connect(scan(Br4Protocol.BR42_NAMES), strictReplyHeaders = false)
        idle()

        Br4Protocol.setWorkMode(Br4Protocol.MODE_SILENT).forEach { assertTrue(client.enqueue(it)) }
        idle()
        assertEquals(Br4Protocol.MODE_SILENT, notified.mapNotNull(Br4StateParser::parse).last { it.modeWire != null }.modeWire)
    }

    @Test
    fun redMagicOverclockIsReadBackAndPowerOffNotified() {
        StandInCoolers.install("redmagic")
        var state = RedMagicState()
        val client = RedMagicBleManager(app)
        client.addListener(object : RedMagicBleManager.Listener {
            override fun onCharacteristic(shortUuid: String, value: ByteArray) { state = RedMagicStateParser.apply(shortUuid, value, state) }
        })
        client.connect(scan(BleDeviceIdentity.redMagic6PlusNames), "redmagic_6_pro_plus")
        idle()
        assertTrue(client.isReady)

        assertTrue(client.enqueueWrite("1017", RedMagicProtocol.overclock(true)))
        client.requestModeState()
        idle()
        assertEquals(true, state.overclock)
        assertTrue(client.enqueuePowerWrite(RedMagicProtocol.powerOff()))
        idle()
        assertEquals(false, state.powered)
        assertEquals(0, state.rpm)
    }
}
