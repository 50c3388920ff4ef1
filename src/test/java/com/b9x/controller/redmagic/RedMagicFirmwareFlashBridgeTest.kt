/*
 * Runs RedMagicFirmwareFlashBridge.flash over Robolectric's GATT shadow using a synthetic image
 * built by image(). The bridge's own GATT callback is wrapped so each written block is copied into
 * written, and the block at index refuseAt can be answered with GATT_FAILURE. One test checks that
 * blocks match RedMagicTelinkOtaProtocol.packet in order and that a refusal ends the run with a
 * FAILED result. The other checks that the end packet follows the last block and that DONE is
 * reported once the device disconnects.
 */
package com.b9x.controller.redmagic

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import java.util.zip.CRC32
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt

@RunWith(RobolectricTestRunner::class)
class RedMagicFirmwareFlashBridgeTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val device = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:02")
    private val written = mutableListOf<ByteArray>()
    private val results = mutableListOf<String>()

    /** A Telink BIN the protocol accepts: KNLT marker, its own length at 24, complemented CRC32 last. */
    private fun image(): RedMagicFirmwareFlashBridge.Image {
        // 0x404 is 1028 bytes, filled with their own index truncated to a byte, so the contents
        // vary along the image.
        val b = ByteArray(0x404) { it.toByte() }
        "KNLT".toByteArray().copyInto(b, 8)
        // Writes the image size, 1028, as four little-endian bytes at offset 24.
        for (i in 0..3) b[24 + i] = (b.size ushr (8 * i)).toByte()
        // The CRC covers every byte except the last four, is complemented by xor with 0xFFFFFFFF
        // and goes little-endian into those four.
        val crc = CRC32().apply { update(b, 0, b.size - 4) }.value xor 0xFFFFFFFFL
        for (i in 0..3) b[b.size - 4 + i] = (crc ushr (8 * i)).toByte()
        // getOrThrow fails the test if prepare rejects the image; the file name yields the
        // revision "8.5.2R3" checked later.
        return RedMagicFirmwareFlashBridge.prepare("V8.5.2R3.bin", b).getOrThrow()
    }

    /** Starts a flash and records every block the cooler receives; a block at refuseAt gets a GATT error. */
    private fun run(image: RedMagicFirmwareFlashBridge.Image, refuseAt: Int): ShadowBluetoothGatt {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val bridge = RedMagicFirmwareFlashBridge(app)
        bridge.flash(device, image, object : RedMagicFirmwareFlashBridge.Listener {
            override fun onProgress(sent: Int, total: Int) {}
            override fun onFinished(result: String) { results += result }
        })
        // flash has opened exactly one GATT, and its shadow is taken before any connection event
        // is delivered.
        val shadow = Shadow.extract<ShadowBluetoothGatt>(shadowOf(device).bluetoothGatts.single())
        // One write-only characteristic at the protocol's UUIDs is added before the connection, so
        // discovery finds it.
        val service = BluetoothGattService(UUID.fromString(RedMagicTelinkOtaProtocol.SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(RedMagicTelinkOtaProtocol.CHARACTERISTIC),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        shadow.addDiscoverableService(service)
        // The bridge's callback is saved before being replaced, so the wrapper can forward every
        // event to it.
        val inner = shadow.gattCallback
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = inner.onConnectionStateChange(g, status, state)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = inner.onServicesDiscovered(g, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                // The value is copied because the characteristic's value is set again for the next
                // block.
                written += c.value.copyOf()
                // Indices are zero-based, so refuseAt = 3 fails the fourth block; -1 never
                // matches.
                inner.onCharacteristicWrite(g, c, if (written.size - 1 == refuseAt) BluetoothGatt.GATT_FAILURE else status)
            }
        })
        shadow.notifyConnection(device.address)
        shadowOf(Looper.getMainLooper()).idle()
        return shadow
    }

    @Test
    fun blocksGoOutInOrderAndARefusedBlockStopsTheRun() {
        val image = image()
        run(image, refuseAt = 3)
        // Blocks 0 to 3 are sent, and nothing follows the refused one.
        assertEquals(4, written.size)
        written.forEachIndexed { i, block -> assertArrayEquals(RedMagicTelinkOtaProtocol.packet(image.bytes, i), block) }
        assertTrue(results.single().startsWith("FAILED:"))
    }

    @Test
    fun theEndPacketFollowsTheLastBlockAndARestartCompletesTheFlash() {
        val image = image()
        val shadow = run(image, refuseAt = -1)
        // Every data block is sent plus one end packet.
        assertEquals(image.packets + 1, written.size)
        // The end packet carries the index of the last block, packets - 1.
        assertArrayEquals(RedMagicTelinkOtaProtocol.end(image.packets - 1), written.last())
        assertEquals("8.5.2R3", image.revision)
        shadow.notifyDisconnection(device.address)
        shadowOf(Looper.getMainLooper()).idle()
        // Only one result arrives, DONE with the packet count, and it is checked after the
        // disconnection is delivered.
        assertEquals(listOf("DONE:${image.packets}"), results)
    }
}
