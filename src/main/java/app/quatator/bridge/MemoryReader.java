/*
 * Reads the stored history of a BLE environment sensor over GATT and drives three long-running
 * storage commands: change the storage interval, start recording, and erase memory. Each public
 * entry point holds BleReader.BLE_LOCK and delegates to a do* method, which opens a Session, runs
 * single-slot reads and writes through readCharacteristic and writeCharacteristic, and always
 * closes the connection in finally. A fetch writes a range request, polls the status until ready
 * in awaitReady, collects notify packets into index-keyed maps, re-requests any gaps, and merges
 * sensing and calculated packets into Records. Records are timestamped from a time counter and the
 * storage interval. Failures are returned as error strings in the result objects rather than
 * thrown to callers.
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
import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 環境センサの内蔵メモリ（蓄積データ）を BLE GATT 経由で読み出し、
 * 保存間隔の設定・記録開始・メモリ消去を行う。
 *
 * 読み出しの流れ:
 *   1) Memory Index Info(ab705004) を読んで 最新index / 最古index を得る
 *   2) Memory Request(ab705005) に [start_index LE32][end_index LE32][type 1byte] を書き込む
 *   3) Memory Status(ab705006) を読み、state==1(ready) を待つ
 *   4) Memory Data(ab70500a=センシング / ab70500b=計算値) の Notify でパケットを集める
 *      （先頭4バイトの bit31=Flashエラー、下位31bit=record index）
 */
public final class MemoryReader {
    /**
     * Only static members are used, so no instance is ever created.
     */
    private MemoryReader() {}

    // ---- Memory Service -----------------
    public static final UUID MEM_SERVICE_UUID = UUID.fromString("ab705000-0a3a-11e8-ba89-0ed5f89f718b");
    /**
     * readIndexInfo reads this as two little-endian uint32 values, newest index first and oldest
     * index second.
     */
    public static final UUID MEM_INDEX_INFO_UUID = UUID.fromString("ab705004-0a3a-11e8-ba89-0ed5f89f718b");
    /**
     * awaitReady writes 9 bytes here: start index, end index, then the data type byte.
     */
    public static final UUID MEM_REQUEST_UUID = UUID.fromString("ab705005-0a3a-11e8-ba89-0ed5f89f718b");
    /**
     * parseStatus needs at least 11 bytes: a state byte, a 64-bit counter and a 16-bit interval.
     */
    public static final UUID MEM_STATUS_UUID = UUID.fromString("ab705006-0a3a-11e8-ba89-0ed5f89f718b");
    /**
     * Notifies one sensing packet per record while a TYPE_SENSING request is being served.
     */
    public static final UUID MEM_SENSING_UUID = UUID.fromString("ab70500a-0a3a-11e8-ba89-0ed5f89f718b");
    /**
     * Notifies one calculated-value packet per record while a TYPE_CALC request is being served.
     */
    public static final UUID MEM_CALC_UUID = UUID.fromString("ab70500b-0a3a-11e8-ba89-0ed5f89f718b");

    // ---- 時刻・保存間隔 / 制御 / エラー -------------
    public static final UUID TIME_SERVICE_UUID = UUID.fromString("ab705200-0a3a-11e8-ba89-0ed5f89f718b");
    /**
     * Read as an 8-byte little-endian long and shown as the sensor's current seconds-since-epoch.
     */
    public static final UUID TIME_COUNTER_UUID = UUID.fromString("ab705201-0a3a-11e8-ba89-0ed5f89f718b");
    /**
     * Written with the phone's epoch seconds to start recording; a positive read-back value means
     * recording is on.
     */
    public static final UUID TIME_SETTING_UUID = UUID.fromString("ab705202-0a3a-11e8-ba89-0ed5f89f718b");
    /**
     * Holds the interval as an unsigned little-endian 16-bit number of seconds.
     */
    public static final UUID MEM_INTERVAL_UUID = UUID.fromString("ab705203-0a3a-11e8-ba89-0ed5f89f718b");
    public static final UUID CTRL_SERVICE_UUID = UUID.fromString("ab705110-0a3a-11e8-ba89-0ed5f89f718b");
    /**
     * writeResetOnce writes the single byte 0x01 here.
     */
    public static final UUID MEM_RESET_UUID = UUID.fromString("ab705116-0a3a-11e8-ba89-0ed5f89f718b");
    public static final UUID ERR_SERVICE_UUID = UUID.fromString("ab705400-0a3a-11e8-ba89-0ed5f89f718b");
    /**
     * Only the first byte is used, read as unsigned by readFlashStatusOnce.
     */
    public static final UUID FLASH_STATUS_UUID = UUID.fromString("ab705403-0a3a-11e8-ba89-0ed5f89f718b");

    /**
     * Standard Client Characteristic Configuration Descriptor; writing to it switches
     * notifications on and off.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * This value is sent as the last byte of the request and selects which data characteristic
     * streams the range.
     */
    private static final int TYPE_SENSING = 0;
    private static final int TYPE_CALC = 1;
    public static final int MAX_PER_REQUEST = 1000;

    // 待機値。
    private static final long CONNECT_MS = 15000;
    /**
     * Maximum silence after the last packet before collect stops waiting.
     */
    private static final long NOTIFY_IDLE_MS = 8000;
    /**
     * Polling window for one awaitReady call, further capped by the caller's deadline.
     */
    private static final long STATUS_POLL_MS = 12000;
    /**
     * Cap on any single read, write or descriptor acknowledgement.
     */
    private static final long STEP_MS = 8000;
    /**
     * Overall deadline for a whole doFetch session, covering both passes and the gap refills.
     */
    private static final long FETCH_BUDGET_MS = 110000;
    /**
     * Deadline for info and state reads and for each single-write session.
     */
    private static final long INFO_BUDGET_MS = 45000;
    /** 保存間隔変更/メモリ消去の完了待ちの上限。 */
    private static final long FLASH_BUDGET_MS = 240000;

    /** ---- メモリ情報 ---- */
    public static final class Info {
        /**
         * Newest record index, the first value of the index info.
         */
        public long latestIndex;
        /**
         * Oldest record index, the second value; 0 is treated as empty memory.
         */
        public long lastIndex;
        public long storedCount;
        /**
         * -1 means not read; toJson emits null for any value of 0 or below.
         */
        public int storageIntervalSec = -1;
        public long timeCounterNow = -1;
        /**
         * Null when the status probe for the newest index failed or memory is empty.
         */
        public Long latestTimeCounter;
        /**
         * Either derived from the newest counter and the interval, or probed directly when no
         * interval is known.
         */
        public Long lastTimeCounter;
        /**
         * When non-null, toJson emits only this key and drops every other field.
         */
        public String error;

        public boolean ok() { return error == null; }

        /**
         * Sentinel values (-1 and null) become JSON null. Counters are also rendered as ISO text
         * in the device's default zone.
         */
        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                if (error != null) {
                    o.put("error", error);
                    return o;
                }
                o.put("memory_index_latest", latestIndex);
                o.put("memory_index_last", lastIndex);
                o.put("stored_count", storedCount);
                o.put("storage_interval_sec", storageIntervalSec > 0 ? storageIntervalSec : JSONObject.NULL);
                o.put("time_counter", timeCounterNow >= 0 ? timeCounterNow : JSONObject.NULL);
                o.put("latest_time_counter", latestTimeCounter == null ? JSONObject.NULL : latestTimeCounter);
                o.put("latest_recorded_at", latestTimeCounter == null ? JSONObject.NULL : counterToIso(latestTimeCounter));
                o.put("last_time_counter", lastTimeCounter == null ? JSONObject.NULL : lastTimeCounter);
                o.put("last_recorded_at", lastTimeCounter == null ? JSONObject.NULL : counterToIso(lastTimeCounter));
            } catch (JSONException ignored) {}
            return o;
        }
    }

    /** ---- 1レコード分の結果 ---- */
    public static final class Record {
        /**
         * Record index decoded from the low 31 bits of the packet header.
         */
        public long index;
        /** 記録時刻（sec since UNIX epoch）。 */
        public Long timeCounter;
        /**
         * Set when either packet for this index had bit31 set. That packet is then not parsed, so
         * its measurement fields stay null.
         */
        public boolean flashError;
        /**
         * Boxed so that a missing or too-short packet yields JSON null rather than zero.
         */
        public Double temperature, humidity;
        public Integer light;
        public Double pressure;
        public Double noise;
        public Integer eTVOC, eCO2;
        public Double thi, wbgt;
        public Integer vibration;
        public Double si, pga;
        public Double seismicIntensity;

        /**
         * Accelerometer keys are always emitted as null so the output shape stays fixed.
         */
        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("memory_index", index);
                o.put("recorded_at", timeCounter == null ? JSONObject.NULL : counterToIso(timeCounter));
                o.put("time_counter", timeCounter == null ? JSONObject.NULL : timeCounter);
                putD(o, "temperature", temperature);
                putD(o, "humidity", humidity);
                putI(o, "light", light);
                putD(o, "pressure", pressure);
                putD(o, "noise", noise);
                putI(o, "eTVOC", eTVOC);
                putI(o, "eCO2", eCO2);
                putD(o, "thi", thi);
                putD(o, "wbgt", wbgt);
                putI(o, "vibration", vibration);
                putD(o, "si", si);
                putD(o, "pga", pga);
                putD(o, "seismic_intensity", seismicIntensity);
                // 加速度は読み出さないので常に null。
                o.put("acc_x", JSONObject.NULL);
                o.put("acc_y", JSONObject.NULL);
                o.put("acc_z", JSONObject.NULL);
                o.put("flash_error", flashError);
            } catch (JSONException ignored) {}
            return o;
        }

        /**
         * Writes JSON null for an absent value so that every key is always present.
         */
        private static void putD(JSONObject o, String k, Double v) throws JSONException {
            o.put(k, v == null ? JSONObject.NULL : v);
        }

        private static void putI(JSONObject o, String k, Integer v) throws JSONException {
            o.put(k, v == null ? JSONObject.NULL : v);
        }
    }

    /** ---- 範囲フェッチ結果 ---- */
    public static final class Fetch {
        /**
         * Resolved start index, filled in even when the range checks then reject it.
         */
        public long start;
        /**
         * Clamped count: endIndex - start + 1, which can be smaller than the caller asked for.
         */
        public int count;
        public int storageIntervalSec = -1;
        public Long startTimeCounter;
        /**
         * Filled in ascending index order from the TreeMap merge in doFetch.
         */
        public final List<Record> records = new ArrayList<>();
        /**
         * Can coexist with partial records; unlike Info, toJson keeps the records when this is
         * set.
         */
        public String error;

        public boolean ok() { return error == null; }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("start", start);
                o.put("count", count);
                o.put("count_returned", records.size());
                // Interval and start counter come from the device status and are null when neither
                // pass produced one.
                o.put("storage_interval_sec", storageIntervalSec > 0 ? storageIntervalSec : JSONObject.NULL);
                o.put("start_time_counter", startTimeCounter == null ? JSONObject.NULL : startTimeCounter);
                JSONArray arr = new JSONArray();
                for (Record r : records) arr.put(r.toJson());
                o.put("records", arr);
                if (error != null) o.put("error", error);
            } catch (JSONException ignored) {}
            return o;
        }
    }

    /** ---- 公開API（全てblocking） ---- */

    /** メモリ情報（最新index / 最古index / 蓄積件数）を取得する。 */
    public static Info readInfo(Context ctx) {
        // Sharing BLE_LOCK with BleReader keeps only one GATT connection active at a time across
        // both classes.
        synchronized (BleReader.BLE_LOCK) {
            return doReadInfo(ctx.getApplicationContext());
        }
    }

    /**
     * 指定インデックスから count 件（最新indexまで）のメモリデータを取得する。
     */
    public static Fetch fetchRange(Context ctx, long startIndex, int count) {
        synchronized (BleReader.BLE_LOCK) {
            // startIndex is range-checked against the device's oldest and newest indexes only
            // inside doFetch.
            return doFetch(ctx.getApplicationContext(), startIndex, count);
        }
    }

    /** 直近 count 件を返すショートカット（start = max(最古, 最新-count+1)）。 */
    public static Fetch fetchLatest(Context ctx, int count) {
        synchronized (BleReader.BLE_LOCK) {
            // A null start makes doFetch compute it. For latest 500, oldest 100 and count 50 the
            // start is 451; with count 1000 it clamps to 100.
            return doFetch(ctx.getApplicationContext(), null, count);
        }
    }

    // ---- 保存間隔/開始/メモリ消去 ----

    /** 記録の現在状態。TimeSetting が正なら記録中とみなす。 */
    public static final class StorageState {
        /**
         * Raw seconds from the interval characteristic; -1 when it was not read.
         */
        public int intervalSec = -1;
        /**
         * -1 means unread and 0 means not recording; toJson shows time_setting_iso only when the
         * value is positive.
         */
        public long timeSetting = -1;
        public long latestIndex;
        public long lastIndex;
        public long storedCount;
        /** センサ本体の現在時刻カウンタ（sec since epoch）。 */
        public long timeCounterNow = -1;
        /**
         * Left null when awaitFlash never got a reading, meaning it timed out.
         */
        public Integer flashStatus;
        /**
         * Set only after a new interval was written and its completion was accepted.
         */
        public boolean intervalChanged;
        public String error;
        /**
         * Human-readable summary; kept alongside error in toJson.
         */
        public String note;

        public boolean ok() { return error == null; }

        public boolean recording() { return timeSetting > 0; }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                if (error != null) {
                    o.put("error", error);
                    if (note != null) o.put("note", note);
                    return o;
                }
                o.put("storage_interval_sec", intervalSec > 0 ? intervalSec : JSONObject.NULL);
                o.put("time_setting", timeSetting >= 0 ? timeSetting : JSONObject.NULL);
                o.put("time_setting_iso", timeSetting > 0 ? counterToIso(timeSetting) : JSONObject.NULL);
                o.put("time_counter", timeCounterNow >= 0 ? timeCounterNow : JSONObject.NULL);
                o.put("memory_index_latest", latestIndex);
                o.put("memory_index_last", lastIndex);
                o.put("stored_count", storedCount);
                o.put("recording", recording());
                o.put("flash_status", flashStatus == null ? JSONObject.NULL : flashStatus);
                o.put("interval_changed", intervalChanged);
                if (note != null) o.put("note", note);
            } catch (JSONException ignored) {}
            return o;
        }
    }

    /** 現在の記録状態（保存間隔・記録開始時刻・蓄積件数）を1回のBLEセッションで読む。 */
    public static StorageState readStorageState(Context ctx) {
        synchronized (BleReader.BLE_LOCK) {
            return doReadStorageState(ctx.getApplicationContext());
        }
    }

    /**
     * 記録を開始する（TimeSetting に端末の現在時刻を書き込む）。
     * intervalSec が指定され現在値と異なれば先に保存間隔を書き込み、
     * FLASH status で完了を確認してから TimeSetting を書く。
     *
     * @param intervalSec null なら保存間隔は触らない。
     */
    public static StorageState startRecording(Context ctx, Integer intervalSec) {
        synchronized (BleReader.BLE_LOCK) {
            return doStartRecording(ctx.getApplicationContext(), intervalSec);
        }
    }

    /**
     * 蓄積メモリを消去する。
     * FLASH status で完了を待ってから残件数を確認する。
     */
    public static StorageState resetMemory(Context ctx) {
        synchronized (BleReader.BLE_LOCK) {
            return doResetMemory(ctx.getApplicationContext());
        }
    }

    /**
     * Guards only opRunning. It is kept apart from BLE_LOCK so isStorageOpRunning answers
     * immediately while a BLE session is in progress.
     */
    private static final Object OP_LOCK = new Object();
    private static boolean opRunning = false;

    public static boolean isStorageOpRunning() {
        synchronized (OP_LOCK) { return opRunning; }
    }

    /**
     * 保存間隔/開始/消去は時間がかかるので、呼び出し元へは即返し、
     * BLE処理を1本の裏スレッドで実行する。
     * 実行中の操作があれば拒否するので、status には常に今回の操作の単一結果が残る。
     */
    public static boolean beginStorageOp(Context ctx, String op, Integer intervalSec) {
        synchronized (OP_LOCK) {
            if (opRunning) return false;
            opRunning = true;
        }
        final Context app = ctx.getApplicationContext();
        // The running status is published before the worker starts, so a caller polling
        // BridgeState right after a true return already sees it.
        BridgeState.setStorageOp(op, "running",
                "start_recording".equals(op) ? "記録開始の処理中です" : "メモリ消去の処理中です");
        // The worker calls the public methods, so it waits on BLE_LOCK behind any read or fetch
        // already holding it.
        Thread worker = new Thread(() -> {
            StorageState r = "start_recording".equals(op)
                    ? startRecording(app, intervalSec) : resetMemory(app);
            if (r.ok()) {
                // The cache is updated only from a successful read-back state, never from a failed
                // one.
                BridgeState.updateStorageCache(r.intervalSec, r.timeSetting, r.storedCount);
                BridgeState.setStorageOp(op, "done", r.note != null ? r.note : "完了しました");
            } else {
                BridgeState.setStorageOp(op, "failed", r.error);
            }
            // The flag is cleared only after the final status is published, so it never
            // overwrites the running status of an operation begun next.
            synchronized (OP_LOCK) { opRunning = false; }
        }, "bridge-storage-op");
        // As a daemon, the worker does not keep the process alive if it is shutting down.
        worker.setDaemon(true);
        worker.start();
        return true;
    }

    // ---- 内部実装（すべて BLE_LOCK 取得済み・blocking） -----------------

    private static Info doReadInfo(Context ctx) {
        // Everything shares one connection and a 45 s deadline. Only the index read is mandatory,
        // and the later interval, counter and time probes are best-effort.
        Info out = new Info();
        long deadline = System.currentTimeMillis() + INFO_BUDGET_MS;
        BluetoothGatt gatt = null;
        Session s = new Session();
        try {
            gatt = openSession(ctx, s, deadline);
            long[] idx = readIndexInfo(s, gatt, deadline);
            out.latestIndex = idx[0];
            out.lastIndex = idx[1];
            // For example, latest 120 and oldest 101 give 20 stored records.
            out.storedCount = storedCount(out.latestIndex, out.lastIndex);

            BluetoothGattService timeService = gatt.getService(TIME_SERVICE_UUID);
            if (timeService != null) {
                // 保存間隔・現在時刻は取得できれば表示する。失敗しても致命的にしない。
                BluetoothGattCharacteristic ch = timeService.getCharacteristic(MEM_INTERVAL_UUID);
                if (ch != null) {
                    try {
                        byte[] v = readCharacteristic(s, gatt, ch, deadline);
                        if (v != null && v.length >= 2)
                            out.storageIntervalSec = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).getShort(0) & 0xFFFF;
                    } catch (MemException ignored) {}
                }
                BluetoothGattCharacteristic tc = timeService.getCharacteristic(TIME_COUNTER_UUID);
                if (tc != null) {
                    try {
                        byte[] v = readCharacteristic(s, gatt, tc, deadline);
                        if (v != null && v.length >= 8)
                            out.timeCounterNow = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).getLong(0);
                    } catch (MemException ignored) {}
                }
            }

            // With no records there is no valid index to request, so the status probes are
            // skipped.
            if (out.storedCount <= 0) return out;

            // 最新/最古の時刻は補助情報なので、取れなくてもエラーにしない。
            try {
                // A one-record request for the newest index makes the status report that record's
                // counter and, as a fallback, the interval.
                Status st = awaitReady(s, gatt, out.latestIndex, out.latestIndex, TYPE_SENSING, deadline);
                out.latestTimeCounter = st.timeCounter;
                if (out.storageIntervalSec <= 0) out.storageIntervalSec = st.intervalSec;
                if (out.storageIntervalSec > 0)
                    out.lastTimeCounter = st.timeCounter - (out.latestIndex - out.lastIndex) * out.storageIntervalSec;
            } catch (MemException ignored) {}
            // A second request is spent only when no interval was available to derive the oldest
            // time.
            if (out.lastTimeCounter == null) {
                try {
                    Status st = awaitReady(s, gatt, out.lastIndex, out.lastIndex, TYPE_SENSING, deadline);
                    out.lastTimeCounter = st.timeCounter;
                    if (out.storageIntervalSec <= 0) out.storageIntervalSec = st.intervalSec;
                } catch (MemException ignored) {}
            }
        } catch (MemException e) {
            out.error = e.getMessage();
        } finally {
            closeQuietly(gatt);
        }
        return out;
    }

    /**
     * Unlike doReadInfo, a missing time service or any failed read here fails the whole state. An
     * absent characteristic only leaves its field at -1.
     */
    private static StorageState doReadStorageState(Context ctx) {
        StorageState out = new StorageState();
        long deadline = System.currentTimeMillis() + INFO_BUDGET_MS;
        BluetoothGatt gatt = null;
        Session s = new Session();
        try {
            gatt = openSession(ctx, s, deadline);
            long[] idx = readIndexInfo(s, gatt, deadline);
            out.latestIndex = idx[0];
            out.lastIndex = idx[1];
            out.storedCount = storedCount(idx[0], idx[1]);
            BluetoothGattService timeService = gatt.getService(TIME_SERVICE_UUID);
            if (timeService == null)
                throw new MemException("時刻設定サービスが見つかりません");
            BluetoothGattCharacteristic interval = timeService.getCharacteristic(MEM_INTERVAL_UUID);
            if (interval != null) {
                byte[] v = readCharacteristic(s, gatt, interval, deadline);
                if (v != null && v.length >= 2)
                    out.intervalSec = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).getShort(0) & 0xFFFF;
            }
            BluetoothGattCharacteristic setting = timeService.getCharacteristic(TIME_SETTING_UUID);
            if (setting != null) {
                byte[] v = readCharacteristic(s, gatt, setting, deadline);
                if (v != null && v.length >= 8)
                    out.timeSetting = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).getLong(0);
            }
            BluetoothGattCharacteristic counter = timeService.getCharacteristic(TIME_COUNTER_UUID);
            if (counter != null) {
                byte[] v = readCharacteristic(s, gatt, counter, deadline);
                if (v != null && v.length >= 8)
                    out.timeCounterNow = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).getLong(0);
            }
        } catch (MemException e) {
            out.error = e.getMessage();
        } finally {
            closeQuietly(gatt);
        }
        return out;
    }

    /**
     * Several separate connections run in order: read state, write the interval, poll flash status
     * (one connection per poll), write the time setting, then read back. Each write helper opens
     * and closes its own session.
     */
    private static StorageState doStartRecording(Context ctx, Integer intervalSec) {
        StorageState out = new StorageState();
        try {
            StorageState before = doReadStorageState(ctx);
            if (!before.ok()) { out.error = before.error; return out; }
            // The Integer is unboxed for the comparison, so the interval is written only when it
            // differs from the current value.
            if (intervalSec != null && intervalSec != before.intervalSec) {
                writeIntervalOnce(ctx, intervalSec);
                // 保存間隔の変更は蓄積メモリの消去を伴うため、
                // FLASH status で完了を確認してから TimeSetting を書く。
                int flash = awaitFlash(ctx, false, FLASH_BUDGET_MS);
                // awaitFlash returns 0, 2, 3 or -2, so only the timeout value -2 is stored as
                // null.
                out.flashStatus = flash >= 0 ? flash : null;
                if (flash == 3) {  // 書き込み失敗
                    StorageState check = doReadStorageState(ctx);
                    if (check.ok() && check.intervalSec == intervalSec) {
                        // 読み戻しで設定の反映を確認できたので、そのまま記録へ進む。
                        out.note = "FLASH status は書込失敗(3)を返しましたが、読み戻しで保存間隔の反映を確認しました。";
                    } else {
                        out.error = "保存間隔の書き込みに失敗しました (FLASH status 3)";
                        return out;
                    }
                } else if (flash == -2) {
                    out.error = "保存間隔の書き込み完了を確認できませんでした";
                    return out;
                }
                out.intervalChanged = true;
            }
            // 端末の現在時刻（UNIX秒）を記録開始時刻として書き込む。
            writeTimeSettingOnce(ctx, System.currentTimeMillis() / 1000L);
            // The returned object is this fresh read-back, with the flash status and
            // intervalChanged copied over from out.
            StorageState after = doReadStorageState(ctx);
            if (after.ok()) {
                after.flashStatus = out.flashStatus;
                after.intervalChanged = out.intervalChanged;
                StringBuilder note = new StringBuilder();
                if (out.note != null) note.append(out.note);
                if (out.intervalChanged)
                    note.append(note.length() > 0 ? " " : "").append("保存間隔を変更したため、蓄積データは消去されました。");
                note.append(note.length() > 0 ? " " : "")
                    .append("記録を開始しました（間隔 ").append(after.intervalSec).append("秒）。");
                after.note = note.toString();
                return after;
            }
            // By this point the time setting has already been written, even though an error is
            // reported.
            out.error = "時刻設定は書き込みましたが、状態の確認に失敗しました: " + after.error;
            return out;
        } catch (MemException e) {
            out.error = e.getMessage();
            return out;
        }
    }

    /**
     * Reset and confirm run in separate connections. Only a flash timeout or leftover records
     * count as failure; status values themselves are not checked.
     */
    private static StorageState doResetMemory(Context ctx) {
        StorageState out = new StorageState();
        try {
            writeResetOnce(ctx);
            int flash = awaitFlash(ctx, true, FLASH_BUDGET_MS);
            out.flashStatus = flash >= 0 ? flash : null;
            if (flash == -2) {
                out.error = "メモリ消去の完了を確認できませんでした";
                return out;
            }
            StorageState after = doReadStorageState(ctx);
            if (after.ok()) {
                // A positive remaining count after the flash wait means the erase was not
                // reflected.
                if (after.storedCount > 0) {
                    out.error = "消去後も蓄積データが残っています（" + after.storedCount + "件）";
                    return out;
                }
                after.flashStatus = out.flashStatus;
                after.note = "蓄積データを消去しました。";
                return after;
            }
            out.error = "消去は実行しましたが、状態の確認に失敗しました: " + after.error;
            return out;
        } catch (MemException e) {
            out.error = e.getMessage();
            return out;
        }
    }

    /** 保存間隔(uint16 秒)を1回だけ書き込んで切断する。 */
    private static void writeIntervalOnce(Context ctx, int seconds) throws MemException {
        long deadline = System.currentTimeMillis() + INFO_BUDGET_MS;
        BluetoothGatt gatt = null;
        Session s = new Session();
        try {
            gatt = openSession(ctx, s, deadline);
            BluetoothGattService svc = gatt.getService(TIME_SERVICE_UUID);
            BluetoothGattCharacteristic ch = svc != null ? svc.getCharacteristic(MEM_INTERVAL_UUID) : null;
            if (ch == null) throw new MemException("保存間隔キャラクタリスティックが見つかりません");
            writeCharacteristic(s, gatt, ch,
                    ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) seconds).array(), deadline);
        } finally { closeQuietly(gatt); }
    }

    /** 記録を開始する時刻(counter)を1回だけ書き込んで切断する。 */
    private static void writeTimeSettingOnce(Context ctx, long counter) throws MemException {
        long deadline = System.currentTimeMillis() + INFO_BUDGET_MS;
        BluetoothGatt gatt = null;
        Session s = new Session();
        try {
            gatt = openSession(ctx, s, deadline);
            BluetoothGattService svc = gatt.getService(TIME_SERVICE_UUID);
            BluetoothGattCharacteristic ch = svc != null ? svc.getCharacteristic(TIME_SETTING_UUID) : null;
            if (ch == null) throw new MemException("時刻設定キャラクタリスティックが見つかりません");
            writeCharacteristic(s, gatt, ch,
                    ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(counter).array(), deadline);
        } finally { closeQuietly(gatt); }
    }

    /**
     * Opens its own session with a 45 s deadline and closes it right after the acknowledged write.
     */
    private static void writeResetOnce(Context ctx) throws MemException {
        long deadline = System.currentTimeMillis() + INFO_BUDGET_MS;
        BluetoothGatt gatt = null;
        Session s = new Session();
        try {
            gatt = openSession(ctx, s, deadline);
            BluetoothGattService svc = gatt.getService(CTRL_SERVICE_UUID);
            BluetoothGattCharacteristic ch = svc != null ? svc.getCharacteristic(MEM_RESET_UUID) : null;
            if (ch == null) throw new MemException("メモリリセットキャラクタリスティックが見つかりません");
            writeCharacteristic(s, gatt, ch, new byte[]{0x01}, deadline);
        } finally { closeQuietly(gatt); }
    }

    /**
     * Each call opens a full connection, including a possible 8 s scan, with its own 30 s
     * deadline. Any failure collapses to -1 so that awaitFlash just polls again.
     */
    private static int readFlashStatusOnce(Context ctx) {
        long deadline = System.currentTimeMillis() + 30000L;
        BluetoothGatt gatt = null;
        Session s = new Session();
        try {
            gatt = openSession(ctx, s, deadline);
            BluetoothGattService svc = gatt.getService(ERR_SERVICE_UUID);
            BluetoothGattCharacteristic ch = svc != null ? svc.getCharacteristic(FLASH_STATUS_UUID) : null;
            if (ch == null) return -1;
            byte[] v = readCharacteristic(s, gatt, ch, deadline);
            return v != null && v.length >= 1 ? (v[0] & 0xFF) : -1;
        } catch (MemException e) {
            return -1;
        } finally { closeQuietly(gatt); }
    }

    /**
     * FLASH status characteristic をポーリングして結果を待つ。
     * 戻り値: 最終 status（2, 3, または完了扱いの 0）、タイムアウトなら -2。
     */
    private static int awaitFlash(Context ctx, boolean waitForClean, long budgetMs) throws MemException {
        long deadline = System.currentTimeMillis() + budgetMs;
        // Records whether a busy value was seen, so a 0 read before the work begins is not
        // mistaken for completion.
        boolean sawBusy = false;
        while (System.currentTimeMillis() < deadline) {
            int st = readFlashStatusOnce(ctx);
            if (st >= 0) {
                if (waitForClean) {
                    // メモリ消去: 4(処理中)を一度見てから 0 に戻れば完了とみなす
                    if (st == 4) sawBusy = true;
                    else if (st == 0 && sawBusy) return 0;
                    else if (st == 0 && System.currentTimeMillis() > deadline - budgetMs + 30_000)
                        return 0;    // 30秒経っても処理中が見えない＝すでにクリーン
                } else {
                    // 保存間隔変更: 2/3 はそのまま返す。
                    // 1/4(処理中)を一度見てから 0 に戻った場合も完了とみなし、
                    // 呼び出し側の読み戻しで判定する。
                    if (st == 2 || st == 3) return st;
                    // In interval mode a 0 seen before any busy value keeps polling, so an
                    // interval change that never shows busy ends in the -2 timeout.
                    if (st == 1 || st == 4) sawBusy = true;
                    else if (st == 0 && sawBusy) return 0;
                }
            }
            sleep(3000);
        }
        return -2;   // タイムアウト
    }

    /**
     * 指定範囲（start=null なら最新から直近count件）を取得する。
     * 開始 index が最古未満・最新超の場合はエラーを返す。
     */
    private static Fetch doFetch(Context ctx, Long startArg, int count) {
        Fetch out = new Fetch();
        long deadline = System.currentTimeMillis() + FETCH_BUDGET_MS;
        BluetoothGatt gatt = null;
        Session s = new Session();
        try {
            gatt = openSession(ctx, s, deadline);
            long[] idx = readIndexInfo(s, gatt, deadline);
            long latest = idx[0], last = idx[1];
            // An oldest index of 0 or an inverted range counts as empty memory.
            if (last == 0 || storedCount(latest, last) == 0) {
                out.error = "蓄積データがありません";
                return out;
            }
            // With latest 500, oldest 100 and count 50 the start is 451; count 1000 gives max(100,
            // -499) = 100.
            long start = startArg != null ? startArg : Math.max(last, latest - count + 1);
            out.start = start;
            if (start < last) {
                out.error = "開始インデックスが古すぎます（最古: " + last + "）";
                return out;
            }
            if (start > latest) {
                out.error = "開始インデックスが範囲外です（最新: " + latest + "）";
                return out;
            }
            // Start 451 with count 100 and latest 500 is clamped to end 500, so out.count becomes
            // 50.
            long endIndex = Math.min(start + count - 1, latest);
            out.count = (int) (endIndex - start + 1);

            BluetoothGattService memService = gatt.getService(MEM_SERVICE_UUID);
            // openSession has already confirmed the memory service exists. A missing data
            // characteristic makes collect throw inside the pass.
            BluetoothGattCharacteristic pSensing = memService.getCharacteristic(MEM_SENSING_UUID);
            BluetoothGattCharacteristic pCalc = memService.getCharacteristic(MEM_CALC_UUID);

            // The callback thread fills these under packetLock while collect is active; they are
            // read here only after endCollect.
            final Map<Long, byte[]> sensingPkts = new HashMap<>();
            final Map<Long, byte[]> calcPkts = new HashMap<>();
            final Set<Long> sensingErrs = new HashSet<>();
            final Set<Long> calcErrs = new HashSet<>();

            // センシングパス
            Status startStatus = null;
            try {
                startStatus = runPass(s, gatt, pSensing, TYPE_SENSING, start, endIndex, deadline,
                        sensingPkts, sensingErrs);
                fillMissing(s, gatt, pSensing, TYPE_SENSING, start, endIndex, deadline,
                        sensingPkts, sensingErrs);
                // A shortfall is recorded as the error, but the calc pass still runs.
                if (sensingPkts.size() < out.count && out.error == null)
                    out.error = "センシングデータの転送が途中で止まりました（" + sensingPkts.size()
                            + "/" + out.count + "件）";
            } catch (MemException e) {
                if (out.error == null) out.error = e.getMessage();
            }

            // 計算値パス（切断済みなら行わない）
            Status calcStatus = null;
            // After a disconnect every further GATT step would fail, so the second pass is
            // skipped.
            if (!s.disconnected) {
                try {
                    calcStatus = runPass(s, gatt, pCalc, TYPE_CALC, start, endIndex, deadline,
                            calcPkts, calcErrs);
                    fillMissing(s, gatt, pCalc, TYPE_CALC, start, endIndex, deadline,
                            calcPkts, calcErrs);
                    if (calcPkts.size() < out.count && out.error == null)
                        out.error = "計算データの転送が途中で止まりました（" + calcPkts.size()
                                + "/" + out.count + "件）";
                } catch (MemException e) {
                    if (out.error == null) out.error = e.getMessage();
                }
            }

            // The sensing pass's status is preferred; the calc pass's status is used only if the
            // sensing pass produced none.
            Status status = startStatus != null ? startStatus : calcStatus;
            if (status != null) {
                out.startTimeCounter = status.timeCounter;
                out.storageIntervalSec = status.intervalSec;
            }

            // 最新indexの時刻から開始indexの時刻を逆算する
            if (!s.disconnected && out.storageIntervalSec > 0) {
                Long endCounter = probeLatestCounter(s, gatt, latest, deadline);
                if (endCounter != null)
                    out.startTimeCounter = endCounter - (latest - start) * out.storageIntervalSec;
            }

            // index順に統合
            TreeMap<Long, Record> byIndex = new TreeMap<>();
            // The TreeMap keeps records sorted by index whichever pass delivered them first.
            for (Map.Entry<Long, byte[]> e : sensingPkts.entrySet()) {
                Record r = byIndex.computeIfAbsent(e.getKey(), k -> new Record());
                r.index = e.getKey();
                // A flash-error packet is not parsed, so its fields stay null.
                if (sensingErrs.contains(e.getKey()))
                    r.flashError = true;
                else
                    parseSensing(r, e.getValue());
            }
            for (Map.Entry<Long, byte[]> e : calcPkts.entrySet()) {
                Record r = byIndex.computeIfAbsent(e.getKey(), k -> new Record());
                r.index = e.getKey();
                if (calcErrs.contains(e.getKey()))
                    r.flashError = true;
                else
                    parseCalc(r, e.getValue());
            }
            for (Record r : byIndex.values()) {
                // With start counter S, start 451 and interval 60, index 455 gets S + 4*60 = S +
                // 240.
                if (out.startTimeCounter != null && out.storageIntervalSec > 0)
                    r.timeCounter = out.startTimeCounter + (r.index - start) * out.storageIntervalSec;
                out.records.add(r);
            }
            // 1件も取れず、まだエラーが無い場合のエラー
            if (out.records.isEmpty() && out.error == null)
                out.error = "データが取得できませんでした";
        } catch (MemException e) {
            if (out.error == null) out.error = e.getMessage();
        } finally {
            closeQuietly(gatt);
        }
        return out;
    }

    // ---- 低レベルGATT操作 ----------------------------------------

    private static long storedCount(long latest, long last) {
        // Example: 120 and 101 give 20. An oldest index of 0, or newest below oldest, counts as
        // nothing stored.
        if (last == 0 || latest < last) return 0;
        return latest - last + 1;
    }

    /**
     * Decoded by parseStatus. state 1 is ready and 3 is an error; timeCounter is the requested
     * record's time and intervalSec the storage interval.
     */
    private static final class Status {
        int state;
        long timeCounter;
        int intervalSec;
    }

    /** 切断時に進行中のGATT操作を即座に失敗させるセッション。呼び出しスレッドはラッチで待ち、コールバックスレッドは値を代入する。 */
    private static final class Session extends BluetoothGattCallback {
        /**
         * Released exactly once per session, by discovery success or failure, by failure to start
         * discovery, or by disconnect.
         */
        final CountDownLatch connectLatch = new CountDownLatch(1);
        /**
         * Set only after services are discovered successfully; openSession requires it.
         */
        volatile boolean connected;
        volatile boolean disconnected;
        /**
         * Reason reported when connecting fails; a disconnect does not overwrite an earlier
         * reason.
         */
        volatile String fatal;

        // 単発 read/write 用の同期slot
        private volatile CountDownLatch stepLatch;
        volatile int stepStatus = -1;
        volatile byte[] stepValue;

        /**
         * Must run before the GATT call is issued, so that a fast callback finds the fresh latch
         * and reset fields.
         */
        synchronized void beginStep() {
            stepValue = null;
            stepStatus = -1;
            stepLatch = new CountDownLatch(1);
        }

        /**
         * Returns false on timeout or interrupt. Returns true when a disconnect forces completion,
         * so callers also check stepStatus.
         */
        boolean awaitStep(long ms) {
            CountDownLatch l = stepLatch;
            if (l == null) return false;
            try {
                return l.await(ms, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        /**
         * A disconnect calls this with status -1, which readCharacteristic and writeCharacteristic
         * then report as a failed step.
         */
        private void completeStep(byte[] value, int status) {
            stepValue = value;
            stepStatus = status;
            CountDownLatch l = stepLatch;
            if (l != null) l.countDown();
        }

        // パケット収集モード（beginCollect...endCollect のあいだだけ有効）
        private volatile UUID collectUuid;
        private Map<Long, byte[]> collectOut;
        private Set<Long> collectErrors;
        /**
         * Reset at beginCollect, so the idle timer runs from the start of collection and not from
         * an earlier pass.
         */
        volatile long lastPacketAtMs;
        private final Object packetLock = new Object();

        /**
         * The maps are installed before the UUID is published, so a matching notification never
         * sees the UUID with no target map.
         */
        void beginCollect(UUID uuid, Map<Long, byte[]> out, Set<Long> errOut) {
            synchronized (packetLock) {
                collectOut = out;
                collectErrors = errOut;
            }
            collectUuid = uuid;
            lastPacketAtMs = System.currentTimeMillis();
        }

        /**
         * The UUID is cleared first to stop new matches before the maps are detached.
         */
        void endCollect() {
            collectUuid = null;
            synchronized (packetLock) {
                collectOut = null;
                collectErrors = null;
            }
        }

        /**
         * Waits until out grows or ms elapses. out must be the same map passed to beginCollect, or
         * growth is never seen. Wake-ups that add nothing resume waiting for the remaining time.
         */
        void awaitPackets(Map<Long, byte[]> out, Set<Long> errOut, long ms) {
            synchronized (packetLock) {
                int before = out.size();
                long until = System.currentTimeMillis() + ms;
                while (out.size() == before) {
                    long remaining = until - System.currentTimeMillis();
                    if (remaining <= 0) return;
                    try {
                        packetLock.wait(remaining);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                try {
                    if (!gatt.discoverServices()) {
                        fatal = "サービス検出を開始できません";
                        connectLatch.countDown();
                    }
                } catch (SecurityException e) {
                    fatal = "Bluetooth許可がありません";
                    connectLatch.countDown();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                disconnected = true;
                // A disconnect after successful discovery leaves fatal unset; mid-session failures
                // surface through disconnected instead.
                if (!connected && fatal == null) fatal = "接続が切断されました";
                connectLatch.countDown();
                // 進行中の単発操作も即失敗させる
                completeStep(null, -1);
                synchronized (packetLock) { packetLock.notifyAll(); }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Any non-success status is recorded as fatal, and the latch is released either way so
            // openSession stops waiting.
            if (status == BluetoothGatt.GATT_SUCCESS) connected = true;
            else fatal = "サービス検出失敗: " + status;
            connectLatch.countDown();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // Older callback form, which reads the value from the characteristic object.
            completeStep(c.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c,
                                          byte[] value, int status) {
            // Newer callback form, which receives the value directly.
            completeStep(value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // Writes carry no value back; only the status completes the step.
            completeStep(null, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            completeStep(null, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            // Both notification forms go to handleNotify, once with the characteristic's value and
            // once with the delivered array.
            handleNotify(c, c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
            handleNotify(c, value);
        }

        /**
         * The first 4 bytes are a little-endian header. Bytes 05 00 00 80 give raw 0x80000005, a
         * flash error at index 5. Packets shorter than 4 bytes or from another characteristic are
         * dropped.
         */
        private void handleNotify(BluetoothGattCharacteristic c, byte[] value) {
            UUID uuid = collectUuid;
            if (uuid == null || !uuid.equals(c.getUuid()) || value == null || value.length < 4) return;
            long raw = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt(0) & 0xFFFFFFFFL;
            boolean flash = (raw & 0x80000000L) != 0;
            long index = raw & 0x7FFFFFFFL;
            synchronized (packetLock) {
                Map<Long, byte[]> out = collectOut;
                if (out == null) return;   // 収集終了後に遅れて届いたパケットは捨てる
                // 重複パケットは既存値を上書きしない
                if (!out.containsKey(index)) {
                    // The full packet, header included, is stored, so the parse offsets start
                    // after the 4-byte header.
                    out.put(index, value);
                    if (flash && collectErrors != null) collectErrors.add(index);
                }
                // A duplicate still refreshes the idle timer, so repeated packets keep collect
                // from timing out.
                lastPacketAtMs = System.currentTimeMillis();
                packetLock.notifyAll();
            }
        }
    }

    /**
     * Connects directly (autoConnect false) over LE and waits up to 15 s or the remaining budget.
     * It requires successful discovery and the memory service, and closes the handle on every
     * failure after it was created.
     */
    private static BluetoothGatt openSession(Context ctx, Session s, long deadline) throws MemException {
        BluetoothDevice dev = locateDevice(ctx);
        BluetoothGatt gatt;
        try {
            gatt = dev.connectGatt(ctx, false, s, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            throw new MemException("Bluetooth許可がありません");
        } catch (Exception e) {
            throw new MemException("接続に失敗しました: " + e.getMessage());
        }
        if (gatt == null) throw new MemException("接続に失敗しました");
        try {
            // remaining() never returns less than 1000, so even an expired deadline waits a full
            // second.
            if (!s.connectLatch.await(Math.min(CONNECT_MS, remaining(deadline)), TimeUnit.MILLISECONDS)
                    || !s.connected) {
                String fatal = s.fatal;
                closeQuietly(gatt);
                throw new MemException(fatal != null ? fatal : "接続がタイムアウトしました");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            closeQuietly(gatt);
            throw new MemException("中断されました");
        }
        if (gatt.getService(MEM_SERVICE_UUID) == null) {
            closeQuietly(gatt);
            throw new MemException("メモリーデータサービスが見つかりません");
        }
        return gatt;
    }

    /**
     * Checks the adapter and permissions, then scans for 8 s when scan permission is held.
     * Otherwise it falls back to the address cached in BridgeState or the fixed address.
     */
    private static BluetoothDevice locateDevice(Context ctx) throws MemException {
        BluetoothManager mgr = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mgr == null) throw new MemException("Bluetoothが利用できません");
        BluetoothAdapter ad = mgr.getAdapter();
        if (ad == null) throw new MemException("Bluetoothが利用できません");
        if (!ad.isEnabled()) throw new MemException("BluetoothがOFFです");
        if (!BleReader.hasConnectPerm(ctx)) throw new MemException("BLUETOOTH_CONNECT 許可がありません");
        // スキャンで見つからなければ、保存済みの MAC か既定の MAC に接続する
        BluetoothDevice dev = null;
        if (BleReader.hasScanPerm(ctx)) dev = BleReader.findDevice(ad, BleReader.SCAN_MS);
        if (dev == null) {
            try {
                String cached = BridgeState.getSensorMac();
                // getRemoteDevice rejects a malformed address with IllegalArgumentException, which
                // becomes the not-found error.
                dev = ad.getRemoteDevice(cached != null ? cached : BleReader.FALLBACK_MAC);
            } catch (IllegalArgumentException e) {
                throw new MemException("センサが見つかりません");
            }
        }
        return dev;
    }

    /** Memory Index Info(ab705004)を読む → [latest, last] */
    private static long[] readIndexInfo(Session s, BluetoothGatt gatt, long deadline) throws MemException {
        BluetoothGattCharacteristic ch = gatt.getService(MEM_SERVICE_UUID) != null
                ? gatt.getService(MEM_SERVICE_UUID).getCharacteristic(MEM_INDEX_INFO_UUID) : null;
        if (ch == null) throw new MemException("メモリー情報キャラクタリスティックが見つかりません");
        byte[] value = readCharacteristic(s, gatt, ch, deadline);
        if (value == null || value.length < 8) throw new MemException("メモリー情報の形式が不正です");
        ByteBuffer bb = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        return new long[]{ bb.getInt(0) & 0xFFFFFFFFL, bb.getInt(4) & 0xFFFFFFFFL };
    }

    /**
     * Memory Request(ab705005, [start LE32][end LE32][type]) を書き込み、
     * Memory Status(ab705006) が ready(state==1) になるのを待つ。
     */
    private static Status awaitReady(Session s, BluetoothGatt gatt,
                                      long start, long end, int type, long deadline) throws MemException {
        BluetoothGattService memService = gatt.getService(MEM_SERVICE_UUID);
        BluetoothGattCharacteristic pRequest =
                memService != null ? memService.getCharacteristic(MEM_REQUEST_UUID) : null;
        BluetoothGattCharacteristic pStatus =
                memService != null ? memService.getCharacteristic(MEM_STATUS_UUID) : null;
        if (pRequest == null || pStatus == null)
            throw new MemException("メモリー制御キャラクタリスティックが見つかりません");

        // 書き込み前の状態（読めなければ null）
        Status base = null;
        try {
            // A failed baseline read only changes which readiness rule applies; it is not an
            // error.
            base = parseStatus(readCharacteristic(s, gatt, pStatus, deadline));
        } catch (MemException ignored) {}

        // Indexes fit in 31 bits, so casting them to int keeps their bit pattern.
        byte[] req = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
                .putInt((int) start)
                .putInt((int) end)
                .put((byte) type)
                .array();
        writeCharacteristic(s, gatt, pRequest, req, deadline);

        // state==1 を ready とみなす条件:
        // 0 を見た後 / timeCounter が書き込み前から変化 /
        // 書き込み前が読めず2回連続 / 4回連続
        boolean sawIdle = false;
        int repeated = 0;
        long until = Math.min(deadline, System.currentTimeMillis() + STATUS_POLL_MS);
        while (System.currentTimeMillis() < until) {
            // Each read uses the poll window as its deadline; remaining() still allows at least
            // 1000 ms per read.
            Status st = parseStatus(readCharacteristic(s, gatt, pStatus, until));
            if (st == null) throw new MemException("メモリー状態の形式が不正です");
            if (st.state == 3)
                throw new MemException("メモリー読み出しの準備がエラーになりました（範囲指定を確認してください）");
            if (st.state == 0) {
                sawIdle = true;
                repeated = 0;
            } else if (st.state == 1) {
                repeated++;
                if (sawIdle) return st;
                // A changed counter shows that the status was rebuilt for this request even though
                // no idle state was seen.
                if (base != null && st.timeCounter != base.timeCounter) return st;
                // With no baseline, states 2, 1, 1 reach repeated == 2 and return on the third
                // poll.
                if (base == null && repeated >= 2) return st;
                if (repeated >= 4) return st;
            } else {
                // Any state other than 0, 1 or 3 resets the count, so a run of ready states must
                // be consecutive.
                repeated = 0;
            }
            sleep(250);
        }
        throw new MemException("メモリー読み出しの準備がタイムアウトしました");
    }

    /** 最新インデックスの timeCounter を読む。失敗時は null。 */
    private static Long probeLatestCounter(Session s, BluetoothGatt gatt, long latestIndex, long deadline) {
        try {
            return awaitReady(s, gatt, latestIndex, latestIndex, TYPE_SENSING, deadline).timeCounter;
        } catch (MemException e) {
            return null;
        }
    }

    /**
     * Byte 0 is the state, bytes 1-8 the counter, and bytes 9-10 the unsigned interval. Shorter
     * values give null, which awaitReady treats as malformed.
     */
    private static Status parseStatus(byte[] v) {
        if (v == null || v.length < 11) return null;
        ByteBuffer bb = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
        Status st = new Status();
        st.state = v[0] & 0xFF;
        st.timeCounter = bb.getLong(1);
        st.intervalSec = bb.getShort(9) & 0xFFFF;
        return st;
    }

    /**
     * 1パス分の要求→待機→パケット収集。
     */
    private static Status runPass(Session s, BluetoothGatt gatt, BluetoothGattCharacteristic p,
                                   int type, long start, long end, long deadline,
                                   Map<Long, byte[]> out, Set<Long> errOut) throws MemException {
        int expected = (int) (end - start + 1);
        Status st = awaitReady(s, gatt, start, end, type, deadline);
        collect(s, gatt, p, expected, deadline, out, errOut);
        return st;
    }

    /**
     * 欠損した index の区間ごとに再要求する（最大2周）。
     * 切断時、または期限まで CONNECT_MS を切ったら打ち切る。
     */
    private static void fillMissing(Session s, BluetoothGatt gatt,
                                     BluetoothGattCharacteristic p, int type,
                                     long start, long end, long deadline,
                                     Map<Long, byte[]> out, Set<Long> errOut) {
        for (int round = 0; round < 2; round++) {
            if (s.disconnected) return;
            // Leaves CONNECT_MS before the deadline so the remaining steps still have time.
            if (System.currentTimeMillis() > deadline - CONNECT_MS) return;
            List<long[]> gaps = new ArrayList<>();
            long gs = -1;
            for (long i = start; i <= end; i++) {
                boolean have = out.containsKey(i);
                if (!have && gs < 0) gs = i;
                if (have && gs >= 0) { gaps.add(new long[]{gs, i - 1}); gs = -1; }
            }
            if (gs >= 0) gaps.add(new long[]{gs, end});
            if (gaps.isEmpty()) return;
            for (long[] g : gaps) {
                if (s.disconnected) return;
                if (System.currentTimeMillis() > deadline - CONNECT_MS) return;
                try {
                    runPass(s, gatt, p, type, g[0], g[1], deadline, out, errOut);
                } catch (MemException ignored) {
                    return;
                }
            }
        }
    }

    /** Notifyを有効化し、全件 or idleタイムアウトまで out に集める。 */
    private static void collect(Session s, BluetoothGatt gatt, BluetoothGattCharacteristic p,
                                 int expected, long deadline,
                                 Map<Long, byte[]> out, Set<Long> errOut) throws MemException {
        if (p == null) throw new MemException("メモリーデータキャラクタリスティックが見つかりません");
        final int target = out.size() + expected;
        s.beginCollect(p.getUuid(), out, errOut);
        try {
            if (!gatt.setCharacteristicNotification(p, true))
                throw new MemException("Notifyを有効化できません");
            BluetoothGattDescriptor d = p.getDescriptor(CCCD_UUID);
            if (d == null) throw new MemException("CCCDが見つかりません");
            s.beginStep();
            try {
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!gatt.writeDescriptor(d))
                    throw new MemException("Notify有効化に失敗しました");
            } catch (SecurityException e) {
                throw new MemException("Bluetooth許可がありません");
            }
            // The CCCD write must be acknowledged with status 0 within STEP_MS, or the whole pass
            // fails.
            if (!s.awaitStep(Math.min(STEP_MS, remaining(deadline))) || s.stepStatus != 0)
                throw new MemException("Notify有効化に失敗しました");

            // Entries from earlier passes into the same map count on top of expected.
            while (out.size() < target) {
                long now = System.currentTimeMillis();
                if (now >= deadline) break;                 // 期限切れ（取れた分を返す）
                long idle = now - s.lastPacketAtMs;
                if (idle > NOTIFY_IDLE_MS) break;           // 最後のパケットから NOTIFY_IDLE_MS 無音
                // With 3000 ms idle and ample budget it waits 5000 ms; it never waits less than 50
                // ms.
                s.awaitPackets(out, errOut, Math.max(50, Math.min(NOTIFY_IDLE_MS - idle, deadline - now)));
            }
        } finally {
            // Teardown failures are ignored. The disable write waits up to 2 s for its
            // acknowledgement before collection mode ends.
            try { gatt.setCharacteristicNotification(p, false); } catch (Exception ignored) {}
            try {
                BluetoothGattDescriptor d = p.getDescriptor(CCCD_UUID);
                if (d != null) {
                    s.beginStep();
                    d.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    if (gatt.writeDescriptor(d)) s.awaitStep(2000);
                }
            } catch (Exception ignored) {}
            s.endCollect();
        }
    }

    /**
     * The wait is capped by STEP_MS and the budget. A disconnect gives its own message, and a
     * non-zero status is reported by number. The returned value may be null.
     */
    private static byte[] readCharacteristic(Session s, BluetoothGatt gatt,
                                              BluetoothGattCharacteristic ch, long deadline)
            throws MemException {
        s.beginStep();
        try {
            if (!gatt.readCharacteristic(ch)) throw new MemException("読み取りを開始できません");
        } catch (SecurityException e) {
            throw new MemException("Bluetooth許可がありません");
        }
        if (!s.awaitStep(Math.min(STEP_MS, remaining(deadline))))
            throw new MemException(s.disconnected ? "接続が切断されました" : "読み取りがタイムアウトしました");
        if (s.stepStatus != BluetoothGatt.GATT_SUCCESS)
            throw new MemException("読み取り失敗: " + s.stepStatus);
        return s.stepValue;
    }

    /**
     * WRITE_TYPE_DEFAULT asks for a response, which is what triggers onCharacteristicWrite and
     * completes the step.
     */
    private static void writeCharacteristic(Session s, BluetoothGatt gatt,
                                             BluetoothGattCharacteristic ch, byte[] data,
                                             long deadline) throws MemException {
        s.beginStep();
        try {
            ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            ch.setValue(data);
            if (!gatt.writeCharacteristic(ch)) throw new MemException("書き込みを開始できません");
        } catch (SecurityException e) {
            throw new MemException("Bluetooth許可がありません");
        }
        if (!s.awaitStep(Math.min(STEP_MS, remaining(deadline))))
            throw new MemException(s.disconnected ? "接続が切断されました" : "書き込みがタイムアウトしました");
        if (s.stepStatus != BluetoothGatt.GATT_SUCCESS)
            throw new MemException("書き込み失敗: " + s.stepStatus);
    }

    // ---- パース ------

    private static void parseSensing(Record r, byte[] v) {
        if (v == null || v.length < 20) return;
        ByteBuffer b = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
        r.temperature = b.getShort(4) / 100.0;          // ×0.01
        r.humidity = b.getShort(6) / 100.0;             // ×0.01
        r.light = (int) b.getShort(8);
        r.pressure = (b.getInt(10) & 0xFFFFFFFFL) / 1000.0;   // ×0.001
        r.noise = b.getShort(14) / 100.0;               // ×0.01
        r.eTVOC = (int) b.getShort(16);
        r.eCO2 = (int) b.getShort(18);
    }

    /**
     * Needs 15 bytes. Vibration is an unsigned byte and si, pga and seismic intensity are unsigned
     * shorts; si bytes 7B 00 give 123, so 12.3.
     */
    private static void parseCalc(Record r, byte[] v) {
        if (v == null || v.length < 15) return;
        ByteBuffer b = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
        r.thi = b.getShort(4) / 100.0;                  // ×0.01
        r.wbgt = b.getShort(6) / 100.0;                 // ×0.01
        r.vibration = b.get(8) & 0xFF;
        r.si = (b.getShort(9) & 0xFFFF) / 10.0;         // ×0.1（bytes 9-10）
        r.pga = (b.getShort(11) & 0xFFFF) / 10.0;       // ×0.1（bytes 11-12）
        r.seismicIntensity = (b.getShort(13) & 0xFFFF) / 1000.0; // ×0.001（bytes 13-14）
    }

    /**
     * Treats the counter as epoch seconds and formats it in the phone's default zone with its
     * offset.
     */
    static String counterToIso(long counter) {
        return OffsetDateTime.ofInstant(Instant.ofEpochSecond(counter), ZoneId.systemDefault())
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    // ---- utils ---------------------------------------------------

    private static final class MemException extends Exception {
        MemException(String message) { super(message); }
    }

    /**
     * At least 1000 ms, so a deadline 200 ms away still yields 1000 and a past deadline does not
     * produce a zero or negative timeout.
     */
    private static long remaining(long deadline) {
        return Math.max(1000, deadline - System.currentTimeMillis());
    }

    /**
     * Restores the interrupt flag before converting the interrupt into a MemException.
     */
    private static void sleep(long ms) throws MemException {
        try { Thread.sleep(ms); }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new MemException("中断されました");
        }
    }

    /**
     * Accepts null for sessions that never opened; disconnect runs before close and failures of
     * either are ignored.
     */
    private static void closeQuietly(BluetoothGatt gatt) {
        if (gatt == null) return;
        try { gatt.disconnect(); } catch (Exception ignored) {}
        try { gatt.close(); } catch (Exception ignored) {}
    }
}
