/*
 * Runs a real logging session against the EnvSensor peripheral and checks that each tick reads the
 * sensor and appends one CSV row. The pressure changes only after the first row exists, so the two
 * rows differ.
 */
package app.quatator.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.quatator.bridge.stubs.Clock;
import app.quatator.bridge.stubs.EnvSensor;
import app.quatator.bridge.stubs.Phone;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SensorLoggerSessionTest {

    @Test
    public void sessionTicksReadTheSensorAndAppendRowsUntilStopped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.ready(app, "sensor_mac", "C0:FF:EE:00:00:01");
        BridgeState.init(app);
        ReadingStore.init(app);
        SensorLogger.init(app);
        EnvSensor sensor = new EnvSensor(app, "C0:FF:EE:00:00:01", "Rbt-Desk", -60);
        sensor.pressure = 1010.0;

        // With a 10 s interval, the first row should appear within 5 s and the second after one
        // more interval.
        SensorLogger.startSession(10, 0, 24);
        assertTrue(Clock.runUntil(() -> SensorLogger.getEntryCount() == 1, 5000));
        sensor.pressure = 1011.5;
        assertTrue(Clock.runUntil(() -> SensorLogger.getEntryCount() == 2, 30000));
        SensorLogger.stopSession();
        // Running 11 s, more than one interval, shows that no tick after stopSession adds a row.
        Clock.run(11000);

        JSONObject status = SensorLogger.statusJson();
        assertFalse(status.getBoolean("active"));
        assertEquals(2, status.getInt("entries"));
        assertEquals(10, status.getInt("interval_sec"));
        String[] lines = new String(SensorLogger.readLogBytes(), StandardCharsets.UTF_8).split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0].startsWith("t,temperature"));
        // Column 4 is pressure, after t, temperature, humidity and light, written with three
        // decimals.
        assertEquals("1010.000", lines[1].split(",")[4]);
        assertEquals("1011.500", lines[2].split(",")[4]);
        // The 1.5 hPa jump between the two rows must be the latest event, of kind pressure_step.
        assertEquals("pressure_step", SensorEvents.recentJson(1).getJSONArray("events").getJSONObject(0).getString("kind"));
    }
}
