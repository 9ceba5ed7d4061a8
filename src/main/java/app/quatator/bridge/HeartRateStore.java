/*
 * Holds the latest heart-rate reading and connection status in static volatile fields shared
 * across the process. HeartRateListener writes through the setters from its Bluetooth and handler
 * threads, and each setter runs every registered Runnable synchronously on the writer's thread.
 * toJson builds a snapshot for readers. Each field is updated on its own without a lock.
 */
package app.quatator.bridge;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide, process-lifetime heart-rate state fed by HeartRateListener.
 */
public final class HeartRateStore {

    private HeartRateStore() {
    }

    private static volatile Integer bpm;
    private static volatile long updatedAtMillis;
    private static volatile String updatedAtIso;
    private static volatile boolean connected;
    private static volatile String deviceName;
    private static volatile String deviceAddress;
    private static volatile String lastError;

    /**
     * CopyOnWriteArrayList allows listeners to be added or removed while another thread is
     * iterating in notifyListeners.
     */
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(Runnable r) {
        listeners.add(r);
    }

    public static void removeListener(Runnable r) {
        listeners.remove(r);
    }

    /**
     * An exception from one listener is swallowed so the rest still run and the writer's thread
     * continues.
     */
    private static void notifyListeners() {
        for (Runnable r : listeners) {
            try {
                r.run();
            } catch (Exception ignored) {
            }
        }
    }

    public static Integer getBpm() {
        return bpm;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static String getLastError() {
        return lastError;
    }

    /**
     * A received value implies a live link, so it also sets connected and clears lastError.
     */
    public static void updateValue(int value) {
        bpm = value;
        updatedAtMillis = System.currentTimeMillis();
        updatedAtIso = nowIso();
        connected = true;
        lastError = null;
        notifyListeners();
    }

    /**
     * A null or empty name or address keeps the previous value, so a later call without a name
     * does not erase one learned from the scan.
     */
    public static void setConnected(String name, String address) {
        connected = true;
        if (name != null && !name.isEmpty()) {
            deviceName = name;
        }
        if (address != null && !address.isEmpty()) {
            deviceAddress = address;
        }
        notifyListeners();
    }

    /**
     * A null error keeps the previous lastError.
     */
    public static void setDisconnected(String error) {
        connected = false;
        if (error != null) {
            lastError = error;
        }
        notifyListeners();
    }

    public static void setError(String error) {
        lastError = error;
        notifyListeners();
    }

    /**
     * When no value has arrived yet, bpm/updated_at/age_sec are JSON null.
     */
    public static JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            if (bpm == null) {
                j.put("bpm", JSONObject.NULL);
                j.put("updated_at", JSONObject.NULL);
                j.put("age_sec", JSONObject.NULL);
            } else {
                j.put("bpm", bpm.intValue());
                j.put("updated_at", updatedAtIso);
                // Whole seconds since the last value, rounded down and clamped at zero in case the
                // wall clock moved back. For example, a value from 2500 ms ago gives 2.
                long ageSec = Math.max(0, (System.currentTimeMillis() - updatedAtMillis) / 1000);
                j.put("age_sec", ageSec);
            }
            j.put("connected", connected);
            // device falls back to the address when no name is known and is JSON null when neither
            // was ever set. lastError is not included in the JSON.
            String name = (deviceName != null && !deviceName.isEmpty()) ? deviceName : deviceAddress;
            j.put("device", name == null ? JSONObject.NULL : name);
        } catch (JSONException ignored) {
        }
        return j;
    }

    /** ISO-8601 with offset. */
    static String nowIso() {
        return OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }
}
