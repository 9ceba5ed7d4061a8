/*
 * Launches the app through its launcher intent and checks that MainActivity's setup starts each
 * part from stored state: the saved reading, the probe host, the BLE scan, the logging session and
 * the permission request. All of that state is seeded before setup runs, because the activity
 * reads it when it starts: the sensor address and probe host in preferences, an active logging
 * flag and a latest.json reading.
 */
package app.quatator.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import app.quatator.bridge.stubs.Clock;
import app.quatator.bridge.stubs.EnvSensor;
import app.quatator.bridge.stubs.Phone;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentStartsMainActivityAndSetsThePartsGoing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = Phone.ready(app, "sensor_mac", "C0:FF:EE:00:00:01", "wol_host", "127.0.0.1");
        // An active flag left in the sensor_logging preferences makes the launch resume a logging
        // session.
        app.getSharedPreferences("sensor_logging", 0).edit().putBoolean("active", true).commit();
        Files.write(new File(app.getFilesDir(), "latest.json").toPath(),
                "{\"read_at\":\"2026-05-01T12:00:00+09:00\",\"pressure\":1001.5}".getBytes(StandardCharsets.UTF_8));
        EnvSensor sensor = new EnvSensor(app, "C0:FF:EE:00:00:01", "Rbt-Desk", -60);
        sensor.pressure = 1020.25;

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();

        // Right after setup, the stored latest.json reading (1001.5) is loaded; the sensor's
        // 1020.25 replaces it only after the session's first tick.
        assertEquals(1001.5, ReadingStore.getLatest().pressure, 1e-9);
        assertEquals("127.0.0.1", NetStatus.probeHost);
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertTrue(SensorLogger.isActive());
        // The resumed session's first tick reads the sensor.
        assertTrue(Clock.runUntil(() -> SensorLogger.getEntryCount() == 1, 10000));
        assertEquals(1020.25, ReadingStore.getLatest().pressure, 1e-9);
        assertTrue(Clock.runUntil(() -> !NetStatus.PROBE_CHECKING.equals(NetStatus.probeState), 10000));
        assertEquals(NetStatus.PROBE_UNREACHABLE, NetStatus.probeState);
        assertArrayEquals(new String[] {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"},
                shadowOf((Activity) controller.get()).getLastRequestedPermission().requestedPermissions);
        controller.pause().stop().destroy();
    }
}
