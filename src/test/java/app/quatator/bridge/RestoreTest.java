/*
 * Writes the files and preferences that ReadingStore and SensorLogger keep, then checks that their
 * init calls read them back. The checks cover the latest reading, the saved event list and the
 * logging session.
 */
package app.quatator.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

    @Test
    public void savedStateIsBackAfterInit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Files.write(new File(app.getFilesDir(), "latest.json").toPath(), ("{\"read_at\":\"2026-05-01T12:00:00+09:00\","
                + "\"sensor_mac\":\"AA:00:00:00:00:01\",\"seq\":7,\"temperature\":21.5,\"pressure\":1008.25,"
                + "\"thi\":null,\"vibration\":2,\"seismic_intensity\":0.12}").getBytes(StandardCharsets.UTF_8));
        // The middle element is a plain string, not an object: only the two objects come back, and
        // the last one in the file gives latestEventMessage.
        Files.write(new File(app.getFilesDir(), "events.json").toPath(), ("[{\"kind\":\"pressure_step\","
                + "\"message\":\"old step\"},\"not an event\",{\"kind\":\"seismic\",\"message\":\"old quake\"}]")
                .getBytes(StandardCharsets.UTF_8));
        // The session is marked active, but ends_at is one second in the past.
        app.getSharedPreferences("sensor_logging", 0).edit().putBoolean("active", true)
                .putInt("interval_sec", 120).putInt("duration_min", 30).putInt("retention_hours", 5)
                .putLong("ends_at", System.currentTimeMillis() - 1000).commit();

        ReadingStore.init(app);
        SensorLogger.init(app);

        ReadingStore.Reading r = ReadingStore.getLatest();
        assertEquals("AA:00:00:00:00:01", r.sensorMac);
        assertEquals(1008.25, r.pressure, 1e-9);
        // Epoch milliseconds of read_at with its +09:00 offset applied, that is 03:00 UTC on that
        // day.
        assertEquals(1777604400000L, r.readAtMillis);
        assertTrue(Double.isNaN(r.thi));
        assertTrue(r.calcFull);
        assertEquals(0.12, r.seismicIntensity, 1e-9);
        assertEquals(0.12, r.toJson().getDouble("seismic_intensity"), 1e-9);
        assertEquals(2, SensorEvents.recentJson(10).getJSONArray("events").length());
        assertEquals("old quake", SensorEvents.latestEventMessage());
        // The session's end passed while the app was down: restored, but stopped.
        assertFalse(SensorLogger.isActive());
        assertEquals(120, SensorLogger.getIntervalSec());
        assertEquals(30, SensorLogger.getDurationMin());
        // The 5 hours saved above do not come back; the test expects the default instead.
        assertEquals(SensorLogger.DEFAULT_RETENTION_HOURS, SensorLogger.getRetentionHours());
    }
}
