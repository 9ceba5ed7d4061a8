/*
 * Runs a Bluetooth LE heart-rate client on its own HandlerThread. start() posts scanStep, and
 * startScan checks the adapter, permissions and scanner, then scans with a service filter for up
 * to SCAN_MS. The first scan result stops the scan and opens a GATT connection; gattCallback then
 * discovers services, enables notifications by writing the measurement characteristic's CCCD, and
 * parses each notification into HeartRateStore. Every failure records a message in HeartRateStore
 * and ends in scheduleRetry, which reposts scanStep with a growing delay; a successful CCCD write
 * resets that delay. The scanning flag, backoffStep and gatt are shared between the handler thread
 * and Bluetooth callback threads, so they are accessed under the instance lock.
 */
package app.quatator.bridge;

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
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.util.Collections;
import java.util.UUID;

/**
 * Background client for the standard heart-rate BLE GATT service (0x180D/0x2A37).
 * Scans for a heart-rate peripheral, connects, subscribes to notifications and
 * feeds HeartRateStore. Any connection/permission/scan error simply stays in the
 * store's lastError for diagnosis; the loop reconnects with capped backoff.
 */
public final class HeartRateListener {

    /**
     * Standard 16-bit UUIDs placed in the Bluetooth base UUID; the service UUID is used both for
     * the scan filter and for looking the service up after discovery.
     */
    public static final UUID HR_SERVICE_UUID =
            UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID HR_MEASUREMENT_UUID =
            UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    /**
     * Client Characteristic Configuration Descriptor. Writing ENABLE_NOTIFICATION_VALUE to it is
     * what makes the peripheral send notifications; setCharacteristicNotification alone only
     * enables local delivery.
     */
    private static final UUID CCCD_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Reconnect backoff (ms); last value is held. */
    private static final long[] BACKOFF_MS = {5000L, 10000L, 20000L, 40000L, 60000L};
    /** Max time in one scan cycle before giving up and retrying. */
    private static final long SCAN_MS = 20000L;

    private final Context appContext;
    /**
     * thread and handler exist only between start() and stop(). running is volatile because
     * Bluetooth callbacks check it on other threads without taking the lock.
     */
    private HandlerThread thread;
    private Handler handler;
    private volatile boolean running;

    /**
     * Index into BACKOFF_MS, clamped when read: steps 0..4 give 5000, 10000, 20000, 40000 and
     * 60000 ms, and every later step stays at 60000 ms.
     */
    private int backoffStep;
    /**
     * True from just before the platform startScan call until stopScan or onScanFailed. stopScan
     * relies on it so the platform stop is issued at most once per scan.
     */
    private boolean scanning;
    /**
     * The connection opened by connect. The disconnect callback compares its handle against this
     * field to tell the current connection from one already torn down or replaced.
     */
    private BluetoothGatt gatt;

    /**
     * A single Runnable instance, so removeCallbacks can cancel a pending retry before a new one
     * is posted.
     */
    private final Runnable scanStep = this::startScan;

    public HeartRateListener(Context context) {
        // Only the application context is kept, since it is used from background threads long
        // after construction.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Idempotent: a second call while running returns early. Each start resets the backoff and
     * creates a fresh HandlerThread, because stop() quits the previous one.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        backoffStep = 0;
        thread = new HandlerThread("hr-listener");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(scanStep);
    }

    /**
     * running is cleared first so callbacks arriving during teardown return early and schedule no
     * retries. Pending scanStep posts are removed before the thread quits. setDisconnected(null)
     * marks the store disconnected without overwriting lastError.
     */
    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        if (handler != null) {
            handler.removeCallbacks(scanStep);
        }
        teardownGatt();
        stopScan();
        if (thread != null) {
            thread.quitSafely();
            thread = null;
        }
        handler = null;
        HeartRateStore.setDisconnected(null);
    }

    // --- Scanning / connection ---

    private void startScan() {
        // Guards against a scanStep that was already queued when stop() ran.
        if (!running) {
            return;
        }
        // Each failed precondition records its own message and retries with backoff instead of
        // ending the loop.
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            HeartRateStore.setError("BluetoothがOFFです");
            scheduleRetry();
            return;
        }
        // Both scan and connect permission are required before scanning, because a scan result
        // leads straight to connectGatt.
        if (!BleReader.hasScanPerm(appContext)) {
            HeartRateStore.setError("BLUETOOTH_SCAN 許可がありません");
            scheduleRetry();
            return;
        }
        if (!BleReader.hasConnectPerm(appContext)) {
            HeartRateStore.setError("BLUETOOTH_CONNECT 許可がありません");
            scheduleRetry();
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            HeartRateStore.setError("BLEスキャナが利用できません");
            scheduleRetry();
            return;
        }
        try {
            ScanFilter filter = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(HR_SERVICE_UUID))
                    .build();
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            // The flag is set before startScan, so a result callback that arrives at once can
            // clear it through stopScan.
            synchronized (this) {
                scanning = true;
            }
            scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
        } catch (Exception e) {
            synchronized (this) {
                scanning = false;
            }
            HeartRateStore.setError("スキャン開始に失敗しました: " + e.getMessage());
            scheduleRetry();
            return;
        }
        // Bound one scan cycle; if nothing is found, retry.
        Handler h = handler;
        // The handler is read once because stop() may null the field. The timeout acts only if a
        // scan is still marked active, so a scan that already found a device or failed is not
        // retried a second time; an earlier scan's timeout is removed so it cannot cut this one.
        if (h != null) {
            h.removeCallbacksAndMessages(scanCallback);
            h.postAtTime(() -> {
                if (running && isScanning()) {
                    stopScan();
                    scheduleRetry();
                }
            }, scanCallback, SystemClock.uptimeMillis() + SCAN_MS);
        }
    }

    /**
     * Synchronized so the timeout lambda sees values written under the lock on other threads.
     */
    private synchronized boolean isScanning() {
        return scanning;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The scan stops on the first advertisement that passes the service filter; no choice
            // is made among several devices.
            if (!running) {
                return;
            }
            BluetoothDevice device = result.getDevice();
            stopScan();
            String name = null;
            // getName can throw SecurityException without connect permission. The name in the scan
            // record is the fallback, and name may stay null.
            try {
                name = device.getName();
            } catch (SecurityException ignored) {
            }
            if (name == null && result.getScanRecord() != null) {
                name = result.getScanRecord().getDeviceName();
            }
            connect(device, name);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The flag is cleared even after stop(), so a later stopScan makes no platform call
            // for a scan that already failed.
            synchronized (HeartRateListener.this) {
                scanning = false;
            }
            if (!running) {
                return;
            }
            HeartRateStore.setError("スキャンに失敗しました: " + errorCode);
            scheduleRetry();
        }
    };

    private void stopScan() {
        // The flag is read and cleared as one step, so concurrent callers (timeout, scan result,
        // stop) issue the platform stop at most once per started scan. Exceptions are swallowed
        // because a failed stop is not acted on.
        boolean was;
        synchronized (this) {
            was = scanning;
            scanning = false;
        }
        if (!was) {
            return;
        }
        try {
            BluetoothAdapter adapter = getAdapter();
            BluetoothLeScanner scanner = adapter == null ? null :
                    adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The store is marked connected with the scanned name and address before the link is up;
     * onConnectionStateChange sets it again once connected. autoConnect is false, so this is a
     * direct attempt, and TRANSPORT_LE forces LE on dual-mode devices.
     */
    private void connect(BluetoothDevice device, String name) {
        if (!running) {
            return;
        }
        HeartRateStore.setConnected(name, device.getAddress());
        BluetoothGatt g;
        try {
            g = device.connectGatt(appContext, false, gattCallback,
                    BluetoothDevice.TRANSPORT_LE);
        } catch (Exception e) {
            HeartRateStore.setDisconnected("接続に失敗しました: " + e.getMessage());
            scheduleRetry();
            return;
        }
        // A null handle means no attempt was started, so no state callback will follow; the retry
        // is scheduled here instead.
        if (g == null) {
            HeartRateStore.setDisconnected("接続に失敗しました");
            scheduleRetry();
            return;
        }
        // Stored only after connectGatt returns. The disconnect handler compares against this
        // field to decide whether to retry.
        synchronized (this) {
            gatt = g;
        }
    }

    /**
     * The field is set to null under the lock first, so the later disconnect callback sees a stale
     * handle and schedules no retry. disconnect and close are wrapped separately so a failure in
     * one still runs the other.
     */
    private void teardownGatt() {
        BluetoothGatt g;
        synchronized (this) {
            g = gatt;
            gatt = null;
        }
        if (g != null) {
            try {
                g.disconnect();
            } catch (Exception ignored) {
            }
            try {
                g.close();
            } catch (Exception ignored) {
            }
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // On connect, the store is refreshed and service discovery begins. Any failure here
            // calls disconnect, which leads to the DISCONNECTED branch and its retry.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                String name = null;
                try {
                    name = g.getDevice().getName();
                } catch (SecurityException ignored) {
                }
                HeartRateStore.setConnected(name, g.getDevice().getAddress());
                try {
                    if (!g.discoverServices()) {
                        HeartRateStore.setError("サービス検出を開始できません");
                        g.disconnect();
                    }
                } catch (SecurityException e) {
                    HeartRateStore.setError("Bluetooth許可がありません");
                    g.disconnect();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A callback for a handle that is no longer current is closed but not retried.
                boolean current;
                synchronized (HeartRateListener.this) {
                    current = (gatt == g);
                    if (current) {
                        gatt = null;
                    }
                }
                try {
                    g.close();
                } catch (Exception ignored) {
                }
                // GATT_SUCCESS means an orderly disconnect and keeps the existing lastError; any
                // other status is appended to the recorded message.
                HeartRateStore.setDisconnected(status == BluetoothGatt.GATT_SUCCESS
                        ? null
                        : "接続が切断されました: " + status);
                // Only reconnect when the dropped connection is the current one.
                if (current && running) {
                    scheduleRetry();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Failure paths disconnect instead of retrying directly; the retry comes from the
            // DISCONNECTED callback.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                HeartRateStore.setError("サービス検出失敗: " + status);
                g.disconnect();
                return;
            }
            BluetoothGattService svc = g.getService(HR_SERVICE_UUID);
            BluetoothGattCharacteristic hr = svc == null ? null :
                    svc.getCharacteristic(HR_MEASUREMENT_UUID);
            if (hr == null) {
                HeartRateStore.setError("心拍サービスが見つかりません");
                g.disconnect();
                return;
            }
            try {
                // Local notification enabling and the CCCD write are both needed. The write's
                // result arrives later in onDescriptorWrite.
                if (!g.setCharacteristicNotification(hr, true)) {
                    HeartRateStore.setError("Notifyを有効化できません");
                    g.disconnect();
                    return;
                }
                BluetoothGattDescriptor cccd = hr.getDescriptor(CCCD_UUID);
                if (cccd == null) {
                    HeartRateStore.setError("CCCDが見つかりません");
                    g.disconnect();
                    return;
                }
                // If writeDescriptor returns false, the write was not queued and no
                // onDescriptorWrite will follow, so the link is dropped here.
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!g.writeDescriptor(cccd)) {
                    HeartRateStore.setError("Notify有効化に失敗しました");
                    g.disconnect();
                }
            } catch (SecurityException e) {
                HeartRateStore.setError("Bluetooth許可がありません");
                g.disconnect();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // Only the measurement characteristic's CCCD counts. Its successful write is the point
            // where setup is complete, so backoff is reset here and not on connect.
            if (!CCCD_UUID.equals(d.getUuid())) {
                return;
            }
            if (HR_MEASUREMENT_UUID.equals(d.getCharacteristic().getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    synchronized (HeartRateListener.this) {
                        backoffStep = 0;
                    }
                } else {
                    HeartRateStore.setError("Notify有効化に失敗しました: " + status);
                    g.disconnect();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // API <33 path (value read off the characteristic).
            handleMeasurement(c, c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c,
                                            byte[] value) {
            // API 33+ path.
            handleMeasurement(c, value);
        }

        // Notifications from other characteristics and values parseHeartRate rejects are dropped,
        // so a bad packet leaves the previous bpm in the store.
        private void handleMeasurement(BluetoothGattCharacteristic c, byte[] value) {
            if (!HR_MEASUREMENT_UUID.equals(c.getUuid())) {
                return;
            }
            Integer bpm = parseHeartRate(value);
            if (bpm != null) {
                HeartRateStore.updateValue(bpm);
            }
        }
    };

    /**
     * Reposts the single scanStep after the current delay, removing any pending one first, so
     * overlapping failure paths collapse into one attempt. The delay still grows on every call:
     * the first call waits 5000 ms and the second 10000 ms.
     */
    private void scheduleRetry() {
        if (!running) {
            return;
        }
        long delay;
        synchronized (this) {
            delay = BACKOFF_MS[Math.min(backoffStep, BACKOFF_MS.length - 1)];
            backoffStep++;
        }
        Handler h = handler;
        if (h != null) {
            h.removeCallbacks(scanStep);
            h.postDelayed(scanStep, delay);
        }
    }

    /**
     * Looked up on each call. It returns null when the service or adapter is unavailable, and
     * callers treat that as Bluetooth off.
     */
    private BluetoothAdapter getAdapter() {
        BluetoothManager mgr = (BluetoothManager)
                appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return mgr == null ? null : mgr.getAdapter();
    }

    /**
     * Parses a Heart Rate Measurement (0x2A37) value.
     * Flag bit0 selects uint8 (0) vs uint16 little-endian (1).
     */
    static Integer parseHeartRate(byte[] v) {
        // A value needs the flags byte plus one data byte, and the uint16 form needs a third byte.
        // For example, {0x01, 0x2C, 0x01} gives 0x012C = 300 and {0x00, 0x48} gives 72. Bytes
        // after the heart-rate field are ignored.
        if (v == null || v.length < 2) {
            return null;
        }
        int flags = v[0] & 0xFF;
        if ((flags & 0x01) != 0) {
            if (v.length < 3) {
                return null;
            }
            return (v[1] & 0xFF) | ((v[2] & 0xFF) << 8);
        }
        return v[1] & 0xFF;
    }
}
