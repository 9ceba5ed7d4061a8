/*
 * Keeps the most recent sensor reading, a per-sensor rolling history and the last error as
 * process-wide static state, and writes the latest reading to a JSON file in app-private storage
 * so it can be restored later. init must run first: it captures the application context, restores
 * the saved reading and initialises SensorEvents, and before it runs, save and load do nothing.
 * update and noteSecondary both append to the history and pass a snapshot to SensorEvents.observe.
 * Only update also replaces the latest reading, clears the error, writes the file and runs the UI
 * listeners.
 */
package app.quatator.bridge;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-side cache of the most recent Env Sensor reading. Persisted to app-private storage so the
 * last reading survives a process restart.
 */
public final class ReadingStore {

    /** One decoded reading. */
    public static final class Reading {
        /**
         * toJson writes this under both "received_at" and "read_at", while fromJson reads only
         * "read_at" and derives readAtMillis from it.
         */
        public String readAtIso;
        /**
         * Epoch millis parsed from readAtIso, or 0 when parsing fails; SensorEvents.observe treats
         * 0 as "use the current time".
         */
        public long readAtMillis;
        public String sensorMac;
        public int seq;
        public double temperature;
        public double humidity;
        public int light;
        public double pressure;
        public double noise;
        public int eTVOC;
        public int eCO2;
        /** THI / WBGT; NaN when not derivable. */
        public double thi = Double.NaN;
        public double wbgt = Double.NaN;
        /** Whether the calculated fields (vibration, seismic, acceleration) are present. */
        public boolean calcFull = false;
        /**
         * The -1 and NaN defaults mark absent calculated values, and toJson writes these fields
         * only when calcFull is true.
         */
        public int vibration = -1;
        public double si = Double.NaN;
        public double pga = Double.NaN;
        public double seismicIntensity = Double.NaN;
        public double accX = Double.NaN;
        public double accY = Double.NaN;
        public double accZ = Double.NaN;

        /**
         * Any JSONException is swallowed, so the caller always gets an object, possibly with fewer
         * keys.
         */
        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("received_at", readAtIso);
                o.put("read_at", readAtIso);
                o.put("sensor_mac", sensorMac == null ? JSONObject.NULL : sensorMac);
                // The label is looked up each time the reading is serialised, so the saved file
                // holds whatever label was current when it was saved.
                Object sensorLabel = BridgeState.getSensorLabel(sensorMac);
                o.put("sensor_label", sensorLabel == null ? JSONObject.NULL : sensorLabel);
                o.put("seq", seq);
                o.put("temperature", nullIfNaN(temperature));
                o.put("humidity", nullIfNaN(humidity));
                o.put("light", light);
                o.put("pressure", nullIfNaN(pressure));
                o.put("noise", nullIfNaN(noise));
                o.put("eTVOC", eTVOC);
                o.put("eCO2", eCO2);
                // org.json refuses NaN numbers, so an underivable THI or WBGT is written as JSON
                // null instead.
                if (Double.isNaN(thi)) o.put("thi", JSONObject.NULL); else o.put("thi", thi);
                if (Double.isNaN(wbgt)) o.put("wbgt", JSONObject.NULL); else o.put("wbgt", wbgt);
                if (calcFull) {
                    o.put("vibration", vibration);
                    o.put("si", nullIfNaN(si));
                    o.put("pga", nullIfNaN(pga));
                    o.put("seismic_intensity", nullIfNaN(seismicIntensity));
                    o.put("acc_x", nullIfNaN(accX));
                    o.put("acc_y", nullIfNaN(accY));
                    o.put("acc_z", nullIfNaN(accZ));
                } else {
                    // Keys stay present as null so the schema stays stable.
                    o.put("vibration", JSONObject.NULL);
                    o.put("si", JSONObject.NULL);
                    o.put("pga", JSONObject.NULL);
                    o.put("seismic_intensity", JSONObject.NULL);
                    o.put("acc_x", JSONObject.NULL);
                    o.put("acc_y", JSONObject.NULL);
                    o.put("acc_z", JSONObject.NULL);
                }
            } catch (JSONException ignored) { }
            return o;
        }

        /**
         * Missing numeric keys fall back to -1 for ints and NaN for doubles, so a partial or older
         * saved object still yields a Reading.
         */
        static Reading fromJson(JSONObject o) {
            Reading r = new Reading();
            r.readAtIso = o.optString("read_at", "");
            // sensor_mac must be a String or null — optString(name) would coerce a JSON
            // null to the literal string "null".
            if (o.has("sensor_mac") && !o.isNull("sensor_mac")) {
                r.sensorMac = o.optString("sensor_mac", null);
            }
            r.seq = o.optInt("seq", -1);
            r.temperature = o.optDouble("temperature", Double.NaN);
            r.humidity = o.optDouble("humidity", Double.NaN);
            r.light = o.optInt("light", -1);
            r.pressure = o.optDouble("pressure", Double.NaN);
            r.noise = o.optDouble("noise", Double.NaN);
            r.eTVOC = o.optInt("eTVOC", -1);
            r.eCO2 = o.optInt("eCO2", -1);
            // An explicit null and a missing key both end up as NaN, which reverses the null
            // mapping in toJson.
            r.thi = o.isNull("thi") ? Double.NaN : o.optDouble("thi", Double.NaN);
            r.wbgt = o.isNull("wbgt") ? Double.NaN : o.optDouble("wbgt", Double.NaN);
            // Presence of a non-null "vibration" key marks a full-build reading.
            if (o.has("vibration") && !o.isNull("vibration")) {
                r.calcFull = true;
                r.vibration = o.optInt("vibration", -1);
                r.si = o.optDouble("si", Double.NaN);
                r.pga = o.optDouble("pga", Double.NaN);
                r.seismicIntensity = o.optDouble("seismic_intensity", Double.NaN);
                r.accX = o.optDouble("acc_x", Double.NaN);
                r.accY = o.optDouble("acc_y", Double.NaN);
                r.accZ = o.optDouble("acc_z", Double.NaN);
            }
            // Expects the offset form produced by nowIso. Any parse failure, including a missing
            // read_at, leaves readAtMillis at 0.
            try {
                r.readAtMillis = OffsetDateTime.parse(r.readAtIso).toInstant().toEpochMilli();
            } catch (Exception e) {
                r.readAtMillis = 0;
            }
            return r;
        }
    }

    /**
     * These are volatile because update and setError may run on a different thread from the
     * readers, and no lock is taken.
     */
    private static volatile Reading latest;
    private static volatile String lastError;
    private static volatile Context appContext;

    /**
     * Most-recent readings per sensor (keyed by sensor MAC) — the bounded time series fed to
     * {@link SensorEvents}. Holds up to {@link #HISTORY_CAP} readings per sensor; in memory only.
     */
    private static final Map<String, ArrayDeque<Reading>> HISTORY = new HashMap<>();
    /**
     * Applies per MAC. The 301st reading from one sensor evicts that sensor's oldest reading.
     */
    private static final int HISTORY_CAP = 300;

    /** Callbacks run on every new reading or error, for the UI. */
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    private ReadingStore() { }

    /** org.json refuses NaN, so a missing double (NaN) is written as JSON null. */
    static Object nullIfNaN(double v) {
        return Double.isNaN(v) ? JSONObject.NULL : v;
    }

    /**
     * Only the first call has an effect, because later calls see a non-null appContext and return.
     */
    public static void init(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
            load();
            // Event layer shares the ReadingStore context and is hydrated on the same boot.
            SensorEvents.init(context);
        }
    }

    public static void addListener(Runnable r) {
        listeners.add(r);
    }

    public static void removeListener(Runnable r) {
        listeners.remove(r);
    }

    /**
     * A throwing listener is swallowed so the rest still run. The copy-on-write list lets a
     * listener remove itself while the loop is running.
     */
    private static void notifyListeners() {
        for (Runnable r : listeners) {
            try { r.run(); } catch (Exception ignored) { }
        }
    }

    public static Reading getLatest() {
        return latest;
    }

    public static String getLastError() {
        return lastError;
    }

    /** Record a freshly received reading as the latest, clear any error, and persist. */
    public static void update(Reading reading) {
        // latest and lastError are set before the listeners run, so a listener reading getLatest
        // or getLastError sees the new reading and no error.
        latest = reading;
        lastError = null;
        save(reading);
        track(reading);
        notifyListeners();
    }

    /**
     * Record a reading from a secondary sensor in the rolling history WITHOUT touching
     * {@code latest} / {@code lastError} or notifying listeners.
     */
    public static void noteSecondary(Reading reading) {
        track(reading);
    }

    /** Append a reading to its sensor's rolling history (bounded) and feed the event layer. */
    private static void track(Reading reading) {
        // Readings without a MAC are neither stored in the history nor checked for events.
        if (reading == null || reading.sensorMac == null) return;
        List<Reading> recent;
        synchronized (HISTORY) {
            ArrayDeque<Reading> q = HISTORY.get(reading.sensorMac);
            if (q == null) {
                q = new ArrayDeque<>();
                HISTORY.put(reading.sensorMac, q);
            }
            q.addLast(reading);
            while (q.size() > HISTORY_CAP) q.removeFirst();
            // The copy is taken inside the lock, so observe runs outside it on a stable list whose
            // last element is this reading.
            recent = new ArrayList<>(q);
        }
        // Derive any anomalies (pressure / temperature step, noise surge, seismic).
        SensorEvents.observe(reading, recent);
    }

    /** Chronological snapshot of a sensor's recent readings (oldest → newest). */
    public static List<Reading> historyFor(String sensorMac) {
        synchronized (HISTORY) {
            ArrayDeque<Reading> q = HISTORY.get(sensorMac);
            // The caller gets a copy. A MAC with no history gets a new empty list.
            return q == null ? new ArrayList<Reading>() : new ArrayList<>(q);
        }
    }

    /** MACs that have reported at least one reading. */
    public static List<String> historyMacs() {
        synchronized (HISTORY) {
            return new ArrayList<>(HISTORY.keySet());
        }
    }

    /** Record a capture/notification error (keeps the last good reading). */
    public static void setError(String message) {
        lastError = message;
        notifyListeners();
    }

    /** ISO-8601 with offset (DateTimeFormatter.ISO_OFFSET_DATE_TIME). */
    public static String nowIso() {
        return OffsetDateTime.now().format(
                DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    private static File storeFile() {
        // Returns null until init has set the context, which makes save and load silent no-ops.
        return appContext == null ? null : new File(appContext.getFilesDir(), "latest.json");
    }

    private static void save(Reading reading) {
        File f = storeFile();
        if (f == null) return;
        try (FileOutputStream fos = new FileOutputStream(f)) {
            // Each save replaces the whole file with the single newest reading.
            fos.write(reading.toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    private static void load() {
        File f = storeFile();
        if (f == null || !f.exists()) return;
        try (FileInputStream fis = new FileInputStream(f)) {
            // The buffer is sized to the file and filled with a single read. If nothing is read,
            // latest stays unchanged, and a parse error is swallowed.
            byte[] buf = new byte[(int) f.length()];
            int n = fis.read(buf);
            if (n > 0) {
                latest = Reading.fromJson(new JSONObject(new String(buf, 0, n, StandardCharsets.UTF_8)));
            }
        } catch (Exception ignored) {
        }
    }
}
