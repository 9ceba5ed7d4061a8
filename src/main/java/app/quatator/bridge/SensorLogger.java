/*
 * Runs periodic sensor logging. startSession posts the TICK runnable on a dedicated handler
 * thread. Each tick schedules the next one, reads once through BleReader under a partial wake
 * lock, and passes a good reading to append, which adds an Entry to an in-memory deque and writes
 * it to a CSV file in app storage. Settings and session state are kept in SharedPreferences, and
 * init restores them together with the CSV history; init must run first, because handler and
 * appContext are null until it does. All state is static: the deque is guarded by LOCK, scalar
 * state is volatile, and listeners are told about each change.
 */
package app.quatator.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// データロガー。一定間隔で BLE から 1 回読み取り、CSV に追記する。
// 読み取り中は PARTIAL_WAKE_LOCK を保持し、次回読み取りは Handler で予約する。
public final class SensorLogger {

    /**
     * Bounds for the recording interval in seconds. Every incoming interval passes through clamp,
     * so 5 becomes 10 and 1000 becomes 600.
     */
    public static final int MIN_INTERVAL_SEC = 10;
    public static final int MAX_INTERVAL_SEC = 600;
    public static final int DEFAULT_INTERVAL_SEC = 60;

    /** 期間 [分]。0 = 無期限。 */
    private static final int[] ALLOWED_DURATIONS_MIN = {0, 30, 60, 180};
    /**
     * A duration of 0 leaves endsAtMs at 0, so the session never ends on its own.
     */
    public static final int DEFAULT_DURATION_MIN = 0;

    /**
     * Linear lookup against the fixed choices. Any other value, negatives included, is rejected,
     * and callers then fall back to the default.
     */
    public static boolean isAllowedDuration(int minutes) {
        for (int d : ALLOWED_DURATIONS_MIN) if (d == minutes) return true;
        return false;
    }

    /** 対象期間 [時間] の選択肢。これより古い履歴は自動削除。 */
    private static final int[] ALLOWED_RETENTIONS_H = {24, 72, 168};
    /**
     * Default retention of 72 hours. On each append, entries older than this relative to the
     * newest entry are dropped.
     */
    public static final int DEFAULT_RETENTION_HOURS = 72;

    public static boolean isAllowedRetention(int hours) {
        for (int r : ALLOWED_RETENTIONS_H) if (r == hours) return true;
        return false;
    }

    /** メモリ上保持の上限件数 (超えたら古い順で削除)。 */
    private static final int MAX_ENTRIES = 100000;

    /**
     * File name inside getFilesDir(). The same file is used for loading, appending, full rewrites
     * and export.
     */
    private static final String LOG_NAME = "sensor_log.csv";
    /**
     * The column order must match toLine and parseLine. loadCsv skips any line starting with "t,",
     * so a header line never becomes an entry.
     */
    private static final String HEADER =
        "t,temperature,humidity,light,pressure,noise,eTVOC,eCO2,thi,wbgt,pga";

    /**
     * SharedPreferences file that savePrefs writes and init reads.
     */
    private static final String PREFS = "sensor_logging";

    /**
     * One CSV row. Missing values use sentinels, NaN for doubles and -1 for ints. toLine writes
     * these as empty cells, and parseLine turns empty cells back into the same sentinels.
     */
    private static final class Entry {
        String iso;
        long millis;
        double temperature = Double.NaN;
        double humidity = Double.NaN;
        int light = -1;
        double pressure = Double.NaN;
        double noise = Double.NaN;
        int eTVOC = -1;
        int eCO2 = -1;
        double thi = Double.NaN;
        double wbgt = Double.NaN;
        double pga = Double.NaN;
    }

    /**
     * Volatile because caller threads and the handler thread write these, while the getters and
     * TICK read them without locking.
     */
    private static volatile boolean active = false;
    private static volatile int intervalSec = DEFAULT_INTERVAL_SEC;
    private static volatile int durationMin = DEFAULT_DURATION_MIN;
    private static volatile int retentionHours = DEFAULT_RETENTION_HOURS;
    private static volatile long startedAtMs = 0;
    /** 期間端 [epoch ms]。0 = 無期限。 */
    private static volatile long endsAtMs = 0;
    /**
     * Epoch ms of the newest entry, or 0 when there is none. init restores it from the last row
     * loaded from the CSV.
     */
    private static volatile long lastEntryAtMs = 0;
    private static volatile String lastError = null;

    /**
     * Guards ENTRIES and the file writes in writeLocked, since ArrayDeque is not thread-safe.
     */
    private static final Object LOCK = new Object();
    private static final ArrayDeque<Entry> ENTRIES = new ArrayDeque<>();

    /** データ更新リスナ。 */
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /**
     * Created once in init. Before that it is null, and start, stop and scheduleNext skip
     * scheduling.
     */
    private static Handler handler;
    private static volatile Context appContext;

    private SensorLogger() {}

    // ---- リスナ ----
    public static void addListener(Runnable r) { listeners.add(r); }
    public static void removeListener(Runnable r) { listeners.remove(r); }

    /**
     * Runs each listener on the calling thread, which is the handler thread during ticks.
     * Exceptions are swallowed so one failing listener neither stops the others nor aborts a tick.
     * CopyOnWriteArrayList allows add and remove during iteration.
     */
    private static void notifyListeners() {
        for (Runnable r : listeners) {
            try { r.run(); } catch (Exception ignored) {}
        }
    }

    /**
     * Only the first call restores state; later calls return at once.
     */
    public static synchronized void init(Context ctx) {
        if (appContext != null) return;
        appContext = ctx.getApplicationContext();
        SharedPreferences p = prefs();
        // 設定・状態と履歴 (CSV) とメモリ内リストを復元する。
        active = p.getBoolean("active", false);
        // Stored values are checked the same way startSession checks them, so an out-of-range
        // preference falls back to its default.
        intervalSec = clamp(p.getInt("interval_sec", DEFAULT_INTERVAL_SEC));
        durationMin = p.getInt("duration_min", DEFAULT_DURATION_MIN);
        if (!isAllowedDuration(durationMin)) durationMin = DEFAULT_DURATION_MIN;
        retentionHours = p.getInt("retention_hours", DEFAULT_RETENTION_HOURS);
        if (!isAllowedRetention(retentionHours)) retentionHours = DEFAULT_RETENTION_HOURS;
        startedAtMs = p.getLong("started_at", 0);
        endsAtMs = p.getLong("ends_at", 0);
        // Loads history before the handler starts, so the first tick appends after the restored
        // rows.
        loadCsv();
        synchronized (LOCK) {
            if (!ENTRIES.isEmpty()) lastEntryAtMs = ENTRIES.peekLast().millis;
        }

        // Every tick, BLE read and CSV write runs on this one thread, so ticks never overlap.
        HandlerThread t = new HandlerThread("bridge-logging");
        t.start();
        handler = new Handler(t.getLooper());
        if (active) {
            // Example: a 30-minute session started at 10:00 ends at 10:30. If the process restarts
            // at 10:45, logging is marked stopped instead of resumed.
            if (endsAtMs > 0 && System.currentTimeMillis() >= endsAtMs) {
                // 再起動またぎで期間終了済み → 停止状態に戻す。
                active = false;
                savePrefs();
            } else {
                // 起動から少し待ってから最初の取得を開始。
                handler.postDelayed(TICK, 1500);
            }
        }
    }

    private static SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * apply() writes asynchronously. Before init, appContext is null and nothing is saved.
     */
    private static void savePrefs() {
        if (appContext == null) return;
        prefs()
            .edit()
            .putBoolean("active", active)
            .putInt("interval_sec", intervalSec)
            .putInt("duration_min", durationMin)
            .putInt("retention_hours", retentionHours)
            .putLong("started_at", startedAtMs)
            .putLong("ends_at", endsAtMs)
            .apply();
    }

    /**
     * Clamps the interval to the range 10 to 600 seconds.
     */
    private static int clamp(int v) {
        return Math.max(MIN_INTERVAL_SEC, Math.min(MAX_INTERVAL_SEC, v));
    }

    /** ログ開始。記録間隔・期間・対象期間を指定し、開始時刻と期間端をリセット。 */
    public static synchronized void startSession(int intervalSecIn, int durationMinIn, int retentionIn) {
        // Replaces all settings, then derives the end time. Example: a duration of 60 starting at
        // S gives endsAtMs = S + 3,600,000. An invalid duration such as 45 becomes 0, meaning
        // unlimited. The 60000L literal keeps the product in long.
        intervalSec = clamp(intervalSecIn);
        durationMin = isAllowedDuration(durationMinIn) ? durationMinIn : DEFAULT_DURATION_MIN;
        retentionHours = isAllowedRetention(retentionIn) ? retentionIn : DEFAULT_RETENTION_HOURS;
        startedAtMs = System.currentTimeMillis();
        endsAtMs = durationMin > 0 ? startedAtMs + durationMin * 60000L : 0;
        lastError = null;
        active = true;
        savePrefs();
        // Removing any pending tick before posting keeps a restart from leaving two tick chains.
        if (handler != null) {
            handler.removeCallbacks(TICK);
            handler.postDelayed(TICK, 500);
        }
        notifyListeners();
    }

    /** ログ停止。CSV は消さない。 */
    public static synchronized void stopSession() {
        // Removing TICK ends the self-rescheduling chain. A tick already past its active check
        // still finishes its read, and append records that reading because append does not check
        // active.
        active = false;
        if (handler != null) handler.removeCallbacks(TICK);
        savePrefs();
        notifyListeners();
    }

    /** ログ中は変更不可。 */
    public static synchronized void updateSettings(int intervalSecIn, int durationMinIn, int retentionIn) {
        // Ignored while a session is active, so a running session keeps the interval, duration and
        // end time it started with.
        if (active) return;
        intervalSec = clamp(intervalSecIn);
        durationMin = isAllowedDuration(durationMinIn) ? durationMinIn : DEFAULT_DURATION_MIN;
        retentionHours = isAllowedRetention(retentionIn) ? retentionIn : DEFAULT_RETENTION_HOURS;
        savePrefs();
        notifyListeners();
    }

    /**
     * Called at the start of each tick, so the period is measured from tick start, not from the
     * end of the read.
     */
    private static void scheduleNext() {
        if (handler == null) return;
        // Example: with a 60 s interval and the end 20 s away, the delay becomes 20,000 ms, so the
        // last tick fires at the end time and stops the session. If the end has already passed,
        // the delay is 0.
        long delayMs = intervalSec * 1000L;
        // 期間端が近い場合は端ちょうどに合わせる。
        if (endsAtMs > 0) {
            long remaining = endsAtMs - System.currentTimeMillis();
            delayMs = Math.min(delayMs, Math.max(0, remaining));
        }
        // Removing first keeps at most one tick pending.
        handler.removeCallbacks(TICK);
        handler.postDelayed(TICK, delayMs);
    }

    public static boolean isActive() { return active; }
    public static int getIntervalSec() { return intervalSec; }
    public static int getDurationMin() { return durationMin; }
    public static int getRetentionHours() { return retentionHours; }
    public static long getStartedAtMs() { return startedAtMs; }
    public static long getEndsAtMs() { return endsAtMs; }
    public static long getLastEntryAtMs() { return lastEntryAtMs; }
    public static String getLastError() { return lastError; }

    public static int getEntryCount() {
        synchronized (LOCK) { return ENTRIES.size(); }
    }

    /** 状態の JSON スナップショット。 */
    public static JSONObject statusJson() {
        // Reads each volatile field separately without a lock, so the values may come from
        // slightly different moments. Zero times become JSON null, and other times are formatted
        // by isoOf in the device zone.
        JSONObject j = new JSONObject();
        try {
            j.put("active", active);
            j.put("interval_sec", intervalSec);
            j.put("duration_min", durationMin);
            j.put("retention_hours", retentionHours);
            j.put("started_at", startedAtMs > 0 ? isoOf(startedAtMs) : JSONObject.NULL);
            j.put("ends_at", endsAtMs > 0 ? isoOf(endsAtMs) : JSONObject.NULL);
            j.put("entries", getEntryCount());
            j.put("last_entry_at", lastEntryAtMs > 0 ? isoOf(lastEntryAtMs) : JSONObject.NULL);
            j.put("last_error", lastError == null ? JSONObject.NULL : lastError);
        } catch (JSONException ignored) {}
        return j;
    }

    // ---- CSV ----

    private static File logFile() {
        // Null before init; every caller treats null as "no file".
        return appContext == null ? null : new File(appContext.getFilesDir(), LOG_NAME);
    }

    /** メモリ上 or 持続ログにデータが 1 件でもあれば true。 */
    public static boolean hasLog() {
        // Checks memory first, then the file. Only the file length is tested, so a file holding
        // just the header also counts.
        synchronized (LOCK) {
            if (!ENTRIES.isEmpty()) return true;
        }
        File f = logFile();
        return f != null && f.exists() && f.length() > 0;
    }

    /** CSV ファイルのバイト列。読めない時はヘッダのみ。 */
    public static byte[] readLogBytes() {
        // Reads the whole file under LOCK, so no rewrite cuts it short, into a buffer sized from
        // its length, looping until the buffer is full or read returns -1. If the file is missing
        // or any exception occurs, it returns only the header line in UTF-8.
        File f = logFile();
        synchronized (LOCK) {
            if (f != null && f.exists()) {
                try (FileInputStream is = new FileInputStream(f)) {
                    byte[] buf = new byte[(int) f.length()];
                    int off = 0;
                    int n;
                    while (off < buf.length && (n = is.read(buf, off, buf.length - off)) >= 0) off += n;
                    return buf;
                } catch (Exception ignored) {}
            }
        }
        return (HEADER + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Parses the whole file and skips rows that parseLine rejects, then keeps only the newest
     * MAX_ENTRIES rows. Retention is not applied here; the next append trims old rows. Errors are
     * swallowed, leaving whatever was loaded so far.
     */
    private static void loadCsv() {
        File f = logFile();
        if (f == null || !f.exists()) return;
        try (FileInputStream is = new FileInputStream(f)) {
            byte[] buf = new byte[(int) f.length()];
            int off = 0;
            int n;
            while (off < buf.length && (n = is.read(buf, off, buf.length - off)) >= 0) off += n;
            // Decodes only the off bytes actually read.
            String text = new String(buf, 0, off, StandardCharsets.UTF_8);
            synchronized (LOCK) {
                // Each line is trimmed after splitting on "\n", so CRLF line endings also parse.
                for (String line : text.split("\n")) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("t,")) continue;
                    Entry e = parseLine(line);
                    if (e != null) ENTRIES.addLast(e);
                }
                while (ENTRIES.size() > MAX_ENTRIES) ENTRIES.pollFirst();
            }
        } catch (Exception ignored) {}
    }

    private static Entry parseLine(String line) {
        // t,temperature,humidity,light,pressure,noise,eTVOC,eCO2,thi,wbgt,pga
        String[] f = line.split(",", -1);
        if (f.length < 11) return null;
        try {
            Entry e = new Entry();
            e.iso = f[0];
            e.millis = OffsetDateTime.parse(e.iso).toInstant().toEpochMilli();
            e.temperature = parseDouble(f[1]);
            e.humidity = parseDouble(f[2]);
            e.light = parseIntOrMissing(f[3]);
            e.pressure = parseDouble(f[4]);
            e.noise = parseDouble(f[5]);
            e.eTVOC = parseIntOrMissing(f[6]);
            e.eCO2 = parseIntOrMissing(f[7]);
            e.thi = parseDouble(f[8]);
            e.wbgt = parseDouble(f[9]);
            e.pga = parseDouble(f[10]);
            return e;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Empty or unparsable text gives NaN, the missing-value sentinel.
     */
    private static double parseDouble(String s) {
        if (s == null || s.isEmpty()) return Double.NaN;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * Parses through double so "12.0" is accepted. The cast truncates, so "12.9" gives 12, and
     * "-1" gives -1, which reads as missing.
     */
    private static int parseIntOrMissing(String s) {
        double d = parseDouble(s);
        return Double.isNaN(d) ? -1 : (int) d;
    }

    private static String fmt(double v, String pattern) {
        // Locale.US forces a dot as the decimal separator, which keeps the CSV comma-safe and
        // readable by parseDouble. Example: 1013.2567 with "%.3f" gives "1013.257". NaN becomes an
        // empty cell.
        return Double.isNaN(v) ? "" : String.format(Locale.US, pattern, v);
    }

    private static String toLine(Entry e) {
        StringBuilder sb = new StringBuilder();
        // Negative ints are written as empty cells, matching the -1 that parseIntOrMissing
        // returns.
        sb.append(e.iso).append(',')
          .append(fmt(e.temperature, "%.2f")).append(',')
          .append(fmt(e.humidity, "%.2f")).append(',')
          .append(e.light < 0 ? "" : String.valueOf(e.light)).append(',')
          .append(fmt(e.pressure, "%.3f")).append(',')
          .append(fmt(e.noise, "%.2f")).append(',')
          .append(e.eTVOC < 0 ? "" : String.valueOf(e.eTVOC)).append(',')
          .append(e.eCO2 < 0 ? "" : String.valueOf(e.eCO2)).append(',')
          .append(fmt(e.thi, "%.2f")).append(',')
          .append(fmt(e.wbgt, "%.2f")).append(',')
          .append(fmt(e.pga, "%.2f"));
        return sb.toString();
    }

    // ---- 記録ループ (Handler スレッドで実行) ----

    private static final Runnable TICK = new Runnable() {
        @Override public void run() {
            // A stale tick left in the queue after a stop does nothing.
            if (!active) return;
            // 期間終了を確認。期間端以降は取得せず自動で停止する。
            // This end-time check runs before scheduleNext, so no further tick is posted once the
            // end is reached. stopSession also clears any pending tick.
            if (endsAtMs > 0 && System.currentTimeMillis() >= endsAtMs) {
                stopSession();
                return;
            }
            // 次回を先にスケジュール → 取得時間に関わらず一定間隔で同期する
            scheduleNext();
            final Context ctx = appContext;
            if (ctx == null) return;
            // BLE 読み取りの間 CPU を起こしておく。
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // The wake lock is not reference-counted and has a 90-second timeout, so it is dropped
            // by then even if the read hangs. The finally block releases it earlier when it is
            // still held.
            PowerManager.WakeLock wl = pm == null ? null
                : pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "quatator:log-read");
            if (wl != null) {
                wl.setReferenceCounted(false);
                wl.acquire(90000L);
            }
            try {
                BleReader.Result r = BleReader.readOnce(ctx);
                // On success, append stores the row and clears lastError. On failure, only the
                // error is recorded and listeners are notified; no row is written.
                if (r.ok()) {
                    append(r.reading);
                } else {
                    lastError = r.error;
                    notifyListeners();
                }
            } catch (Exception e) {
                lastError = e.getMessage();
                notifyListeners();
            } finally {
                if (wl != null && wl.isHeld()) wl.release();
            }
        }
    };

    private static void append(ReadingStore.Reading r) {
        Entry e = new Entry();
        // Falls back to the current time when readAtMillis is 0 or less, and to isoOf of that time
        // when the ISO text is empty.
        e.millis = r.readAtMillis > 0 ? r.readAtMillis : System.currentTimeMillis();
        e.iso = (r.readAtIso != null && !r.readAtIso.isEmpty()) ? r.readAtIso : isoOf(e.millis);
        e.temperature = r.temperature;
        e.humidity = r.humidity;
        e.light = r.light;
        e.pressure = r.pressure;
        e.noise = r.noise;
        e.eTVOC = r.eTVOC;
        e.eCO2 = r.eCO2;
        e.thi = r.thi;
        e.wbgt = r.wbgt;
        // pga is stored only when calcFull is set; otherwise it is NaN and written as an empty
        // cell.
        e.pga = r.calcFull ? r.pga : Double.NaN;

        synchronized (LOCK) {
            ENTRIES.addLast(e);
            while (ENTRIES.size() > MAX_ENTRIES) ENTRIES.pollFirst();
            // 対象期間より古い履歴は自動削除。
            long cutoff = e.millis - retentionHours * 3600000L;
            boolean trimmed = false;
            while (!ENTRIES.isEmpty() && ENTRIES.peekFirst().millis < cutoff) {
                ENTRIES.pollFirst();
                trimmed = true;
            }
            lastEntryAtMs = e.millis;
            lastError = null;
            // Writing inside LOCK keeps the file in deque order. trimmed forces a full rewrite so
            // removed rows also leave the file.
            writeLocked(trimmed);
        }
        notifyListeners();
    }

    /** 永続化。追記が通常パス。削除があった時やファイルが空の時は全量書き直す。 */
    private static void writeLocked(boolean trimmed) {
        // Does a full overwrite (header plus every entry) when rows were trimmed or the file is
        // missing or empty; otherwise it appends only the newest entry. The caller must hold LOCK
        // because ENTRIES is iterated. IO errors are swallowed, and the in-memory list stays
        // updated.
        File f = logFile();
        if (f == null) return;
        try {
            if (trimmed || !f.exists() || f.length() == 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(HEADER).append('\n');
                for (Entry x : ENTRIES) sb.append(toLine(x)).append('\n');
                try (FileOutputStream os = new FileOutputStream(f, false)) {
                    os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else {
                String line = toLine(ENTRIES.peekLast()) + "\n";
                try (FileOutputStream os = new FileOutputStream(f, true)) {
                    os.write(line.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception ignored) {}
    }

    // ================= 過去データからのコメント生成 =================

    private static Double field(Entry e, String name) {
        // Returns the named column boxed. An unknown name gives null, which delta treats as no
        // data.
        switch (name) {
            case "pressure": return e.pressure;
            case "humidity": return e.humidity;
            case "temperature": return e.temperature;
        }
        return null;
    }

    /** 最新値と lagMs 前の値の差分 (最新 - 過去)。その時点の誤差内にデータが無ければ null。 */
    private static Double delta(List<Entry> es, String name, long lagMs, long toleranceMs) {
        // Scans every entry, latest included, for the one closest to latest minus lag. Example:
        // lag 1 h, tolerance 30 min, latest at 12:00, so the target is 11:00. An entry at 11:20
        // (20 min off) is used, but if the closest is 11:40, the result is null. If only the
        // latest exists, the gap is the full lag and the result is null.
        if (es.isEmpty()) return null;
        Entry latest = es.get(es.size() - 1);
        Double lv = field(latest, name);
        if (lv == null || Double.isNaN(lv)) return null;
        long target = latest.millis - lagMs;
        Entry best = null;
        long bestDiff = Long.MAX_VALUE;
        for (Entry e : es) {
            long d = Math.abs(e.millis - target);
            // The strict < keeps the earlier entry on ties.
            if (d < bestDiff) { bestDiff = d; best = e; }
        }
        if (best == null || bestDiff > toleranceMs) return null;
        Double pv = field(best, name);
        if (pv == null || Double.isNaN(pv)) return null;
        // Rounds to two decimals. Example: 1008.456 − 1010.0 = −1.544, ×100 rounds to −154, giving
        // −1.54.
        return Math.round((lv - pv) * 100.0) / 100.0;
    }

    /** 気圧変化量から傾向ラベルを出す。 */
    private static String pressureLabel(Double d3h) {
        // Checks the thresholds from strongest down on each side, so boundary values take the
        // stronger label. For example, −2.0 gives "下降しています" and 0.8 gives "やや上昇しています". Only values
        // strictly between −0.8 and 0.8 are flat.
        if (d3h == null) return "まだ判断材料が足りません";
        if (d3h <= -4.0) return "はっきり下降しています";
        if (d3h <= -2.0) return "下降しています";
        if (d3h <= -0.8) return "やや下降しています";
        if (d3h >= 4.0) return "はっきり上昇しています";
        if (d3h >= 2.0) return "上昇しています";
        if (d3h >= 0.8) return "やや上昇しています";
        return "ほぼ横ばいです";
    }

    /** コメント JSON。最新値 + 1/3時間差分 + 気圧傾向 + 直近10分PGA最大 + 要約文。 */
    public static JSONObject summaryJson() {
        List<Entry> es;
        synchronized (LOCK) {
            // Copies the deque under LOCK, then works only on the copy.
            es = new ArrayList<>(ENTRIES);
        }
        JSONObject j = new JSONObject();
        try {
            if (es.isEmpty()) {
                j.put("ok", false);
                j.put("error", lastError != null ? lastError : "no data yet");
                return j;
            }
            Entry latest = es.get(es.size() - 1);
            final long H1 = 3600_000L, H3 = 3 * 3600_000L;
            // The tolerance is half the lag, so an hourly delta accepts a past point 30 to 90
            // minutes back.
            Double p1 = delta(es, "pressure", H1, H1 / 2);     // 1時間前 ±30分
            Double p3 = delta(es, "pressure", H3, H3 / 2);     // 3時間前 ±90分
            Double h1 = delta(es, "humidity", H1, H1 / 2);
            Double h3 = delta(es, "humidity", H3, H3 / 2);
            Double t1 = delta(es, "temperature", H1, H1 / 2);
            Double t3 = delta(es, "temperature", H3, H3 / 2);

            // 気圧傾向は 3 時間データがあればそれ、無ければ 1 時間差分で判定。
            String trend = pressureLabel(p3 != null ? p3 : p1);

            StringBuilder c = new StringBuilder();
            // Uses the same delta as the trend. Example: p3 = −2.3 gives
            // "気圧は3時間で2.3hPa下がっていて、下降しています。" followed by the worsening sentence, because −2.3 ≤
            // −2.0.
            if (p3 != null || p1 != null) {
                String span = p3 != null ? "3時間" : "1時間";
                double d = p3 != null ? p3 : p1;
                c.append(String.format(Locale.US, "気圧は%sで%.1fhPa%sいて、%s。",
                    span, Math.abs(d), d < 0 ? "下がって" : "上がって", trend));
                if (d <= -2.0) c.append("天気は崩れてくるかもしれません。");
                else if (d >= 2.0) c.append("天気は回復・安定の方向です。");
            }
            // Mentions humidity only for a one-hour rise of at least 5.0; falls are never
            // mentioned.
            if (h1 != null && h1 >= 5.0)
                c.append(String.format(Locale.US, "湿度も1時間で%.0f%%上がっています。", h1));

            // 直近 10 分の PGA 最大
            double pgaMax = Double.NaN;
            // The 10-minute window is measured back from the newest entry, not from the wall
            // clock. Entries without pga are skipped. The sentence needs a maximum above 0, but
            // pga_max_10min is reported even when the maximum is 0.
            for (Entry e : es) {
                if (Double.isNaN(e.pga)) continue;
                if (latest.millis - e.millis > 10 * 60_000L) continue;
                if (Double.isNaN(pgaMax) || e.pga > pgaMax) pgaMax = e.pga;
            }
            if (!Double.isNaN(pgaMax) && pgaMax > 0)
                c.append(String.format(Locale.US, "直近10分の揺れの最大は PGA %.1f です。", pgaMax));

            j.put("ok", true);
            j.put("measured_at", latest.iso);
            j.put("readings", es.size());
            JSONObject cur = new JSONObject();
            // A missing double (NaN) is written as null; ints keep -1.
            cur.put("temperature", ReadingStore.nullIfNaN(latest.temperature));
            cur.put("humidity", ReadingStore.nullIfNaN(latest.humidity));
            cur.put("light", latest.light);
            cur.put("pressure", ReadingStore.nullIfNaN(latest.pressure));
            cur.put("noise", ReadingStore.nullIfNaN(latest.noise));
            cur.put("etvoc", latest.eTVOC);
            cur.put("eco2", latest.eCO2);
            j.put("current", cur);
            j.put("note", "eCO2/eTVOC are VOC-derived estimates, not true CO2.");
            JSONObject d = new JSONObject();
            d.put("pressure_1h", p1 == null ? JSONObject.NULL : p1);
            d.put("pressure_3h", p3 == null ? JSONObject.NULL : p3);
            d.put("humidity_1h", h1 == null ? JSONObject.NULL : h1);
            d.put("humidity_3h", h3 == null ? JSONObject.NULL : h3);
            d.put("temperature_1h", t1 == null ? JSONObject.NULL : t1);
            d.put("temperature_3h", t3 == null ? JSONObject.NULL : t3);
            j.put("delta", d);
            j.put("pressure_tendency", trend);
            j.put("pga_max_10min", Double.isNaN(pgaMax) ? JSONObject.NULL : pgaMax);
            j.put("comment", c.toString());
            j.put("last_error", lastError == null ? JSONObject.NULL : lastError);
        } catch (JSONException ignored) {}
        return j;
    }

    /**
     * The result includes the zone offset, so parseLine's OffsetDateTime.parse can read it back
     * when the CSV is loaded.
     */
    private static String isoOf(long millis) {
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault())
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }
}
