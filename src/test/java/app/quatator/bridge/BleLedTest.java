/*
 * Checks BleReader's two LED calls against a stub environment sensor at one MAC; the setup readies
 * the phone and keeps the sensor's LED bytes as they were before each test. ledSignal is expected
 * to light a colour for a while and then put the saved bytes back, so it runs on its own thread
 * while the test watches the sensor. ledSet is expected to write a rule and a colour, then report
 * both the old state and the state read back.
 */
package app.quatator.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.quatator.bridge.stubs.Clock;
import app.quatator.bridge.stubs.EnvSensor;
import app.quatator.bridge.stubs.Phone;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleLedTest {

    private static final String MAC = "C0:FF:EE:00:00:01";
    private Application app;
    private EnvSensor sensor;
    /**
     * LED bytes from before each test; index 0 is compared with the reported "before" rule and
     * index 4 with its blue value, so the colour sits at indexes 2 to 4.
     */
    private byte[] original;

    @Before
    public void sensorInRange() {
        app = RuntimeEnvironment.getApplication();
        Phone.ready(app);
        sensor = new EnvSensor(app, MAC, "Rbt-Desk", -60);
        original = sensor.led();
    }

    @Test
    public void ledSignalLightsTheColourThenRestoresTheOriginal() throws Exception {
        AtomicReference<BleReader.LedResult> result = new AtomicReference<>();
        // ledSignal returns only after it has put the LED back, so it runs on another thread; the
        // lit colour can only be seen while that call is still running.
        Thread t = new Thread(() -> result.set(BleReader.ledSignal(app, MAC, 255, 128, 0, 1)));
        t.start();
        // The first two bytes hold rule 1, low byte first (ledSet's 258 becomes 2, 1 the same
        // way), then red 255, green 128 and blue 0.
        byte[] lit = {0x01, 0x00, (byte) 255, (byte) 128, 0x00};
        Clock.runUntil(() -> Arrays.equals(lit, sensor.led()), 5000);
        assertArrayEquals(lit, sensor.led());
        t.join(10000);

        BleReader.LedResult r = result.get();
        assertTrue(r.error, r.ok);
        assertArrayEquals(original, sensor.led());
        JSONObject json = r.toJson();
        assertEquals(MAC, json.getString("mac"));
        assertEquals(original[0], json.getJSONObject("before").getInt("rule"));
        assertEquals(original[4], json.getJSONObject("before").getJSONArray("rgb").getInt(2));
        // A signal reports only the state before it; no "after" object is present.
        assertFalse(json.has("after"));
    }

    @Test
    public void ledSetWritesRuleAndColourAndReadsThemBack() throws Exception {
        // 258 is 0x0102, written low byte first as 2, 1; blue 300 keeps only its low byte, 300 −
        // 256 = 44, both in the sensor bytes and in the read-back rgb.
        BleReader.LedResult r = BleReader.ledSet(app, MAC, 258, 10, 20, 300);

        assertTrue(r.error, r.ok);
        assertArrayEquals(new byte[] {0x02, 0x01, 10, 20, 44}, sensor.led());
        JSONObject json = r.toJson();
        assertEquals("LED表示ルールを設定しました", json.getString("message"));
        assertEquals(original[0], json.getJSONObject("before").getInt("rule"));
        assertEquals(258, json.getJSONObject("after").getInt("rule"));
        assertEquals("[10,20,44]", json.getJSONObject("after").getJSONArray("rgb").toString());
    }
}
