/*
 * Turns each new reading and its sensor's recent history into threshold-based events, keeping the
 * newest 500 in memory and rewriting them to a JSON file on every new event. ReadingStore calls
 * observe with a history snapshot. observe compares the new reading with the one before it,
 * compares its noise with the median of up to ten earlier readings, and checks its seismic
 * intensity. Each hit goes through fire, which applies a cooldown per sensor and kind, measured on
 * reading time, before appending the event. EVENTS, LAST_FIRED and loaded are guarded by LOCK,
 * while lastEventWallMs is a separate volatile marker that acknowledgeSurprise resets.
 */
package app.quatator.bridge;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rule-based event layer. Watches each sensor's rolling reading history and records coarse
 * events — sudden pressure / temperature change, noise surge, seismic event — into a bounded,
 * persisted event log. No ML: thresholds only.
 *
 * {@link #observe} is called from {@link ReadingStore} after each stored reading (primary and
 * secondary). Per-(sensor,kind) cooldowns stop a single anomaly from re-firing every reading.
 */
public final class SensorEvents {

    private SensorEvents() { }

    // Thresholds.
    private static final double PRESSURE_STEP_HPA = 0.8;       // vs. previous reading
    /**
     * All thresholds are inclusive, because the checks below use >=.
     */
    private static final double TEMPERATURE_STEP_C = 1.5;      // vs. previous reading
    private static final double NOISE_SURGE_DB = 8.0;          // vs. recent median
    private static final double SEISMIC_MIN = 0.1;             // 震度相当 floor
    /**
     * This is 600,000 ms.
     */
    private static final long COOLDOWN_MS = 10 * 60_000L;      // per (sensor,kind)
    /** Shorter per-sensor cooldown for seismic events. */
    private static final long SEISMIC_COOLDOWN_MS = 5 * 60_000L;
    /**
     * When the cap is exceeded, the oldest events are dropped first, both in fire and in load.
     */
    private static final int MAX_EVENTS = 500;

    private static volatile Context appContext;
    /** timeMillis of the most recent stored event (0 = none; reset by acknowledgeSurprise). */
    private static volatile long lastEventWallMs = 0;
    private static final Object LOCK = new Object();
    private static final List<JSONObject> EVENTS = new ArrayList<>();
    /** sensorMac|kind → timeMillis of last fire, for cooldown. */
    private static final Map<String, Long> LAST_FIRED = new HashMap<>();
    /**
     * Read and written only under LOCK, so load takes effect at most once per process.
     */
    private static boolean loaded = false;

    public static void init(Context ctx) {
        if (appContext != null) return;
        appContext = ctx.getApplicationContext();
        load();
    }

    /**
     * Evaluate anomaly rules for the just-received reading {@code r} given the sensor's
     * chronological {@code recent} history (includes {@code r} as the last element).
     */
    public static void observe(ReadingStore.Reading r, List<ReadingStore.Reading> recent) {
        if (r == null || r.sensorMac == null || recent == null) return;
        // A reading whose timestamp failed to parse is placed at the current wall-clock time for
        // cooldown purposes.
        long t = r.readAtMillis > 0 ? r.readAtMillis : System.currentTimeMillis();
        String mac = r.sensorMac;

        // A sensor's first reading can only trigger the seismic rule.
        if (recent.size() >= 2) {
            ReadingStore.Reading prev = recent.get(recent.size() - 2);

            // 1. Sudden pressure / temperature change (latest vs the reading just before it).
            double dp = r.pressure - prev.pressure;
            if (Math.abs(dp) >= PRESSURE_STEP_HPA) {
                JSONObject v = new JSONObject();
                try { v.put("from", prev.pressure); v.put("to", r.pressure); } catch (JSONException ignored) { }
                fire(mac, r, "pressure_step",
                        String.format("気圧が1回前から %+.1f hPa 変化しました", dp), v, t);
            }
            double dt = r.temperature - prev.temperature;
            if (Math.abs(dt) >= TEMPERATURE_STEP_C) {
                JSONObject v = new JSONObject();
                try { v.put("from", prev.temperature); v.put("to", r.temperature); } catch (JSONException ignored) { }
                fire(mac, r, "temperature_step",
                        String.format("温度が1回前から %+.1f ℃ 変化しました", dt), v, t);
            }

            // 2. Noise surge vs. the recent median (skip the latest sample itself).
            List<Double> hist = new ArrayList<>();
            // The window covers the up to ten readings before r. With 15 readings, i runs from 4
            // to 13, and r at index 14 is excluded.
            for (int i = Math.max(0, recent.size() - 11); i < recent.size() - 1; i++) {
                hist.add(recent.get(i).noise);
            }
            // At least five earlier samples are needed, so a sensor's sixth reading is the
            // earliest that can raise a noise surge.
            if (hist.size() >= 5) {
                hist.sort(null);
                // For an even count this takes the upper middle element. With ten values it uses
                // index 5, the sixth smallest.
                double median = hist.get(hist.size() / 2);
                // Only rises trigger the event. A drop of any size does not fire.
                if (r.noise - median >= NOISE_SURGE_DB) {
                    JSONObject v = new JSONObject();
                    try { v.put("median", median); v.put("to", r.noise); } catch (JSONException ignored) { }
                    fire(mac, r, "noise_surge",
                            String.format("騒音が直近の中央値 %.0f dB から %.0f dB へ跳ねました", median, r.noise),
                            v, t);
                }
            }
        }

        // 3. Seismic event (震度相当 floor) — latest reading only.
        if (r.calcFull && !Double.isNaN(r.seismicIntensity) && r.seismicIntensity >= SEISMIC_MIN) {
            JSONObject v = new JSONObject();
            // A NaN PGA is stored as null because org.json rejects NaN.
            try { v.put("seismic", r.seismicIntensity); v.put("pga", Double.isNaN(r.pga) ? JSONObject.NULL : r.pga); }
            catch (JSONException ignored) { }
            fire(mac, r, "seismic",
                    String.format("震度相当 %.2f の揺れを検知しました", r.seismicIntensity), v, t);
        }
    }

    /** Cooldown-gate, then store and persist the event. {@code tMillis} is the reading's own time. */
    private static void fire(String mac, ReadingStore.Reading r, String kind, String message, JSONObject values,
            long tMillis) {
        // Seismic events use the shorter cooldown; all other kinds use the default one.
        long cooldown = "seismic".equals(kind) ? SEISMIC_COOLDOWN_MS : COOLDOWN_MS;
        // LOCK makes the cooldown check and the LAST_FIRED update one step, so two threads cannot
        // both pass the gate for the same key.
        synchronized (LOCK) {
            String key = mac + "|" + kind;
            Long last = LAST_FIRED.get(key);
            // Example: a previous fire at 1,000,000 and this reading at 1,500,000 give 500,000,
            // which is suppressed under the 600,000 default but fires under the 300,000 seismic
            // cooldown. Suppressed hits do not refresh the timestamp.
            if (last != null && tMillis - last < cooldown) return;
            LAST_FIRED.put(key, tMillis);
            // This uses the wall clock, unlike the cooldown, which is keyed on the reading's own
            // time.
            lastEventWallMs = System.currentTimeMillis();
            JSONObject e = new JSONObject();
            try {
                e.put("at", r.readAtIso);
                e.put("sensor_mac", mac);
                Object sensorLabel = BridgeState.getSensorLabel(mac);
                e.put("sensor_label", sensorLabel == null ? JSONObject.NULL : sensorLabel);
                e.put("kind", kind);
                e.put("message", message);
                e.put("values", values);
            } catch (JSONException ignored) { }
            EVENTS.add(e);
            while (EVENTS.size() > MAX_EVENTS) EVENTS.remove(0);
            // Called with LOCK still held, as saveLocked requires, so the file is rewritten after
            // every stored event.
            saveLocked();
        }
    }

    /** Wall-clock timeMillis of the most recent stored event, or 0 if none yet. */
    public static long lastEventWallMs() {
        return lastEventWallMs;
    }

    /** Clear the unread-event baseline once the log has been read. */
    public static void acknowledgeSurprise() {
        // Only the marker is reset. Stored events are kept.
        lastEventWallMs = 0;
    }

    /** Ambient attention line — the most recently stored event's message, or null if none. */
    public static String latestEventMessage() {
        synchronized (LOCK) {
            if (EVENTS.isEmpty()) return null;
            // An event with a missing or empty message counts as having no message.
            String m = EVENTS.get(EVENTS.size() - 1).optString("message", "");
            return m.isEmpty() ? null : m;
        }
    }

    /** Recent events, NEWEST FIRST. */
    public static JSONObject recentJson(int limit) {
        JSONObject out = new JSONObject();
        JSONArray arr = new JSONArray();
        synchronized (LOCK) {
            // The limit is clamped to the range 1 to 500. For example, 0 returns at most one event
            // and 1000 returns at most 500.
            int cap = Math.min(Math.max(1, limit), MAX_EVENTS);
            for (int i = EVENTS.size() - 1; i >= 0 && arr.length() < cap; i--) {
                arr.put(EVENTS.get(i));
            }
        }
        try { out.put("ok", true); out.put("events", arr); } catch (JSONException ignored) { }
        return out;
    }

    // ---- persistence (app-private) -----------------------------------------

    private static File eventsFile() {
        return appContext == null ? null : new File(appContext.getFilesDir(), "events.json");
    }

    /**
     * The caller must hold LOCK, because this iterates EVENTS.
     */
    private static void saveLocked() {
        File f = eventsFile();
        if (f == null) return;
        try {
            JSONArray arr = new JSONArray();
            for (JSONObject e : EVENTS) arr.put(e);
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(arr.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) { }
    }

    private static void load() {
        synchronized (LOCK) {
            // loaded is set before the file checks, so a missing or unreadable file is not retried
            // later.
            if (loaded) return;
            loaded = true;
            File f = eventsFile();
            if (f == null || !f.exists()) return;
            try (FileInputStream fis = new FileInputStream(f)) {
                byte[] buf = new byte[(int) f.length()];
                int n = fis.read(buf);
                if (n > 0) {
                    JSONArray arr = new JSONArray(new String(buf, 0, n, StandardCharsets.UTF_8));
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject e = arr.optJSONObject(i);
                        // Entries that are not JSON objects are skipped.
                        if (e != null) EVENTS.add(e);
                    }
                    while (EVENTS.size() > MAX_EVENTS) EVENTS.remove(0);
                }
            } catch (Exception ignored) { }
        }
    }
}
