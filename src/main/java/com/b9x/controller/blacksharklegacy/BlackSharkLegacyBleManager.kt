/*
 * Keeps one BLE GATT link to a peripheral with a fixed service that has a write characteristic and
 * a notify characteristic, and sends outgoing frames through one queue so that only one write is
 * in flight at a time. connect() opens the link, discovers the service and enables notifications,
 * then waits one second before it marks startup ready and starts pump(). pump() takes the head of
 * the queue, writes it and arms a timeout; finishWrite() completes that write only once the
 * platform write callback and a matching notification have both arrived, or once a rule waives one
 * of them. Lighting frames travel as numbered batches that can be rejected without dropping the
 * link, while other failures go through fail(), which closes everything. Platform callbacks are
 * reposted to the main handler, and a generation counter bumped by close() makes stale callbacks
 * and timers do nothing.
 */
package com.b9x.controller.blacksharklegacy

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.ArrayDeque
import java.util.UUID

@SuppressLint("MissingPermission")
class BlackSharkLegacyBleManager(context: Context, private val listener: Listener) {
    /**
     * Callbacks run on the main thread, either directly from the calling method or through the
     * main handler; the members with empty bodies are optional for implementers.
     */
    interface Listener {
        fun onConnection(state: String, device: BluetoothDevice?)
        fun onNotify(payload: ByteArray)
        fun onLog(line: String)
        fun onMtu(value: Int) {}
        fun onReply(request: ByteArray, response: ByteArray) {}
        fun onLightingFinished(success: Boolean, detail: String) {}
        fun onDisconnectEvidence(status: Int, ageMs: Long, rxAgeMs: Long, evidence: String) {}
    }

    companion object {
        /**
         * onServicesDiscovered looks these up, and CCCD is the descriptor that subscribe() writes
         * to enable notifications on NOTIFY.
         */
        val SERVICE: UUID = UUID.fromString("0000a0a0-3c17-d293-8e48-14fe2e4da212")
        val WRITE: UUID = UUID.fromString("0000a001-0000-1000-8000-00805f9b34fb")
        val NOTIFY: UUID = UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb")
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    /**
     * Each queued write. attempt is 0 or 1 and is used only for a single query retry. batch 0
     * means the frame is not part of a lighting batch, and last marks the final frame of a batch.
     */
    private data class Tx(
        val frame: ByteArray,
        val replyType: Int,
        val statusAck: Boolean,
        val attempt: Int = 0,
        val batch: Long = 0,
        val last: Boolean = false,
    )

    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val queue = ArrayDeque<Tx>()
    /**
     * close() never clears this set, so an address that ignored an MTU request stays flagged for
     * the lifetime of this manager, across reconnects.
     */
    private val mtuUnresponsiveAddresses = linkedSetOf<String>()
    private var strictReplyHeaders = true
    private val connectionCompatibility = Br52ConnectionCompatibility()
    private var gatt: BluetoothGatt? = null; private var device: BluetoothDevice? = null
    private var write: BluetoothGattCharacteristic? = null; private var notify: BluetoothGattCharacteristic? = null
    private var subscribed = false; private var subscriptionPending = false; private var startupReady = false
    /**
     * generation is bumped by close(); callbacks and timers capture it as a token and do nothing
     * once it has changed.
     */
    private var current: Tx? = null; private var txBusy = false; private var generation = 0L
    private var deadline: Runnable? = null; private var writeTimeout: Runnable? = null
    /**
     * A write finishes only when platformWriteAccepted and deviceReplyAccepted are both true;
     * pump() resets both for each frame.
     */
    private var mtu = 23; private var mtuPending = false; private var mtuRequested = false; private var macroMtuWanted = false; private var lastWriteHex = ""; private var platformWriteAccepted = false; private var deviceReplyAccepted = false
    private var activeLightingBatch = 0L
    private var lastLightingTx: Tx? = null
    private var mtuTimeout: Runnable? = null
    private var nextBatch = 0L
    /**
     * Remembers the last rejected batch so that its failure is reported once and its leftover
     * callbacks just end the write.
     */
    private var rejectedBatch = 0L
    /**
     * Consecutive queries that timed out after their retry; a valid strict notification resets it,
     * and the third miss closes the link.
     */
    private var unansweredQueries = 0
    private var systemAutoConnect = false
    /**
     * Both timestamps use -1 as not set, and the disconnect log then reports ages of -1.
     */
    private var connectedAt = -1L
    private var lastValidRxAt = -1L
    val isReady get() = gatt != null && subscribed && startupReady && write != null
    val negotiatedMtu get() = mtu
    /**
     * Macro frames need an MTU of at least 70 with no exchange outstanding.
     */
    val macroReady get() = isReady && !mtuPending && mtu >= 70
    private val mtuUnresponsive get() = device?.address in mtuUnresponsiveAddresses
    /**
     * True when a request has already run, or the address is flagged, and the MTU is still below
     * 70, so callers should not wait for macro capacity.
     */
    val macroCapacityUnavailable get() = !mtuPending && mtu < 70 && (mtuRequested || mtuUnresponsive)
    /**
     * Busy while a batch is active, or while the in-flight or any queued frame longer than 5 bytes
     * has cmd 0x01 and header type 0x10.
     */
    val isLightingTransferBusy: Boolean
        get() = activeLightingBatch != 0L || (listOfNotNull(current) + queue)
            .any { it.frame.size > 5 && Br52Protocol.cmd(it.frame) == 0x01 && Br52Protocol.headerType(it.frame) == 0x10 }

    fun connect(target: BluetoothDevice, strictReplyHeaders: Boolean = true) {
        // close() bumps generation, so every callback and timer from the previous link is ignored
        // from here on.
        check(Looper.myLooper() == Looper.getMainLooper()); close(); this.strictReplyHeaders = strictReplyHeaders; device = target
        systemAutoConnect = strictReplyHeaders && connectionCompatibility
            .useSystemAutoConnect(Build.VERSION.SDK_INT, target.address)
        // The token is taken after close(), so it identifies this connection attempt only.
        val token = generation; listener.onConnection("连接中", target)
        val callback = object : BluetoothGattCallback() {
            // Reposts each platform callback to the main thread and drops it if the connection was
            // closed or replaced in the meantime.
            private fun owned(link: BluetoothGatt, action: () -> Unit) {
                main.post {
                    if (token != generation || link != gatt) return@post
                    action()
                }
            }

            override fun onConnectionStateChange(link: BluetoothGatt, status: Int, state: Int) = owned(link) {
                // Status 0 with a state other than disconnected is progress; any nonzero status or
                // a disconnect falls through to the failure branch.
                if (status == 0 && state != BluetoothProfile.STATE_DISCONNECTED) {
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        connectedAt = SystemClock.elapsedRealtime()
                        listener.onConnection("已连接 · 发现服务", device)
                        if (!link.discoverServices()) fail("黑鲨连接失败：服务发现未启动")
                    }
                } else {
                    // Ages are measured from the connect time and from the last valid
                    // notification, and are -1 when that event never happened.
                    val now = SystemClock.elapsedRealtime()
                    val age = if (connectedAt >= 0) now - connectedAt else -1L
                    val rxAge = if (lastValidRxAt >= 0) now - lastValidRxAt else -1L
                    if (strictReplyHeaders) {
                        connectionCompatibility.disconnected(Build.VERSION.SDK_INT, target.address, status, age, rxAge)
                    }
                    val line = "DISCONNECT status=$status ageMs=$age lastRxAgoMs=$rxAge mtu=$mtu mtuPending=$mtuPending auto=$systemAutoConnect nextAuto=${connectionCompatibility.useSystemAutoConnect(Build.VERSION.SDK_INT, target.address)} address=${target.address} bond=${runCatching { target.bondState }.getOrDefault(-1)} last=$lastWriteHex"
                    listener.onLog(line)
                    if (strictReplyHeaders) listener.onDisconnectEvidence(status, age, rxAge, line)
                    // A clean disconnect with status 0 and a GATT error both end in fail(), which
                    // closes the link and reports the text.
                    fail(if (status == 0) "未连接" else "黑鲨连接失败：GATT $status")
                }
            }

            override fun onServicesDiscovered(link: BluetoothGatt, status: Int) = owned(link) {
                val service = link.getService(SERVICE); write = service?.getCharacteristic(WRITE); notify = service?.getCharacteristic(NOTIFY)
                val w = write; val n = notify
                // Fails unless discovery succeeded, both characteristics exist, WRITE supports
                // some form of write and NOTIFY supports notify or indicate.
                if (status != BluetoothGatt.GATT_SUCCESS || w == null || n == null || w.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0 || n.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) fail("黑鲨连接失败：型号服务或特征不完整")
                else { listener.onConnection("已连接 · 启用通知", device); subscribe(link) }
            }

            @Deprecated("Legacy platform callback")
            override fun onCharacteristicChanged(link: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                // Used only below SDK 33. The value is copied at once because the shared
                // characteristic object can change before the main-thread handler runs.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) notification(link, characteristic, characteristic.value?.copyOf())
            }

            override fun onCharacteristicChanged(link: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) =
                notification(link, characteristic, value.copyOf())

            private fun notification(link: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray?) {
                // Only NOTIFY values are handled, and anything arriving before the CCCD write
                // succeeded is dropped.
                if (value == null || characteristic.uuid != NOTIFY) return
                owned(link) {
                    if (!subscribed) return@owned
                    listener.onLog("NOTIFY " + value.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) })
                    if (strictReplyHeaders && Br52Protocol.valid(value)) { unansweredQueries = 0; lastValidRxAt = SystemClock.elapsedRealtime() }
                    val tx = current
                    // While a batch is active, a valid 5-byte reply with cmd 0x01, header type
                    // 0x10 or 0x28 and a fifth byte other than 0x01 rejects the last lighting
                    // frame written; it is not forwarded to onNotify.
                    if (activeLightingBatch != 0L && Br52Protocol.valid(value) && value.size == 5 &&
                        Br52Protocol.cmd(value) == 0x01 && Br52Protocol.headerType(value) in setOf(0x10, 0x28) &&
                        value[4].toInt() != 0x01
                    ) {
                        lastLightingTx?.let { rejectLighting(it, "散热器拒绝了灯效写入，请更换作品或重试") }
                        return@owned
                    }
                    // A notification starting 0x84 0x06 0x01 is never taken as a reply in
                    // non-strict mode.
                    val status = value.size >= 4 && value[0].toInt() and 0xFF == 0x84 &&
                        value[1].toInt() == 0x06 && value[2].toInt() == 0x01
                    // Strict mode asks Br52Protocol whether the value answers the in-flight frame;
                    // otherwise any notification of three or more bytes that is not the status
                    // pattern matches.
                    val matched = if (strictReplyHeaders) tx != null && Br52Protocol.matchesExpectedReply(tx.frame, value)
                    else value.size >= 3 && !status
                    if (tx != null && matched) {
                        // Frames that expect a status ack need byte 4 to equal 0x01. A failing cmd
                        // 0x01 frame is rejected and keeps the link, while any other command
                        // closes it.
                        if (tx.statusAck && (value.size < 5 || value[4].toInt() != 0x01)) {
                            if (Br52Protocol.cmd(tx.frame) == 0x01) rejectLighting(tx, "散热器拒绝了灯效写入，请更换作品或重试")
                            else fail("黑鲨控制失败：命令未成功 ${tx.frame[1].toInt() and 0xFF}")
                            return@owned
                        }
                        listener.onReply(tx.frame.copyOf(), value.copyOf())
                        // The final macro frame counts as answered only by a reply with header
                        // type 0x28; every other frame accepts any matched reply.
                        if (!Br52Protocol.isLastMacroFrame(tx.frame) || Br52Protocol.headerType(value) == 0x28) deviceReplyAccepted = true
                        if (platformWriteAccepted && deviceReplyAccepted) finishWrite()
                    }
                    // Every notification that reaches this point is forwarded, whether or not it
                    // matched the in-flight frame.
                    listener.onNotify(value)
                }
            }

            override fun onDescriptorWrite(link: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = owned(link) {
                if (descriptor.uuid != CCCD || descriptor.characteristic.uuid != NOTIFY) return@owned
                if (status != BluetoothGatt.GATT_SUCCESS) fail("黑鲨连接失败：通知订阅 $status") else {
                    // Subscription succeeded, so the 20-second setup deadline is cancelled.
                    subscribed = true; deadline?.let(main::removeCallbacks); deadline = null
                    main.postDelayed({
                        // The one-second delay runs only if this link is still current and not
                        // already started, so startupReady is set once per connection.
                        if (token == generation && gatt == link && subscribed && !startupReady) {
                            startupReady = true
                            // On API 37 strict connections ask for the larger
                            // macro MTU as soon as startup completes.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CINNAMON_BUN && strictReplyHeaders) {
                                macroMtuWanted = true
                                requestIdleMtu()
                            }
                            listener.onConnection("黑鲨传输就绪", device)
                            pump()
                        }
                    }, 1000)
                }
            }

            override fun onMtuChanged(link: BluetoothGatt, value: Int, status: Int) = owned(link) {
                // The MTU changes only on success, but the pending flag and timeout are always
                // cleared so that pump() can resume.
                if (status == BluetoothGatt.GATT_SUCCESS) mtu = value
                mtuPending = false; mtuTimeout?.let(main::removeCallbacks); mtuTimeout = null
                listener.onLog("MTU callback value=$value status=$status actual=$mtu")
                listener.onMtu(mtu); pump()
            }
            override fun onCharacteristicWrite(link: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) = owned(link) {
                // Ignores write callbacks when no frame is in flight.
                if (characteristic.uuid != WRITE || !txBusy) return@owned
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    platformWriteAccepted = true
                    if (deviceReplyAccepted) finishWrite()
                } else {
                    val tx = current
                    // In strict mode a failed lighting write rejects its batch and keeps the
                    // connection. If the batch was already rejected, the write simply ends.
                    if (strictReplyHeaders && tx != null && Br52Protocol.cmd(tx.frame) == 0x01) {
                        platformWriteAccepted = true
                        if (tx.batch != 0L && rejectedBatch == tx.batch) finishWrite()
                        else rejectLighting(tx, "灯效写入未被蓝牙接受（$status），连接已保留")
                    } else fail("黑鲨写入失败：$status")
                }
            }
        }
        val useApi37 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.CINNAMON_BUN && strictReplyHeaders
        listener.onLog("CONNECT sdk=${Build.VERSION.SDK_INT} model=${Build.MODEL} bond=${runCatching { target.bondState }.getOrDefault(-1)} api37=$useApi37 auto=$systemAutoConnect opportunistic=false automaticMtu=${if (useApi37) "disabled" else "legacy"}")
        // Any exception from connecting leaves gatt null, which is then reported through fail().
        gatt = runCatching {
            if (useApi37) {
                // If the API 37 path cannot link or is unsupported at runtime, the manager
                // connects through the legacy connectGatt path with the same auto-connect flag.
                try {
                    Br52GattApi37.connect(target, systemAutoConnect, callback, main)
                } catch (e: LinkageError) {
                    listener.onLog("API37 unavailable (${e.javaClass.simpleName}); using legacy connection")
                    target.connectGatt(app, systemAutoConnect, callback, BluetoothDevice.TRANSPORT_LE)
                } catch (_: UnsupportedOperationException) {
                    listener.onLog("API37 unsupported; using legacy connection")
                    target.connectGatt(app, systemAutoConnect, callback, BluetoothDevice.TRANSPORT_LE)
                }
            }
            else target.connectGatt(app, systemAutoConnect, callback, BluetoothDevice.TRANSPORT_LE)
        }.onFailure { listener.onLog("connectGatt ${it.javaClass.simpleName}") }.getOrNull()
        // The deadline fires only if notifications are still not enabled 20 seconds later; on an
        // auto-connect link it also records the failure with the compatibility helper.
        if (gatt == null) fail("黑鲨连接失败：未建立 GATT") else Runnable {
            if (token == generation && !subscribed) {
                if (systemAutoConnect) connectionCompatibility.autoEstablishmentFailed(target.address)
                fail("黑鲨连接失败：服务或通知订阅超时")
            }
        }.also { deadline = it; main.postDelayed(it, 20_000) }
    }

    private fun subscribe(link: BluetoothGatt) {
        // Guards against a second CCCD write while one is pending or after success, and against a
        // link that is no longer current.
        if (subscribed || subscriptionPending || gatt != link) return
        val n = notify ?: return
        val descriptor = n.getDescriptor(CCCD) ?: return fail("黑鲨连接失败：通知配置缺失")
        if (!link.setCharacteristicNotification(n, true)) return fail("黑鲨连接失败：通知配置缺失")
        subscriptionPending = true
        // Notifications are used when the characteristic supports them; otherwise indications are
        // used.
        val value = if (n.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        // SDK 33 and newer pass the value directly and compare the status code; older versions set
        // the descriptor value and use the boolean result.
        val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            link.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            descriptor.also { it.value = value }
            @Suppress("DEPRECATION") link.writeDescriptor(descriptor)
        }
        if (!accepted) fail("黑鲨连接失败：通知订阅未接受")
    }

    /**
     * By default the expected reply type is byte 2 plus byte 3 shifted left by 8, with missing
     * bytes read as 0; for example, bytes 2 and 3 of 0x08 and 0x00 give 0x0008.
     */
    fun enqueue(frame: ByteArray, replaceCommand: Boolean = false, expectedReplyType: Int = (frame.getOrNull(2)?.toInt()?.and(0xFF)
        ?: 0) or ((frame.getOrNull(3)?.toInt()?.and(0xFF) ?: 0) shl 8), statusAck: Boolean = false): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Refused when the link is not ready, the frame is empty, the frame exceeds mtu - 3 (20
        // bytes at the default 23) or 48 frames are already queued.
        return if (!isReady || frame.isEmpty() || frame.size > mtu - 3 || queue.size >= 48) false else {
            // In strict mode a query equal to the in-flight frame or to a queued frame is not
            // added again but still reports true.
            if (strictReplyHeaders && Br52Protocol.isQuery(frame) && (current?.frame?.contentEquals(frame) == true || queue.any {
                    it.frame.contentEquals(frame) })) return true
            // Only queued frames whose bytes 1 to 3 equal this frame's are dropped; the frame in
            // flight is kept.
            if (replaceCommand && frame.size >= 4) queue.removeIf { it.frame.size >= 4 && it.frame[1] == frame[1] && it.frame[2] == frame[2] && it.frame[3] == frame[3] }
            queue.add(Tx(frame.copyOf(), expectedReplyType, statusAck)); pump(); true
        }
    }

    fun replaceModeBatch(frames: List<ByteArray>, statusAckWrites: Boolean = true): Boolean {
        // Every frame must be at least 4 bytes and fit mtu - 3; otherwise nothing is queued.
        check(Looper.myLooper() == Looper.getMainLooper()); if (!isReady || frames.isEmpty() ||
            frames.any { it.size < 4 || it.size > mtu - 3 }) return false
        // Before adding, this drops queued frames whose byte 1 is 0x02 or 0x05 and whose byte 2 is
        // 0x00, 0x08 or 0x10.
        queue.removeIf { it.frame.size >= 4 && it.frame[1].toInt() and 0xFF in setOf(0x02, 0x05) && it.frame[2].toInt() and 0xFF in setOf(0x00, 0x08, 0x10) }
        val items = frames.map { frame ->
            val statusAck = statusAckWrites && frame[2].toInt() == 0x00
            Tx(frame.copyOf(), (frame[2].toInt() and 0xFF) or ((frame[3].toInt() and 0xFF) shl 8), statusAck)
        }
        // Strict connections put the new mode frames ahead of anything already queued.
        if (strictReplyHeaders) for (i in items.asReversed()) queue.addFirst(i) else for (i in items) queue.addLast(i)
        pump(); return true
    }

    // Queues a lighting transfer as one batch. Every frame must fit the
    // negotiated MTU and is written only after the previous one completes.
    fun enqueueBatch(frames: List<ByteArray>): Boolean {
        // Only one batch may be active, and the whole batch must fit in the 48-slot queue together
        // with what is already waiting.
        check(Looper.myLooper() == Looper.getMainLooper())
        if (!isReady || isLightingTransferBusy || frames.isEmpty() ||
            queue.size + frames.size > 48 ||
            frames.any { !Br52Protocol.isTransmitFrameValid(it) || it.size > mtu - 3 }
        ) return false
        // Batch ids start at 1, so 0 stays free to mean no batch.
        val batch = ++nextBatch
        activeLightingBatch = batch
        lastLightingTx = null
        frames.forEachIndexed { index, frame ->
            queue.add(Tx(frame.copyOf(), Br52Protocol.expectedReplyType(frame),
                Br52Protocol.repliesStatus(frame), batch = batch, last = index == frames.lastIndex))
        }
        pump()
        // pump() runs synchronously, so this is false when the first write was refused and the
        // batch rejected, or when fail() already closed the link.
        return isReady && rejectedBatch != batch
    }

    /**
     * Asks for the larger MTU only when the link is ready and macro capacity is neither present
     * nor ruled out; pump() makes the request once the queue is idle.
     */
    fun ensureMacroCapacity() {
        if (isReady && !macroReady && !macroCapacityUnavailable) {
            macroMtuWanted = true
            pump()
        }
    }

    private fun rejectLighting(tx: Tx, evidence: String) {
        // Each batch reports failure at most once; frames with batch 0 are not deduplicated.
        if (rejectedBatch == tx.batch && tx.batch != 0L) return
        rejectedBatch = tx.batch
        if (activeLightingBatch == tx.batch) activeLightingBatch = 0
        if (tx.batch != 0L) queue.removeIf { it.batch == tx.batch }
        listener.onLog("LIGHT failed batch=${tx.batch}: $evidence")
        listener.onLightingFinished(false, evidence)
        val active = current
        // If the rejected frame is in flight, its device side is marked done so that it ends with
        // the platform callback; otherwise an idle queue is restarted.
        if (active?.batch == tx.batch) {
            deviceReplyAccepted = true
            if (platformWriteAccepted) finishWrite()
        } else if (!txBusy) pump()
    }

    /**
     * Drops queued frames that Br52Protocol reports as cmd 0x05 with header type 0x00 or 0x08, and
     * leaves the frame in flight alone.
     */
    fun cancelQueuedModes() { queue.removeIf { it.frame.size >= 4 && Br52Protocol.cmd(it.frame) == 0x05 && Br52Protocol.headerType(it.frame) in setOf(0x00, 0x08) } }

    private fun pump() {
        // Nothing is written before startup, while a write is in flight or while an MTU exchange
        // is outstanding.
        if (!isReady || !startupReady || txBusy || mtuPending) return
        // The deferred macro MTU request is made only when the queue is empty, so it never
        // overlaps a frame write.
        if (queue.isEmpty()) return requestIdleMtu()
        val link = gatt ?: return; val characteristic = write ?: return
        val tx = queue.removeFirst(); val bytes = tx.frame; current = tx; txBusy = true; platformWriteAccepted = false
        if (tx.batch != 0L) lastLightingTx = tx
        // Non-final macro frames start with the device side accepted and finish on the platform
        // callback alone; all other frames also need a matching notification.
        deviceReplyAccepted = Br52Protocol.isMacroFrame(bytes) && !Br52Protocol.isLastMacroFrame(bytes)
        val token = generation
        // Write without response is preferred whenever the characteristic supports it.
        val type = if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0)
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        val accepted = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                link.writeCharacteristic(characteristic, bytes, type) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION") characteristic.also { it.value = bytes; it.writeType = type }
                @Suppress("DEPRECATION") link.writeCharacteristic(characteristic)
            }
        }.getOrDefault(false)
        // A refused strict lighting write rejects its batch and keeps the link; any other refusal
        // closes it.
        if (!accepted) {
            if (strictReplyHeaders && Br52Protocol.cmd(bytes) == 0x01) {
                platformWriteAccepted = true
                rejectLighting(tx, "系统未接受灯效写入，连接已保留，请稍后重试")
            } else fail("黑鲨写入失败：系统未接受")
            return
        }
        lastWriteHex = bytes.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
        listener.onLog("WRITE $lastWriteHex")
        // The timeout is 5 seconds for the final macro frame and 3 seconds otherwise. A query is
        // retried once at the head unless a non-query frame is waiting, and otherwise it is
        // skipped and counted; a timed-out strict lighting frame is rejected, and anything else
        // closes the link.
        Runnable {
            if (generation == token && current == tx && txBusy) {
                if (strictReplyHeaders && platformWriteAccepted && Br52Protocol.isQuery(tx.frame)) {
                    val realQueued = queue.any { !Br52Protocol.isQuery(it.frame) }
                    if (tx.attempt == 0 && !realQueued) {
                        listener.onLog("QUERY retry ${Br52Protocol.cmd(tx.frame)}/${tx.replyType}")
                        queue.addFirst(tx.copy(attempt = 1))
                    } else {
                        unansweredQueries++
                        listener.onLog("QUERY skipped after retry ${Br52Protocol.cmd(tx.frame)}/${tx.replyType}")
                        if (unansweredQueries >= 3) return@Runnable fail("黑鲨连接失败：设备连续未回复状态查询，请重新连接")
                    }
                    finishWrite(); return@Runnable
                }
                if (strictReplyHeaders && platformWriteAccepted && Br52Protocol.cmd(tx.frame) == 0x01) {
                    rejectLighting(tx, "灯效未收到设备确认，连接已保留，请读取设备配置核实")
                    return@Runnable
                }
                fail("黑鲨写入失败：设备回包超时")
            }
        }.also { writeTimeout = it; main.postDelayed(it, if (Br52Protocol.isLastMacroFrame(bytes)) 5_000 else 3_000) }
    }

    private fun requestIdleMtu() {
        val link = gatt; if (link == null || !macroMtuWanted || mtuRequested || !startupReady) return
        // An address that left an earlier MTU request unanswered is not asked again.
        if (mtuUnresponsive) return
        mtuRequested = true
        // When the MTU is already 70 or more, the request is only marked as done.
        if (mtu < 70) { val token = generation; listener.onLog("MTU request=256 (macro requested)")
            mtuPending = runCatching { link.requestMtu(256) }.getOrDefault(false)
            // If requestMtu is refused, the current MTU is reported and no retry follows, because
            // mtuRequested stays true.
            if (!mtuPending) listener.onMtu(mtu)
            // The 8-second timeout flags the address and closes the link, because pump() would
            // stay blocked while mtuPending is set.
            if (mtuPending) Runnable { if (token == generation && gatt == link) {
                // Mark this address before closing so a reconnect does not
                // start another MTU exchange.
                device?.address?.let(mtuUnresponsiveAddresses::add)
                listener.onLog("MTU callback timed out; ATT procedure is still unconfirmed; closing before another ATT operation")
                fail("黑鲨连接失败：灯效 MTU 协商未回复，重连后保留普通控制")
            } }.also { mtuTimeout = it; main.postDelayed(it, 8_000) } }
    }

    /**
     * Clears the in-flight state; success is reported only for the last frame of a batch that was
     * not rejected.
     */
    private fun finishWrite() { writeTimeout?.let(main::removeCallbacks); writeTimeout = null; val done = current; txBusy = false; current = null
        if (done?.last == true && done.batch != rejectedBatch) {
            activeLightingBatch = 0
            lastLightingTx = null
            listener.onLightingFinished(true, "灯效已由设备确认")
        }
        // The next frame is written 50 ms later, and only if the connection has not been closed in
        // between.
        val token = generation; main.postDelayed({ if (token == generation) pump() }, 50) }
    /**
     * The device is captured before close() clears it, so the listener still learns which device
     * failed.
     */
    private fun fail(text: String) { val old = device; close(); listener.onConnection(text, old) }
    fun disconnect() { val old = device; runCatching { gatt?.disconnect() }; close(); listener.onConnection("未连接", old) }
    /**
     * Resets per-connection state and cancels every timer; nextBatch, rejectedBatch,
     * strictReplyHeaders and the set of MTU-unresponsive addresses survive.
     */
    private fun close() { if (gatt != null) listener.onLog("CLOSE sdk=${Build.VERSION.SDK_INT} auto=$systemAutoConnect subscribed=$subscribed"); generation++; deadline?.let(main::removeCallbacks); deadline = null; writeTimeout?.let(main::removeCallbacks); writeTimeout = null; mtuTimeout?.let(main::removeCallbacks); mtuTimeout = null; startupReady = false; mtuRequested = false; mtuPending = false; macroMtuWanted = false; unansweredQueries = 0; runCatching { gatt?.close() }; gatt = null; device = null; write = null; notify = null; subscribed = false; subscriptionPending = false; txBusy = false; current = null; queue.clear(); mtu = 23; activeLightingBatch = 0; lastLightingTx = null; connectedAt = -1; lastValidRxAt = -1; lastWriteHex = ""; systemAutoConnect = false }
}
