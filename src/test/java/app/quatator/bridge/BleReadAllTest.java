package app.quatator.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;

import app.quatator.bridge.stubs.EnvSensor;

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
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        app.getSharedPreferences(BridgeState.PREFS, 0).edit().putString("sensor_mac", "C0:FF:EE:00:00:01").commit();
        BridgeState.init(app);
        ReadingStore.init(app);
        new EnvSensor(app, "C0:FF:EE:00:00:01", "Rbt-Desk", -60).pressure = 1005.0;
        new EnvSensor(app, "C0:FF:EE:00:00:02", "Rbt-Window", -75).pressure = 1007.0;
        BleReader.scanOnly(app);

        // Candidates: the configured MAC, the other seen sensor, then the default MAC, where nothing answers.
        BleReader.AllResult r = BleReader.readAll(app);

        assertNull(r.error);
        assertEquals("C0:FF:EE:00:00:01", r.chosenMac);
        assertEquals(2, r.readings.size());
        assertEquals(List.of("F4:71:65:42:F8:84: タイムアウト（読み取り）"), r.errors);
        assertEquals("C0:FF:EE:00:00:01", ReadingStore.getLatest().sensorMac);
        assertEquals(1005.0, ReadingStore.getLatest().pressure, 1e-9);
        List<ReadingStore.Reading> window = ReadingStore.historyFor("C0:FF:EE:00:00:02");
        assertEquals(1, window.size());
        assertEquals(1007.0, window.get(0).pressure, 1e-9);
    }
}
