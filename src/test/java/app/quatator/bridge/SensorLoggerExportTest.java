/*
 * Writes a sensor log CSV into the app's files directory, lets SensorLogger.init load it, then
 * checks the derived summary, the raw export and the settings rules. The rows sit 3 h, 1 h, 5 min
 * and 0 min before now, so each delta has one reference row. The settings part depends on call
 * order, because values given while a session runs are not applied.
 */
package app.quatator.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SensorLoggerExportTest {

    @Test
    public void savedLogGivesTheSummaryAndIsExported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OffsetDateTime now = OffsetDateTime.now();
        // Timestamps come from OffsetDateTime.toString relative to the real clock; the last row's
        // empty noise field must come back as null in the current values.
        String csv = "t,temperature,humidity,light,pressure,noise,eTVOC,eCO2,thi,wbgt,pga\n"
                + now.minusHours(3) + ",20.00,50.00,300,1012.000,40.00,10,400,68.00,19.00,\n"
                + now.minusHours(1) + ",21.00,52.00,300,1010.500,40.00,10,400,68.00,19.00,0.20\n"
                + "not a row\n"
                + now.minusMinutes(5) + ",21.50,55.00,300,1010.000,40.00,10,400,68.00,19.00,1.20\n"
                + now + ",22.00,58.00,310,1009.600,,12,420,69.00,19.50,0.50\n";
        File log = new File(app.getFilesDir(), "sensor_log.csv");
        Files.write(log.toPath(), csv.getBytes(StandardCharsets.UTF_8));

        SensorLogger.init(app);

        JSONObject s = SensorLogger.summaryJson();
        assertTrue(s.getBoolean("ok"));
        // Four rather than five, because the "not a row" line is not counted.
        assertEquals(4, s.getInt("readings"));
        assertEquals(1009.6, s.getJSONObject("current").getDouble("pressure"), 1e-9);
        assertTrue(s.getJSONObject("current").isNull("noise"));
        JSONObject d = s.getJSONObject("delta");
        // Each delta is the current value minus the row that long ago: pressure 1009.6 - 1012.0 =
        // -2.4 over 3 h and 1009.6 - 1010.5 = -0.9 over 1 h, humidity 58 - 52 = 6, temperature 22
        // - 20 = 2.
        assertEquals(-2.4, d.getDouble("pressure_3h"), 1e-9);
        assertEquals(-0.9, d.getDouble("pressure_1h"), 1e-9);
        assertEquals(6.0, d.getDouble("humidity_1h"), 1e-9);
        assertEquals(2.0, d.getDouble("temperature_3h"), 1e-9);
        assertEquals("下降しています", s.getString("pressure_tendency"));
        // Only the 5-minute-old row (1.2) and the current row (0.5) fall within ten minutes, so
        // the maximum is 1.2.
        assertEquals(1.2, s.getDouble("pga_max_10min"), 1e-9);
        assertEquals("気圧は3時間で2.4hPa下がっていて、下降しています。天気は崩れてくるかもしれません。"
                + "湿度も1時間で6%上がっています。直近10分の揺れの最大は PGA 1.2 です。", s.getString("comment"));

        assertTrue(SensorLogger.hasLog());
        // The export is the file's bytes unchanged, the unparseable line included.
        assertArrayEquals(csv.getBytes(StandardCharsets.UTF_8), SensorLogger.readLogBytes());
        assertEquals(4, SensorLogger.statusJson().getInt("entries"));

        // An interval of 5 is raised to the minimum, while 45 min and 100 h come back as the
        // defaults.
        SensorLogger.updateSettings(5, 45, 100);
        assertEquals(SensorLogger.MIN_INTERVAL_SEC, SensorLogger.getIntervalSec());
        assertEquals(SensorLogger.DEFAULT_DURATION_MIN, SensorLogger.getDurationMin());
        assertEquals(SensorLogger.DEFAULT_RETENTION_HOURS, SensorLogger.getRetentionHours());
        SensorLogger.startSession(120, 30, 24);
        // With a session active, the new interval and duration are ignored; after stopSession,
        // 1000 s is lowered to the maximum.
        SensorLogger.updateSettings(300, 60, 168);
        assertEquals(120, SensorLogger.getIntervalSec());
        assertEquals(30, SensorLogger.getDurationMin());
        SensorLogger.stopSession();
        SensorLogger.updateSettings(1000, 60, 168);
        assertEquals(SensorLogger.MAX_INTERVAL_SEC, SensorLogger.getIntervalSec());
    }
}
