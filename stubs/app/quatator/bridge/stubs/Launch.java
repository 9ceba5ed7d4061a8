/*
 * The start command's host, with Robolectric standing in for the phone. It lays out what a phone
 * would have: Bluetooth on, the permissions granted, the settings (sensor MAC, the PC host on this
 * machine, a logging session left active by an earlier run), the sensor and the strap in range. It
 * then starts the app as Android does, from the manifest's launcher intent, lets it run a few
 * seconds, prints what the app holds and stops it. Run it with
 *   mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
package app.quatator.bridge.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import app.quatator.bridge.BleReader;
import app.quatator.bridge.HeartRateStore;
import app.quatator.bridge.NetStatus;
import app.quatator.bridge.ReadingStore;
import app.quatator.bridge.SensorLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.ready(app, "sensor_mac", "F4:71:65:42:F8:84", "sensor_label_F4:71:65:42:F8:84", "desk",
                "wol_host", "127.0.0.1");
        app.getSharedPreferences("sensor_logging", 0).edit().putBoolean("active", true).commit();
        new EnvSensor(app, "F4:71:65:42:F8:84", "Rbt-Env", -58);
        HeartStrap strap = new HeartStrap(app, "DC:4F:22:10:20:30", "HR-Strap");
        strap.bpm = 72;

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Clock.run(6000);

        ReadingStore.Reading latest = ReadingStore.getLatest();
        System.out.println("started:        " + controller.get().getComponentName().flattenToShortString());
        System.out.println("heart rate:     " + HeartRateStore.toJson());
        System.out.println("PC probe:       " + NetStatus.probeState + " (" + NetStatus.probeHost + ")");
        System.out.println("logging:        " + SensorLogger.statusJson());
        System.out.println("latest reading: " + (latest == null ? ReadingStore.getLastError() : latest.toJson()));
        System.out.println("seen sensors:   " + BleReader.seenJson());
        controller.pause().stop().destroy();
    }
}
