// Stand-in for a BLE cooler device: a RedMagic cooler with one characteristic per setting and reading.
package com.b9x.controller.standin

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattService
import com.b9x.controller.redmagic.RedMagicProtocol
import com.b9x.controller.redmagic.RedMagicTelinkOtaProtocol
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.zip.CRC32

/**
 * Each characteristic holds its current value: a write becomes the value that is read and
 * notified back. Powering off turns the status to 05 7F, powering on back to the fan speed.
 * The 8 Pro also takes a Telink OTA image (see [ota]).
 */
class RedMagicStandIn private constructor(name: String, address: String, firmware: String, eightPro: Boolean) : StandInCooler(name, address) {
    companion object {
        fun sixProPlus() = RedMagicStandIn("RM Magcooler 6pro", "02:0B:4A:41:00:01", "standin-1.0", false)
        fun eightPro() = RedMagicStandIn("RM Magcooler 8pro", "02:0B:4A:41:00:08", "V8.3.0", true)
    }

    private val control = BluetoothGattService(RedMagicProtocol.CONTROL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val info = BluetoothGattService(RedMagicProtocol.uuid16("180a"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val otaService = BluetoothGattService(UUID.fromString(RedMagicTelinkOtaProtocol.SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val setting = PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY
    private val reading = PROPERTY_READ or PROPERTY_NOTIFY
    private val running = byteArrayOf(0x08, 0x0C, 0x80.toByte())

    private val power = characteristic(control, RedMagicProtocol.POWER, setting, RedMagicProtocol.powerOn())
    private val status = characteristic(control, RedMagicProtocol.STATUS, reading, running)
    private val revision = characteristic(info, RedMagicProtocol.SOFTWARE_REVISION, PROPERTY_READ, firmware.toByteArray(Charsets.US_ASCII))
    private val otaWrite = characteristic(otaService, UUID.fromString(RedMagicTelinkOtaProtocol.CHARACTERISTIC), PROPERTY_WRITE)

    init {
        characteristic(control, RedMagicProtocol.FAN, setting, byteArrayOf(RedMagicProtocol.MANUAL_FAN_RAW[0].toByte()))
        characteristic(control, RedMagicProtocol.LIGHT, setting, RedMagicProtocol.lightColorful())
        characteristic(control, RedMagicProtocol.TEMPERATURE, reading, byteArrayOf(26))
        characteristic(control, RedMagicProtocol.OVERCLOCK, setting, RedMagicProtocol.overclock(false))
        characteristic(control, RedMagicProtocol.SMART, setting, RedMagicProtocol.smart(false))
        characteristic(control, RedMagicProtocol.RPM_LEGACY, reading, byteArrayOf(0x0C, 0x80.toByte()))
        characteristic(control, RedMagicProtocol.POWER_LEGACY, reading, byteArrayOf(10))
        characteristic(info, RedMagicProtocol.FIRMWARE_REVISION, PROPERTY_READ, "standin-ble".toByteArray(Charsets.US_ASCII))
    }

    override val services = if (eightPro) listOf(control, info, otaService) else listOf(control, info)
    override val advertisedService: java.util.UUID = RedMagicProtocol.ADVERTISEMENT_SERVICE

    override fun written(characteristic: BluetoothGattCharacteristic, value: ByteArray): List<Pair<BluetoothGattCharacteristic, ByteArray>> {
        if (characteristic === otaWrite) {
            ota(value)
            return emptyList()
        }
        val answers = mutableListOf(characteristic to value)
        if (characteristic === power) when (value.firstOrNull()?.toInt()) {
            0x02 -> answers += status to running
            0x03 -> answers += status to byteArrayOf(0x05, 0x7F)
        }
        @Suppress("DEPRECATION") answers.forEach { (c, v) -> c.value = v }
        return answers
    }

    /** Data blocks taken so far, in order; the next one must carry index [nextBlock]. */
    private val image = ByteArrayOutputStream()
    private var nextBlock = 0

    /**
     * One Telink OTA frame. A block is [index LE, 16 bytes, CRC-16 LE of the 18 before]; the end
     * frame is [02 FF, last index LE, its complement LE, zeros]. A block out of order or with a bad
     * CRC ends the transfer with a restart into the old firmware. After the end frame the cooler
     * restarts; the image becomes its firmware only when it is whole: KNLT marker at 8, its own
     * length at 24, the complemented CRC32 of everything before its last 4 bytes there, the rest of
     * the last block 0xFF. It then reports the first version string (V8.5.2R3) the image holds.
     */
    private fun ota(frame: ByteArray) {
        fun u16(at: Int) = (frame[at].toInt() and 255) or ((frame[at + 1].toInt() and 255) shl 8)
        if (frame.size != 20) return restart(null)
        if (u16(0) == 0xFF02) {
            val last = u16(2)
            val whole = last == nextBlock - 1 && u16(4) == last.inv() and 0xFFFF && (6 until 20).all { frame[it].toInt() == 0 }
            return restart(if (whole) installable(image.toByteArray()) else null)
        }
        var crc = 0xFFFF
        for (i in 0 until 18) {
            crc = crc xor (frame[i].toInt() and 255)
            repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
        }
        if (u16(0) != nextBlock || u16(18) != crc) return restart(null)
        image.write(frame, 2, 16)
        nextBlock++
    }

    /** The revision a whole image names; null when it is not whole or names none (the old one stays). */
    private fun installable(padded: ByteArray): String? {
        if (padded.size < 32) return null
        fun u32(at: Int) = (0..3).fold(0L) { n, i -> n or ((padded[at + i].toLong() and 255) shl (8 * i)) }
        val size = u32(24).toInt()
        if (size !in 32..padded.size || padded.size - size >= 16 || (size until padded.size).any { padded[it] != 0xFF.toByte() }) return null
        if (String(padded, 8, 4, Charsets.US_ASCII) != "KNLT") return null
        val crc = CRC32().apply { update(padded, 0, size - 4) }.value
        if (u32(size - 4) != crc xor 0xFFFFFFFFL) return null
        return Regex("""V[0-9]+\.[0-9]+\.[0-9]+(R[0-9]+)?""").find(String(padded, 0, size, Charsets.ISO_8859_1))?.value
    }

    /** Drops the links and boots: into [installed] when it is given, else into the firmware it had. */
    private fun restart(installed: String?) {
        image.reset()
        nextBlock = 0
        @Suppress("DEPRECATION") if (installed != null) revision.value = installed.toByteArray(Charsets.US_ASCII)
        dropLinks()
    }
}
