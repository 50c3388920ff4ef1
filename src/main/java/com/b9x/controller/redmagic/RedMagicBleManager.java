/*
 * Opens one Bluetooth LE GATT link, finds the control service, subscribes to each notifying
 * characteristic, then sends reads and writes one at a time through a shared queue. connect closes
 * any earlier link, starts connectGatt and arms a ready deadline. Every GATT callback is reposted
 * to the main thread and dropped once generation has moved on or the BluetoothGatt is no longer
 * current. onServices maps short ids to characteristics, subscribeNext writes one descriptor per
 * round trip and sets ready when none remain, and only then can pump send queued operations.
 * finishCurrent ends each operation on its callback, a refusal or a timeout, reports the result to
 * listeners and calls pump for the next.
 */
package com.b9x.controller.redmagic;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Raw-GATT RedMagic client.
 *
 * <p>Characteristics are addressed by their short id ("1011" … "101F", "2A26", "2A28"). Reads and
 * writes share one serialized queue, so one GATT operation is in flight at a time. Public methods
 * run on the main thread; GATT callbacks are moved there and dropped once their link is closed.
 */
public final class RedMagicBleManager {
    /**
     * Every method has an empty default, so a listener overrides only what it needs; the
     * three-argument onCharacteristic forwards to the two-argument one unless it is overridden
     * itself.
     */
    public interface Listener {
        default void onConnection(String state, BluetoothDevice device) {}
        /** Every characteristic value, from a notification or from a read. */
        default void onCharacteristic(String shortUuid, byte[] value, boolean notification) { onCharacteristic(shortUuid, value); }
        default void onCharacteristic(String shortUuid, byte[] value) {}
        /**
         * transaction is the powerTransaction value captured when the write was queued, not when
         * it was acknowledged.
         */
        default void onWriteAcknowledged(String shortUuid, byte[] value, long transaction) {}
        default void onTransportError(String shortUuid, String reason) {}
        default void onDesktopWriteAcknowledged(boolean enabled, long token) {}
        /**
         * ambiguous is true when the write may have reached the device (it was in flight at close
         * or timed out), and false when it was refused or never left the queue.
         */
        default void onDesktopWriteFailed(boolean enabled, long token, boolean ambiguous, String reason) {}
        default void onManualRefreshAcknowledged(long token, byte[] value, long transaction) {}
        default void onManualRefreshFailed(long token, boolean ambiguous, String reason) {}
        default void onLog(String line) {}
    }

    /**
     * READ is the only kind that is not a write; the other write kinds exist so that ops can be
     * replaced, dropped or reported through their own callbacks.
     */
    private enum Kind { READ, WRITE, POWER, LIGHTING, DESKTOP, REFRESH }

    /** One queued GATT operation; the frame is a private copy taken at enqueue time. */
    private static final class Op {
        final Kind kind;
        final String uuid;
        final byte[] frame;
        /**
         * Caller's id for DESKTOP and REFRESH ops, echoed in their callbacks; the other kinds are
         * created with 0.
         */
        final long token;
        final long transaction;
        final boolean desktopEnabled;
        /**
         * Mutable because cancelManualRefresh can flag an op that has already left the queue.
         */
        boolean cancelled;

        Op(Kind kind, String uuid, byte[] frame, long token, long transaction, boolean desktopEnabled) {
            this.kind = kind; this.uuid = uuid; this.frame = frame; this.token = token;
            this.transaction = transaction; this.desktopEnabled = desktopEnabled;
        }

        boolean isWrite() { return kind != Kind.READ; }
    }

    /**
     * Counted from the moment the stack accepts the call; on expiry the op fails as ambiguous.
     */
    private static final long OP_TIMEOUT_MS = 3_000L;
    /**
     * Covers service discovery plus every descriptor write.
     */
    private static final long READY_TIMEOUT_MS = 20_000L;
    /**
     * Read groups for the request methods. The mode and telemetry groups share no id, so
     * requestTelemetryState(true) can queue up to 10 reads.
     */
    private static final String[] MODE_CHARS = {"1011", "1012", "1017", "1018"};
    private static final String[] TELEMETRY_CHARS = {"1014", "1015", "101C", "1019", "101D", "101A"};
    private static final String[] EVIDENCE_CHARS = {"1011", "1015", "101C", "1019", "101D", "101A"};
    /**
     * 2A28 and 2A26 are found outside the control service, in onServices' second scan.
     */
    private static final String[] CORE_CHARS = {"1011", "1012", "1013", "1014", "1015", "1017", "1018",
            "101C", "1019", "101D", "101A", "101F", "2A28", "2A26"};

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Short upper-case id to characteristic, filled by onServices and cleared by close; insertion
     * order keeps the services log line in discovery order.
     */
    private final Map<String, BluetoothGattCharacteristic> chars = new LinkedHashMap<>();
    private final ArrayDeque<BluetoothGattCharacteristic> pendingSubscriptions = new ArrayDeque<>();
    /**
     * Ops waiting to be sent; the one on the air is held in current instead.
     */
    private final ArrayDeque<Op> queue = new ArrayDeque<>();

    private BluetoothGatt gatt;
    private BluetoothDevice device;
    private RedMagicProtocol.Model model = RedMagicProtocol.Model.UNKNOWN;
    /**
     * Set once a connected state arrives, so a later drop is reported as a plain disconnect
     * instead of a connect failure.
     */
    private boolean linked;
    /**
     * True only after every subscription attempt has finished; pump and all enqueue paths require
     * it.
     */
    private boolean ready;
    private Op current;
    private Runnable currentTimeout;
    private Runnable readyDeadline;
    /** Bumped by every close, so callbacks and timers of an older link are ignored. */
    private long generation;
    /**
     * Starts at 0, so writes queued before the first beginPowerTransaction report transaction 0.
     */
    private long powerTransaction;
    /**
     * close does not reset this flag, so it carries over to the next link.
     */
    private boolean coolingStopped;
    private boolean desktopLightingAllowed;

    public RedMagicBleManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addListener(Listener l) { if (l != null) listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }
    /**
     * close nulls gatt and clears ready, so both checks fail after any close.
     */
    public boolean isReady() { return gatt != null && ready; }
    /**
     * Keys are stored upper-case, so for example "101c" matches "101C".
     */
    public boolean has(String shortUuid) { return shortUuid != null && chars.containsKey(shortUuid.toUpperCase(Locale.ROOT)); }

    /** A manual refresh needs a device-confirmed write on 1012, so the characteristic must take writes with response. */
    public boolean supportsManualRefresh() {
        BluetoothGattCharacteristic c = chars.get("1012");
        // enqueueManualRefresh checks only writable, which also accepts write-without-response
        // characteristics.
        return isReady() && c != null && (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
    }

    /** Starts a new power transaction; writes queued from now on report it in their acknowledgements. */
    public long beginPowerTransaction() { return ++powerTransaction; }

    /** While cooling is stopped, lighting batches that could energize the output are refused. */
    public void observeCoolingStopped(boolean stopped) { coolingStopped = stopped; }

    /** With desktop lighting allowed, desktop-safe light frames do not count as energizing. */
    public void setDesktopLightingAllowed(boolean allowed) { desktopLightingAllowed = allowed; }

    /**
     * For example {0x0A, (byte) 0xFF} gives "0A FF"; null or empty input gives an empty string.
     * The 0xFF mask keeps negative bytes to two hex digits.
     */
    public static String hex(byte[] value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        for (byte b : value) {
            if (out.length() > 0) out.append(' ');
            out.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return out.toString();
    }

    /**
     * Below Android 12 there is no BLUETOOTH_CONNECT runtime permission, so the check passes.
     */
    private boolean canConnect() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("MissingPermission")
    public void connect(BluetoothDevice target, String channel) {
        if (target == null) return;
        // close bumps generation first, so timers and callbacks of the old link are ignored from
        // here on.
        close();
        // The OTA service holds the device while it flashes; no control link is opened meanwhile.
        if (RedMagicOtaGate.INSTANCE.isReserved()) {
            emitConnection("红魔连接失败：固件刷写进行中", target);
            return;
        }
        if (!canConnect()) {
            emitConnection("红魔连接失败：缺少附近设备权限", target);
            return;
        }
        // In this class, model appears only in log lines.
        model = RedMagicProtocol.modelFromChannel(channel);
        device = target;
        // Captured after close's bump, so this deadline does nothing once a later close bumps
        // generation.
        long token = generation;
        emitConnection("连接中", target);
        log("CONNECT " + target.getAddress() + " model=" + model.channel);
        try {
            // autoConnect false makes a direct connection attempt over LE; the callback's events
            // arrive off the main thread and are reposted.
            gatt = target.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        } catch (RuntimeException e) {
            log("connectGatt " + e.getClass().getSimpleName());
        }
        // When connectGatt throws, gatt is still null from close, so the same failure path runs.
        if (gatt == null) {
            fail("红魔连接失败：未建立 GATT");
            return;
        }
        // Balanced by normalClosed in close, which runs whenever gatt was set.
        RedMagicOtaGate.INSTANCE.normalOpened();
        // Services and every notification subscription must be in place within 20 s.
        readyDeadline = () -> { if (token == generation && !ready) fail("红魔连接失败：服务或通知订阅超时"); };
        main.postDelayed(readyDeadline, READY_TIMEOUT_MS);
    }

    @SuppressLint("MissingPermission")
    public void disconnect() {
        BluetoothDevice old = device;
        if (gatt != null && canConnect()) {
            try { gatt.disconnect(); } catch (RuntimeException ignored) {}
        }
        close();
        emitConnection("未连接", old);
    }

    private void fail(String text) {
        // Captured before close, which nulls device.
        BluetoothDevice old = device;
        close();
        emitConnection(text, old);
    }

    @SuppressLint("MissingPermission")
    private void close() {
        // Done first so every runnable already posted sees a stale token.
        generation++;
        if (readyDeadline != null) main.removeCallbacks(readyDeadline);
        readyDeadline = null;
        if (currentTimeout != null) main.removeCallbacks(currentTimeout);
        currentTimeout = null;
        // Queued confirmations are told once: an operation already on the air may have landed.
        Op inFlight = current;
        current = null;
        if (inFlight != null) failCallbacks(inFlight, true, "连接已关闭");
        // Queued ops never left the phone, so they fail as not ambiguous; failCallbacks reports
        // only DESKTOP and uncancelled REFRESH ops.
        for (Op op : queue) failCallbacks(op, false, "连接已关闭");
        queue.clear();
        pendingSubscriptions.clear();
        chars.clear();
        ready = false;
        linked = false;
        // normalClosed runs even without the permission, so the open/close pairing with connect
        // holds.
        if (gatt != null) {
            if (canConnect()) {
                try { gatt.close(); } catch (RuntimeException ignored) {}
            }
            RedMagicOtaGate.INSTANCE.normalClosed();
        }
        gatt = null;
        device = null;
    }

    public boolean enqueueWrite(String shortUuid, byte[] frame) {
        // Not deduplicated; a rejected frame returns false with no callback.
        return enqueue(new Op(Kind.WRITE, key(shortUuid), copy(frame), 0L, powerTransaction, false));
    }

    /** A power write replaces any power write still waiting, so only the newest one is sent. */
    public boolean enqueuePowerWrite(byte[] frame) {
        if (!writable("1011", frame)) return false;
        // Runs only after the new frame passed writable, so a rejected frame leaves earlier writes
        // queued. Removed writes get no failure callback, unlike dropQueued.
        queue.removeIf(op -> op.isWrite() && "1011".equals(op.uuid));
        return enqueue(new Op(Kind.POWER, "1011", copy(frame), 0L, powerTransaction, false));
    }

    /** Queues light frames on 1013 in order, replacing light frames not sent yet. */
    public boolean enqueueLightingBatch(List<byte[]> frames) {
        // The whole batch is checked before the queue is touched, so one empty or energizing frame
        // rejects all frames and keeps the earlier light frames queued.
        if (frames == null || frames.isEmpty() || !isReady() || !has("1013")) return false;
        for (byte[] frame : frames) {
            if (frame == null || frame.length == 0) return false;
            if (coolingStopped && RedMagicPowerWritePolicy.canEnergize("1013", frame, desktopLightingAllowed)) {
                log("LIGHT batch refused while cooling is stopped: " + hex(frame));
                return false;
            }
        }
        // Only LIGHTING ops are replaced; DESKTOP ops on 1013 stay. For example, [L1, L2, D] plus
        // batch [N1] becomes [D, N1].
        queue.removeIf(op -> op.kind == Kind.LIGHTING);
        for (byte[] frame : frames) queue.add(new Op(Kind.LIGHTING, "1013", copy(frame), 0L, powerTransaction, false));
        pump();
        return true;
    }

    public boolean enqueueDesktopMode(boolean enabled, long token) {
        // The frame comes from the desktop-mode command for the requested state; a rejection
        // returns false without any callback.
        return enqueue(new Op(Kind.DESKTOP, "1013", RedMagicDesktopMode.INSTANCE.command(enabled), token, powerTransaction, enabled));
    }

    public boolean enqueueManualRefresh(byte[] frame, long token) {
        // Refresh ops are never replaced, so each token gets its own write.
        return enqueue(new Op(Kind.REFRESH, "1012", copy(frame), token, powerTransaction, false));
    }

    /** Drops the refresh with this token; if it is already on the air its outcome is not reported. */
    public void cancelManualRefresh(long token) {
        queue.removeIf(op -> op.kind == Kind.REFRESH && op.token == token);
        // The in-flight op still holds the queue until its callback or timeout; the flag only
        // silences its listener reports.
        if (current != null && current.kind == Kind.REFRESH && current.token == token) current.cancelled = true;
    }

    /** Drops queued fan-mode writes (manual level, overclock, smart), so a new switch is not overtaken. */
    public void clearModeWrites() {
        dropQueued(op -> op.isWrite() && ("1012".equals(op.uuid) || "1017".equals(op.uuid) || "1018".equals(op.uuid)),
                "模式写入已清除");
    }

    /** After the cooler was switched off at the device, queued writes that would wake it are dropped. */
    public void cancelWritesAfterPhysicalOff() {
        // Set first, so later lighting batches are screened too. Only queued ops are dropped; one
        // already on the air runs to completion.
        coolingStopped = true;
        dropQueued(op -> op.isWrite() && RedMagicPowerWritePolicy.canEnergize(op.uuid, op.frame, desktopLightingAllowed),
                "实机已关闭");
    }

    public void read(String shortUuid) { enqueueRead(shortUuid); }

    public boolean enqueueRead(String shortUuid) {
        String uuid = key(shortUuid);
        BluetoothGattCharacteristic c = uuid == null ? null : chars.get(uuid);
        // Unknown ids and characteristics without the read property return false.
        if (!isReady() || c == null || (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) return false;
        // A read already waiting for the same characteristic answers this request too.
        for (Op op : queue) if (op.kind == Kind.READ && op.uuid.equals(uuid)) return true;
        queue.add(new Op(Kind.READ, uuid, null, 0L, powerTransaction, false));
        pump();
        return true;
    }

    public void requestCoreState() { readAll(CORE_CHARS); }
    public void requestModeState() { readAll(MODE_CHARS); }
    public void requestPowerEvidence() { readAll(EVIDENCE_CHARS); }

    public void requestTelemetryState(boolean includeMode) {
        readAll(TELEMETRY_CHARS);
        if (includeMode) requestModeState();
    }

    private void readAll(String[] ids) {
        if (!isReady()) return;
        // has skips ids this device lacks; enqueueRead still checks the read property.
        for (String id : ids) if (has(id)) enqueueRead(id);
    }

    private boolean writable(String uuid, byte[] frame) {
        BluetoothGattCharacteristic c = uuid == null ? null : chars.get(uuid);
        // Either write property passes here; pump chooses the write type later.
        return isReady() && frame != null && frame.length > 0 && c != null
                && (c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
    }

    private boolean enqueue(Op op) {
        // READ ops have a null frame, so they could never pass writable and use enqueueRead
        // instead.
        if (!writable(op.uuid, op.frame)) return false;
        queue.add(op);
        pump();
        return true;
    }

    private interface OpFilter { boolean test(Op op); }

    /**
     * Walks the deque with its iterator so entries can be removed during the walk; each dropped op
     * is logged and reported as not ambiguous.
     */
    private void dropQueued(OpFilter filter, String reason) {
        for (Iterator<Op> it = queue.iterator(); it.hasNext(); ) {
            Op op = it.next();
            if (!filter.test(op)) continue;
            it.remove();
            failCallbacks(op, false, reason);
            log("TX dropped " + op.uuid + " " + hex(op.frame) + ": " + reason);
        }
    }

    @SuppressLint("MissingPermission")
    private void pump() {
        // Called after each enqueue, after each finish and when ready becomes true, so the queue
        // drains itself one op at a time.
        if (!isReady() || current != null || queue.isEmpty() || !canConnect()) return;
        Op op = queue.poll();
        BluetoothGattCharacteristic c = chars.get(op.uuid);
        // Set before sending, so finishCurrent can match the op when the stack refuses it.
        current = op;
        boolean accepted;
        try {
            if (op.kind == Kind.READ) {
                accepted = gatt.readCharacteristic(c);
            } else {
                // With-response is preferred; a characteristic offering only
                // write-without-response is sent as no-response.
                int type = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                        ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                // From Android 13 the write returns a status code; older versions pass the frame
                // through the characteristic's shared value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    accepted = gatt.writeCharacteristic(c, op.frame, type) == BluetoothGatt.GATT_SUCCESS;
                } else {
                    c.setWriteType(type);
                    c.setValue(op.frame);
                    accepted = gatt.writeCharacteristic(c);
                }
            }
        } catch (RuntimeException e) {
            accepted = false;
        }
        log((op.kind == Kind.READ ? "READ " : "TX ") + op.uuid + " " + hex(op.frame) + " accepted=" + accepted);
        if (!accepted) {
            // Refused before it reached the air, so the outcome is known: nothing was written.
            finishCurrent(op, false, false, "系统未接受");
            return;
        }
        long token = generation;
        currentTimeout = () -> {
            // The generation and current checks make a late timer a no-op once a callback finished
            // the op or the link closed.
            if (token == generation && current == op) finishCurrent(op, false, true, "设备未响应");
        };
        main.postDelayed(currentTimeout, OP_TIMEOUT_MS);
    }

    private void finishCurrent(Op op, boolean success, boolean ambiguous, String reason) {
        // A second finish for the same op, such as a timeout after its write callback, does
        // nothing.
        if (current != op) return;
        if (currentTimeout != null) main.removeCallbacks(currentTimeout);
        currentTimeout = null;
        current = null;
        if (op.isWrite()) {
            if (success) acknowledge(op);
            else {
                failCallbacks(op, ambiguous, reason);
                // Every failed write kind raises a transport error, including plain, power and
                // lighting writes.
                for (Listener l : listeners) l.onTransportError(op.uuid, reason);
            }
        } else if (!success) {
            log("READ " + op.uuid + " failed: " + reason);
        }
        pump();
    }

    private void acknowledge(Op op) {
        // Listeners get a copy of the sent frame, not the op's own array.
        byte[] value = copy(op.frame);
        switch (op.kind) {
            case DESKTOP:
                for (Listener l : listeners) l.onDesktopWriteAcknowledged(op.desktopEnabled, op.token);
                break;
            case REFRESH:
                if (!op.cancelled) for (Listener l : listeners) l.onManualRefreshAcknowledged(op.token, value, op.transaction);
                break;
            // WRITE, POWER and LIGHTING writes share the generic acknowledgement.
            default:
                for (Listener l : listeners) l.onWriteAcknowledged(op.uuid, value, op.transaction);
        }
    }

    /**
     * Other kinds have no failure callback here; finishCurrent adds a transport error only for
     * writes that were sent.
     */
    private void failCallbacks(Op op, boolean ambiguous, String reason) {
        if (op.kind == Kind.DESKTOP) {
            for (Listener l : listeners) l.onDesktopWriteFailed(op.desktopEnabled, op.token, ambiguous, reason);
        } else if (op.kind == Kind.REFRESH && !op.cancelled) {
            for (Listener l : listeners) l.onManualRefreshFailed(op.token, ambiguous, reason);
        }
    }

    @SuppressLint("MissingPermission")
    private void subscribeNext(BluetoothGatt g) {
        BluetoothGattCharacteristic c = pendingSubscriptions.poll();
        if (c == null) {
            ready = true;
            if (readyDeadline != null) main.removeCallbacks(readyDeadline);
            readyDeadline = null;
            emitConnection("红魔传输就绪", device);
            pump();
            return;
        }
        BluetoothGattDescriptor d = c.getDescriptor(RedMagicProtocol.CCCD);
        if (d == null || !g.setCharacteristicNotification(c, true)) {
            // A characteristic that cannot notify is still read and written; only its pushes are missed.
            log("NOTIFY unavailable " + RedMagicProtocol.shortUuid(c.getUuid()));
            // Skips to the next characteristic right away, since no descriptor write callback will
            // come for this one.
            subscribeNext(g);
            return;
        }
        // Notification wins when both properties exist; indication is used only without NOTIFY.
        byte[] value = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        boolean accepted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            accepted = g.writeDescriptor(d, value) == BluetoothGatt.GATT_SUCCESS;
        } else {
            d.setValue(value);
            accepted = g.writeDescriptor(d);
        }
        // A refused descriptor write closes the whole link, since the chain cannot advance without
        // its callback.
        if (!accepted) fail("红魔连接失败：通知订阅未接受");
    }

    private void onServices(BluetoothGatt g, int status) {
        // A failed discovery status is handled like a missing control service.
        BluetoothGattService control = status == BluetoothGatt.GATT_SUCCESS ? g.getService(RedMagicProtocol.CONTROL_SERVICE) : null;
        if (control == null) {
            fail("红魔连接失败：非支持设备（未找到控制服务）");
            return;
        }
        // Cleared before filling, so a repeated discovery does not keep stale entries.
        chars.clear();
        for (BluetoothGattCharacteristic c : control.getCharacteristics()) {
            String id = RedMagicProtocol.shortUuid(c.getUuid());
            // Characteristics whose UUID has no short id are left out.
            if (id != null) chars.put(id, c);
        }
        // The revision strings live in the standard device-information service.
        for (BluetoothGattService s : g.getServices()) {
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if (RedMagicProtocol.FIRMWARE_REVISION.equals(c.getUuid())) chars.put("2A26", c);
                if (RedMagicProtocol.SOFTWARE_REVISION.equals(c.getUuid())) chars.put("2A28", c);
            }
        }
        log("services model=" + model.channel + " chars=" + chars.keySet());
        if (!chars.containsKey("1011")) {
            fail("红魔特征不完整：缺少 1011");
            return;
        }
        pendingSubscriptions.clear();
        // Only control-service characteristics are subscribed; the revision entries are read only.
        for (BluetoothGattCharacteristic c : control.getCharacteristics()) {
            if ((c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) pendingSubscriptions.add(c);
        }
        emitConnection("已连接 · 启用通知", device);
        subscribeNext(g);
    }

    private void onValue(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, boolean notification, int status) {
        // Copied on the callback thread before reposting, so later changes to the stack's array
        // cannot reach the posted task.
        byte[] data = value == null ? new byte[0] : Arrays.copyOf(value, value.length);
        String id = RedMagicProtocol.shortUuid(c.getUuid());
        if (id == null) return;
        long token = generation;
        main.post(() -> {
            if (token != generation || g != gatt) return;
            if (!notification) {
                Op op = current;
                // A read answer that arrives after its op timed out or was replaced is dropped,
                // value included.
                if (op == null || op.kind != Kind.READ || !op.uuid.equals(id)) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    finishCurrent(op, false, false, "status=" + status);
                    return;
                }
                // Delivered before finishCurrent, so listeners see the value before pump sends the
                // next op.
                deliver(id, data, false);
                finishCurrent(op, true, false, null);
                return;
            }
            // Notifications are delivered whenever they arrive, whatever the queue state.
            deliver(id, data, true);
        });
    }

    private void deliver(String id, byte[] data, boolean notification) {
        log((notification ? "RX " : "READ ") + id + ": " + hex(data));
        // Each listener gets its own copy, so one listener's changes cannot reach another.
        for (Listener l : listeners) l.onCharacteristic(id, Arrays.copyOf(data, data.length), notification);
    }

    private void emitConnection(String state, BluetoothDevice d) {
        for (Listener l : listeners) l.onConnection(state, d);
    }

    private void log(String line) {
        for (Listener l : listeners) l.onLog(line);
    }

    private static String key(String shortUuid) { return shortUuid == null ? null : shortUuid.toUpperCase(Locale.ROOT); }
    private static byte[] copy(byte[] frame) { return frame == null ? null : Arrays.copyOf(frame, frame.length); }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        /** Runs the action on the main thread while this link is still the current one. */
        private void owned(BluetoothGatt g, Runnable action) {
            // Captured on the callback thread when the event arrives, not when the posted task
            // runs.
            long token = generation;
            main.post(() -> { if (token == generation && g == gatt) action.run(); });
        }

        @Override
        @SuppressLint("MissingPermission")
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            owned(g, () -> {
                log("GATT state status=" + status + " newState=" + newState);
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    linked = true;
                    emitConnection("已连接 · 发现服务", device);
                    // If discovery cannot be started, no discovery callback will arrive, so the
                    // link is failed at once.
                    if (!g.discoverServices()) fail("红魔连接失败：服务发现未启动");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    // A link that was up reports a plain drop, so the repository may reconnect;
                    // one that never came up reports the failure.
                    fail(linked ? "已断开" : "红魔连接失败：GATT " + status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            owned(g, () -> onServices(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            owned(g, () -> {
                // Descriptor writes after ready, or on other descriptors, do not advance the
                // subscription chain.
                if (!RedMagicProtocol.CCCD.equals(descriptor.getUuid()) || ready) return;
                if (status != BluetoothGatt.GATT_SUCCESS) fail("红魔连接失败：通知订阅 " + status);
                else subscribeNext(g);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Older Android versions pass the value through the characteristic; both overloads
            // feed the same path.
            onValue(g, c, c.getValue(), true, BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            onValue(g, c, value, true, BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onValue(g, c, c.getValue(), false, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            onValue(g, c, value, false, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The id is taken on the callback thread, before the task is posted.
            String id = RedMagicProtocol.shortUuid(c.getUuid());
            owned(g, () -> {
                Op op = current;
                // Write callbacks for any other characteristic, or while no write is in flight,
                // are ignored.
                if (op == null || !op.isWrite() || !op.uuid.equals(id)) return;
                // A status from the device is a definite answer, so a refusal is not ambiguous.
                finishCurrent(op, status == BluetoothGatt.GATT_SUCCESS, false, "status=" + status);
            });
        }
    };
}
