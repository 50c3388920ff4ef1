/*
 * Drives RedMagicBleManager through Robolectric's Bluetooth shadows. Each test first registers
 * characteristics on the shared GATT service with characteristic(). readyClient then connects,
 * lets the shadow GATT discover that service and idles the main looper until the client is ready.
 * The listener records notifications in seen and write acknowledgements in acks as
 * "shortUuid:hex:transaction", and the tests compare against these. The cases cover framed writes
 * and parsed notifications, refusing lighting while cooling is stopped, and dropping queued writes
 * after a physical power-off.
 */
package com.b9x.controller.redmagic

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class RedMagicBleManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val device = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01")
    /**
     * Created empty; characteristic() adds to it, and this must happen before readyClient so
     * discovery finds every characteristic.
     */
    private val service = BluetoothGattService(RedMagicProtocol.CONTROL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    /**
     * Only values delivered as notifications are recorded here; read results are ignored by the
     * listener.
     */
    private val seen = mutableListOf<Pair<String, ByteArray>>()
    private val acks = mutableListOf<String>()

    /**
     * Each characteristic gets write permission, and notifying ones also get a CCCD descriptor,
     * which enabling notifications writes to.
     */
    private fun characteristic(uuid: java.util.UUID, properties: Int) =
        BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE).also {
            if (properties and PROPERTY_NOTIFY != 0) it.addDescriptor(BluetoothGattDescriptor(RedMagicProtocol.CCCD, 0))
            service.addCharacteristic(it)
        }

    /**
     * Runs every task queued on the paused main looper, which is where the client's GATT callbacks
     * are delivered.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Connects through the shadows until the client reports its transport ready. */
    private fun readyClient(): Pair<RedMagicBleManager, ShadowBluetoothGatt> {
        // The permission is granted before the client is created and connects.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val client = RedMagicBleManager(app)
        client.addListener(object : RedMagicBleManager.Listener {
            override fun onCharacteristic(shortUuid: String, value: ByteArray, notification: Boolean) { if (notification) seen += shortUuid to value }
            override fun onWriteAcknowledged(shortUuid: String, value: ByteArray, transaction: Long) { acks += "$shortUuid:${RedMagicBleManager.hex(value)}:$transaction" }
        })
        client.connect(device, "redmagic_8_pro")
        // connect must have opened exactly one GATT on the shadow device, which single() checks.
        val gatt = shadowOf(device).bluetoothGatts.single()
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        shadow.addDiscoverableService(service)
        // Notification is allowed for each characteristic on the shadow, so enabling notifications
        // succeeds on every notifying one.
        service.characteristics.forEach(shadow::allowCharacteristicNotification)
        // Delivers the connected state; the idle that follows lets discovery and setup finish
        // before isReady is checked.
        shadow.notifyConnection(device.address)
        idle()
        assertTrue(client.isReady)
        return client to shadow
    }

    @Test
    fun writeReachesTheCharacteristicAsFramedAndNotificationsComeBackParsed() {
        characteristic(RedMagicProtocol.POWER, PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY)
        val status = characteristic(RedMagicProtocol.STATUS, PROPERTY_READ or PROPERTY_NOTIFY)
        val (client, shadow) = readyClient()

        // The returned transaction id appears as the last field of the acknowledgement checked
        // below.
        val transaction = client.beginPowerTransaction()
        // The frame is written unchanged, and the acknowledgement line carries the hex of the
        // written bytes.
        assertTrue(client.enqueuePowerWrite(RedMagicProtocol.powerOn()))
        idle()
        assertArrayEquals(RedMagicProtocol.powerOn(), shadow.latestWrittenBytes)
        assertEquals(listOf("1011:02:$transaction"), acks)
        // Writes go only to characteristics the device offers, and only writable ones.
        assertFalse(client.enqueueWrite("1017", RedMagicProtocol.overclock(true)))
        assertFalse(client.enqueueWrite("1015", byteArrayOf(1)))

        // Simulates the device pushing a three-byte status value; the listener receives it with
        // notification set, so it lands in seen.
        shadow.gattCallback.onCharacteristicChanged(shadowOf(device).bluetoothGatts.single(), status, byteArrayOf(0x08, 0x0B, 0xB8.toByte()))
        idle()
        val (uuid, value) = seen.single()
        // RedMagicStateParser turns the raw notification into state with rpm 3000.
        assertEquals(3000, RedMagicStateParser.apply(uuid, value).rpm)
    }

    @Test
    fun lightingIsRefusedWhileCoolingIsStoppedUnlessDesktopSafe() {
        characteristic(RedMagicProtocol.POWER, PROPERTY_WRITE)
        characteristic(RedMagicProtocol.LIGHT, PROPERTY_WRITE)
        val (client, shadow) = readyClient()
        // Once cooling is marked stopped, enqueueLightingBatch returns false and nothing is
        // written.
        client.observeCoolingStopped(true)
        assertFalse(client.enqueueLightingBatch(listOf(RedMagicProtocol.lightStatic(0x102030))))
        // With desktop lighting allowed, the same batch is accepted and written.
        client.setDesktopLightingAllowed(true)
        assertTrue(client.enqueueLightingBatch(listOf(RedMagicProtocol.lightStatic(0x102030))))
        idle()
        // The last written bytes equal the lighting frame, so it reached the characteristic
        // unchanged.
        assertArrayEquals(RedMagicProtocol.lightStatic(0x102030), shadow.latestWrittenBytes)
    }

    @Test
    fun aPhysicalOffDropsQueuedWritesThatWouldWakeTheCooler() {
        characteristic(RedMagicProtocol.POWER, PROPERTY_WRITE)
        characteristic(RedMagicProtocol.LIGHT, PROPERTY_WRITE)
        characteristic(RedMagicProtocol.SMART, PROPERTY_WRITE)
        val (client, _) = readyClient()
        // The first write is on the air; the rest wait behind it.
        client.enqueueWrite("1011", RedMagicProtocol.powerOff())
        client.enqueueWrite("1013", RedMagicProtocol.lightStatic(0x102030))
        client.enqueueWrite("1011", RedMagicProtocol.powerOn())
        client.enqueueWrite("1018", RedMagicProtocol.smart(false))
        // Called while three writes wait behind powerOff; afterwards only powerOff (03) and
        // smart(false) (00) are acknowledged, so the queued light and powerOn frames were dropped
        // and the smart write kept.
        client.cancelWritesAfterPhysicalOff()
        idle()
        // Transaction 0 appears because no power transaction was begun in this test.
        assertEquals(listOf("1011:03:0", "1018:00:0"), acks)
    }
}
