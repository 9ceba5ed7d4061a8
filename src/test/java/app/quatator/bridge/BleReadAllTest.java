/*
 * Exercises BleReader.readAll over several stub sensors. A scan first fills the seen list; readAll
 * then tries each candidate and collects the readings and the per-MAC errors. The chosen sensor's
 * reading becomes ReadingStore's latest, and the other sensors' readings go only to their history.
 */
package app.quatator.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import app.quatator.bridge.stubs.EnvSensor;
import app.quatator.bridge.stubs.Phone;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleReadAllTest {

    @Test
    public void configuredSensorBecomesLatestOthersGoToHistoryAndAMissingOneFails() {
        Application app = RuntimeEnvironment.getApplication();
        Phone.ready(app, "sensor_mac", "C0:FF:EE:00:00:01");
        BridgeState.init(app);
        ReadingStore.init(app);
        // Each sensor gets its own pressure, so afterwards the value shows which sensor's reading
        // went where.
        new EnvSensor(app, "C0:FF:EE:00:00:01", "Rbt-Desk", -60).pressure = 1005.0;
        new EnvSensor(app, "C0:FF:EE:00:00:02", "Rbt-Window", -75).pressure = 1007.0;
        BleReader.scanOnly(app);

        // Candidates: the configured MAC, the other seen sensor, then the default MAC, where nothing answers.
        BleReader.AllResult r = BleReader.readAll(app);

        assertNull(r.error);
        assertEquals("C0:FF:EE:00:00:01", r.chosenMac);
        assertEquals(2, r.readings.size());
        // The failed candidate adds one "MAC: message" entry, while r.error stays null.
        assertEquals(List.of("F4:71:65:42:F8:84: タイムアウト（読み取り）"), r.errors);
        assertEquals("C0:FF:EE:00:00:01", ReadingStore.getLatest().sensorMac);
        assertEquals(1005.0, ReadingStore.getLatest().pressure, 1e-9);
        List<ReadingStore.Reading> window = ReadingStore.historyFor("C0:FF:EE:00:00:02");
        assertEquals(1, window.size());
        assertEquals(1007.0, window.get(0).pressure, 1e-9);

        // No sensor configured and three seen: the default MAC is cut, and a seen one becomes latest.
        app.getSharedPreferences("bridge", 0).edit().remove("sensor_mac").commit();
        // A third seen sensor; with the default MAC dropped, the three readings are one per seen
        // sensor.
        new EnvSensor(app, "C0:FF:EE:00:00:03", "Rbt-Shelf", -80);
        BleReader.scanOnly(app);
        r = BleReader.readAll(app);

        assertEquals(3, r.readings.size());
        // Which seen sensor is chosen is left open here; the test only requires that the chosen
        // one is stored as latest.
        assertEquals(r.chosenMac, ReadingStore.getLatest().sensorMac);
    }
}
