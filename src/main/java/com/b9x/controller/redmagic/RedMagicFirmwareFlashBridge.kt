/*
 * Validates a firmware image and streams it to the cooler's OTA characteristic over a separate
 * GATT link, one acknowledged write at a time. prepare builds an Image from bytes or from a
 * content Uri. flash opens the link, and the callback object moves every GATT event onto the main
 * looper. There, service discovery leads to sendNext, and each write acknowledgement reaches
 * written, which sends the next frame. All run state lives in fields that finish clears, and a
 * generation counter makes late events and timeouts from an ended run do nothing.
 */
package com.b9x.controller.redmagic

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import java.util.UUID

/**
 * Firmware-light flash path: checks a picked Telink BIN and writes it, block by block, to the
 * cooler's OTA characteristic. Results start with DONE: (the cooler restarted after the end
 * packet), TRANSFERRED: (every block and the end packet were accepted, no restart seen) or
 * FAILED:.
 */
@SuppressLint("MissingPermission")
class RedMagicFirmwareFlashBridge(context: Context) {
    /**
     * Built by prepare after validation, with its own copy of the bytes.
     */
    class Image(val name: String, val bytes: ByteArray) {
        /** Target version named by the file (e.g. "V8.5.2R3.bin"); null when the name carries none. */
        val revision: String? = Regex("""(?i)v?[0-9]+\.[0-9]+\.[0-9]+(?:R[0-9]+)?""").findAll(name)
            .mapNotNull { RedMagicPostFlashVerification.normalize(it.value) }.firstOrNull()
        /**
         * Recomputed from the byte count on each read; a transfer sends this many blocks and then
         * one end packet.
         */
        val packets: Int get() = RedMagicTelinkOtaProtocol.packetCount(bytes)
    }

    interface Listener {
        fun onProgress(sent: Int, total: Int)
        fun onFinished(result: String)
    }

    companion object {
        /**
         * Each write has this long to be acknowledged; the next write, or the end of the run,
         * replaces the timer.
         */
        private const val WRITE_TIMEOUT_MS = 3_000L
        /** The cooler checks the image and restarts after the end packet; a link still up after this counts as unconfirmed. */
        private const val RESTART_WAIT_MS = 10_000L

        /**
         * validate throws on a bad image, and runCatching turns that into a failed Result. The
         * copy keeps later changes to the caller's array out of the transfer.
         */
        fun prepare(name: String, bytes: ByteArray): Result<Image> = runCatching {
            RedMagicTelinkOtaProtocol.validate(bytes)
            Image(name, bytes.copyOf())
        }

        /**
         * Reads the name and bytes from the Uri, then goes through the byte overload, so both
         * entry points validate the same way; any thrown error ends up in the failed Result.
         */
        fun prepare(context: Context, uri: Uri): Result<Image> = runCatching {
            val resolver = context.contentResolver
            // A missing row or a null name falls back to the Uri's last path segment, then to an
            // empty name, which only leaves revision null.
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            } ?: uri.lastPathSegment.orEmpty()
            // Reading stops one byte past the largest accepted image, so an oversized file fails validation.
            val bytes = requireNotNull(resolver.openInputStream(uri)) { "无法读取所选文件" }.use { input ->
                val buffer = ByteArray(RedMagicTelinkOtaProtocol.MAX_SIZE + 1)
                // read may return fewer bytes than asked, so the loop keeps filling until the
                // buffer is full or read returns -1 at end of stream.
                var size = 0
                while (size < buffer.size) {
                    val n = input.read(buffer, size, buffer.size - size)
                    if (n < 0) break
                    size += n
                }
                buffer.copyOf(size)
            }
            name to bytes
        }.mapCatching { (name, bytes) -> prepare(name, bytes).getOrThrow() }
    }

    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var target: BluetoothGattCharacteristic? = null
    private var image: Image? = null
    private var listener: Listener? = null
    /** Next block to send; packetCount means the end packet, past it the transfer waits for the restart. */
    private var next = 0
    private var generation = 0L
    private var timeout: Runnable? = null

    val active: Boolean get() = gatt != null

    /**
     * Returns false without calling the listener while a run is active. When connectGatt fails, it
     * reports FAILED through the listener and then returns false. The token ties the new callback
     * object and its timeouts to this run.
     */
    fun flash(device: BluetoothDevice, image: Image, listener: Listener): Boolean {
        if (gatt != null) return false
        val token = ++generation
        this.image = image
        this.listener = listener
        next = 0
        // autoConnect false asks for a direct connection; an exception from connectGatt counts the
        // same as a null link.
        gatt = runCatching { device.connectGatt(app, false, callback(token), BluetoothDevice.TRANSPORT_LE) }.getOrNull()
        if (gatt == null) {
            finish("FAILED:未建立 GATT")
            return false
        }
        // Covers connecting and service discovery; the first write's arm replaces it with the
        // per-write timeout.
        arm(token, 20_000L, "FAILED:连接或服务发现超时")
        return true
    }

    fun cancel() {
        if (gatt != null) finish("FAILED:已取消")
    }

    /**
     * At most one timeout is pending, because the previous one is removed before the new one is
     * posted; the token check turns a timeout from an ended run into a no-op.
     */
    private fun arm(token: Long, delayMs: Long, result: String) {
        timeout?.let(main::removeCallbacks)
        timeout = Runnable { if (token == generation) finish(result) }.also { main.postDelayed(it, delayMs) }
    }

    /**
     * Sends frame number next without advancing it; written does that once the write is
     * acknowledged.
     */
    private fun sendNext(token: Long) {
        val link = gatt ?: return
        val characteristic = target ?: return
        val img = image ?: return
        val total = img.packets
        if (next > total) return
        // With total = 3, next values 0..2 send blocks 0..2, and next = 3 sends end(2), the index
        // of the last block.
        val frame = if (next < total) RedMagicTelinkOtaProtocol.packet(img.bytes, next) else RedMagicTelinkOtaProtocol.end(total - 1)
        // Writes with a response when the characteristic advertises plain write, and without one
        // otherwise.
        val type = if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0)
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        // A false return and a thrown exception both count as not accepted.
        val accepted = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                link.writeCharacteristic(characteristic, frame, type) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION") characteristic.also { it.writeType = type; it.value = frame }
                @Suppress("DEPRECATION") link.writeCharacteristic(characteristic)
            }
        }.getOrDefault(false)
        // The numbering counts the end packet, so a 3-block image reports frames 1/4 through 4/4.
        if (!accepted) return finish("FAILED:第 ${next + 1}/${total + 1} 包未被系统接受")
        arm(token, WRITE_TIMEOUT_MS, "FAILED:第 ${next + 1}/${total + 1} 包写入超时")
    }

    /**
     * Progress is reported for data blocks only. After the end packet is acknowledged, next
     * becomes total + 1, and the run waits for the link to drop (DONE) or for the restart timeout
     * (TRANSFERRED).
     */
    private fun written(token: Long, status: Int) {
        val img = image ?: return
        val total = img.packets
        // A refused block ends the run at once; nothing after it is sent.
        if (status != BluetoothGatt.GATT_SUCCESS) return finish("FAILED:第 ${next + 1}/${total + 1} 包被拒绝（$status）")
        if (next < total) listener?.onProgress(next + 1, total)
        next++
        if (next <= total) return sendNext(token)
        arm(token, RESTART_WAIT_MS, "TRANSFERRED:$total")
    }

    /**
     * Bumping generation first stops queued callbacks and timers of this run from acting. The
     * listener is cleared before it is called, so a flash started from onFinished keeps its own
     * listener, and a repeated finish reports nothing.
     */
    private fun finish(result: String) {
        generation++
        timeout?.let(main::removeCallbacks)
        timeout = null
        runCatching { gatt?.disconnect() }
        runCatching { gatt?.close() }
        gatt = null
        target = null
        image = null
        val done = listener
        listener = null
        done?.onFinished(result)
    }

    private fun callback(token: Long) = object : BluetoothGattCallback() {
        // Posts the callback to the main looper, where every other state change in this class
        // happens, and drops it if its run has ended by then.
        private fun owned(action: () -> Unit) {
            main.post { if (token == generation) action() }
        }

        // A successful connect starts service discovery; any other status or state ends the run.
        override fun onConnectionStateChange(link: BluetoothGatt, status: Int, newState: Int) = owned {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // A higher connection priority is only requested; a failure here does not stop the
                // flash.
                runCatching { link.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) }
                if (!link.discoverServices()) finish("FAILED:服务发现未启动")
            } else {
                val total = image?.packets ?: 0
                // After the end packet a dropped link is the cooler restarting into the new image.
                finish(if (next > total) "DONE:$total" else "FAILED:连接中断（$status）于第 ${next + 1}/${total + 1} 包")
            }
        }

        override fun onServicesDiscovered(link: BluetoothGatt, status: Int) = owned {
            target = link.getService(UUID.fromString(RedMagicTelinkOtaProtocol.SERVICE))
                ?.getCharacteristic(UUID.fromString(RedMagicTelinkOtaProtocol.CHARACTERISTIC))
            // A failed discovery and a missing service or characteristic both end the run;
            // otherwise the first block goes out.
            if (status != BluetoothGatt.GATT_SUCCESS || target == null) finish("FAILED:未找到 Telink OTA 服务")
            else sendNext(token)
        }

        override fun onCharacteristicWrite(link: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) = owned {
            // Write acknowledgements for any other characteristic are ignored.
            if (characteristic.uuid == target?.uuid) written(token, status)
        }
    }
}
