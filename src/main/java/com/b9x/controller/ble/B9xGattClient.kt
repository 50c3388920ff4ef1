/*
 * Wraps one Android BLE GATT session: connect opens an LE link, and the callback object then runs
 * service discovery, finds the FFE0 service with its write and notify characteristics, and enables
 * notifications through the CCCD, reporting each step through onState. Incoming notification bytes
 * are copied and passed to onPacket. Outgoing control bytes go through BleWriteQueue, which is
 * built around writeNow; each started write arms a timeout, and either onCharacteristicWrite or
 * that timeout settles it. An optional read of the standard Firmware Revision String (0x2A26)
 * pauses the queue, waits until no write is in flight, reads, and then resumes the queue. The gatt
 * field marks the live session: callbacks from any other instance are ignored or closed, and
 * close, disconnect and teardown reset the timers, the queue and the firmware-read flags.
 */
package com.b9x.controller.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.b9x.controller.b9x.protocol.B9xUuids

/**
 * shouldReadFirmwareRevision defaults to false, so firmware reads are off unless the caller
 * supplies a gate; the gate is checked again on each request, not once at construction.
 */
class B9xGattClient(
    private val context: Context,
    private val onState: (BleConnectionState) -> Unit,
    private val onPacket: (ByteArray) -> Unit,
    private val onError: (String) -> Unit,
    private val shouldReadFirmwareRevision: () -> Boolean = { false },
    private val onFirmwareRevision: (FirmwareRevisionReadResult) -> Unit = {},
) {
    // Identity token of the live session: isCurrentGatt compares callbacks to it by reference, and
    // null means there is no session.
    @Volatile
    private var gatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    private var firmwareReadCharacteristic: BluetoothGattCharacteristic? = null
    // Set while a firmware read waits for the in-flight write to finish; it is cleared before
    // firmwareReadInFlight is set, so the two are never true together.
    private var firmwareReadPending = false
    private var firmwareReadInFlight = false
    // Run once after the read finishes; a reset drops it without running it.
    private var firmwareReadContinuation: (() -> Unit)? = null
    private var firmwareReadTimeout: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())
    private var writeTimeout: Runnable? = null

    private val writeQueue = BleWriteQueue(::writeNow)

    // Runs a platform call and turns SecurityException or IllegalStateException into an onError
    // message plus the fallback; other exceptions still propagate. Example: if discoverServices
    // throws SecurityException, onError gets "BLE discoverServices 权限失效：…" and false is returned.
    private fun <T> bleCall(operation: String, fallback: T, block: () -> T): T =
        try {
            block()
        } catch (error: SecurityException) {
            onError("BLE $operation 权限失效：${error.message.orEmpty()}")
            fallback
        } catch (error: IllegalStateException) {
            onError("BLE $operation 状态异常：${error.message.orEmpty()}")
            fallback
        }

    private fun isCurrentGatt(callbackGatt: BluetoothGatt): Boolean = callbackGatt === gatt

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(callbackGatt: BluetoothGatt, status: Int, newState: Int) {
            // 自动重连/close 后旧 callback 不能再触碰当前 gatt，避免双 BluetoothGatt 污染 session。
            if (!isCurrentGatt(callbackGatt)) {
                closeGattInstance(callbackGatt, "stale connection callback")
                return
            }
            // Teardown runs before ERROR is reported, so a listener reacting to ERROR already sees
            // gatt as null and canWriteControl as false.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onError("GATT connection status=$status")
                closeCurrentFromCallback(callbackGatt)
                onState(BleConnectionState.ERROR)
                return
            }
            when (newState) {
                // Both states are reported back to back; the discovery result arrives later in
                // onServicesDiscovered.
                BluetoothProfile.STATE_CONNECTED -> {
                    onState(BleConnectionState.LINK_CONNECTED)
                    onState(BleConnectionState.DISCOVERING_SERVICES)
                    val started = bleCall("discoverServices", false) { callbackGatt.discoverServices() }
                    if (!started) {
                        onError("discoverServices() returned false")
                        onState(BleConnectionState.ERROR)
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // 物理断开时清队列并上报。
                    closeCurrentFromCallback(callbackGatt)
                    onState(BleConnectionState.DISCONNECTED)
                }
            }
        }

        override fun onServicesDiscovered(callbackGatt: BluetoothGatt, status: Int) {
            if (!isCurrentGatt(callbackGatt)) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onError("Service discovery failed: $status")
                onState(BleConnectionState.ERROR)
                return
            }
            val service = callbackGatt.getService(B9xUuids.SERVICE)
            val write = service?.getCharacteristic(B9xUuids.WRITE)
            val notify = service?.getCharacteristic(B9xUuids.NOTIFY)
            // Stored before the check, so a failed layout overwrites characteristics from an
            // earlier session with null; canWriteControl turns true once the write characteristic
            // exists, before notifications are on.
            writeCharacteristic = write
            notifyCharacteristic = notify
            if (service == null || write == null || notify == null) {
                onError("兼容设备 FFE0/FFE1/FFE4 service layout not found")
                onState(BleConnectionState.ERROR)
                return
            }
            onState(BleConnectionState.ENABLING_NOTIFY)
            if (!bleCall("setCharacteristicNotification", false) {
                    callbackGatt.setCharacteristicNotification(notify, true)
                }) {
                onError("setCharacteristicNotification returned false")
                return
            }
            val cccd = notify.getDescriptor(B9xUuids.CCCD)
            if (cccd == null) {
                onError("CCCD 0x2902 not found on FFE4")
                return
            }
            // CCCD 写成功后由 onDescriptorWrite 进入 SYNCING。
            writeDescriptor(callbackGatt, cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        }

        // Only the CCCD write counts. This runs both for the first setup and for
        // reenableNotifications, so either one moves the state to SYNCING on success.
        override fun onDescriptorWrite(callbackGatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (!isCurrentGatt(callbackGatt) || descriptor.uuid != B9xUuids.CCCD) return
            if (status == BluetoothGatt.GATT_SUCCESS) onState(BleConnectionState.SYNCING)
            else onError("Enable notify failed: $status")
        }

        // On older platforms the bytes come from characteristic.value; a null value drops the
        // packet through the return inside the argument.
        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicChanged(callbackGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (isCurrentGatt(callbackGatt)) onPacket(characteristic.value?.copyOf() ?: return)
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(callbackGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            if (!isCurrentGatt(callbackGatt)) return
            onPacket(value.copyOf())
        }

        @Deprecated("Deprecated in API 33")
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(callbackGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Read callbacks count only while a firmware read is in flight and the UUID is 0x2A26,
            // so other reads and late answers after a timeout are ignored.
            if (!isCurrentGatt(callbackGatt) || !isFirmwareReadCallback(characteristic)) return
            // A null value is turned into an empty array and passed to the parser rather than
            // being reported as a read failure.
            handleFirmwareReadResult(status, characteristic.value?.copyOf() ?: ByteArray(0))
        }

        override fun onCharacteristicRead(callbackGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            if (!isCurrentGatt(callbackGatt) || !isFirmwareReadCallback(characteristic)) return
            handleFirmwareReadResult(status, value.copyOf())
        }

        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicWrite(callbackGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Completion cancels the write timeout, reports success or failure to the queue, and
            // then lets a pending firmware read start now that no write is in flight.
            if (!isCurrentGatt(callbackGatt)) return
            cancelWriteTimeout()
            writeQueue.onWriteCompleted(status == BluetoothGatt.GATT_SUCCESS)
            maybeStartPendingFirmwareRead()
        }
    }

    private fun isFirmwareReadCallback(characteristic: BluetoothGattCharacteristic): Boolean =
        firmwareReadInFlight && characteristic.uuid == B9xUuids.FIRMWARE_REVISION_STRING

    // Maps the read to one of three results: a GATT status failure, a value the parser rejects
    // (null), or SUCCESS with the parsed revision.
    private fun handleFirmwareReadResult(status: Int, value: ByteArray) {
        if (!firmwareReadInFlight) return
        if (status != BluetoothGatt.GATT_SUCCESS) {
            finishFirmwareRead(
                FirmwareRevisionReadResult(
                    status = FirmwareRevisionReadStatus.FAILED,
                    detail = "0x2A26 GATT read status=$status",
                ),
            )
            return
        }
        val revision = B9xFirmwareRevisionParser.parseStandard(value)
        if (revision == null) {
            finishFirmwareRead(
                FirmwareRevisionReadResult(
                    status = FirmwareRevisionReadStatus.FAILED,
                    detail = "0x2A26 returned a non-version/invalid string",
                ),
            )
            return
        }
        finishFirmwareRead(
            FirmwareRevisionReadResult(
                status = FirmwareRevisionReadStatus.SUCCESS,
                version = revision,
            ),
        )
    }

    /**
     * 读取标准 0x180A/0x2A26 固件版本；读取期间暂停写队列，避免与控制写入并发。
     */
    fun requestFirmwareRevisionFallback() {
        // Public entry point: it does nothing without a session or when the gate says no, and it
        // passes an empty continuation.
        val activeGatt = gatt ?: return
        if (!shouldReadFirmwareRevision()) return
        requestFirmwareRevisionThen(activeGatt) {}
    }

    // The continuation runs on every path: at once when the gate refuses, when a read is already
    // pending or running, or when 0x2A26 is absent; otherwise it runs from finishFirmwareRead. A
    // reset by close, disconnect or teardown drops it without running it.
    private fun requestFirmwareRevisionThen(activeGatt: BluetoothGatt, continuation: () -> Unit) {
        if (!shouldReadFirmwareRevision()) {
            continuation()
            return
        }
        // A second request does not wait for the running read; its continuation runs at once and
        // no second result is reported.
        if (firmwareReadPending || firmwareReadInFlight) {
            continuation()
            return
        }
        val characteristic = activeGatt.getService(B9xUuids.DEVICE_INFORMATION_SERVICE)
            ?.getCharacteristic(B9xUuids.FIRMWARE_REVISION_STRING)
        if (characteristic == null) {
            onFirmwareRevision(
                FirmwareRevisionReadResult(
                    status = FirmwareRevisionReadStatus.UNSUPPORTED,
                    detail = "standard BLE 0x180A/0x2A26 not exposed",
                ),
            )
            continuation()
            return
        }
        firmwareReadPending = true
        firmwareReadCharacteristic = characteristic
        firmwareReadContinuation = continuation
        // 固件读取必须暂停队列，并等在途写入完成后再启动。
        writeQueue.pause()
        maybeStartPendingFirmwareRead()
    }

    private fun maybeStartPendingFirmwareRead() {
        // Starts the read only when one is pending, none is running and the queue has nothing in
        // flight. If a write is in flight, onCharacteristicWrite or the write timeout calls this
        // again later.
        if (!firmwareReadPending || firmwareReadInFlight || writeQueue.hasInFlight()) return
        val activeGatt = gatt
        if (activeGatt == null) {
            finishFirmwareRead(
                FirmwareRevisionReadResult(
                    status = FirmwareRevisionReadStatus.FAILED,
                    detail = "GATT session ended before 0x2A26 read",
                ),
            )
            return
        }
        val characteristic = firmwareReadCharacteristic
        if (characteristic == null) {
            finishFirmwareRead(
                FirmwareRevisionReadResult(
                    status = FirmwareRevisionReadStatus.FAILED,
                    detail = "0x2A26 characteristic missing before read",
                ),
            )
            return
        }
        // The flags are swapped before readCharacteristic so that a fast callback already passes
        // isFirmwareReadCallback.
        firmwareReadPending = false
        firmwareReadInFlight = true
        val started = bleCall("read Firmware Revision 0x2A26", false) {
            activeGatt.readCharacteristic(characteristic)
        }
        if (!started) {
            finishFirmwareRead(
                FirmwareRevisionReadResult(
                    status = FirmwareRevisionReadStatus.FAILED,
                    detail = "readCharacteristic(0x2A26) returned false",
                ),
            )
            return
        }
        // Armed only after the read has started; a refused start has already been finished above.
        scheduleFirmwareReadTimeout()
    }

    private fun scheduleFirmwareReadTimeout() {
        cancelFirmwareReadTimeout()
        val timeout = Runnable {
            firmwareReadTimeout = null
            // A runnable that fires after the read has finished, or after a reset, does nothing.
            if (!firmwareReadInFlight && !firmwareReadPending) return@Runnable
            finishFirmwareRead(
                FirmwareRevisionReadResult(
                    status = FirmwareRevisionReadStatus.FAILED,
                    detail = "0x2A26 GATT read timeout",
                ),
            )
        }
        // Unanswered reads fail after 2000 ms.
        handler.postDelayed(timeout, 2_000L)
        firmwareReadTimeout = timeout
    }

    // All state is cleared before the result is delivered, so onFirmwareRevision or the
    // continuation may start a new read. The continuation runs before resume, so it acts before
    // queued writes flow again.
    private fun finishFirmwareRead(result: FirmwareRevisionReadResult) {
        cancelFirmwareReadTimeout()
        val continuation = firmwareReadContinuation
        firmwareReadContinuation = null
        firmwareReadPending = false
        firmwareReadInFlight = false
        firmwareReadCharacteristic = null
        onFirmwareRevision(result)
        // 先执行 continuation，再恢复写队列。
        continuation?.invoke()
        writeQueue.resume()
    }

    // Clears the read silently: no result, no continuation and no resume; every caller clears the
    // write queue right after.
    private fun resetFirmwareReadState() {
        cancelFirmwareReadTimeout()
        firmwareReadPending = false
        firmwareReadInFlight = false
        firmwareReadCharacteristic = null
        firmwareReadContinuation = null
    }

    // Errors from close go to onError through bleCall instead of being thrown.
    private fun closeGattInstance(instance: BluetoothGatt, reason: String) {
        bleCall("close $reason", Unit) { instance.close() }
    }

    private fun closeCurrentFromCallback(callbackGatt: BluetoothGatt) {
        // Clearing the queue here prevents stale packets from being sent after reconnect. If this is a
        // stale instance, only its GATT object is closed; the current session and write gate must remain untouched.
        if (!isCurrentGatt(callbackGatt)) {
            closeGattInstance(callbackGatt, "stale callback")
            return
        }
        // Teardown order: timers, firmware state and queue first, then the characteristics, then
        // gatt is set to null before close, so any later callback from this instance counts as
        // stale.
        cancelWriteTimeout()
        resetFirmwareReadState()
        writeQueue.clear()
        writeCharacteristic = null
        notifyCharacteristic = null
        gatt = null
        closeGattInstance(callbackGatt, "current callback")
    }

    // Closing first drops any earlier session, and its timers and queued writes, before the new
    // one is created; autoConnect is false and the transport is forced to LE.
    fun connect(device: BluetoothDevice) {
        close()
        onState(BleConnectionState.CONNECTING)
        // 使用 TRANSPORT_LE 建立 BLE 连接。
        val created = bleCall<BluetoothGatt?>("connectGatt", null) {
            device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        }
        gatt = created
        if (created == null) {
            onError("connectGatt failed before session creation")
            onState(BleConnectionState.ERROR)
        }
    }

    // Reflects only the session and the write characteristic, not whether notifications are
    // enabled.
    fun canWriteControl(): Boolean = gatt != null && writeCharacteristic != null

    fun enqueue(bytes: ByteArray, coalesceKey: String? = null, onComplete: ((Boolean) -> Unit)? = null) {
        // coalesceKey and onComplete are passed to the queue unchanged.
        writeQueue.enqueue(bytes, coalesceKey, onComplete)
    }

    // Returns the count the queue reports for the cancelled writes.
    fun cancelPendingWrites(coalesceKey: String): Int = writeQueue.cancelPending(coalesceKey)

    fun cancelPendingWritesByPrefix(prefix: String): Int = writeQueue.cancelPendingByPrefix(prefix)

    // Returns true only when the CCCD write has been started; the outcome comes later through
    // onDescriptorWrite.
    fun reenableNotifications(): Boolean {
        val activeGatt = gatt ?: return false
        val notify = notifyCharacteristic ?: return false
        if (!bleCall("reenable setCharacteristicNotification", false) {
                activeGatt.setCharacteristicNotification(notify, true)
            }) {
            return false
        }
        val cccd = notify.getDescriptor(B9xUuids.CCCD) ?: return false
        return writeDescriptor(activeGatt, cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
    }

    // Unlike close, this keeps gatt and the characteristics; the full teardown happens when
    // STATE_DISCONNECTED arrives and closeCurrentFromCallback runs. Without a session, only the
    // local reset takes place.
    fun disconnect() {
        cancelWriteTimeout()
        resetFirmwareReadState()
        writeQueue.clear()
        val activeGatt = gatt ?: return
        bleCall("disconnect", Unit) { activeGatt.disconnect() }
    }

    // Reports no state change; after this, callbacks from the closed instance fail isCurrentGatt.
    fun close() {
        cancelWriteTimeout()
        resetFirmwareReadState()
        writeQueue.clear()
        writeCharacteristic = null
        notifyCharacteristic = null
        val closingGatt = gatt
        // 先清空会话引用，再关闭旧 callback 的对象；这样 close/disconnect 晚到的回调不会误清新会话。
        gatt = null
        closingGatt?.let { closing -> bleCall("close", Unit) { closing.close() } }
    }

    // Returns false without a session or write characteristic. On API 33+ the int status must
    // equal GATT_SUCCESS; on older platforms the write type and value are set on the
    // characteristic first, and the call's boolean is used.
    internal fun writeNow(payload: ByteArray): Boolean {
        val activeGatt = gatt ?: return false
        val characteristic = writeCharacteristic ?: return false
        val started = bleCall("writeCharacteristic", false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activeGatt.writeCharacteristic(characteristic, payload, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                @Suppress("DEPRECATION")
                characteristic.value = payload
                @Suppress("DEPRECATION")
                activeGatt.writeCharacteristic(characteristic)
            }
        }
        // Android callback must arrive before another no-response control write is sent.
        if (started) scheduleWriteTimeout()
        return started
    }

    // After 2500 ms without a write callback, the in-flight write is reported to the queue as
    // failed, and a waiting firmware read gets its chance to start.
    private fun scheduleWriteTimeout() {
        cancelWriteTimeout()
        val timeout = Runnable {
            writeTimeout = null
            onError("BLE write callback timeout; queue recovered automatically")
            // Recover the in-flight packet if onCharacteristicWrite never arrives.
            writeQueue.onWriteCompleted(false)
            maybeStartPendingFirmwareRead()
        }
        // 2500 ms is longer than the 2000 ms firmware-read timeout, but the two timers guard
        // different operations.
        handler.postDelayed(timeout, 2_500L)
        writeTimeout = timeout
    }

    // Removing the posted runnable and clearing the field keeps at most one write timeout alive.
    private fun cancelWriteTimeout() {
        writeTimeout?.let(handler::removeCallbacks)
        writeTimeout = null
    }

    private fun cancelFirmwareReadTimeout() {
        firmwareReadTimeout?.let(handler::removeCallbacks)
        firmwareReadTimeout = null
    }

    // Returns whether the descriptor write started. On API 33+ a non-success status code is
    // reported; on older platforms the value is set on the descriptor first and a false return is
    // reported; the GATT result itself arrives in onDescriptorWrite.
    private fun writeDescriptor(activeGatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, payload: ByteArray): Boolean =
        bleCall("writeDescriptor", false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val code = activeGatt.writeDescriptor(descriptor, payload)
                if (code != BluetoothGatt.GATT_SUCCESS) onError("writeDescriptor immediate error=$code")
                code == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                descriptor.value = payload
                @Suppress("DEPRECATION")
                activeGatt.writeDescriptor(descriptor).also { if (!it) onError("writeDescriptor returned false") }
            }
        }
}
