/*
 * Reads an environment sensor over Bluetooth LE and changes its LED setting, all through static
 * methods that hold BLE_LOCK so that only one scan or connection runs at a time. Public entry
 * points first check that the adapter, Bluetooth state and permissions are usable. They then pick
 * a device from a scan or from a MAC address and run a single GATT session whose callback object
 * hands results back to the waiting thread through CountDownLatch instances. Scans also record
 * every matching advertiser in the shared SEEN map, which seenSensors, seenJson and the RSSI-based
 * choice in chooseFromFound read later. Sensor readings are decoded by parse and pushed into
 * ReadingStore, while LED operations return a LedResult that can be rendered as JSON.
 */
package app.quatator.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BLE で環境センサ（名前が Rbt で始まる個体）を読み取り、LED 設定を操作する。
 */
public final class BleReader {

    /**
     * The first service holds the sensing and calc characteristics read by Session; the control
     * service holds the LED characteristic used by LedSession.
     */
    public static final UUID SERVICE_UUID  = UUID.fromString("ab705010-0a3a-11e8-ba89-0ed5f89f718b");
    public static final UUID SENSING_UUID  = UUID.fromString("ab705012-0a3a-11e8-ba89-0ed5f89f718b");
    public static final UUID CALC_UUID     = UUID.fromString("ab705013-0a3a-11e8-ba89-0ed5f89f718b");
    public static final UUID CONTROL_SERVICE_UUID = UUID.fromString("ab705110-0a3a-11e8-ba89-0ed5f89f718b");
    public static final UUID LED_UUID     = UUID.fromString("ab705111-0a3a-11e8-ba89-0ed5f89f718b");
    /**
     * Last-resort target address, used wherever no sensor MAC is configured or found.
     */
    static final String FALLBACK_MAC = "F4:71:65:42:F8:84";
    /**
     * Used only by doRead: the time spent scanning is subtracted from this, and whatever remains
     * becomes the GATT wait.
     */
    private static final long TOTAL_MS  = 25000L;  // 1 回の Read 全体タイムアウト
    /**
     * Default scan length for doRead, resolveDevice, scanOnly and MemoryReader.locateDevice;
     * scanUntilFound may return earlier than this.
     */
    static final long SCAN_MS   = 8000L;   // スキャン時間
    /**
     * Advertised names starting with this prefix are accepted by both scan callbacks, whatever
     * their MAC.
     */
    private static final String NAME_PREFIX = "Rbt";

    // BLE の操作（スキャン・接続）はこのロックで直列化する。
    public static final Object BLE_LOCK = new Object();

    /**
     * Holds only static members, so it is never instantiated.
     */
    private BleReader() {}

    /**
     * Outcome of one GATT read: exactly one of reading or error is set, because it is built only
     * through err or with a null error.
     */
    public static final class Result {
        public final ReadingStore.Reading reading;
        public final String error;

        private Result(ReadingStore.Reading r, String e) {
            reading = r;
            error = e;
        }

        /**
         * Success is judged by the presence of a reading alone, not by error being null.
         */
        public boolean ok() {
            return reading != null;
        }
    }

    /** 単発読み取り。結果を ReadingStore に反映する。 */
    public static Result readOnce(Context context) {
        // Holds the lock for the whole scan and read, so readAll, scanOnly and the LED operations
        // wait until it finishes.
        synchronized (BLE_LOCK) {
            Result result = doRead(context.getApplicationContext());
            if (result.ok()) {
                // On success the store gets the new reading; on failure only the error is
                // recorded.
                ReadingStore.update(result.reading);
            } else {
                ReadingStore.setError(result.error);
            }
            return result;
        }
    }

    /** 複数センサの一括読み取り結果。 */
    public static final class AllResult {
        /**
         * Readings are added in the order the targets were tried, and only successful ones are
         * added.
         */
        public final List<ReadingStore.Reading> readings = new ArrayList<>();
        public final List<String> errors = new ArrayList<>();
        /**
         * Stays null if the chosen device's address throws SecurityException.
         */
        public String chosenMac;
        /** 全体として読み取れなかったときの代表エラーメッセージ。 */
        public String error;
    }

    /**
     * 候補（設定中のセンサ、スキャンで見えたセンサ、既定 MAC）のうち最大 3 台へ順に接続して読み取る。
     * 候補が無くスキャン許可があれば、スキャンで見つかったセンサを対象にする。
     *
     * 成功した{@link ReadingStore.Reading}には{@link ReadingStore.Reading#sensorMac}をセットする。
     * {@link AllResult#chosenMac}のセンサは{@link ReadingStore#update(ReadingStore.Reading)}、
     * それ以外は{@link ReadingStore#noteSecondary(ReadingStore.Reading)}に渡す。
     */
    public static AllResult readAll(Context context) {
        // The whole sequence of reads runs under one lock, so with three targets and a 12 s wait
        // each, other callers can be blocked for over 36 s.
        synchronized (BLE_LOCK) {
            AllResult result = new AllResult();
            Context app = context.getApplicationContext();
            BluetoothManager manager = (BluetoothManager)
                    app.getSystemService(Context.BLUETOOTH_SERVICE);
            // The same checks as doRead, but failures go into AllResult.error and ReadingStore is
            // left untouched.
            if (manager == null || manager.getAdapter() == null) {
                result.error = "Bluetoothが利用できません";
                return result;
            }
            BluetoothAdapter adapter = manager.getAdapter();
            if (!adapter.isEnabled()) {
                result.error = "BluetoothがOFFです";
                return result;
            }
            if (!hasConnectPerm(app)) {
                result.error = "BLUETOOTH_CONNECT 許可がありません";
                return result;
            }

            // Builds candidates in priority order, with duplicates removed by the set: configured
            // MAC, then seen sensors newest first, then FALLBACK_MAC. Example: configured A, seen
            // B then C gives A, B, C, and FALLBACK_MAC is cut by the limit of three.
            String selected = BridgeState.getSensorMac();
            LinkedHashSet<String> candidates = new LinkedHashSet<>();
            if (selected != null) candidates.add(selected);
            for (Seen s : seenSensors()) {
                if (s.mac != null) candidates.add(s.mac);
            }
            boolean fallbackSeen = candidates.contains(FALLBACK_MAC);
            candidates.add(FALLBACK_MAC);

            List<BluetoothDevice> targets = new ArrayList<>();
            for (String mac : candidates) {
                // At most three devices are tried. An address rejected by getRemoteDevice does not
                // use up a slot, because the size check counts only added devices.
                if (targets.size() >= 3) break;
                try {
                    targets.add(adapter.getRemoteDevice(mac));
                } catch (IllegalArgumentException ignored) {
                    // MAC として不正なものは読み飛ばし、次の候補へ。
                }
            }

            // The scan is used only when no candidate address could be turned into a device.
            if (targets.isEmpty() && hasScanPerm(app)) {
                Map<String, BluetoothDevice> found = scanForSensors(adapter, SCAN_MS);
                targets.addAll(found.values());
            }

            if (targets.isEmpty()) {
                result.error = "センサが見つかりません";
                return result;
            }

            // Decides which reading becomes the primary one in ReadingStore: configured MAC first,
            // then FALLBACK_MAC when it was seen and is among the targets, then the first target.
            if (selected != null && candidates.contains(selected)) {
                result.chosenMac = selected;
            } else if (fallbackSeen && targets.contains(adapter.getRemoteDevice(FALLBACK_MAC))) {
                result.chosenMac = FALLBACK_MAC;
            } else {
                try {
                    result.chosenMac = targets.get(0).getAddress();
                } catch (SecurityException ignored) {}
            }

            // Targets are read one after another, each with its own 12 s budget. A failure on one
            // device does not stop the rest.
            for (BluetoothDevice device : targets) {
                String mac = null;
                try { mac = device.getAddress(); } catch (SecurityException ignored) {}
                Result r = gattRead(app, device, 12000L);
                if (r.ok() && r.reading != null) {
                    r.reading.sensorMac = mac;
                    // The match against chosenMac is an exact string comparison, so the primary
                    // reading is stored only when the address text is identical.
                    if (mac != null && mac.equals(result.chosenMac)) {
                        ReadingStore.update(r.reading);
                    } else {
                        ReadingStore.noteSecondary(r.reading);
                    }
                    result.readings.add(r.reading);
                } else {
                    // Each failure is recorded as "MAC: message", using "?" when the address could
                    // not be read.
                    result.errors.add((mac != null ? mac : "?") + ": "
                            + (r.error != null ? r.error : "読み取りに失敗しました"));
                }
            }
            // A top-level error is set only when every target failed; partial success leaves error
            // null and keeps the per-device entries in errors.
            if (result.readings.isEmpty()) {
                result.error = "全てのセンサーの読み取りに失敗しました";
            }
            return result;
        }
    }

    /**
     * Below API 31 there is no runtime BLUETOOTH_CONNECT permission, so this check always passes
     * there.
     */
    static boolean hasConnectPerm(Context app) {
        if (Build.VERSION.SDK_INT < 31) return true;
        return app.checkSelfPermission("android.permission.BLUETOOTH_CONNECT")
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * From API 31 scanning needs BLUETOOTH_SCAN; before that, BLE scan results need fine location.
     */
    static boolean hasScanPerm(Context app) {
        if (Build.VERSION.SDK_INT >= 31) {
            return app.checkSelfPermission("android.permission.BLUETOOTH_SCAN")
                    == PackageManager.PERMISSION_GRANTED;
        }
        return app.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION")
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Single-device read with a shared time budget: resolve the device, subtract the time it took,
     * then give the rest to gattRead.
     */
    private static Result doRead(Context app) {
        long started = System.currentTimeMillis();
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) return err("Bluetoothが利用できません");
        BluetoothAdapter adapter = manager.getAdapter();
        if (adapter == null) return err("Bluetoothが利用できません");
        if (!adapter.isEnabled()) return err("BluetoothがOFFです");
        if (!hasConnectPerm(app)) return err("BLUETOOTH_CONNECT 許可がありません");

        BluetoothDevice device;
        // With scan permission, findDevice scans and still falls back to a direct address, so
        // device is null only if that address is rejected.
        if (hasScanPerm(app)) {
            device = findDevice(adapter, SCAN_MS);
        } else {
            // スキャン許可が無ければ、設定 MAC（無ければ既定 MAC）へ直接接続する。
            String target = BridgeState.getSensorMac();
            try {
                // Without scan permission, the device is addressed directly and the connection
                // attempt itself is what discovers whether it is reachable.
                device = adapter.getRemoteDevice(target != null ? target : FALLBACK_MAC);
            } catch (IllegalArgumentException e) {
                return err("センサが見つかりません");
            }
        }
        if (device == null) return err("センサが見つかりません");
        // Example: if the scan took 8 000 ms, 17 000 ms remain for the GATT read; if it took 23
        // 000 ms, 2 000 ms remain and the read is refused as a scan timeout.
        long remaining = TOTAL_MS - (System.currentTimeMillis() - started);
        if (remaining < 3_000) return err("タイムアウト（スキャン）");
        Result r = gattRead(app, device, remaining);
        if (r.ok() && r.reading != null) {
            try {
                // The address is attached after parsing, and only to successful readings.
                r.reading.sensorMac = device.getAddress();
            } catch (SecurityException ignored) {}
        }
        return r;
    }

    // ---- スキャンで見えたセンサの記録 ----------------------------------------
    /** スキャン広告に見えたセンサ1台分（最新値）。 */
    public static final class Seen {
        /**
         * mac is fixed at creation and is the map key. The other fields are separately volatile,
         * so a reader may see name, rssi and time from different advertisements.
         */
        public final String mac;
        public volatile String name;
        public volatile int rssi;
        public volatile long lastSeenMs;
        Seen(String mac) { this.mac = mac; }
    }
    /**
     * Shared between scan callback threads and callers. Entries are added by noteSeen and pruned
     * after each scan that started successfully.
     */
    private static final Map<String, Seen> SEEN = new ConcurrentHashMap<>();

    /** スキャンで見えたセンサ一覧（直近に見えたものほど先）。 */
    public static List<Seen> seenSensors() {
        // Sorts a snapshot copy, so callers can iterate it while scans keep changing SEEN.
        List<Seen> list = new ArrayList<>(SEEN.values());
        Collections.sort(list, new Comparator<Seen>() {
            @Override public int compare(Seen a, Seen b) {
                // Arguments are reversed to sort by descending lastSeenMs, so the most recent
                // sensor comes first.
                return Long.compare(b.lastSeenMs, a.lastSeenMs);
            }
        });
        return list;
    }

    /** スキャンで見えたセンサ一覧の JSON。ラベルも含める（未設定なら null）。 */
    public static JSONArray seenJson() {
        // One object per seen sensor, in seenSensors order; a missing name or label becomes JSON
        // null rather than being left out.
        JSONArray arr = new JSONArray();
        for (Seen s : seenSensors()) {
            JSONObject item = new JSONObject();
            try {
                item.put("mac", s.mac);
                item.put("name", s.name != null ? s.name : JSONObject.NULL);
                String label = BridgeState.getSensorLabel(s.mac);
                item.put("label", label != null ? label : JSONObject.NULL);
                item.put("rssi", s.rssi);
                // A JSONException is swallowed, and the item is still added with whatever fields
                // were already put.
                item.put("last_seen_at", isoOfMs(s.lastSeenMs));
            } catch (JSONException ignored) {}
            arr.put(item);
        }
        return arr;
    }

    static String isoOfMs(long ms) {
        // Formats in the device's current time zone with its offset, for example
        // 2024-05-01T12:00:00+09:00.
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault())
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /**
     * Upserts the sensor's latest advertisement data; it is called from scan callbacks and returns
     * silently if the address cannot be read.
     */
    private static void noteSeen(BluetoothDevice device, String name, int rssi) {
        String mac;
        try { mac = device.getAddress(); } catch (SecurityException e) { return; }
        if (mac == null) return;
        Seen s = SEEN.get(mac);
        if (s == null) {
            s = new Seen(mac);
            // If another callback inserted the same MAC first, that instance is reused so that
            // every update lands on the object actually stored in the map.
            Seen prev = SEEN.putIfAbsent(mac, s);
            if (prev != null) s = prev;
        }
        // A null name does not erase a name learned from an earlier advertisement.
        if (name != null) s.name = name;
        s.rssi = rssi;
        s.lastSeenMs = System.currentTimeMillis();
    }

    // ---- スキャン ----------------------------------------------------------

    /**
     * BLE スキャンを durationMs 間実施し、名前が Rbt で始まるか、既定 MAC・設定 MAC に一致した
     * デバイスを MAC→device で返す。
     */
    static Map<String, BluetoothDevice> scanForSensors(BluetoothAdapter adapter, long durationMs) {
        // Insertion-ordered, so chooseFromFound's single-device choice and the targets list follow
        // the order in which devices were first seen. It is guarded by its own monitor because
        // callbacks run on another thread.
        Map<String, BluetoothDevice> found = new LinkedHashMap<>();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return found;
        // Taken before the scan starts, so the pruning after the scan keeps exactly the entries
        // refreshed during this scan.
        final long scanStart = System.currentTimeMillis();
        // The configured MAC is read once, so a change made during the scan does not affect the
        // filter.
        final String target = BridgeState.getSensorMac();

        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice dev = result.getDevice();
                String name = null;
                try { name = dev.getName(); } catch (SecurityException ignored) {}
                String mac = null;
                try { mac = dev.getAddress(); } catch (SecurityException ignored) {}
                if (mac == null) return;
                // A device passes if its name has the prefix or its address matches FALLBACK_MAC
                // or the configured MAC, compared without regard to case.
                boolean named = name != null && name.startsWith(NAME_PREFIX);
                boolean preferred = FALLBACK_MAC.equalsIgnoreCase(mac)
                        || (target != null && target.equalsIgnoreCase(mac));
                if (!named && !preferred) return;
                noteSeen(dev, name, result.getRssi());
                synchronized (found) {
                    found.put(mac, dev);
                }
            }
            // A failed scan only produces no results; the method still waits out durationMs and
            // returns an empty map.
            @Override public void onScanFailed(int errorCode) { }
        };
        boolean started = false;
        try {
            // No hardware filters are given, so every advertisement reaches the callback and
            // filtering happens there.
            scanner.startScan(null,
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                    callback);
            // Set before the sleep, so an interrupted sleep still counts as a started scan and
            // still prunes SEEN.
            started = true;
            Thread.sleep(durationMs);
        } catch (Exception e) {
            // 開始できなかった・中断された場合は、それまでに見つかった分を返す。
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        } finally {
            // Always stops the scan, even after an exception, so the callback does not outlive the
            // method.
            try { scanner.stopScan(callback); } catch (Exception ignored) {}
        }
        // スキャンを開始できた場合は、今回のスキャン中に見えなかったセンサを記録から外す。
        if (started) {
            // Example: a sensor last seen before scanStart is removed, so after a scan where
            // nothing matched SEEN is emptied.
            SEEN.entrySet().removeIf(e -> e.getValue().lastSeenMs < scanStart);
        }
        return found;
    }

    /**
     * スキャンし、指定 MAC の広告を見つけた時点でそのデバイスを返す。見つからなければ null。
     */
    static BluetoothDevice scanUntilFound(BluetoothAdapter adapter, String targetMac, long timeoutMs) {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // Without a scanner or a target there is nothing to wait for, so it returns null at once
        // without scanning.
        if (scanner == null || targetMac == null) return null;
        Map<String, BluetoothDevice> found = new LinkedHashMap<>();
        ScanCallback callback = new ScanCallback() {
            @Override public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice dev = result.getDevice();
                String name = null;
                try { name = dev.getName(); } catch (SecurityException ignored) {}
                String mac = null;
                try { mac = dev.getAddress(); } catch (SecurityException ignored) {}
                if (mac == null) return;
                boolean named = name != null && name.startsWith(NAME_PREFIX);
                boolean preferred = FALLBACK_MAC.equalsIgnoreCase(mac)
                        || targetMac.equalsIgnoreCase(mac);
                if (!named && !preferred) return;
                noteSeen(dev, name, result.getRssi());
                synchronized (found) { found.put(mac, dev); }
            }
            @Override public void onScanFailed(int errorCode) { /* 後段で未発見のまま返す */ }
        };
        try {
            scanner.startScan(null,
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                    callback);
            // Polls the shared map every 100 ms and returns as soon as the target appears, so the
            // scan often ends well before timeoutMs.
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < deadline) {
                synchronized (found) {
                    for (Map.Entry<String, BluetoothDevice> entry : found.entrySet()) {
                        if (entry.getKey().equalsIgnoreCase(targetMac)) return entry.getValue();
                    }
                }
                Thread.sleep(100);
            }
        } catch (Exception ignored) {} finally {
            try { scanner.stopScan(callback); } catch (Exception ignored) {}
        }
        // A final check catches a result that arrived after the last poll, or before an exception
        // ended the loop.
        synchronized (found) {
            for (Map.Entry<String, BluetoothDevice> entry : found.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(targetMac)) return entry.getValue();
            }
        }
        return null;
    }

    /**
     * 接続対象を解決。targetMac（無ければ設定 MAC）があればスキャンで検出して返す。
     * どちらも無ければスキャン結果から選ぶ。
     */
    private static BluetoothDevice resolveDevice(BluetoothAdapter adapter, String targetMac) {
        // An explicit MAC takes precedence over the configured one.
        if (targetMac == null) targetMac = BridgeState.getSensorMac();
        if (targetMac != null) {
            // With a known address, the result is either that device or null; no other sensor is
            // substituted.
            return scanUntilFound(adapter, targetMac, SCAN_MS);
        }
        // With no address to look for, the full scan runs and the choice is made from everything
        // matched.
        return chooseFromFound(scanForSensors(adapter, SCAN_MS));
    }

    /**
     * スキャン結果からの採用ロジック。設定 MAC、既定 MAC の順に採用し、
     * どちらも無ければ 1 台ならそれ、複数なら RSSI が最も強いものを選ぶ。
     */
    static BluetoothDevice chooseFromFound(Map<String, BluetoothDevice> found) {
        // Only the configured MAC is considered when one is set, looked up by exact key; otherwise
        // FALLBACK_MAC, then a sole device, then the strongest signal.
        BluetoothDevice device = null;
        String target = BridgeState.getSensorMac();
        if (target != null) {
            device = found.get(target);
        } else {
            device = found.get(FALLBACK_MAC);
            if (device == null && found.size() == 1) {
                device = found.values().iterator().next();
            } else if (device == null && found.size() > 1) {
                // Example: found {X, Y} with SEEN rssi -70 and -55 picks Y. A device missing from
                // SEEN counts as MIN_VALUE, and if every device does, none is picked and null is
                // returned.
                int bestRssi = Integer.MIN_VALUE;
                for (Map.Entry<String, BluetoothDevice> e : found.entrySet()) {
                    Seen s = SEEN.get(e.getKey());
                    int rssi = s != null ? s.rssi : Integer.MIN_VALUE;
                    if (rssi > bestRssi) {
                        bestRssi = rssi;
                        device = e.getValue();
                    }
                }
            }
        }
        return device;
    }

    /**
     * スキャンでセンサを検出して BluetoothDevice を返す。見つからなければ
     * 設定 MAC（無ければ既定 MAC）のデバイスを返す。
     */
    static BluetoothDevice findDevice(BluetoothAdapter adapter, long maxMs) {
        // Same choice as resolveDevice, but with the caller's scan length.
        String target = BridgeState.getSensorMac();
        BluetoothDevice device = target != null
                ? scanUntilFound(adapter, target, maxMs)
                : chooseFromFound(scanForSensors(adapter, maxMs));
        if (device != null) return device;
        try {
            // When the scan finds nothing, a device is still built from the address so that a
            // connection can be tried; only an address getRemoteDevice rejects yields null.
            return adapter.getRemoteDevice(target != null ? target : FALLBACK_MAC);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * スキャンだけを行い、見えたセンサ一覧を返す。Bluetooth が使えない・許可が無い場合は
     * スキャンせずに現在の一覧を返す。
     */
    public static List<Seen> scanOnly(Context context) {
        // Runs under the lock so it never overlaps a connection. When scanning is impossible, the
        // current list is returned unchanged rather than an error.
        synchronized (BLE_LOCK) {
            BluetoothManager manager = (BluetoothManager)
                    context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
            if (adapter == null || !adapter.isEnabled()) return seenSensors();
            if (!hasScanPerm(context)) return seenSensors();
            // The returned map is discarded; the refreshed and pruned SEEN is what callers
            // receive.
            scanForSensors(adapter, SCAN_MS);   // 結果は副作用で SEEN に入る
            return seenSensors();
        }
    }

    // ---- GATT セッション ---------------------------------------------------

    private static Result gattRead(Context app, BluetoothDevice device, long budgetMs) {
        // Connects with autoConnect false on the LE transport, then blocks on the session latch
        // until the callbacks finish, fail, disconnect or the budget runs out.
        Session session = new Session();
        BluetoothGatt gatt;
        try {
            gatt = device.connectGatt(app, false, session, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            return err("Bluetooth許可がありません");
        } catch (Exception e) {
            return err("接続に失敗しました: " + e.getMessage());
        }
        if (gatt == null) return err("接続に失敗しました");
        try {
            // The latch is released by success, by any fail call or by disconnection, so one wait
            // covers every exit path.
            if (!session.done.await(budgetMs, TimeUnit.MILLISECONDS)) {
                return err("タイムアウト（読み取り）");
            }
            // A recorded error takes precedence even if sensing data arrived.
            if (session.error != null) return err(session.error);
            if (session.sensing == null) return err("データが取得できませんでした");
            // A missing or short calc value does not fail the read; parse simply leaves those
            // fields unset.
            ReadingStore.Reading r = parse(session.sensing, session.calc);
            if (r == null) return err("データ形式が不正です");
            return new Result(r, null);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return err("中断されました");
        } finally {
            // Runs on every path after connectGatt returned a handle, including timeout, so no
            // GATT client is left open.
            try { gatt.disconnect(); } catch (Exception ignored) {}
            try { gatt.close(); } catch (Exception ignored) {}
        }
    }

    /** Sensing（17 バイト以上）と Calc（5 バイト以上、18 バイトで全項目）をリトルエンディアンで解釈する。 */
    static ReadingStore.Reading parse(byte[] sensing, byte[] calc) {
        // Fewer than 17 bytes yields null, and gattRead reports that as a format error.
        if (sensing == null || sensing.length < 17) return null;
        ByteBuffer sb = ByteBuffer.wrap(sensing).order(ByteOrder.LITTLE_ENDIAN);
        ReadingStore.Reading r = new ReadingStore.Reading();
        // Masking makes the first byte an unsigned 0–255 sequence number.
        r.seq = sb.get(0) & 0xFF;
        // Signed 16-bit values scaled down; example: bytes 0A 09 give 0x090A = 2314, which becomes
        // 23.14.
        r.temperature = sb.getShort(1) / 100.0;
        r.humidity = sb.getShort(3) / 100.0;
        r.light = sb.getShort(5);
        // Read as unsigned 32-bit by masking into a long, then divided by 1000; example: 1 013 250
        // becomes 1013.25.
        r.pressure = (sb.getInt(7) & 0xFFFFFFFFL) / 1000.0;
        r.noise = sb.getShort(11) / 100.0;
        r.eTVOC = sb.getShort(13);
        r.eCO2 = sb.getShort(15);
        // Five bytes are enough for the two values at offsets 1 and 3; offset 0 is not read.
        if (calc != null && calc.length >= 5) {
            ByteBuffer cb = ByteBuffer.wrap(calc).order(ByteOrder.LITTLE_ENDIAN);
            r.thi = cb.getShort(1) / 100.0;
            r.wbgt = cb.getShort(3) / 100.0;
            // The rest needs the full 18 bytes. calcFull marks that these fields are filled and
            // not left at their defaults.
            if (calc.length >= 18) {
                r.calcFull = true;
                r.vibration = cb.get(5) & 0xFF;
                // The unsigned fields are masked to 0–65535 before scaling, while the three
                // acceleration axes stay signed.
                r.si = (cb.getShort(6) & 0xFFFF) / 10.0;
                r.pga = (cb.getShort(8) & 0xFFFF) / 10.0;
                r.seismicIntensity = (cb.getShort(10) & 0xFFFF) / 1000.0;
                r.accX = cb.getShort(12) / 10.0;
                r.accY = cb.getShort(14) / 10.0;
                r.accZ = cb.getShort(16) / 10.0;
            }
        }
        // The timestamp is the parse time, taken after the GATT round trip rather than when the
        // value was received.
        r.readAtMillis = System.currentTimeMillis();
        r.readAtIso = ReadingStore.nowIso();
        return r;
    }

    private static Result err(String msg) {
        return new Result(null, msg);
    }

    /**
     * Callback state machine for one read: connected, then discover services, read sensing, read
     * calc if present, then release the latch. Its fields are volatile because the callbacks run
     * on a binder thread while gattRead waits.
     */
    private static final class Session extends BluetoothGattCallback {
        volatile byte[] sensing;          // センシング値
        volatile byte[] calc;             // 計算値
        volatile String error;
        volatile boolean calcMissing;
        /**
         * Counts down at most once in effect; extra countDown calls after the first have no
         * effect.
         */
        final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Service discovery starts only after the connection is reported, and its result
            // arrives in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                try {
                    if (!gatt.discoverServices()) fail("サービス検出を開始できません");
                } catch (SecurityException e) {
                    fail("Bluetooth許可がありません");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect after sensing was stored is not treated as an error, so a read
                // missing only calc can still succeed.
                if (sensing == null && error == null) fail("接続が切断されました");
                done.countDown();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Each failure records the first error and releases the latch, so gattRead returns
            // without waiting for the budget.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("サービス検出失敗: " + status);
                return;
            }
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (service == null) {
                fail("対象サービスが見つかりません");
                return;
            }
            BluetoothGattCharacteristic sc = service.getCharacteristic(SENSING_UUID);
            if (sc == null) {
                fail("対象キャラクタリスティックが見つかりません");
                return;
            }
            try {
                // Only sensing is requested here; calc is requested from the sensing read's
                // callback, so the two reads never overlap.
                if (!gatt.readCharacteristic(sc)) fail("読み取りを開始できません");
            } catch (SecurityException e) {
                fail("Bluetooth許可がありません");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // Takes the value from the characteristic for this older callback form.
            handleRead(gatt, c, c.getValue(), status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] v, int status) {
            // The value is passed in directly with this form; both forms go to handleRead,
            // whichever one the platform invokes.
            handleRead(gatt, c, v, status);
        }

        private void handleRead(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic c,
                byte[] value,
                int status) {
            // Reads for any other characteristic are ignored.
            if (SENSING_UUID.equals(c.getUuid())) {
                if (status != BluetoothGatt.GATT_SUCCESS || value == null) {
                    fail("センシングデータ読み取り失敗: " + status);
                    return;
                }
                sensing = value;
                // The service is looked up again because the calc characteristic is optional.
                BluetoothGattService svc = gatt.getService(SERVICE_UUID);
                BluetoothGattCharacteristic cc = svc == null ? null
                        : svc.getCharacteristic(CALC_UUID);
                // Without calc the read finishes with sensing alone, and calcMissing notes why
                // calc is null.
                if (cc == null) {
                    calcMissing = true;
                    done.countDown();
                    return;
                }
                // If the second read cannot be queued, the read also finishes with sensing only
                // rather than failing.
                try {
                    if (!gatt.readCharacteristic(cc)) {
                        calcMissing = true;
                        done.countDown();
                    }
                } catch (SecurityException e) {
                    calcMissing = true;
                    done.countDown();
                }
            } else if (CALC_UUID.equals(c.getUuid())) {
                // A failed calc read is also non-fatal: sensing is kept and the latch is released.
                if (status == BluetoothGatt.GATT_SUCCESS && value != null) {
                    calc = value;
                } else {
                    calcMissing = true;
                }
                done.countDown();
            }
        }

        /**
         * The first error wins, so a later "disconnected" message does not hide the real cause.
         */
        void fail(String msg) {
            if (error == null) error = msg;
            done.countDown();
        }
    }

    // ---- LED -------------------------------------------------------------

    public static final class LedResult {
        /**
         * Public mutable holder filled step by step by gattLed or gattLedSet; mac is set before
         * connecting, so it is reported even on failure.
         */
        public boolean ok;
        public String mac;
        public String error;
        /** 成功時メッセージ。null なら既定の文面を使う。 */
        public String message;
        /** 変更前の読み取り結果（rule: u16 LE@0-1, rgb@2-4）。読めなかった場合はnull。 */
        public int[] beforeRgb;
        /**
         * -1 means not read; toJson leaves before or after out unless the rule is non-negative and
         * the colours are present.
         */
        public int beforeRule = -1;
        public int[] afterRgb;
        public int afterRule = -1;

        /**
         * A success message and an error are mutually exclusive in the JSON, each with a default
         * text when null.
         */
        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("ok", ok);
                o.put("mac", mac != null ? mac : JSONObject.NULL);
                if (ok) o.put("message", message != null ? message : "LED合図を送りました");
                else o.put("error", error != null ? error : "LED合図に失敗しました");
                // The colours are written as a three-element array [r, g, b] of 0–255 values next
                // to the rule.
                if (beforeRule >= 0 && beforeRgb != null) {
                    JSONObject b = new JSONObject();
                    b.put("rule", beforeRule);
                    JSONArray rgb = new JSONArray();
                    for (int v : beforeRgb) rgb.put(v);
                    b.put("rgb", rgb);
                    o.put("before", b);
                }
                if (afterRule >= 0 && afterRgb != null) {
                    JSONObject a = new JSONObject();
                    a.put("rule", afterRule);
                    JSONArray rgb = new JSONArray();
                    for (int v : afterRgb) rgb.put(v);
                    a.put("rgb", rgb);
                    o.put("after", a);
                }
            } catch (JSONException ignored) {}
            return o;
        }
    }

    /**
     * Callback state for an LED session: an initial read of the LED characteristic, then up to two
     * writes and a read-back, each signalled by its own latch.
     */
    private static final class LedSession extends BluetoothGattCallback {
        volatile BluetoothGattCharacteristic ledCh;
        volatile byte[] ledValue;
        volatile byte[] ledValue2;
        volatile String error;
        volatile int reads;
        volatile int writes;
        /**
         * Every latch starts at one, and fail or disconnect releases all of them, so whichever
         * step is waiting wakes up immediately.
         */
        final CountDownLatch readDone = new CountDownLatch(1);
        final CountDownLatch read2Done = new CountDownLatch(1);   // 書き込み後の読み戻し（ledSet）
        final CountDownLatch write1 = new CountDownLatch(1);
        final CountDownLatch write2 = new CountDownLatch(1);

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                try {
                    if (!gatt.discoverServices()) fail("サービス検出を開始できません");
                } catch (SecurityException e) {
                    fail("Bluetooth許可がありません");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only a disconnect before the first LED value counts as an error; later steps
                // detect a lost link through their own timeouts or failures.
                if (error == null && ledValue == null) fail("接続が切断されました");
                readDone.countDown();
                read2Done.countDown();
                write1.countDown();
                write2.countDown();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("サービス検出失敗: " + status);
                return;
            }
            BluetoothGattService svc = gatt.getService(CONTROL_SERVICE_UUID);
            BluetoothGattCharacteristic ch = svc == null ? null : svc.getCharacteristic(LED_UUID);
            if (ch == null) {
                fail("LED設定が見つかりません");
                return;
            }
            ledCh = ch;
            try {
                if (!gatt.readCharacteristic(ch)) fail("LED設定の読み取りを開始できません");
            } catch (SecurityException e) {
                fail("Bluetooth許可がありません");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            handleLedRead(c, c.getValue(), status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] v, int status) {
            handleLedRead(c, v, status);
        }

        private void handleLedRead(BluetoothGattCharacteristic c, byte[] value, int status) {
            // Reads and writes for other characteristics are ignored.
            if (!LED_UUID.equals(c.getUuid())) return;
            if (status != BluetoothGatt.GATT_SUCCESS || value == null) {
                fail("LED設定の読み取り失敗: " + status);
                return;
            }
            // The first successful read is the original setting and the second is ledSet's
            // read-back; which latch is released depends on this count.
            reads++;
            if (reads == 1) {
                ledValue = value;
                readDone.countDown();
            } else {
                ledValue2 = value;   // 書き込み後の読み戻し（ledSet）
                read2Done.countDown();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            if (!LED_UUID.equals(c.getUuid())) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("LED設定の書き込み失敗: " + status);
                return;
            }
            // The write order decides the latch: ledSignal's lighting write, then its restore;
            // ledSet uses only the first.
            writes++;
            if (writes == 1) write1.countDown();   // 1 回目の書き込み
            else write2.countDown();               // 2 回目の書き込み（ledSignal の復帰）
        }

        /**
         * Records the first error and releases every latch, since the caller may be waiting on any
         * of them.
         */
        void fail(String msg) {
            if (error == null) error = msg;
            readDone.countDown();
            read2Done.countDown();
            write1.countDown();
            write2.countDown();
        }
    }

    /**
     * LED を指定色で一時点灯し、指定秒数（1〜8秒）後に元の設定値へ戻す。
     * 対象は mac（無ければ設定 MAC、それも無ければ既定 MAC）。
     */
    public static LedResult ledSignal(Context context, String mac, int red, int green, int blue,
                                      int durationSec) {
        // Chooses the device like ledSet: a scan via resolveDevice when permitted, then a direct
        // address from mac, the configured MAC or FALLBACK_MAC.
        synchronized (BLE_LOCK) {
            LedResult result = new LedResult();
            Context app = context.getApplicationContext();
            BluetoothManager manager = (BluetoothManager)
                    app.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager == null || manager.getAdapter() == null) {
                result.error = "Bluetoothが利用できません";
                return result;
            }
            BluetoothAdapter adapter = manager.getAdapter();
            if (!adapter.isEnabled()) {
                result.error = "BluetoothがOFFです";
                return result;
            }
            if (!hasConnectPerm(app)) {
                result.error = "BLUETOOTH_CONNECT 許可がありません";
                return result;
            }

            BluetoothDevice device = null;
            // Without scan permission the scan is skipped and the device is addressed directly.
            if (hasScanPerm(app)) {
                device = resolveDevice(adapter, mac);
            }
            // A scan that did not find the device falls through to direct addressing, so an LED
            // command is still attempted.
            if (device == null) {
                if (mac == null) mac = BridgeState.getSensorMac();
                try {
                    device = adapter.getRemoteDevice(mac != null ? mac : FALLBACK_MAC);
                } catch (IllegalArgumentException e) {
                    result.error = "センサが見つかりません";
                    return result;
                }
            }
            // The address is recorded before connecting so that a failure still reports which
            // device was tried.
            try { result.mac = device.getAddress(); } catch (SecurityException ignored) {}

            // The whole connect, light, wait and restore sequence runs while still holding
            // BLE_LOCK.
            return gattLed(app, device, red, green, blue, durationSec, result);
        }
    }

    /**
     * Read, light, sleep, restore: the original value is captured first so it can be written back
     * unchanged after the pause.
     */
    private static LedResult gattLed(Context app, BluetoothDevice device, int red, int green, int blue,
                                     int durationSec, LedResult result) {
        LedSession session = new LedSession();
        BluetoothGatt gatt;
        try {
            gatt = device.connectGatt(app, false, session, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            result.error = "Bluetooth許可がありません";
            return result;
        } catch (Exception e) {
            result.error = "接続に失敗しました: " + e.getMessage();
            return result;
        }
        if (gatt == null) {
            result.error = "接続に失敗しました";
            return result;
        }
        try {
            // 現在の設定値を読み取って保存する。
            if (!session.readDone.await(12L, TimeUnit.SECONDS)) {
                result.error = "タイムアウト（LED設定の読み取り）";
                return result;
            }
            if (session.error != null) {
                result.error = session.error;
                return result;
            }
            // At least five bytes are needed: a 16-bit rule and three colour bytes.
            if (session.ledValue == null || session.ledValue.length < 5) {
                result.error = "LED設定の形式が不正です";
                return result;
            }
            // Little-endian 16-bit rule; example: bytes 01 00 give 1, and bytes 00 01 give 256.
            result.beforeRule = (session.ledValue[0] & 0xFF) | ((session.ledValue[1] & 0xFF) << 8);
            result.beforeRgb = new int[] {
                session.ledValue[2] & 0xFF, session.ledValue[3] & 0xFF, session.ledValue[4] & 0xFF };

            // rule=1 と指定色で点灯させる。
            BluetoothGattCharacteristic ledCh = session.ledCh;
            // ledCh is set before the read is queued, so it is non-null whenever the read
            // succeeded.
            if (ledCh == null) {
                result.error = "LED設定が見つかりません";
                return result;
            }
            // Rule 1 in little-endian, followed by the colour. Each colour is cast to a byte,
            // keeping only its low 8 bits; example: 300 becomes 44.
            byte[] payload = new byte[] { 0x01, 0x00, (byte) red, (byte) green, (byte) blue };
            try {
                ledCh.setValue(payload);
                if (!gatt.writeCharacteristic(ledCh)) {
                    result.error = "LEDの点灯を開始できません";
                    return result;
                }
            } catch (SecurityException e) {
                result.error = "Bluetooth許可がありません";
                return result;
            }
            // The write completes only when onCharacteristicWrite counts write1 down, or when a
            // failure releases it.
            if (!session.write1.await(6L, TimeUnit.SECONDS)) {
                result.error = "タイムアウト（LED点灯）";
                return result;
            }
            if (session.error != null) {
                result.error = session.error;
                return result;
            }

            // 指定秒数（1〜8秒）待ってから、読み取った元の設定値をそのまま書き戻す。
            Thread.sleep(Math.max(1, Math.min(8, durationSec)) * 1000L);

            try {
                // The complete original bytes are written back, including any beyond the first
                // five, so the prior setting is restored exactly.
                ledCh.setValue(session.ledValue);
                if (!gatt.writeCharacteristic(ledCh)) {
                    result.error = "LED設定の復帰を開始できません";
                    return result;
                }
            } catch (SecurityException e) {
                result.error = "Bluetooth許可がありません";
                return result;
            }
            // The restore uses the second write latch; afterRule and afterRgb stay unset, so
            // toJson has no "after" block here.
            if (!session.write2.await(6L, TimeUnit.SECONDS)) {
                result.error = "タイムアウト（LED復帰）";
                return result;
            }
            if (session.error != null) {
                result.error = session.error;
                return result;
            }

            // ok is set only after both writes were acknowledged.
            result.ok = true;
            return result;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            result.error = "中断されました";
            return result;
        } finally {
            // Disconnect and close run on every path, including an interrupted sleep, so the
            // restore is skipped but the connection is still released.
            try { gatt.disconnect(); } catch (Exception ignored) {}
            try { gatt.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * LED の表示ルールと色を書き込み、読み戻して rule が反映されたか確かめる（自動では元に戻さない）。
     * 対象は mac（無ければ設定 MAC、それも無ければ既定 MAC）。
     */
    public static LedResult ledSet(Context context, String mac, int rule, int red, int green, int blue) {
        // Same device resolution as ledSignal; the new setting stays in place, and a read-back
        // confirms it.
        synchronized (BLE_LOCK) {
            LedResult result = new LedResult();
            Context app = context.getApplicationContext();
            BluetoothManager manager = (BluetoothManager)
                    app.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager == null || manager.getAdapter() == null) {
                result.error = "Bluetoothが利用できません";
                return result;
            }
            BluetoothAdapter adapter = manager.getAdapter();
            if (!adapter.isEnabled()) {
                result.error = "BluetoothがOFFです";
                return result;
            }
            if (!hasConnectPerm(app)) {
                result.error = "BLUETOOTH_CONNECT 許可がありません";
                return result;
            }

            BluetoothDevice device = null;
            if (hasScanPerm(app)) {
                device = resolveDevice(adapter, mac);
            }
            if (device == null) {
                if (mac == null) mac = BridgeState.getSensorMac();
                try {
                    device = adapter.getRemoteDevice(mac != null ? mac : FALLBACK_MAC);
                } catch (IllegalArgumentException e) {
                    result.error = "センサが見つかりません";
                    return result;
                }
            }
            try { result.mac = device.getAddress(); } catch (SecurityException ignored) {}

            // Runs the write and verification in one connection under the lock.
            return gattLedSet(app, device, rule, red, green, blue, result);
        }
    }

    /**
     * Read the original, write the new rule and colour, read back on the same connection, then
     * compare the rules.
     */
    private static LedResult gattLedSet(Context app, BluetoothDevice device, int rule,
                                        int red, int green, int blue,
                                        LedResult result) {
        LedSession session = new LedSession();
        BluetoothGatt gatt;
        try {
            gatt = device.connectGatt(app, false, session, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            result.error = "Bluetooth許可がありません";
            return result;
        } catch (Exception e) {
            result.error = "接続に失敗しました: " + e.getMessage();
            return result;
        }
        if (gatt == null) {
            result.error = "接続に失敗しました";
            return result;
        }
        try {
            // The original value is read first so that before can be reported alongside the
            // outcome.
            if (!session.readDone.await(12L, TimeUnit.SECONDS)) {
                result.error = "タイムアウト（LED設定の読み取り）";
                return result;
            }
            if (session.error != null) {
                result.error = session.error;
                return result;
            }
            if (session.ledValue == null || session.ledValue.length < 5) {
                result.error = "LED設定の形式が不正です";
                return result;
            }
            result.beforeRule = (session.ledValue[0] & 0xFF) | ((session.ledValue[1] & 0xFF) << 8);
            result.beforeRgb = new int[] {
                session.ledValue[2] & 0xFF, session.ledValue[3] & 0xFF, session.ledValue[4] & 0xFF };

            BluetoothGattCharacteristic ledCh = session.ledCh;
            if (ledCh == null) {
                result.error = "LED設定が見つかりません";
                return result;
            }
            // byte0-1=rule(u16 LE)・byte2-4=RGB。
            byte[] payload = new byte[] {
                (byte) (rule & 0xFF), (byte) ((rule >> 8) & 0xFF), (byte) red, (byte) green, (byte) blue };

            // Example: rule 258 becomes bytes 02 01, followed by the colour bytes truncated to 8
            // bits each.
            try {
                ledCh.setValue(payload);
                if (!gatt.writeCharacteristic(ledCh)) {
                    result.error = "LED設定の書き込みを開始できません";
                    return result;
                }
            } catch (SecurityException e) {
                result.error = "Bluetooth許可がありません";
                return result;
            }
            if (!session.write1.await(6L, TimeUnit.SECONDS)) {
                result.error = "タイムアウト（LED設定の書き込み）";
                return result;
            }
            if (session.error != null) {
                result.error = session.error;
                return result;
            }

            // 同じ接続で読み戻し、rule が反映されたか確かめる。
            try {
                // The read-back is queued only after the write was acknowledged, so the two
                // requests never overlap.
                if (!gatt.readCharacteristic(ledCh)) {
                    result.error = "LED設定の読み戻しを開始できません";
                    return result;
                }
            } catch (SecurityException e) {
                result.error = "Bluetooth許可がありません";
                return result;
            }
            // The read-back is signalled through read2Done, because LedSession counts it as the
            // second read.
            if (!session.read2Done.await(6L, TimeUnit.SECONDS)) {
                result.error = "タイムアウト（LED設定の読み戻し）";
                return result;
            }
            if (session.error != null) {
                result.error = session.error;
                return result;
            }
            if (session.ledValue2 == null || session.ledValue2.length < 5) {
                result.error = "LED設定の読み戻し結果が不正です";
                return result;
            }
            // The read-back is decoded the same way as before and is needed before the rules can
            // be compared.
            result.afterRule = (session.ledValue2[0] & 0xFF) | ((session.ledValue2[1] & 0xFF) << 8);
            result.afterRgb = new int[] {
                session.ledValue2[2] & 0xFF, session.ledValue2[3] & 0xFF, session.ledValue2[4] & 0xFF };
            // Only the rule is verified; a colour that differs from the request still counts as
            // success, and afterRgb shows it.
            if (result.afterRule != rule) {
                result.error = "LED設定が反映されませんでした（rule=" + result.afterRule + "）";
                return result;
            }

            // A non-null message replaces toJson's default success text.
            result.message = "LED表示ルールを設定しました";
            result.ok = true;
            return result;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            result.error = "中断されました";
            return result;
        } finally {
            // Releases the connection on every exit, including validation failures after the write
            // has already changed the device.
            try { gatt.disconnect(); } catch (Exception ignored) {}
            try { gatt.close(); } catch (Exception ignored) {}
        }
    }
}
