/*
 * Runs MemoryReader against a stub sensor at BleReader's default address that holds eleven records
 * one minute apart. The reads cover the record info, fetches of the newest records or of a range,
 * a lost packet that must be asked for again, and the storage state. Writes go through
 * beginStorageOp, which returns at once and reports through BridgeState.storageJson until
 * isStorageOpRunning turns false. Time counters are whole seconds since the epoch.
 */
package app.quatator.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;

import app.quatator.bridge.stubs.Clock;
import app.quatator.bridge.stubs.EnvSensor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * No scan permission and no configured MAC: MemoryReader connects straight to the default sensor.
 * The sensor has recorded every 60 s for the last ten minutes: indexes 1 to 11.
 */
@RunWith(RobolectricTestRunner.class)
public class MemoryReaderTest {

    private Application app;
    private EnvSensor sensor;
    /**
     * Seconds, not milliseconds: the time counter of the first record, ten minutes before setup.
     */
    private long since;

    @Before
    public void recordingSensorAtTheDefaultAddress() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        sensor = new EnvSensor(app, BleReader.FALLBACK_MAC, "Rbt-Env", -60);
        sensor.temperature = 19.75;
        sensor.pressure = 1003.5;
        sensor.pga = 2.5;
        // At 60 s steps, index n was recorded at since + (n − 1) × 60, up to since + 600 for index
        // 11.
        since = System.currentTimeMillis() / 1000 - 600;
        sensor.recordSince(since, 60);
    }

    @Test
    public void readInfoReachesTheDefaultSensor() {
        MemoryReader.Info info = MemoryReader.readInfo(app);

        assertNull(info.error);
        assertEquals(11, info.latestIndex);
        // lastIndex is the oldest index still held and latestIndex the newest, as their time
        // counters since and since + 600 show.
        assertEquals(1, info.lastIndex);
        assertEquals(11, info.storedCount);
        assertEquals(60, info.storageIntervalSec);
        assertEquals(since + 600, (long) info.latestTimeCounter);
        assertEquals(since, (long) info.lastTimeCounter);
        assertTrue(Math.abs(info.timeCounterNow - System.currentTimeMillis() / 1000) <= 2);
    }

    @Test
    public void fetchReturnsRecordsInIndexOrderWithValuesAndTimes() throws Exception {
        // The newest 3 of 11 start at index 11 − 3 + 1 = 9, and index 9 was recorded at since + 8
        // × 60.
        MemoryReader.Fetch latest = MemoryReader.fetchLatest(app, 3);
        assertNull(latest.error);
        assertEquals(9, latest.start);
        assertEquals(3, latest.records.size());
        for (int i = 0; i < 3; i++) {
            MemoryReader.Record r = latest.records.get(i);
            assertEquals(9 + i, r.index);
            assertEquals(since + (8 + i) * 60, (long) r.timeCounter);
            assertEquals(19.75, r.temperature, 1e-9);
            assertEquals(1003.5, r.pressure, 1e-9);
            assertEquals(2.5, r.pga, 1e-9);
            assertFalse(r.flashError);
        }

        // Five records are asked for from index 10, but only 10 and 11 exist, so the count is 2.
        MemoryReader.Fetch range = MemoryReader.fetchRange(app, 10, 5);
        assertNull(range.error);
        assertEquals(2, range.count);
        JSONObject first = range.records.get(0).toJson();
        assertEquals(10, first.getLong("memory_index"));
        // Index 10 was recorded at since + 9 × 60 = since + 540.
        assertEquals(MemoryReader.counterToIso(since + 540), first.getString("recorded_at"));

        // Index 0 lies before the oldest index, 1, so the request fails with no records instead of
        // starting at 1.
        MemoryReader.Fetch tooOld = MemoryReader.fetchRange(app, 0, 5);
        assertEquals("開始インデックスが古すぎます（最古: 1）", tooOld.error);
        assertTrue(tooOld.records.isEmpty());
    }

    @Test
    public void aPacketLostInTheFirstPassIsRequestedAgain() {
        // The stub is told to lose the packet for index 10; the fetch must still return that
        // record in the middle position with its values.
        sensor.lost.add(10L);

        MemoryReader.Fetch f = MemoryReader.fetchLatest(app, 3);

        assertNull(f.error);
        assertEquals(3, f.records.size());
        assertEquals(10, f.records.get(1).index);
        assertEquals(19.75, f.records.get(1).temperature, 1e-9);
    }

    @Test
    public void readStorageStateTellsIntervalRecordingAndCount() {
        MemoryReader.StorageState st = MemoryReader.readStorageState(app);

        assertNull(st.error);
        assertEquals(60, st.intervalSec);
        // timeSetting is the recording start, the since value that was passed to recordSince.
        assertEquals(since, st.timeSetting);
        assertTrue(st.recording());
        assertEquals(11, st.storedCount);
    }

    @Test
    public void startRecordingRunsInTheBackgroundAndRecordsAtTheNewInterval() throws Exception {
        // Interval 2 s. The call returns true at once, with the state already "running" while the
        // work goes on in the background.
        assertTrue(MemoryReader.beginStorageOp(app, "start_recording", 2));
        assertEquals("running", BridgeState.storageJson().getString("state"));
        assertTrue(MemoryReader.isStorageOpRunning());
        // A second operation is refused while one is running.
        assertFalse(MemoryReader.beginStorageOp(app, "reset_memory", null));

        JSONObject done = awaitOp();
        assertEquals("done", done.getString("state"));
        assertTrue(done.getString("message"), done.getString("message").contains("保存間隔を変更したため"));
        // The message mentions the interval change and ends with the start at 2 s; time_setting
        // moves past the old start.
        assertTrue(done.getString("message").endsWith("記録を開始しました（間隔 2秒）。"));
        assertEquals(2, done.getInt("storage_interval_sec"));
        assertTrue(done.getLong("time_setting") > since);

        // 4.5 s at 2 s intervals leaves room for at least two new records, and lastIndex back at 1
        // shows that recording began again from the first index.
        Thread.sleep(4500);
        MemoryReader.Info info = MemoryReader.readInfo(app);
        assertEquals(1, info.lastIndex);
        assertTrue(info.storedCount >= 2);
        assertEquals(2, info.storageIntervalSec);
        // The oldest record's time is the new recording start.
        assertEquals(done.getLong("time_setting"), (long) info.lastTimeCounter);
    }

    @Test
    public void resetMemoryErasesTheRecords() throws Exception {
        assertTrue(MemoryReader.beginStorageOp(app, "reset_memory", null));

        JSONObject done = awaitOp();
        assertEquals("done", done.getString("state"));
        assertEquals("蓄積データを消去しました。", done.getString("message"));
        // The cached stored_count is 0 right after the reset, and a fresh readInfo agrees.
        assertEquals(0, done.getLong("stored_count"));
        assertEquals(0, MemoryReader.readInfo(app).storedCount);
    }

    private static JSONObject awaitOp() throws Exception {
        Clock.runUntil(() -> !MemoryReader.isStorageOpRunning(), 30000);
        // A short pause after the running flag drops, before the snapshot is read.
        Thread.sleep(100);
        return BridgeState.storageJson();
    }
}
