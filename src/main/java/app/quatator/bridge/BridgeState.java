/*
 * Process-wide settings and storage-operation status shared by the other parts. init captures the
 * application context; the configured sensor MAC, the per-sensor labels and the PC host are read
 * from the app-private SharedPreferences on every call, so a change there takes effect at once, and
 * every getter returns null before init or when nothing is set. MemoryReader.beginStorageOp
 * publishes the progress of its background operation here through setStorageOp and
 * updateStorageCache, and callers poll storageJson for it.
 */
package app.quatator.bridge;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public final class BridgeState {

    /** SharedPreferences file holding "sensor_mac", "sensor_label_" + MAC and "wol_host". */
    static final String PREFS = "bridge";

    private static volatile Context appContext;

    /** Last storage operation: its name, "running" / "done" / "failed", message and time. */
    private static volatile String storageOp;
    private static volatile String storageState;
    private static volatile String storageMessage;
    private static volatile long storageAtMs = 0;
    /** Storage figures read back after the last successful operation; -1 = not known yet. */
    private static volatile int cachedIntervalSec = -1;
    private static volatile long cachedTimeSetting = -1;
    private static volatile long cachedStoredCount = -1;

    private BridgeState() {}

    /** Only the first call has an effect. */
    public static void init(Context ctx) {
        if (appContext == null) appContext = ctx.getApplicationContext();
    }

    private static String pref(String key) {
        Context c = appContext;
        if (c == null) return null;
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return p.getString(key, null);
    }

    /** The configured sensor MAC, or null when none is set. */
    public static String getSensorMac() {
        return pref("sensor_mac");
    }

    /** The label set for that MAC, or null (also for a null MAC). */
    public static String getSensorLabel(String mac) {
        return mac == null ? null : pref("sensor_label_" + mac);
    }

    /** The PC host that NetStatus probes, or null. */
    public static String getWolHost() {
        return pref("wol_host");
    }

    public static void setStorageOp(String op, String state, String message) {
        storageOp = op;
        storageState = state;
        storageMessage = message;
        storageAtMs = System.currentTimeMillis();
    }

    public static void updateStorageCache(int intervalSec, long timeSetting, long storedCount) {
        cachedIntervalSec = intervalSec;
        cachedTimeSetting = timeSetting;
        cachedStoredCount = storedCount;
    }

    /** Snapshot of the last storage operation and the cached storage figures. */
    public static JSONObject storageJson() {
        // Unknown values (no operation yet, -1 figures) become JSON null.
        JSONObject j = new JSONObject();
        try {
            j.put("op", storageOp == null ? JSONObject.NULL : storageOp);
            j.put("state", storageState == null ? JSONObject.NULL : storageState);
            j.put("message", storageMessage == null ? JSONObject.NULL : storageMessage);
            j.put("updated_at", storageAtMs > 0 ? BleReader.isoOfMs(storageAtMs) : JSONObject.NULL);
            j.put("storage_interval_sec", cachedIntervalSec >= 0 ? cachedIntervalSec : JSONObject.NULL);
            j.put("time_setting", cachedTimeSetting >= 0 ? cachedTimeSetting : JSONObject.NULL);
            j.put("stored_count", cachedStoredCount >= 0 ? cachedStoredCount : JSONObject.NULL);
        } catch (JSONException ignored) {}
        return j;
    }
}
