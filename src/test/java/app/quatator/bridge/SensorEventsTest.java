/*
 * Feeds readings for one labelled sensor through ReadingStore.update and quakes from a second
 * sensor through noteSecondary. It then checks which events SensorEvents raised: pressure and
 * temperature steps, a noise surge and seismic events, each kind held back by its own cooldown.
 * Events come back newest-raised first, so the seismic ones from the later noteSecondary calls
 * lead the list.
 */
package app.quatator.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SensorEventsTest {

    /**
     * Fixed reading times; the events are checked by their order, not against the wall clock.
     */
    private static final long T0 = 1_780_000_000_000L;
    private static final long MIN = 60_000L;

    /**
     * A minimal Reading whose ISO time, in UTC, matches readAtMillis; the other fields keep their
     * defaults.
     */
    private static ReadingStore.Reading reading(String mac, long t, double pressure, double temperature, double noise) {
        ReadingStore.Reading r = new ReadingStore.Reading();
        r.sensorMac = mac;
        r.readAtMillis = t;
        r.readAtIso = OffsetDateTime.ofInstant(Instant.ofEpochMilli(t), ZoneOffset.UTC).toString();
        r.pressure = pressure;
        r.temperature = temperature;
        r.noise = noise;
        return r;
    }

    /**
     * All quakes come from a second MAC that has no label.
     */
    private static ReadingStore.Reading quake(long t, double intensity) {
        ReadingStore.Reading r = reading("BB:00:00:00:00:02", t, 1000, 20, 40);
        r.calcFull = true;
        r.seismicIntensity = intensity;
        r.pga = 3.5;
        return r;
    }

    @Test
    public void readingsRaiseEventsWithinTheirCooldowns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(BridgeState.PREFS, 0).edit()
                .putString("sensor_label_AA:00:00:00:00:01", "balcony").commit();
        BridgeState.init(app);
        ReadingStore.init(app);
        String a = "AA:00:00:00:00:01";

        ReadingStore.update(reading(a, T0, 1010.0, 20.0, 40));
        ReadingStore.update(reading(a, T0 + MIN, 1011.0, 20.0, 40));          // pressure +1.0
        ReadingStore.update(reading(a, T0 + 2 * MIN, 1012.0, 22.0, 40));      // pressure in cooldown, temperature +2.0
        // Two more unchanged readings; nothing moves, so no event is raised.
        ReadingStore.update(reading(a, T0 + 3 * MIN, 1012.0, 22.0, 40));
        ReadingStore.update(reading(a, T0 + 4 * MIN, 1012.0, 22.0, 40));
        ReadingStore.update(reading(a, T0 + 5 * MIN, 1012.0, 22.0, 55));      // noise 15 dB over the median
        ReadingStore.update(reading(a, T0 + 6 * MIN, 1012.0, 22.0, 20));      // a drop is no surge
        // 11 min after the first pressure step the cooldown is over, while the step 1 min after it
        // was held back.
        ReadingStore.update(reading(a, T0 + 12 * MIN, 1013.0, 22.0, 40));     // pressure again, cooldown over
        ReadingStore.noteSecondary(quake(T0, 0.05));                          // under the floor
        ReadingStore.noteSecondary(quake(T0 + MIN, 0.3));
        ReadingStore.noteSecondary(quake(T0 + 4 * MIN, 0.4));                 // seismic cooldown (5 min)
        ReadingStore.noteSecondary(quake(T0 + 7 * MIN, 0.5));

        JSONArray events = SensorEvents.recentJson(100).getJSONArray("events");
        StringBuilder kinds = new StringBuilder();
        for (int i = 0; i < events.length(); i++) kinds.append(events.getJSONObject(i).getString("kind")).append(' ');
        // Order is by when each event was raised, newest first: the two noteSecondary quakes (0.5,
        // then 0.3) came last, then the 12-minute pressure step, the noise surge, the temperature
        // step and the first pressure step.
        assertEquals("seismic seismic pressure_step noise_surge temperature_step pressure_step ", kinds.toString());
        // Index 5 is the oldest event, the first pressure step, from 1010.0 to 1011.0.
        JSONObject step = events.getJSONObject(5);
        assertEquals("balcony", step.getString("sensor_label"));
        assertEquals(1010.0, step.getJSONObject("values").getDouble("from"), 1e-9);
        // The quake sensor has no label, so sensor_label is null.
        assertTrue(events.getJSONObject(0).isNull("sensor_label"));
        assertEquals(2, SensorEvents.recentJson(2).getJSONArray("events").length());
        assertEquals(String.format("震度相当 %.2f の揺れを検知しました", 0.5), SensorEvents.latestEventMessage());

        assertEquals(1013.0, ReadingStore.getLatest().pressure, 1e-9);
        assertEquals("balcony", ReadingStore.getLatest().toJson().getString("sensor_label"));
        // All four quakes land in that sensor's history, including the two that raised no event.
        assertEquals(4, ReadingStore.historyFor("BB:00:00:00:00:02").size());

        assertTrue(SensorEvents.lastEventWallMs() > 0);
        // Clears the time of the last event but keeps its message.
        SensorEvents.acknowledgeSurprise();
        assertEquals(0, SensorEvents.lastEventWallMs());
        assertNotNull(SensorEvents.latestEventMessage());
    }
}
