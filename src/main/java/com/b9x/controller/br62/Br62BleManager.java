/*
 * Runs one Bluetooth LE link to a BR62-style device: scanning, connecting, finding the service,
 * turning on notifications, and sending frames strictly one at a time. The link is ready only
 * after a fixed chain of callbacks: connect, then onConnectionStateChange (MTU request and service
 * discovery), then onServicesDiscovered (enableNotify), then a successful onDescriptorWrite.
 * Outgoing frames go from the enqueue methods into txQueue, and pumpTx writes the head. That item
 * finishes after 8 ms, or once onRx accepts a matching response, and finishCurrentTx then pumps
 * the next one. Any write failure, timeout or disconnect empties the queue and runs at most one
 * failure callback. Listener connection, notify and log events are posted to the main looper.
 */
package com.b9x.controller.br62;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Raw-GATT BR62 client.
 *
 * <p>Handles scanning, connection, notification setup and a serialized TX queue
 * so that frames are written one after another in order.
 */
public final class Br62BleManager {
    /**
     * onConnection, onNotify and onLog arrive on the main looper through the handler, but
     * onScanDevice is called directly from the scan callback thread.
     */
    public interface Listener {
        void onScanDevice(BluetoothDevice device, int rssi, boolean looksLikeBr62);
        void onConnection(String state, BluetoothDevice device);
        void onNotify(byte[] value);
        void onLog(String line);
    }

    /**
     * Called as each frame of enqueueVerifiedBatch completes, with sent running from 1 up to
     * total.
     */
    public interface BatchProgress {
        void onProgress(int sent, int total);
    }

    /**
     * One queued frame with its optional callbacks; responseReceived is set once a matching
     * response is accepted, so later notifications with the same command cannot schedule a second
     * completion.
     */
    private static final class TxItem {
        final byte[] frame;
        final Runnable onComplete;
        final Runnable onFailure;
        boolean responseReceived;

        /**
         * Recomputed from the frame on each call; it decides whether pumpTx finishes the item on a
         * short timer or waits for a notification in onRx.
         */
        boolean requiresResponse() { return Br62ResponsePolicy.requiresResponse(frame); }

        TxItem(byte[] frame, Runnable onComplete, Runnable onFailure) {
            this.frame = frame; this.onComplete = onComplete; this.onFailure = onFailure;
        }
    }

    private final Context context;
    private final BluetoothManager btManager;
    private final BluetoothAdapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private BluetoothGatt gatt;
    private BluetoothLeScanner scanner;
    private BluetoothGattCharacteristic notifyChar;
    private BluetoothGattCharacteristic writeChar;
    private BluetoothGattCharacteristic auxChar;
    private BluetoothDevice connectedDevice;
    /**
     * txQueue, currentTx, currentTxTimeout and txBusy are changed together: txBusy is true exactly
     * while currentTx holds the item whose write was issued.
     */
    private final ArrayDeque<TxItem> txQueue = new ArrayDeque<>();
    private TxItem currentTx;
    private Runnable currentTxTimeout;
    private boolean txBusy;
    /**
     * Set by enqueueVerifiedBatch so other enqueue methods refuse frames; it is cleared when the
     * last batch frame completes or by any failure or abort.
     */
    private boolean exclusiveTransfer;
    /**
     * 23 is the default BLE ATT MTU; it is restored on every close or disconnect and raised only
     * by a successful onMtuChanged.
     */
    private int negotiatedMtu = 23;
    private boolean manualDisconnect;
    private int reconnectAttempt;
    private BluetoothDevice lastDevice;
    private boolean scanning;
    private boolean notifyEnabled;
    /**
     * Kept as a single instance so startScan can cancel a pending auto-stop with removeCallbacks
     * before posting a new one.
     */
    private final Runnable scanTimeout = this::stopScan;

    public Br62BleManager(Context context) {
        // The application context is kept, so the manager does not hold on to an Activity; adapter
        // stays null when the system has no BluetoothManager.
        this.context = context.getApplicationContext();
        btManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = btManager == null ? null : btManager.getAdapter();
    }

    public void addListener(Listener l) { if (l != null) listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }
    public BluetoothDevice getConnectedDevice() { return connectedDevice; }
    /**
     * notifyEnabled becomes true only after the CCCD write succeeds, so a connected link with
     * discovered characteristics still reports false until then.
     */
    public boolean isReady() { return gatt != null && writeChar != null && notifyChar != null && notifyEnabled; }
    public int getNegotiatedMtu() { return negotiatedMtu; }
    /**
     * Both batch enqueue methods reject any frame whose first byte is 164 unless this returns
     * true.
     */
    public boolean canSendOfficialC6() { return isReady() && negotiatedMtu >= 258; }

    /**
     * Below Android 12 (S) the BLUETOOTH_SCAN runtime permission does not exist, so it is treated
     * as granted.
     */
    private boolean canScan() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * As with canScan, BLUETOOTH_CONNECT is only checked on Android 12 and above.
     */
    private boolean canConnect() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("MissingPermission")
    public void startScan() {
        if (adapter == null || !adapter.isEnabled()) {
            log("Bluetooth unavailable/off");
            return;
        }
        if (!canScan()) {
            log("BLUETOOTH_SCAN permission missing");
            return;
        }
        stopScan();
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            log("BluetoothLeScanner unavailable");
            return;
        }
        scanning = true;
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(null, settings, scanCallback);
        log("SCAN start (BR62 name/service heuristic)");
        main.removeCallbacks(scanTimeout);
        main.postDelayed(scanTimeout, 12_000);
    }

    @SuppressLint("MissingPermission")
    public void stopScan() {
        if (scanning && scanner != null && canScan()) {
            try {
                scanner.stopScan(scanCallback);
            } catch (Exception ignored) {}
        }
        // The flag is cleared even when the stop call throws or permission is missing, so a later
        // startScan is not blocked.
        scanning = false;
    }

    @SuppressLint("MissingPermission")
    public void connect(BluetoothDevice device) {
        if (device == null) return;
        if (!canConnect()) return;
        stopScan();
        closeGatt();
        manualDisconnect = false;
        this.lastDevice = device;
        connectedDevice = device;
        emitConnection("连接中", device);
        log("CONNECT " + safeName(device) + " " + device.getAddress());
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
    }

    @SuppressLint("MissingPermission")
    public void disconnect() {
        manualDisconnect = true;
        reconnectAttempt = 0;
        lastDevice = null;
        if (gatt != null && canConnect()) {
            try {
                gatt.disconnect();
            } catch (Exception ignored) {}
        }
        closeGatt();
        emitConnection("未连接", connectedDevice);
        connectedDevice = null;
    }

    @SuppressLint("MissingPermission")
    private void closeGatt() {
        abortAllTx("GATT closed");
        negotiatedMtu = 23;
        notifyEnabled = false;
        notifyChar = writeChar = auxChar = null;
        if (gatt != null && canConnect()) {
            try {
                gatt.close();
            } catch (Exception ignored) {}
        }
        gatt = null;
    }

    /**
     * At most one failure callback runs: the in-flight item's, or else the first queued one that
     * has one. All items of a batch share onFailure, so aborting a 5-frame batch while frame 2 is
     * in flight runs onFailure once. It is posted so it runs on the main looper after the state is
     * reset.
     */
    private void abortAllTx(String reason) {
        Runnable failure = currentTx != null ? currentTx.onFailure : null;
        if (failure == null) {
            for (TxItem item : txQueue) if (item.onFailure != null) { failure = item.onFailure; break; }
        }
        if (currentTxTimeout != null) main.removeCallbacks(currentTxTimeout);
        currentTxTimeout = null;
        currentTx = null;
        txBusy = false;
        txQueue.clear();
        exclusiveTransfer = false;
        if (failure != null) {
            Runnable cb = failure;
            main.post(() -> {
                try { cb.run(); } catch (Exception e) { log("TX abort callback error: " + e); }
            });
        }
        log("TX queue aborted: " + reason);
    }

    public boolean isExclusiveTransferBusy() { return exclusiveTransfer; }

    /**
     * The frame is copied, so later changes by the caller do not alter what is sent. It returns
     * false without queueing while a batch holds the link, when verification fails, or when the
     * link is not ready.
     */
    public boolean enqueueVerifiedWrite(byte[] frame) {
        if (exclusiveTransfer) return false;
        if (!Br62Protocol.isVerifiedTxFrame(frame)) {
            log("TX rejected: frame is not a verified/checksummed BR62 frame: " + Br62Protocol.hex(frame));
            return false;
        }
        if (!isReady()) {
            log("TX rejected: link not ready");
            return false;
        }
        txQueue.add(new TxItem(Arrays.copyOf(frame, frame.length), null, null));
        pumpTx();
        return true;
    }

    public boolean replaceControlWrite(byte[] frame, Runnable onComplete, Runnable onFailure) {
        // Only command ids 64, 194 and 201 are accepted. Queued items with the same id or its
        // paired id (65, 195, 202) are dropped, so only the newest value waits; with two 194
        // frames queued, a third removes both and queues itself. An item already in flight is
        // untouched, and the dropped items' callbacks never run.
        if (frame == null || exclusiveTransfer || !isReady() || !Br62Protocol.isVerifiedTxFrame(frame)) return false;
        int cmd = Br62Protocol.commandId(frame);
        if (cmd != 64 && cmd != 194 && cmd != 201) return false;
        int respCmd = cmd == 64 ? 65
                : cmd == 194 ? 195 : 202;
        txQueue.removeIf(item -> Br62Protocol.commandId(item.frame) == cmd || Br62Protocol.commandId(item.frame) == respCmd);
        txQueue.add(new TxItem(Arrays.copyOf(frame, frame.length), onComplete, onFailure));
        pumpTx();
        return true;
    }

    public boolean enqueueWrite(byte[] frame) { return enqueueVerifiedWrite(frame); }

    /**
     * Every frame is checked before any is queued, so one bad frame rejects the whole set and
     * nothing is sent partly; these items carry no callbacks and do not set exclusiveTransfer.
     */
    public boolean enqueueVerifiedWrites(byte[]... frames) {
        if (exclusiveTransfer) return false;
        if (frames == null || frames.length == 0) return false;
        if (!isReady()) { log("TX batch rejected: link not ready"); return false; }
        for (byte[] frame : frames) {
            if (!Br62Protocol.isVerifiedTxFrame(frame)) {
                log("TX batch rejected: unverified frame " + Br62Protocol.hex(frame)); return false;
            }
            // The first byte is masked with 0xFF so it compares as unsigned.
            if ((frame[0] & 0xFF) == 164 && !canSendOfficialC6()) {
                log("TX batch rejected: C6 requires MTU >= 258, current=" + negotiatedMtu); return false;
            }
        }
        for (byte[] frame : frames) txQueue.add(new TxItem(Arrays.copyOf(frame, frame.length), null, null));
        pumpTx();
        return true;
    }

    public boolean enqueueVerifiedBatch(List<byte[]> frames, Runnable onDone, Runnable onFailure) {
        return enqueueVerifiedBatch(frames, null, onDone, onFailure);
    }

    /**
     * Validation matches enqueueVerifiedWrites, but the batch then takes the link exclusively
     * until its last frame finishes or anything fails.
     */
    public boolean enqueueVerifiedBatch(List<byte[]> frames, BatchProgress progress, Runnable onDone, Runnable onFailure) {
        if (exclusiveTransfer) return false;
        if (frames == null || frames.isEmpty()) return false;
        if (!isReady()) { log("TX batch rejected: link not ready"); return false; }
        for (byte[] frame : frames) {
            if (!Br62Protocol.isVerifiedTxFrame(frame)) {
                log("TX batch rejected: unverified frame " + Br62Protocol.hex(frame));
                return false;
            }
            if ((frame[0] & 0xFF) == 164 && !canSendOfficialC6()) {
                log("TX batch rejected: C6 requires MTU >= 258, current=" + negotiatedMtu);
                return false;
            }
        }
        exclusiveTransfer = true;
        int total = frames.size();
        int index = 0;
        for (byte[] f : frames) {
            // Each frame's completion closure captures its 1-based position. With total=3,
            // progress reports (1,3), (2,3) and (3,3); only the third clears exclusiveTransfer and
            // runs onDone.
            int sent = index + 1;
            Runnable done = () -> {
                if (progress != null) progress.onProgress(sent, total);
                if (sent == total) {
                    exclusiveTransfer = false;
                    if (onDone != null) onDone.run();
                }
            };
            // Every item shares onFailure; since failCurrentTx empties the queue, it runs once for
            // the failing frame.
            txQueue.add(new TxItem(Arrays.copyOf(f, f.length), done, onFailure));
            index++;
        }
        pumpTx();
        return true;
    }

    @SuppressLint("MissingPermission")
    private void pumpTx() {
        if (txBusy || txQueue.isEmpty() || gatt == null || writeChar == null) return;
        if (!canConnect()) return;
        TxItem item = txQueue.poll();
        currentTx = item;
        txBusy = true;
        byte[] frame = item.frame;
        // The legacy path writes with the characteristic's own write type, so it is set here for
        // both branches.
        writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        int rc;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ the call returns a status code where 0 means success; the older boolean
            // result is mapped to 0 or -1 so both paths share the check below.
            rc = gatt.writeCharacteristic(writeChar, frame, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        } else {
            // Fallback for API < 33.
            writeChar.setValue(frame);
            rc = gatt.writeCharacteristic(writeChar) ? 0 : -1;
        }
        log("TX F532: " + Br62Protocol.hex(frame) + " rc=" + rc + " timeout=3000ms");
        if (rc != 0) {
            failCurrentTx("BluetoothGatt.writeCharacteristic rejected rc=" + rc);
            return;
        }
        // The check currentTx == item keeps a stale timeout from an earlier item from failing a
        // later one.
        currentTxTimeout = () -> {
            if (txBusy && currentTx == item) failCurrentTx("BLE write timeout after 3000 ms");
        };
        main.postDelayed(currentTxTimeout, Br62EvidenceProtocol.RESPONSE_TIMEOUT_MS);
        // Frames that need no response complete after 8 ms, which also spaces consecutive writes
        // apart; finishCurrentTx cancels the timeout above.
        if (!item.requiresResponse()) main.postDelayed(() -> finishCurrentTx(item), 8);
    }

    private void finishCurrentTx(TxItem item) {
        // Guards against late delayed finishes for an item that has already failed, been aborted
        // or been replaced.
        if (!txBusy || currentTx != item) return;
        if (currentTxTimeout != null) main.removeCallbacks(currentTxTimeout);
        currentTxTimeout = null;
        currentTx = null;
        txBusy = false;
        // The completion callback runs before the next frame is pumped, and its exceptions are
        // caught so the queue keeps moving.
        if (item.onComplete != null) {
            try { item.onComplete.run(); }
            catch (Exception e) { log("TX completion callback error: " + e); }
        }
        pumpTx();
    }

    /**
     * Unlike abortAllTx, this runs the failing item's onFailure synchronously and ignores the
     * callbacks of the queued items it discards.
     */
    private void failCurrentTx(String reason) {
        TxItem item = currentTx;
        if (currentTxTimeout != null) main.removeCallbacks(currentTxTimeout);
        currentTxTimeout = null;
        currentTx = null;
        txBusy = false;
        txQueue.clear();
        exclusiveTransfer = false;
        log("TX FAILED: " + reason);
        if (item != null && item.onFailure != null) {
            try { item.onFailure.run(); } catch (Exception e) { log("TX failure callback error: " + e); }
        }
    }

    @SuppressLint("MissingPermission")
    private void enableNotify(BluetoothGatt g, BluetoothGattCharacteristic c) {
        if (!canConnect()) return;
        g.setCharacteristicNotification(c, true);
        BluetoothGattDescriptor d = c.getDescriptor(Br62Protocol.CCCD);
        if (d == null) {
            log("F531 CCCD missing");
            return;
        }
        
        int rc;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            rc = g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            rc = g.writeDescriptor(d) ? 0 : -1;
        }
        log("NOTIFY enable F531 rc=" + rc);
    }

    private void onRx(BluetoothGatt g, UUID uuid, byte[] value) {
        // The value is copied because the legacy path reads the characteristic's shared buffer,
        // which later notifications may overwrite.
        byte[] copy = value == null ? new byte[0] : Arrays.copyOf(value, value.length);
        log("RX " + uuid + ": " + Br62Protocol.hex(copy));
        // Handle responses on the main thread, not on the binder thread.
        main.post(() -> {
            // This is re-checked on the main looper because a reconnect may have replaced gatt
            // after the notification arrived.
            if (g != gatt || !Br62Protocol.NOTIFY.equals(uuid) || !Br62EvidenceProtocol.valid(copy)) return;
            TxItem item = currentTx;
            // A response counts only when it has the same command id as the in-flight frame. The
            // policy returns 0 to keep waiting with the timeout still armed, or a negative value
            // to fail. With a positive value, say 50, the timeout is cancelled and the item
            // finishes 50 ms later, releasing the next frame.
            if (txBusy && item != null && item.requiresResponse() && !item.responseReceived
                    && Br62Protocol.commandId(item.frame) == Br62Protocol.commandId(copy)) {
                long delay = Br62ResponsePolicy.responseDelay(item.frame, copy);
                if (delay == 0) return; // keep current command waiting
                if (delay < 0) { failCurrentTx("C4 rejected initialization"); return; }
                item.responseReceived = true;
                if (currentTxTimeout != null) main.removeCallbacks(currentTxTimeout);
                currentTxTimeout = null;
                main.postDelayed(() -> finishCurrentTx(item), delay);
            }
            // Listeners get every valid notify frame, including ones just matched as responses.
            for (Listener l : listeners) l.onNotify(copy);
        });
    }

    private void emitConnection(String state, BluetoothDevice device) {
        // Posted, so listeners always see connection changes on the main looper in the order they
        // were emitted.
        main.post(() -> { for (Listener l : listeners) l.onConnection(state, device); });
    }

    @SuppressLint("MissingPermission")
    private String safeName(BluetoothDevice d) {
        if (d == null || !canConnect()) return "device";
        try {
            String n = d.getName();
            return n == null ? "device" : n;
        } catch (Exception e) {
            return "device";
        }
    }

    private void log(String s) {
        // The timestamp is taken when the event happens, not when it is delivered. A new formatter
        // is built on each call because SimpleDateFormat is not thread-safe and log is also called
        // from binder threads.
        String line = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + "  " + s;
        main.post(() -> { for (Listener l : listeners) l.onLog(line); });
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        @SuppressLint("MissingPermission")
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice d = result.getDevice();
            ScanRecord r = result.getScanRecord();
            String name = r == null ? null : r.getDeviceName();
            if (name == null || name.trim().isEmpty()) name = canConnect() ? d.getName() : null;
            boolean byService = false;
            if (r != null && r.getServiceUuids() != null) {
                for (ParcelUuid p : r.getServiceUuids()) {
                    if (Br62Protocol.SERVICE.equals(p.getUuid())) byService = true;
                }
            }
            boolean hint = byService || Br62Protocol.looksLikeBr62Name(name);
            for (Listener l : listeners) l.onScanDevice(d, result.getRssi(), hint);
        }

        @Override
        public void onScanFailed(int errorCode) {
            log("SCAN failed code=" + errorCode);
        }
    };

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        @SuppressLint("MissingPermission")
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Callbacks from a previous GATT handle are ignored after a reconnect replaced it.
            if (g != gatt) return;
            log("GATT state status=" + status + " newState=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                connectedDevice = g.getDevice();
                reconnectAttempt = 0;
                emitConnection("已连接 · 发现服务", connectedDevice);
                // Request high priority and a large MTU before service discovery.
                try { g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH); } catch (Exception ignored) {}
                // The MTU stays at the default until onMtuChanged reports the negotiated value;
                // discovery is started without waiting for it.
                negotiatedMtu = 23;
                try { g.requestMtu(512); } catch (Exception ignored) {}
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Teardown is posted so TX state is changed on the same thread as pumpTx. The g !=
                // gatt check is repeated inside because a connect may have replaced the handle in
                // the meantime. No reconnect is attempted here.
                main.post(() -> {
                    if (g != gatt) return;
                    emitConnection("已断开", connectedDevice);
                    abortAllTx("GATT disconnected status=" + status);
                    notifyEnabled = false;
                    notifyChar = writeChar = auxChar = null;
                    negotiatedMtu = 23;
                    try { g.close(); } catch (Exception ignored) {}
                    if (gatt == g) gatt = null;
                    if (!manualDisconnect) log("Reconnect delegated to BHFLY repository");
                });
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (g != gatt) return;
            if (status == BluetoothGatt.GATT_SUCCESS && mtu > 0) negotiatedMtu = mtu;
            log("MTU=" + mtu + " status=" + status + " effective=" + negotiatedMtu);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt) return;
            BluetoothGattService service = g.getService(Br62Protocol.SERVICE);
            if (service == null) {
                log("F530 service NOT found");
                emitConnection("已连接 · 非 BR62 服务", g.getDevice());
                return;
            }
            notifyChar = service.getCharacteristic(Br62Protocol.NOTIFY);
            writeChar = service.getCharacteristic(Br62Protocol.WRITE);
            auxChar = service.getCharacteristic(Br62Protocol.AUX);
            log("F530 found; F531=" + (notifyChar != null)
                    + " F532=" + (writeChar != null)
                    + " F534=" + (auxChar != null));
            notifyEnabled = false;
            if (notifyChar != null && writeChar != null) {
                emitConnection("已连接 · 启用通知", g.getDevice());
                enableNotify(g, notifyChar);
            } else {
                emitConnection("已连接 · BR62 特征不完整", g.getDevice());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (g == gatt) onRx(g, c.getUuid(), c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            if (g == gatt) onRx(g, c.getUuid(), value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            main.post(() -> {
                if (g != gatt || !Br62Protocol.WRITE.equals(c.getUuid())) return;
                TxItem item = currentTx;
                if (!txBusy || item == null) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failCurrentTx("GATT write callback status=" + status);
                    return;
                }
                // Completion is driven by pumpTx and the notify/timeout handling.
                item.requiresResponse();
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (g != gatt) return;
            log("DESCRIPTOR callback " + descriptor.getUuid() + " status=" + status);
            if (Br62Protocol.CCCD.equals(descriptor.getUuid())) {
                notifyEnabled = status == BluetoothGatt.GATT_SUCCESS;
                emitConnection(notifyEnabled ? "已连接 · BR62 就绪" : "已连接 · F531 通知启用失败", g.getDevice());
                if (notifyEnabled) pumpTx();
            }
        }
    };
}
