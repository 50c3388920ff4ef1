// Stand-in for a BLE cooler device: puts one cooler in range of Robolectric's Bluetooth shadows.
package com.b9x.controller.standin

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.b9x.controller.redmagic.RedMagicProtocol
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.UUID

object StandInCoolers {
    /**
     * Puts one stand-in cooler of [family] ("br52", "br4", "redmagic" or "redmagic8") in range: it is in the
     * LE scanner's results and answers the GATT connection the app opens to its address.
     * BR62 and Flydigi have blank service UUIDs in the app, so they get none.
     */
    fun install(family: String): StandInCooler {
        val cooler = when (family.trim().lowercase(Locale.ROOT)) {
            "br52" -> BlackSharkStandIn.br52()
            "br4" -> BlackSharkStandIn.br4()
            "redmagic" -> RedMagicStandIn.sixProPlus()
            "redmagic8" -> RedMagicStandIn.eightPro()
            "br62", "flydigi" -> throw IllegalArgumentException("$family: the app's service UUID is blank, no stand-in")
            else -> throw IllegalArgumentException("Unknown cooler family: $family")
        }
        cooler.install()
        return cooler
    }
}

abstract class StandInCooler(val name: String, val address: String) {
    protected abstract val services: List<BluetoothGattService>
    /** The service UUID carried in the advertisement. */
    protected abstract val advertisedService: UUID

    /** Takes one written value; returns the notifications the cooler answers with, in order. */
    protected abstract fun written(characteristic: BluetoothGattCharacteristic, value: ByteArray): List<Pair<BluetoothGattCharacteristic, ByteArray>>

    private val main = Handler(Looper.getMainLooper())
    private lateinit var device: BluetoothDevice

    fun install() {
        val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor(::link)
        val record = ScanRecord.parseFromBytes(advertisement())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Advertises while no link is open: every interval each running scan whose filters are
        // empty or match gets the result.
        main.post(object : Runnable {
            override fun run() {
                if (shadowOf(device).bluetoothGatts.none { shadowOf(it).isConnected }) {
                    val result = ScanResult(device, record, -48, SystemClock.elapsedRealtimeNanos())
                    scanner.activeScans.filter { scan -> scan.scanFilters().let { it.isNullOrEmpty() || it.any { f -> f.matches(result) } } }
                        .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
                }
                main.postDelayed(this, ADVERTISING_INTERVAL_MS)
            }
        })
    }

    /** Flags, the complete local name and the service UUID, as AD structures. */
    private fun advertisement(): ByteArray {
        val name = name.toByteArray(Charsets.UTF_8)
        val short = RedMagicProtocol.shortUuid(advertisedService)
        val uuid = if (short != null) {
            val id = short.toInt(16)
            byteArrayOf(3, 0x03, id.toByte(), (id shr 8).toByte())
        } else {
            val le = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(advertisedService.leastSignificantBits).putLong(advertisedService.mostSignificantBits).array()
            byteArrayOf(17, 0x07) + le
        }
        return byteArrayOf(2, 0x01, 0x06) + uuid + byteArrayOf((name.size + 1).toByte(), 0x09) + name
    }

    /** Offers the services to a new connection and answers the app's writes through its callback. */
    private fun link(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        services.forEach { service ->
            shadow.addDiscoverableService(service)
            service.characteristics.filter { it.properties and NOTIFYING != 0 }.forEach(shadow::allowCharacteristicNotification)
        }
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = app.onConnectionStateChange(g, status, state)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
            override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
                app.onCharacteristicRead(g, c, value, status)

            @Deprecated("Platform callback below API 33")
            override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
                @Suppress("DEPRECATION") app.onCharacteristicRead(g, c, status)

            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                @Suppress("DEPRECATION") val value = c.value?.copyOf() ?: ByteArray(0)
                app.onCharacteristicWrite(g, c, status)
                val answers = written(c, value)
                main.post { answers.forEach { (n, v) -> notify(g, app, n, v) } }
            }
        })
        main.post { if (!shadow.isClosed) shadow.notifyConnection(address) }
    }

    /** Drops every open link, as a cooler restarting does; it advertises again after. */
    protected fun dropLinks() {
        main.post { shadowOf(device).bluetoothGatts.filter { shadowOf(it).isConnected }.forEach { shadowOf(it).notifyDisconnection(address) } }
    }

    /** A notification goes out only while the app has it enabled in the characteristic's CCCD. */
    @Suppress("DEPRECATION")
    private fun notify(gatt: BluetoothGatt, app: BluetoothGattCallback, c: BluetoothGattCharacteristic, value: ByteArray) {
        val shadow = shadowOf(gatt)
        val cccd = c.getDescriptor(RedMagicProtocol.CCCD)?.value
        if (shadow.isClosed || !shadow.isConnected || cccd == null || cccd.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) return
        c.value = value
        app.onCharacteristicChanged(gatt, c, value)
    }

    protected fun characteristic(service: BluetoothGattService, uuid: UUID, properties: Int, value: ByteArray? = null) =
        BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).also {
            if (properties and NOTIFYING != 0) {
                it.addDescriptor(BluetoothGattDescriptor(RedMagicProtocol.CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            }
            @Suppress("DEPRECATION") if (value != null) it.value = value
            service.addCharacteristic(it)
        }

    private companion object {
        const val ADVERTISING_INTERVAL_MS = 200L
        const val NOTIFYING = BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE
    }
}
