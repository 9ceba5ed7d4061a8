/*
 * Checks that scanOnly lists each nearby stub sensor once. Each entry carries its advertised name,
 * its RSSI, the label kept in preferences for its MAC and a last-seen time. seenSensors and
 * seenJson must show that same list.
 */
package app.quatator.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import app.quatator.bridge.stubs.EnvSensor;
import app.quatator.bridge.stubs.Phone;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleScanTest {

    @Test
    public void scanListsTheSensorsWithNameRssiAndLabel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only the desk sensor gets a label, stored under "sensor_label_" followed by its MAC.
        BluetoothAdapter adapter = Phone.ready(app, "sensor_label_C0:FF:EE:00:00:01", "desk");
        BridgeState.init(app);
        new EnvSensor(app, "C0:FF:EE:00:00:01", "Rbt-Desk", -60);
        new EnvSensor(app, "C0:FF:EE:00:00:02", "Rbt-Window", -75);

        List<BleReader.Seen> seen = BleReader.scanOnly(app);

        assertEquals(2, seen.size());
        assertEquals(seen.size(), BleReader.seenSensors().size());
        JSONArray json = BleReader.seenJson();
        assertEquals(2, json.length());
        // The test does not fix the JSON order, so each entry is matched by its MAC.
        for (int i = 0; i < json.length(); i++) {
            JSONObject s = json.getJSONObject(i);
            boolean desk = s.getString("mac").equals("C0:FF:EE:00:00:01");
            assertEquals(desk ? "Rbt-Desk" : "Rbt-Window", s.getString("name"));
            assertEquals(desk ? -60 : -75, s.getInt("rssi"));
            // The unlabelled sensor's label is null or absent, and reads here as Java null.
            assertEquals(desk ? "desk" : null, s.isNull("label") ? null : s.getString("label"));
            assertTrue(s.getString("last_seen_at").length() > 0);
        }
        // With Bluetooth off no scan runs and the list stays as it was.
        shadowOf(adapter).setEnabled(false);
        assertEquals(2, BleReader.scanOnly(app).size());
    }
}
