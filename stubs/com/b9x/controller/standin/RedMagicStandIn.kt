// Stand-in for a BLE cooler device: a RedMagic cooler with one characteristic per setting and reading.
package com.b9x.controller.standin

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattService
import com.b9x.controller.redmagic.RedMagicProtocol

/**
 * Each characteristic holds its current value: a write becomes the value that is read and
 * notified back. Powering off turns the status to 05 7F, powering on back to the fan speed.
 */
class RedMagicStandIn : StandInCooler("RM Magcooler 6pro", "02:0B:4A:41:00:01") {
    private val control = BluetoothGattService(RedMagicProtocol.CONTROL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val info = BluetoothGattService(RedMagicProtocol.uuid16("180a"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val setting = PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY
    private val reading = PROPERTY_READ or PROPERTY_NOTIFY
    private val running = byteArrayOf(0x08, 0x0C, 0x80.toByte())

    private val power = characteristic(control, RedMagicProtocol.POWER, setting, RedMagicProtocol.powerOn())
    private val status = characteristic(control, RedMagicProtocol.STATUS, reading, running)

    init {
        characteristic(control, RedMagicProtocol.FAN, setting, byteArrayOf(RedMagicProtocol.MANUAL_FAN_RAW[0].toByte()))
        characteristic(control, RedMagicProtocol.LIGHT, setting, RedMagicProtocol.lightColorful())
        characteristic(control, RedMagicProtocol.TEMPERATURE, reading, byteArrayOf(26))
        characteristic(control, RedMagicProtocol.OVERCLOCK, setting, RedMagicProtocol.overclock(false))
        characteristic(control, RedMagicProtocol.SMART, setting, RedMagicProtocol.smart(false))
        characteristic(control, RedMagicProtocol.RPM_LEGACY, reading, byteArrayOf(0x0C, 0x80.toByte()))
        characteristic(control, RedMagicProtocol.POWER_LEGACY, reading, byteArrayOf(10))
        characteristic(info, RedMagicProtocol.FIRMWARE_REVISION, PROPERTY_READ, "standin-ble".toByteArray(Charsets.US_ASCII))
        characteristic(info, RedMagicProtocol.SOFTWARE_REVISION, PROPERTY_READ, "standin-1.0".toByteArray(Charsets.US_ASCII))
    }

    override val services = listOf(control, info)
    override val advertisedService: java.util.UUID = RedMagicProtocol.ADVERTISEMENT_SERVICE

    override fun written(characteristic: BluetoothGattCharacteristic, value: ByteArray): List<Pair<BluetoothGattCharacteristic, ByteArray>> {
        val answers = mutableListOf(characteristic to value)
        if (characteristic === power) when (value.firstOrNull()?.toInt()) {
            0x02 -> answers += status to running
            0x03 -> answers += status to byteArrayOf(0x05, 0x7F)
        }
        @Suppress("DEPRECATION") answers.forEach { (c, v) -> c.value = v }
        return answers
    }
}
