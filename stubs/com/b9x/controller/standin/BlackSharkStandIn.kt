// Stand-in for a BLE cooler device: a Black Shark BR52 or BR4 cooler on the legacy write/notify service.
package com.b9x.controller.standin

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.b9x.controller.blacksharklegacy.Br4Protocol
import com.b9x.controller.blacksharklegacy.Br52Protocol

/**
 * Frames are [length, command, type, 0, payload...] both ways. A setting is acknowledged with
 * status 1 under its own command and type; a query is answered with the current value.
 */
class BlackSharkStandIn private constructor(name: String, address: String, private val br4: Boolean) : StandInCooler(name, address) {
    companion object {
        fun br52() = BlackSharkStandIn(Br52Protocol.SCAN_NAMES.first(), "02:0B:52:00:00:01", false)
        fun br4() = BlackSharkStandIn(Br4Protocol.BR42_NAMES.first(), "02:0B:42:00:00:01", true)
        private val FIRMWARE = "standin-1.0".toByteArray(Charsets.US_ASCII)
        /**
         * The cold-side and other temperatures and the fan speed below are constants, so every
         * query gets the same readings. A real cooler instead reports values measured by its
         * sensors, which change while it runs.
         */
        private const val COLD_C = 18
        private const val OTHER_C = 35
        private const val RPM = 3000
    }

    private val service = BluetoothGattService(if (br4) Br4Protocol.SERVICE else Br52Protocol.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val write = characteristic(service, if (br4) Br4Protocol.WRITE else Br52Protocol.WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE)
    private val notify = characteristic(service, if (br4) Br4Protocol.NOTIFY else Br52Protocol.NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
    override val services = listOf(service)
    override val advertisedService = service.uuid!!

    // BR52 wire modes 1..4 (gear only in 4); BR4 wire modes 0, 45, 50, 250.
    private var mode = if (br4) Br4Protocol.MODE_SMART else Br52Protocol.MODE_SMART
    private var gear = 0
    private var table = 0
    private var protection = 0
    private var threshold = 0
    private var timerUnits = 0
    private var lightMode = 0
    /** BR52 light settings by sub-mode (0 standard, 1 temperature); BR4 keeps one 43-byte setting. */
    private val lights = mutableMapOf(0 to intArrayOf(0, 6, 0x2C, 1, 100, 0, 0, 0, 0, 0, 0, 0))
    private var br4Light = IntArray(43).also { it[0] = 6 }
    private val macro = sortedMapOf<Int, IntArray>()

    override fun written(characteristic: BluetoothGattCharacteristic, value: ByteArray): List<Pair<BluetoothGattCharacteristic, ByteArray>> {
        if (characteristic.uuid != write.uuid || value.size < 5 || value[0].toInt() and 255 != value.size || value[3].toInt() != 0) return emptyList()
        val cmd = value[1].toInt() and 255
        val type = value[2].toInt() and 255
        val p = IntArray(value.size - 4) { value[it + 4].toInt() and 255 }
        return (if (br4) br4(cmd, type, p) else br52(cmd, type, p)).map { notify to it }
    }

    private fun frame(cmd: Int, type: Int, vararg payload: Int) =
        byteArrayOf((4 + payload.size).toByte(), cmd.toByte(), type.toByte(), 0) + ByteArray(payload.size) { payload[it].toByte() }

    private fun ack(cmd: Int, type: Int) = listOf(frame(cmd, type, 1))
    private fun firmware(cmd: Int, type: Int) = listOf(frame(cmd, type, *IntArray(FIRMWARE.size) { FIRMWARE[it].toInt() }))

    private fun br52(cmd: Int, type: Int, p: IntArray): List<ByteArray> = when (cmd to type) {
        0x05 to 0x00 -> { mode = p[0]; gear = p.getOrElse(1) { 0 }; ack(cmd, type) }
        0x07 to 0x00 -> { table = p[0]; ack(cmd, type) }
        0x08 to 0x00 -> { timerUnits = p[0]; ack(cmd, type) }
        0x06 to 0x00 -> { protection = p[0]; ack(cmd, type) }
        0x06 to 0x10 -> { threshold = p[0]; ack(cmd, type) }
        0x01 to 0x00 -> { lightMode = p[0]; ack(cmd, type) }
        0x01 to 0x10 -> when (p[0]) {
            // A macro is stored frame by frame; only its last frame is answered, with type 0x28.
            2 -> {
                if (p[2] == 0) macro.clear()
                macro[p[2]] = p
                if (p[2] + 1 == p[1]) { lightMode = 2; listOf(frame(cmd, 0x28, 1)) } else emptyList()
            }
            else -> { lights[p[0]] = p; lightMode = p[0]; ack(cmd, type) }
        }
        0x04 to 0x30 -> firmware(cmd, type)
        0x05 to 0x08 -> listOf(frame(cmd, type, mode, gear))
        0x06 to 0x20 -> listOf(frame(cmd, type, COLD_C, OTHER_C, RPM and 255, RPM shr 8, 0))
        0x01 to 0x08 -> listOf(frame(cmd, type, lightMode))
        0x01 to 0x20 -> when {
            lightMode == 3 -> listOf(frame(cmd, type, 3))
            lightMode == 2 && macro.isNotEmpty() -> macro.values.map { frame(cmd, type, *it) }
            else -> listOf(frame(cmd, type, *(lights[lightMode] ?: lights.getValue(0))))
        }
        0x07 to 0x08 -> listOf(frame(cmd, type, table))
        0x06 to 0x0A -> listOf(frame(cmd, type, protection))
        0x06 to 0x18 -> listOf(frame(cmd, type, protection, threshold))
        0x08 to 0x08 -> listOf(frame(cmd, type, timerUnits))
        else -> emptyList()
    }

    private fun br4(cmd: Int, type: Int, p: IntArray): List<ByteArray> = when (cmd to type) {
        0x02 to 0x00 -> { mode = p[0]; ack(cmd, type) }
        0x05 to 0x00 -> ack(cmd, type)
        0x08 to 0x00 -> { timerUnits = p[0]; ack(cmd, type) }
        0x01 to 0x20 -> { br4Light = p; ack(cmd, type) }
        0x02 to 0x10 -> listOf(frame(cmd, type, mode))
        // The temperature is a little-endian word at bytes 5 and 6.
        0x06 to 0x00 -> listOf(frame(cmd, type, 0, COLD_C, 0, 0))
        0x04 to 0x30 -> firmware(cmd, type)
        0x01 to 0x18 -> listOf(frame(cmd, type, *br4Light))
        0x08 to 0x08 -> listOf(frame(cmd, type, timerUnits))
        0x06 to 0x28 -> listOf(frame(cmd, type, 0xF6))
        else -> emptyList()
    }
}
