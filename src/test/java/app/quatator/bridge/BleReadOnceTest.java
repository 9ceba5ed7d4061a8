/*
 * Follows one readOnce against a stub sensor at the configured MAC. Its values must come back in
 * the returned reading, and that reading becomes ReadingStore's latest, one history entry and the
 * latest.json file in the app's files directory. With the adapter then switched off, the call
 * fails with the Bluetooth-off message. That message is also kept as the store's last error, and
 * the earlier reading stays latest.
 */
package app.quatator.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import app.quatator.bridge.stubs.EnvSensor;
import app.quatator.bridge.stubs.Phone;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleReadOnceTest {

    @Test
    public void readOnceStoresTheSensorsValuesAndKeepsTheErrorWhenBluetoothIsOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = Phone.ready(app, "sensor_mac", "C0:FF:EE:00:00:01");
        BridgeState.init(app);
        ReadingStore.init(app);
        // Fractional values such as 24.37 and 1009.125 are compared to within 1e-9, so they must
        // pass through decoding and storage unchanged.
        EnvSensor sensor = new EnvSensor(app, "C0:FF:EE:00:00:01", "Rbt-Desk", -60);
        sensor.temperature = 24.37;
        sensor.pressure = 1009.125;
        sensor.eCO2 = 612;
        sensor.seismicIntensity = 0.25;

        BleReader.Result r = BleReader.readOnce(app);

        assertTrue(r.error, r.ok());
        ReadingStore.Reading latest = ReadingStore.getLatest();
        // Same object, not an equal copy: the store holds the very Reading that readOnce returned.
        assertSame(r.reading, latest);
        assertEquals("C0:FF:EE:00:00:01", latest.sensorMac);
        assertEquals(24.37, latest.temperature, 1e-9);
        assertEquals(1009.125, latest.pressure, 1e-9);
        assertEquals(612, latest.eCO2);
        assertTrue(latest.calcFull);
        assertEquals(0.25, latest.seismicIntensity, 1e-9);
        assertEquals(-980.6, latest.accZ, 1e-9);
        assertEquals(1, ReadingStore.historyFor("C0:FF:EE:00:00:01").size());
        // The saved file is parsed back as JSON, so the check covers what reached disk and not
        // only what is in memory.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(
                new File(app.getFilesDir(), "latest.json").toPath()), "UTF-8"));
        assertEquals(1009.125, saved.getDouble("pressure"), 1e-9);
        assertEquals("C0:FF:EE:00:00:01", saved.getString("sensor_mac"));

        shadowOf(adapter).setEnabled(false);
        BleReader.Result off = BleReader.readOnce(app);
        assertFalse(off.ok());
        assertEquals("BluetoothがOFFです", off.error);
        assertEquals("BluetoothがOFFです", ReadingStore.getLastError());
        // A failed read must not replace the stored reading.
        assertSame(latest, ReadingStore.getLatest());
    }
}
