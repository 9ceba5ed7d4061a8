/*
 * Drives HeartRateListener through a start with Bluetooth off, a strap that appears only later and
 * a change of rate. The results are read only through HeartRateStore. Stopping the listener must
 * mark it disconnected.
 */
package app.quatator.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import app.quatator.bridge.stubs.Clock;
import app.quatator.bridge.stubs.HeartStrap;
import app.quatator.bridge.stubs.Phone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeartRateTest {

    @Test
    public void listenerRetriesUntilTheStrapIsThereThenFeedsItsBpm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = Phone.ready(app);
        shadowOf(adapter).setEnabled(false);
        HeartRateListener listener = new HeartRateListener(app);

        listener.start();
        // With the adapter off, the listener records the Bluetooth-off error within 3 s and keeps
        // going, as the later readings show.
        assertTrue(Clock.runUntil(() -> "BluetoothがOFFです".equals(HeartRateStore.getLastError()), 3000));

        shadowOf(adapter).setEnabled(true);
        HeartStrap strap = new HeartStrap(app, "DC:4F:22:10:20:30", "HR-Strap");
        // 300 is above 255, so a reading that took only one byte could not give it.
        strap.bpm = 300;
        // The 12 s allow the listener, started before the strap existed, to try again and find it.
        assertTrue(Clock.runUntil(() -> Integer.valueOf(300).equals(HeartRateStore.getBpm()), 12000));
        strap.bpm = 64;
        assertTrue(Clock.runUntil(() -> Integer.valueOf(64).equals(HeartRateStore.getBpm()), 3000));
        JSONObject json = HeartRateStore.toJson();
        assertTrue(json.getBoolean("connected"));
        assertEquals("HR-Strap", json.getString("device"));
        assertEquals(64, json.getInt("bpm"));

        listener.stop();
        assertFalse(HeartRateStore.toJson().getBoolean("connected"));
    }
}
